/*
 * Settings screen that reads numeric flags stored as strings in shared preferences, shows or hides
 * rows from them, and writes each switch change back as "1" or "0". The config flags are read once
 * in field initializers, before onCreate runs, and onCreate then wires every row and switch. A
 * distance pick and the voice-file count both pass through the main-thread handler. A distance
 * pick or a change to the popup switch calls restartService, which acts only when
 * Util_Device.isAndroid8UP() is true. updateApk builds an UpdateManager whose callback drives a
 * progress dialog, then installs the package or offers a retry.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.system.amap.AmapGpsAndroid8Service;
import com.melvelin.application.MyApplication;
import com.melvelin.application.ZAllAlert;
import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.receiver.CallBack_ItemButton;
import com.melvelin.update.UpdateManager;
import com.melvelin.utils.DialogHelper;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Util_Device;
import com.melvelin.utils.Utils_SharedPreferences;

import java.io.File;

/**
 * 设置
 *
 */
public class Activity_VerticalConfig extends BaseActivity {

    /**
     * Also stored under SP_last_running_activity in onResume, so the value doubles as a screen
     * identifier.
     */
    private static final String TAG = "Activity_VerticalConfig";//分配给自定义Logger类使用的log tag
    private RelativeLayout ll_feedback; //意见反馈
    private RelativeLayout ll_banbenhao; //版本更新检测
    private RelativeLayout ll_check_permission; //权限检测
    private RelativeLayout ll_listen_distance; //监听录音距离
    private RelativeLayout ll_voice_cache; //语音缓存清理
    private SwitchCompat switch_is_playtone;     //鸣笛启停开关
    private SwitchCompat switch_is_join_success; //抢单播报启停开关
    private SwitchCompat switch_is_order_success; //下单成功播报启停开关
    private SwitchCompat switch_is_popup;     //后台弹窗启停开关
    private SwitchCompat switch_is_chat;     //车辆对讲启停开关
    private SwitchCompat switch_is_ptt;     //群组对讲启停开关
    private SwitchCompat switch_is_pttpop;     //抢接弹窗启停开关
    private SwitchCompat switch_is_navi;     //自动启动后台导航启停开关
    private SwitchCompat switch_is_webrtc;     //自动启动后台WEBRTC启停开关
    private RelativeLayout ll_check;     //权限检查
    private TextView tv_listen_distance; //播报距离填充文字控件
    private TextView tv_num_voice_cache;   //语音缓存数文字控件
    /**
     * These five flags are parsed once when the activity object is constructed, so later
     * preference changes show up only in a new instance. A stored value that is not a plain
     * integer makes Integer.parseInt throw NumberFormatException during construction. A missing
     * key falls back to "0", which hides the matching feature.
     */
    private int APK_CONF_IS_CHAT = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CHAT", "0"));//获取是否允许车辆对讲
    private int APK_CONF_IS_PTT = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_PTT", "0"));//获取是否允许群组对讲
    private int TRUE_CACHE_IS_OPEN = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("TRUE_CACHE_IS_OPEN", "0")); //获取是否开启语音缓存
    private int TRUE_DISTANCE_IS_OPEN = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("TRUE_DISTANCE_IS_OPEN", "0"));//获取是否开启监听距离设置
    /**
     * When 0, onCreate hides the distance row and forces SP_setting_listen_distance to "10000000".
     */
    private int APK_CONF_IS_OPEN_DISTANCE = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_OPEN_DISTANCE", "0"));//获取是否允许监听距离设置
    /**
     * Created anew on each updateApk call; the retry path in the callback reuses whichever
     * instance is current.
     */
    private UpdateManager updateMan;//APK更新Manager控件
    private UpdateManager.CusCallback appUpdateCb;//APK更新回调接口
    /**
     * Kept so anonymous listeners and callbacks can reach the activity without writing the
     * outer-class this.
     */
    private Activity activity = this; //this
    /**
     * Created and shown by updateApk; the callback only touches it while it is non-null and
     * showing.
     */
    private ProgressDialog updateProgressDialog; //APK更新进度提示框控件
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so handleMessage may touch views. what 1 carries a distance string; what 2 asks
     * for a voice-file recount.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //设置播报距离
            if (msg.what == 1) {
                // The object comes from the args of the distance alert callback and is cast
                // unchecked; anything other than a String throws ClassCastException here.
                String dis = (String) msg.obj;
                // Stored values are metres shown as kilometre labels, for example "5000" becomes
                // "5公里". The special value "10000000" stands for no limit and shows "全部".
                switch (dis) {
                    case "1000":
                        tv_listen_distance.setText("1公里");
                        break;
                    case "2000":
                        tv_listen_distance.setText("2公里");
                        break;
                    case "3000":
                        tv_listen_distance.setText("3公里");
                        break;
                    case "5000":
                        tv_listen_distance.setText("5公里");
                        break;
                    case "10000":
                        tv_listen_distance.setText("10公里");
                        break;
                    case "20000":
                        tv_listen_distance.setText("20公里");
                        break;
                    case "10000000":
                        tv_listen_distance.setText("全部");
                        break;
                    // An unlisted value leaves the previous label unchanged, but the service
                    // restart below still runs.
                    default:
                        break;
                }
                // The label is updated first, then the location service is restarted; on devices
                // below Android 8 restartService does nothing.
                restartService();
            }
            //获取缓存文件数
            if (msg.what == 2) {
                // Only the top level of the app's internal files directory is scanned; subfolders
                // are not entered.
                File path = MyApplication.getApplication().getFilesDir();
                File[] files = path.listFiles();
                int count = 0;
                for (int i = 0; i < files.length; i++) {
                    String file_name = files[i].getName();
                    // Counts by extension, case-sensitively. For example, a.amr, b.mp3 and c.txt
                    // give 2. The non-short-circuit | yields the same result as || here, because
                    // each test has no side effects.
                    if (file_name.endsWith(".amr") | file_name.endsWith(".mp3") | file_name.endsWith(".wav")) {
                        count += 1;
                    }
                }
                // Concatenating with "" turns the int into text; a plain setText(int) would be
                // taken as a resource id.
                tv_num_voice_cache.setText("" + count);
            }
        }
    };

    /**
     * Builds the whole screen. Each switch gets its stored state before its listener is attached,
     * so loading a saved value never writes it back or restarts the service.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //布局延伸到状态栏下方
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // The layout must be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.activity_vertical_config);
        //退出Activity
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        //用户手动更新是否开启
        if (Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_UPDATE_IS_OPEN_MANUAL", "0")) == 1) {
            // The row is looked up and wired only when manual update is enabled; otherwise it
            // stays visible but does nothing on tap.
            ll_banbenhao = findViewById(R.id.ll_banbenhao);
            ll_banbenhao.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Nothing is downloaded unless the user confirms; cancel just dismisses the
                    // dialog.
                    DialogHelper.Confirm(activity, "检查更新", "是否进行联网下载最新的安装包？", "确定", new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            updateApk();
                        }
                    }, "取消", new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    });
                }
            });
        }
        //权限检测
        ll_check = findViewById(R.id.ll_check);
        // Tapping this row only shows the completion toast; no check runs here.
        ll_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity, "权限检查完成", Toast.LENGTH_SHORT).show();
            }
        });
        //进入意见反馈
        ll_feedback = findViewById(R.id.ll_feedback);
        ll_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the feedback screen on top of this one, which stays on the back stack.
                activity.startActivity(new Intent(activity, Activity_VerticalFeedbak.class));
            }
        });
        //进入权限检测
        ll_check_permission = findViewById(R.id.ll_check_permission);
        ll_check_permission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, Activity_VerticalPermission.class));
            }
        });
        //播报距离设置总开关
        ll_listen_distance = findViewById(R.id.ll_listen_distance);
        // With the feature off, the row is hidden and the stored distance is reset to the no-limit
        // value. In that case tv_listen_distance stays null, and no distance message can be sent
        // because the row's click listener is never installed.
        if (APK_CONF_IS_OPEN_DISTANCE == 0) {
            //隐藏播报距离
            ll_listen_distance.setVisibility(View.GONE);
            //全局播报
            Utils_SharedPreferences.putItem(MyApplication.getApplication(), "SP_setting_listen_distance", "10000000");
        } else {
            ll_listen_distance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZAllAlert.showAlert_SetListenDistance(activity, new CallBack_ItemButton() {
                        @Override
                        public void onMeClick(int btn_method, Object args) {
                            // The pick goes through the handler rather than updating the label
                            // directly; message.obj must be the distance string that handleMessage
                            // switches on.
                            Message message = Message.obtain();
                            message.what = 1;
                            message.obj = args;
                            handler.sendMessage(message);
                        }
                    });
                }
            });
            // The label is found only in the enabled branch, which is the only branch that can
            // send a what 1 message.
            tv_listen_distance = findViewById(R.id.ll_listen_distance_tv_righttext);
            //读取用户上次的配置
            String dis = Utils_SharedPreferences.getPreferences().getString("SP_setting_listen_distance", "10000000");
            // Shows the saved distance with the same metre-to-label mapping as the handler, but
            // without restarting the service. A missing key shows "全部".
            switch (dis) {
                case "1000":
                    tv_listen_distance.setText("1公里");
                    break;
                case "2000":
                    tv_listen_distance.setText("2公里");
                    break;
                case "3000":
                    tv_listen_distance.setText("3公里");
                    break;
                case "5000":
                    tv_listen_distance.setText("5公里");
                    break;
                case "10000":
                    tv_listen_distance.setText("10公里");
                    break;
                case "20000":
                    tv_listen_distance.setText("20公里");
                    break;
                case "10000000":
                    tv_listen_distance.setText("全部");
                    break;
                default:
                    break;
            }
        }
        //语音缓存总开关
        if (TRUE_CACHE_IS_OPEN == 0) {
            // With caching off, tv_num_voice_cache stays null and no what 2 message is sent.
            findViewById(R.id.ll_voice_cache).setVisibility(View.GONE); //隐藏缓存设置
        } else {
            ll_voice_cache = findViewById(R.id.ll_voice_cache);
            // The click listener is empty, so tapping the row has no effect.
            ll_voice_cache.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // sendEmptyMessage queues the count; it runs on the main looper after onCreate
            // returns, once the view exists.
            tv_num_voice_cache = findViewById(R.id.tv_num_voice_cache);
            //获取缓存的文件数量
            handler.sendEmptyMessage(2);
        }
        // All nine switches are looked up unconditionally, even when their rows are hidden below,
        // so every listener can still reference them.
        switch_is_playtone = findViewById(R.id.switch_is_playtone);
        switch_is_join_success = findViewById(R.id.switch_is_join_success);
        switch_is_order_success = findViewById(R.id.switch_is_order_success);
        switch_is_popup = findViewById(R.id.switch_is_popup);
        switch_is_chat = findViewById(R.id.switch_is_chat);
        switch_is_ptt = findViewById(R.id.switch_is_ptt);
        switch_is_pttpop = findViewById(R.id.switch_is_pttpop);
        switch_is_navi = findViewById(R.id.switch_is_navi);
        switch_is_webrtc = findViewById(R.id.switch_is_webrtc);
        //后台弹窗标题
        if (Util_Device.isAndroid8UP()) {
            ((TextView) findViewById(R.id.ll_is_popup_tv_lefttext)).setText("后台弹窗");
        } else {
            ((TextView) findViewById(R.id.ll_is_popup_tv_lefttext)).setText("后台弹窗");
        }
        //车辆对讲
        if (APK_CONF_IS_CHAT == 0) {
            // Hides the row only; the stored SP_setting_is_chat value is still loaded and stays
            // editable through the hidden switch.
            findViewById(R.id.ll_is_chat).setVisibility(View.GONE);
        }
        //群组对讲
        if (APK_CONF_IS_PTT == 0) {
            // Group talk and its popup are hidden together.
            findViewById(R.id.ll_is_ptt).setVisibility(View.GONE);
            findViewById(R.id.ll_is_pttpop).setVisibility(View.GONE);
        }
        //鸣笛设置
        if (Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_play_tone", "0")) == 1) {
            // Only the exact stored value 1 counts as on; 0, a missing key or any other integer
            // leaves the switch off.
            switch_is_playtone.setChecked(true);
        } else {
            switch_is_playtone.setChecked(false);
        }

        // setChecked with the state it already has does not fire the listener again, because
        // CompoundButton notifies only on an actual change, so this call cannot recurse.
        switch_is_playtone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch_is_playtone.setChecked(isChecked);
                if (isChecked) {
                    Utils_SharedPreferences.putItem(activity, "SP_setting_is_play_tone", "1");
                } else {
                    Utils_SharedPreferences.putItem(activity, "SP_setting_is_play_tone", "0");
                }
            }
        });

        //抢单播报设置
        if (Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_join_success", "0")) == 1) {
            switch_is_join_success.setChecked(true);
        } else {
            switch_is_join_success.setChecked(false);
        }

        // Same load-then-listen pattern: the value is stored as "1" or "0" on each user toggle.
        switch_is_join_success.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch_is_join_success.setChecked(isChecked);
                if (isChecked) {
                    Utils_SharedPreferences.putItem(activity, "SP_setting_is_join_success", "1");
                } else {
                    Utils_SharedPreferences.putItem(activity, "SP_setting_is_join_success", "0");
                }
            }
        });
        //下单成功播报
        if (Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_order_success", "0")) == 1) {
            switch_is_order_success.setChecked(true);
        } else {
            switch_is_order_success.setChecked(false);
        }
        switch_is_order_success.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch_is_order_success.setChecked(isChecked);
                if (isChecked) {
                    Utils_SharedPreferences.putItem(activity, "SP_setting_is_order_success", "1");
                } else {
                    Utils_SharedPreferences.putItem(activity, "SP_setting_is_order_success", "0");
                }
            }
        });

        //后台弹窗
        if (Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_popup", "0")) == 1) {
            switch_is_popup.setChecked(true);
        } else {
            switch_is_popup.setChecked(false);
        }
        // This is the only switch whose change also calls restartService, and it does so after the
        // preference is written.
        switch_is_popup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch_is_popup.setChecked(isChecked);
                if (isChecked) {
                    Utils_SharedPreferences.putItem(activity, "SP_setting_is_popup", "1");
                } else {
                    Utils_SharedPreferences.putItem(activity, "SP_setting_is_popup", "0");
                }
                //是否重启后台服务
                restartService();
            }
        });
        //车辆对讲
        if (Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_chat", "0")) == 1) {
            switch_is_chat.setChecked(true);
        } else {
            switch_is_chat.setChecked(false);
        }
        switch_is_chat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch_is_chat.setChecked(isChecked);
                if (isChecked) {
                    Utils_SharedPreferences.putItem(activity, "SP_setting_is_chat", "1");
                } else {
                    Utils_SharedPreferences.putItem(activity, "SP_setting_is_chat", "0");
                }
            }
        });
        //群组对讲
        if (Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_ptt", "0")) == 1) {
            switch_is_ptt.setChecked(true);
        } else {
            switch_is_ptt.setChecked(false);
        }
        switch_is_ptt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning group talk off also unchecks the popup switch. If the popup was on, this
                // fires its listener, which stores SP_setting_is_pttpop as "0". Turning group talk
                // on does not turn the popup back on.
                switch_is_ptt.setChecked(isChecked);
                if (isChecked) {
                    Utils_SharedPreferences.putItem(activity, "SP_setting_is_ptt", "1");
                } else {
                    switch_is_pttpop.setChecked(false);
                    Utils_SharedPreferences.putItem(activity, "SP_setting_is_ptt", "0");
                }
            }
        });
        //抢接弹窗
        if (Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_pttpop", "0")) == 1) {
            switch_is_pttpop.setChecked(true);
        } else {
            switch_is_pttpop.setChecked(false);
        }
        // This listener is also reached from the group-talk listener when group talk is switched
        // off.
        switch_is_pttpop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch_is_pttpop.setChecked(isChecked);
                if (isChecked) {
                    Utils_SharedPreferences.putItem(activity, "SP_setting_is_pttpop", "1");
                } else {
                    Utils_SharedPreferences.putItem(activity, "SP_setting_is_pttpop", "0");
                }

            }
        });
        //自动启动后台导航
        if (Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_navi", "0")) == 1) {
            switch_is_navi.setChecked(true);
        } else {
            switch_is_navi.setChecked(false);
        }
        // Only stores the choice; nothing on this screen starts navigation.
        switch_is_navi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch_is_navi.setChecked(isChecked);
                if (isChecked) {
                    Utils_SharedPreferences.putItem(activity, "SP_setting_is_navi", "1");
                } else {
                    Utils_SharedPreferences.putItem(activity, "SP_setting_is_navi", "0");
                }
            }
        });
        //自动启动后台WEBRTC
        if (Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_webrtc", "0")) == 1) {
            switch_is_webrtc.setChecked(true);
        } else {
            switch_is_webrtc.setChecked(false);
        }
        // Only stores the choice; nothing on this screen starts WebRTC.
        switch_is_webrtc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch_is_webrtc.setChecked(isChecked);
                if (isChecked) {
                    Utils_SharedPreferences.putItem(activity, "SP_setting_is_webrtc", "1");
                } else {
                    Utils_SharedPreferences.putItem(activity, "SP_setting_is_webrtc", "0");
                }
            }
        });
        //隐私协议
        findViewById(R.id.ll_protocol_privacy).setOnClickListener(new View.OnClickListener() {
            // Plain navigation to the privacy agreement screen.
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, Activity_VerticalProtocolPrivacy.class));
            }
        });
        //用户协议
        findViewById(R.id.ll_protocol_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, Activity_VerticalProtocolUse.class));
            }
        });
    }

    /**
     * While this screen is in front, the app is marked as running and this activity's TAG is
     * recorded as the last one shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onPause sets this back to "0", so the flag reflects only foreground time between the two
        // callbacks.
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "1");
        Utils_SharedPreferences.putItem(activity, "SP_last_running_activity", TAG);//赋值当前运行的Activity名(TAG)
    }

    /**
     * Clears only the running flag; SP_last_running_activity keeps TAG.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "0");
    }

    /**
     * Downloads and applies a new package. The callback must exist before the UpdateManager is
     * built with it, and the dialog is shown before downloadPackage so the first progress reports
     * have a visible dialog to update.
     */
    public void updateApk() {
        //自定义Dialog回调实现
        appUpdateCb = new UpdateManager.CusCallback() {
            // Progress updates are dropped once the dialog is gone or hidden.
            @Override
            public void downloadProgressChanged(int args0) {
                if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
                    updateProgressDialog.setProgress(args0);
                }
            }

            @Override
            public void checkUpdateCompleted(Boolean args0, CharSequence args1) {
                //ignore.
            }

            // The dialog is always closed first. On success the manager's update() is called; on
            // failure the user may retry with a new downloadPackage call on the same manager.
            @Override
            public void downloadCompleted(Boolean args0, CharSequence args1) {
                //隐藏进度提示框
                if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
                    // The dialog is dismissed before branching, so a failure dialog never sits
                    // behind the progress dialog.
                    updateProgressDialog.dismiss();
                }
                //下载是否成功
                if (args0.booleanValue()) {
                    //执行版本切换
                    updateMan.update();
                } else {
                    //下载失败，询问是否重新下载
                    DialogHelper.Confirm(activity, R.string.apk_update_errtitle, R.string.apk_update_downfailmsg, R.string.apk_update_downfailmsg2, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Retries with the same manager instance and callback.
                            updateMan.downloadPackage();
                        }
                    }, R.string.apk_update_btndownfail, null);
                }
            }

            @Override
            public void downloadCanceled() {
                //ignore.
            }

        };
        // Replaces any manager from an earlier call, so callbacks from this run refer to this
        // instance.
        updateMan = new UpdateManager(this, appUpdateCb);
        //启动新版下载进度监视对话框
        updateProgressDialog = new ProgressDialog(activity);
        // Cannot be cancelled, so it closes only through downloadCompleted.
        updateProgressDialog.setCancelable(false);
        updateProgressDialog.setMessage(getText(R.string.apk_update_downloading));
        updateProgressDialog.setIndeterminate(false);
        updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // With a maximum of 100, the values passed to downloadProgressChanged are shown directly
        // as percentages.
        updateProgressDialog.setMax(100);
        updateProgressDialog.setProgress(0);
        updateProgressDialog.show();
        //启动新版文件下载
        updateMan.downloadPackage();
    }

    ///检测服务是否运行，运行则重启，未运行则开启
    public void restartService() {
        // Below Android 8 this method has no effect.
        if (Util_Device.isAndroid8UP()) {
            // Running state is looked up by the service's class name, which must match the class
            // the intents below resolve to.
            boolean is_run = AmapGpsAndroid8Service.isServiceRunning(activity, AmapGpsAndroid8Service.class.getName());
            if (!is_run) {
                MyLogger.log(TAG, "开启定位服务");
                // The action is combined with setPackage because, since Android 5.0, startService
                // throws IllegalArgumentException for implicit intents.
                Intent service = new Intent();
                service.setAction("com.system.amap.AmapGpsAndroid8Service");
                service.setPackage(activity.getPackageName());
                activity.startService(service);
            } else {
                // When the service is already running, it is stopped and then started again with a
                // fresh intent, so the restart happens in a single call.
                MyLogger.log(TAG, "杀死定位服务后重启");
                Intent service = new Intent();
                service.setAction("com.system.amap.AmapGpsAndroid8Service");
                service.setPackage(activity.getPackageName());
                activity.stopService(service);
                //下面是重启服务
                Intent service2 = new Intent();
                // Built the same way as the first intent; the stop and the start must target the
                // same service for the restart to take effect.
                service2.setAction("com.system.amap.AmapGpsAndroid8Service");
                service2.setPackage(activity.getPackageName());
                activity.startService(service2);
            }
        }
    }
}
