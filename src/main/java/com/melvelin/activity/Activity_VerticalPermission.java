/*
 * Shows one switch per runtime permission and keeps each switch in step with whether that
 * permission is currently granted. onResume re-reads every permission through its
 * com.system.permission helper, checks the switch and locks it when the permission is granted, and
 * sets a matching boolean flag. The switch listeners read those flags: turning on a switch whose
 * permission is not granted sends the user to that helper's openPermissionSetting, with a confirm
 * dialog first for the notification and float-window switches. onRequestPermissionsResult handles
 * denials flagged "do not ask again" by offering goToSetting, the app-details settings page. On
 * Android 8 and up, every resume also stops and restarts a location service.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.system.permission.PermissionCallphone;
import com.system.permission.PermissionCamera;
import com.system.permission.PermissionFloatWindow;
import com.system.permission.PermissionLocation;
import com.system.permission.PermissionNotification;
import com.system.permission.PermissionRecordAudio;
import com.system.permission.PermissionStorage;
import com.melvelin.base.BaseActivityPermission;
import com.melvelin.callcar.R;
import com.melvelin.utils.DialogHelper;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Util_Device;
import com.melvelin.utils.Utils_SharedPreferences;

public class Activity_VerticalPermission extends BaseActivityPermission {

    private static final String TAG = "Activity_VerticalPermission";
    private SwitchCompat switch_sjdwqx;
    private SwitchCompat switch_bddhqx;
    private SwitchCompat switch_tzlqx;
    private SwitchCompat switch_xfcqx;
    private SwitchCompat switch_mkfqx;
    private SwitchCompat switch_sxtqx;
    private SwitchCompat switch_dqxcqx;

    /**
     * Kept so the anonymous listeners and dialog callbacks below can pass the activity as a
     * Context; inside them, this would refer to the listener object instead.
     */
    private Activity activity = this;

    /**
     * Each flag is set to true in onResume once its permission is seen granted. The
     * switch listeners read it to decide whether to open settings.
     */
    private boolean bool_sjdwqx = false;
    private boolean bool_bddhqx = false;
    private boolean bool_tzlqx = false;
    private boolean bool_xfcqx = false;
    private boolean bool_mkfqx = false;
    private boolean bool_sxtqx = false;
    private boolean bool_dqxcqx = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //透明状态栏
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_vertical_permission);
        // The back row only finishes the activity; no result is set for a caller.
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        switch_sjdwqx = findViewById(R.id.switch_sjdwqx);
        switch_bddhqx = findViewById(R.id.switch_bddhqx);
        switch_tzlqx = findViewById(R.id.switch_tzlqx);
        switch_xfcqx = findViewById(R.id.switch_xfcqx);
        switch_mkfqx = findViewById(R.id.switch_mkfqx);
        switch_sxtqx = findViewById(R.id.switch_sxtqx);
        switch_dqxcqx = findViewById(R.id.switch_dqxcqx);
        // The microphone row and its divider are made visible only when either preference holds
        // the string "1"; a missing key reads as "0", and otherwise the row keeps the visibility
        // the layout gives it.
        if ("1".equals(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CHAT", "0")) ||
                "1".equals(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_PTT", "0"))  ) {
            findViewById(R.id.ll_mkfqx).setVisibility(View.VISIBLE);
            findViewById(R.id.line_mkfyx).setVisibility(View.VISIBLE);
        }
        // Every switch listener acts only when the switch turns on and its flag is still false.
        // Turning a switch off does nothing here, and the programmatic setChecked(true) in
        // onResume, which runs after the flag is set, opens no settings screen.
        switch_sjdwqx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    if (!bool_sjdwqx) {
                        PermissionLocation.openPermissionSetting(activity);
                    }
                }
            }
        });
        switch_bddhqx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    if (!bool_bddhqx) {
                        PermissionCallphone.openPermissionSetting(activity);
                    }
                }
            }
        });
        switch_tzlqx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    if (!bool_tzlqx) {
                        // Unlike the location, phone, microphone, camera and storage switches,
                        // this switch asks first; "确定前往" opens the notification settings, and "取消"
                        // turns the switch back off.
                        DialogHelper.Confirm(activity, "提示", "是否前往手机设置页面中打开通知栏权限？",
                                "确定前往", new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        PermissionNotification.openPermissionSetting(activity);
                                    }
                                },
                                "取消", new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Unchecking fires this same listener again with checked
                                        // false, which returns without action, so the cancel path
                                        // cannot loop.
                                        switch_tzlqx.setChecked(false);
                                    }
                                });
                    }
                }
            }
        });
        switch_xfcqx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    if (!bool_xfcqx) {
                        // Same confirm-then-open flow as the notification switch, here for the
                        // float-window setting; cancelling unchecks switch_xfcqx.
                        DialogHelper.Confirm(activity, "提示", "是否前往手机设置页面中打开悬浮窗权限？",
                                "确定前往", new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        PermissionFloatWindow.openPermissionSetting(activity);
                                    }
                                },
                                "取消", new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        switch_xfcqx.setChecked(false);
                                    }
                                });
                    }
                }
            }
        });
        switch_mkfqx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    if (!bool_mkfqx) {
                        PermissionRecordAudio.openPermissionSetting(activity);
                    }
                }
            }
        });
        switch_sxtqx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    if (!bool_sxtqx) {
                        PermissionCamera.openPermissionSetting(activity);
                    }
                }
            }
        });
        switch_dqxcqx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    if (!bool_dqxcqx) {
                        PermissionStorage.openPermissionSetting(activity);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // onResume runs on first display and again whenever the user comes back from a settings
        // screen opened by a switch, so each permission is re-read here rather than once in
        // onCreate.
        super.onResume();
        //定位权限检测
        if (!PermissionLocation.isPermissionOpen(activity)) {
            switch_sjdwqx.setChecked(false);
        } else {
            bool_sjdwqx = true;
            switch_sjdwqx.setChecked(true);
            switch_sjdwqx.setClickable(false);
        }
        //拨打电话
        if (!PermissionCallphone.isPermissionOpen(activity)) {
            switch_bddhqx.setChecked(false);
        } else {
            bool_bddhqx = true;
            switch_bddhqx.setChecked(true);
            switch_bddhqx.setClickable(false);
        }
        //通知权限
        if (!PermissionNotification.isPermissionOpen(activity)) {
            bool_tzlqx = false;
            switch_tzlqx.setChecked(false);
            switch_tzlqx.setClickable(true);
        } else {
            bool_tzlqx = true;
            switch_tzlqx.setChecked(true);
            switch_tzlqx.setClickable(false);
        }
        //悬浮窗权限
        if (!PermissionFloatWindow.isPermissionOpen(activity)) {
            bool_xfcqx = false;
            switch_xfcqx.setChecked(false);
            switch_xfcqx.setClickable(true);
        } else {
            bool_xfcqx = true;
            switch_xfcqx.setChecked(true);
            switch_xfcqx.setClickable(false);
        }
        //话筒权限
        if (!PermissionRecordAudio.isPermissionOpen(activity)) {
            switch_mkfqx.setChecked(false);
        } else {
            bool_mkfqx = true;
            switch_mkfqx.setChecked(true);
            switch_mkfqx.setClickable(false);
        }
        //摄像头权限
        if (!PermissionCamera.isPermissionOpen(activity)) {
            switch_sxtqx.setChecked(false);
        } else {
            bool_sxtqx = true;
            switch_sxtqx.setChecked(true);
            switch_sxtqx.setClickable(false);
        }
        //读取相册权限
        if (!PermissionStorage.isPermissionOpen(activity)) {
            switch_dqxcqx.setChecked(false);
        } else {
            bool_dqxcqx = true;
            switch_dqxcqx.setChecked(true);
            switch_dqxcqx.setClickable(false);
        }
        //Android 8.0 及以上 重启定位服务
        if (Util_Device.isAndroid8UP()) {
            MyLogger.log(TAG, "杀死定位服务后重启");
            Intent service = new Intent();
            service.setAction("com.system.amap.AmapGpsAndroid8Service");
            // Setting the package makes the action-based service intent explicit for this app,
            // which startService and stopService require on Android 5.0 and later.
            service.setPackage(activity.getPackageName());
            activity.stopService(service);
            Intent startIntent = new Intent();
            startIntent.setAction("com.system.amap.AmapGpsAndroid8Service");
            startIntent.setPackage(getPackageName());
            activity.startService(startIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MyLogger.log(TAG,"权限获取 requestCode:"+requestCode);
        MyLogger.log(TAG,"权限获取 permissions:"+JSON.toJSONString(permissions));
        MyLogger.log(TAG,"权限获取 grantResults:"+JSON.toJSONString(grantResults));

        // 有权限被拒绝且勾选了不再询问
        boolean hasBuquan = false;
        for (int i = 0; i < grantResults.length; i++) {
            // 0 is PackageManager.PERMISSION_GRANTED, so any other value counts as a denial; a
            // denial for which a rationale may still be shown leaves the flag false.
            if (grantResults[i] != 0 && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]) ) {
                hasBuquan = true;
            }
        }
        //定位权限
        if (requestCode==10001){
            if (hasBuquan) {
                //用户禁止了定位权限
                DialogHelper.Confirm(activity, "提示", "定位权限被您禁止了，如需开启请前往手机设置页面中打开",
                        "确定前往", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The system no longer shows its own request dialog for this
                                // permission, so the only way on is the app's settings page.
                                goToSetting();
                            }
                        },
                        "取消", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Cancelling turns the switch back off; the listener then receives
                                // false and does nothing.
                                switch_sjdwqx.setChecked(false);
                            }
                        });
            }
        }
        //拨打电话
        if (requestCode==10002){
            // Same dialog as for 10001, with the phone-call text; cancelling unchecks
            // switch_bddhqx.
            if (hasBuquan) {
                //用户禁止了权限
                DialogHelper.Confirm(activity, "提示", "拨打电话权限被您禁止了，如需开启请前往手机设置页面中打开",
                        "确定前往", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                goToSetting();
                            }
                        },
                        "取消", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                switch_bddhqx.setChecked(false);
                            }
                        });
            }
        }
        //麦克风录音权限
        if (requestCode==10005){
            // Same dialog flow for the microphone recording permission; cancelling unchecks
            // switch_mkfqx.
            if (hasBuquan) {

                //用户禁止了权限
                DialogHelper.Confirm(activity, "提示", "麦克风录音权限被您禁止了，如需开启请前往手机设置页面中打开",
                        "确定前往", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                goToSetting();
                            }
                        },
                        "取消", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                switch_mkfqx.setChecked(false);
                            }
                        });
            }
        }
        //摄像头拍照权限
        if (requestCode==10006){
            // Same dialog flow for the camera permission; cancelling unchecks switch_sxtqx.
            if (hasBuquan) {
                //用户禁止了权限
                DialogHelper.Confirm(activity, "提示", "摄像头拍照权限被您禁止了，如需开启请前往手机设置页面中打开",
                        "确定前往", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                goToSetting();
                            }
                        },
                        "取消", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                switch_sxtqx.setChecked(false);
                            }
                        });
            }
        }
        //读取相册权限
        if (requestCode==10007){
            // Same dialog flow for the album read permission; cancelling unchecks switch_dqxcqx.
            if (hasBuquan) {
                //用户禁止了权限
                DialogHelper.Confirm(activity, "提示", "读取相册权限被您禁止了，如需开启请前往手机设置页面中打开",
                        "确定前往", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                goToSetting();
                            }
                        },
                        "取消", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                switch_dqxcqx.setChecked(false);
                            }
                        });
            }
        }
    }

    /**
     * 前往去设置中开启权限
     */
    public void goToSetting() {
        // Builds the system app-details intent for this package: the "package:" URI built from
        // getPackageName picks this app's page, for example "package:" plus the package name.
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory("android.intent.category.DEFAULT");
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        // NEW_TASK starts settings in its own task, NO_HISTORY keeps that screen out of the back
        // stack once the user leaves it, and EXCLUDE_FROM_RECENTS keeps it out of the recents
        // list, so returning lands back here and onResume re-reads the permissions.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }
}
