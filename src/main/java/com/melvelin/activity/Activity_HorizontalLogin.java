/*
 * Collects an operating-licence number, phone number and password, checks that none is empty, and
 * posts them as one JSON "data" field to the login endpoint, then stores the returned user, area,
 * config and notification blocks locally. A successful login starts a chain of steps: an optional
 * institution-filing dialog shown at most weekly, an app update check through UpdateManager,
 * checks on the stored user record that can divert to certificate, payment or violation screens,
 * and an optional voice-cache download through DownloadManager before the order home screen opens.
 * The steps pass state to each other through SharedPreferences and through the progressDialog
 * field, which both download paths create and update. Until the driver confirms it, a privacy
 * dialog opens on every launch.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;
import com.melvelin.application.MyApplication;
import com.melvelin.callcar.R;
import com.melvelin.common.CommonUtils;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.update.DownloadManager;
import com.melvelin.update.UpdateManager;
import com.melvelin.utils.DialogHelper;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Util_AES;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.utils.Utils_UUID;
import com.melvelin.view.ToastView;

import java.io.File;

/**
 * 功能描述：登录界面
 */

public class Activity_HorizontalLogin extends AppCompatActivity {

    /**
     * Alias for this activity, used as the Context inside the many anonymous listeners so they
     * need no qualified this.
     */
    private Activity activity = Activity_HorizontalLogin.this;
    /**
     * Serves both as the log tag and as the value written to SP_last_running_activity in onResume.
     */
    private final String TAG = "Activity_HorizontalLogin";

    /**
     * Input fields, read on the login click and read again in the success, failure and
     * voice-download callbacks to persist the credentials.
     */
    private EditText et_taxilicense, et_username, et_password;
    /**
     * Must be checked before a login request is sent; showDialogWaring can also tick it after the
     * driver confirms.
     */
    private CheckBox cb_agree;
    private AppCompatButton bt_login;

    // 下载进度
    private ProgressDialog progressDialog;

    /**
     * Kept as fields so that the retry and confirm buttons of later dialogs can call back into the
     * same UpdateManager instance.
     */
    private UpdateManager.CusCallback updateCallback;
    private UpdateManager updateManager;

    /**
     * Same pattern as the update fields, for the voice-cache package download started by
     * downloadVoice.
     */
    private DownloadManager.CusCallback downloadCallback;
    private DownloadManager downloadManager;

    /**
     * Sets a light, full-layout status bar on API 21 and later, inflates the layout, wires the
     * views, and then shows the privacy dialog while SP_check_privacy is missing or still "NO".
     * The check runs after initView, so the form is already filled in behind the dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        setContentView(R.layout.activity_horizontal_login);
        initView();

        String checkPrivac = Utils_SharedPreferences.getPreferences().getString("SP_check_privacy", "NO");
        if ("NO".equals(checkPrivac)) {
            showPrivacyDialog();
        }
    }

    /**
     * Binds the views and their listeners, then pre-fills phone and password from preferences,
     * which the login callbacks write.
     */
    public void initView() {
        et_username = findViewById(R.id.et_username);
        et_taxilicense = findViewById(R.id.et_taxilicense);
        et_password = findViewById(R.id.et_password);

        bt_login = findViewById(R.id.bt_login);
        // cb_agree is assigned further down, but this listener reads it only when the button is
        // clicked, by which time initView has finished.
        bt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The checks run in a fixed order: agreement, licence, phone, password. The first
                // failure shows a toast and returns, so at most one message appears and no request
                // is sent.
                if (!cb_agree.isChecked()) {
                    Toast.makeText(activity, "请阅读并同意许可协议", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Values are trimmed, so input made only of spaces counts as empty in the checks
                // below.
                String taxilicense = et_taxilicense.getText().toString().trim();
                final String username = et_username.getText().toString().trim();
                final String password = et_password.getText().toString().trim();

                if ("".equals(taxilicense)) {
                    Toast.makeText(activity, "请输入营运证号", Toast.LENGTH_SHORT).show();
                    return;
                }

                if ("".equals(username)) {
                    Toast.makeText(activity, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }

                if ("".equals(password)) {
                    Toast.makeText(activity, "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }

                login(taxilicense, username, password);
            }
        });

        cb_agree = findViewById(R.id.cb_agree);
        cb_agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            }
        });

        // Both protocol links open their own activities on top of this one without finishing it,
        // so the form input is kept on return.
        findViewById(R.id.tv_show_protocol_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, Activity_VerticalProtocolPrivacy.class));
            }
        });

        findViewById(R.id.tv_show_protocol_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, Activity_VerticalProtocolUse.class));
            }
        });

        // 预填充上次登录信息
        String last_username = Utils_SharedPreferences.getPreferences().getString("SP_user_tel_car", "");
        String last_password = Utils_SharedPreferences.getPreferences().getString("SP_user_password", "");
        et_username.setText(last_username);
        et_password.setText(last_password);
    }


    /**
     * Marks the app as in the foreground and records this screen as the last active one; onPause
     * writes "0" to the same flag.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 修改正在运行APP
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "1");
        // 修改最近一次活动的
        Utils_SharedPreferences.putItem(activity, "SP_last_running_activity", TAG);
    }


    @Override
    public void onPause() {
        super.onPause();

        // 修改正在运行APP
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "0");
    }


    /**
     * Builds the request from the three inputs plus a stable device id, picks the endpoint URL,
     * and posts through HttpService. The callback either runs the post-login chain or reports the
     * error.
     */
    public void login(String arg_user_taxicence, String arg_username, String arg_password) {

        // 获取并设置设备id
        if (!Utils_SharedPreferences.getPreferences().contains("SP_device_id")) {
            // The device id is generated only once: ANDROID_ID is preferred, and a generated
            // unique key is used when ANDROID_ID is null or empty. Because the key is then stored,
            // later logins reuse the same value.
            String device_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (device_id == null || "".equals(device_id)) {
                Utils_SharedPreferences.putItem(activity, "SP_device_id", Utils_UUID.getUniqueKey());
            } else {
                Utils_SharedPreferences.putItem(activity, "SP_device_id", device_id);
            }
        }
        String device_id = Utils_SharedPreferences.getPreferences().getString("SP_device_id", "SP_device_id");

        MyLogger.log("登录：" + arg_username);

        // 开始向服务器请求
        RequestParams params = new RequestParams();
        // Only the password is AES-encoded with Util_AES before being placed in the JSON. The
        // other fields go in as typed, and the whole object is sent as the single "data" body
        // parameter.
        JSONObject js = new JSONObject();
        js.put("user_taxilicense", arg_user_taxicence);
        js.put("user_tel_car", arg_username);
        js.put("user_password", Util_AES.encode(arg_password));
        js.put("token_device", device_id);
        js.put("user_app_direction", "1");
        js.put("user_app_version", "v1.8.8.8(20260615)");
        params.addBodyParameter("data", js.toJSONString());

        // 否加密要根据配置的加密再次确定
        int is_encrypt = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_ENCRYPT", "0"));

        // url
        String url = "https://login.taxi-service.example/common/userLoginEncrypt.do";
        // The stored base URL replaces the default only when both conditions hold. For example, if
        // SP_choose_base_url is stored but APK_CONF_IS_ENCRYPT is "0", the default URL is used.
        // The flag must be an integer string, or parseInt throws.
        if (Utils_SharedPreferences.getPreferences().contains("SP_choose_base_url")
                && is_encrypt == 1) {
            url = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "common/userLoginEncrypt.do";
        }

        // 开始向服务器请求
        HttpService.post_login(url, params, new IRequestCallBack() {
            // The response is decrypted only when SP_setting_is_encrypt is "YES". Otherwise it is
            // parsed as plain JSON.
            @Override
            public void onSuccess(String requestId, String responseInfo) {

                // 解密
                JSONObject jsontotal;
                String setting_is_encrypt = Utils_SharedPreferences.getPreferences().getString("SP_setting_is_encrypt", "NO");
                if ("YES".equals(setting_is_encrypt)) {
                    jsontotal = JSONObject.parseObject(Util_AES.decode(responseInfo));
                } else {
                    jsontotal = JSONObject.parseObject(responseInfo);
                }

                // 用户信息
                JSONObject jsonUser = jsontotal.getJSONObject("jsonUser");
                // 地区信息
                JSONObject jsonArea = jsontotal.getJSONObject("jsonArea");
                // 配置信息
                JSONObject jsonConfig = jsontotal.getJSONObject("jsonConfig");
                // 系统通知
                JSONObject jsonNotification = jsontotal.getJSONObject("jsonNotification");
                // jsonUser, jsonArea and jsonConfig are dereferenced here, so the response must
                // contain all three objects. jsonNotification is not logged and is only passed on
                // to setLocalParam.
                MyLogger.log(TAG, "jsonUser:" + jsonUser.toJSONString());
                MyLogger.log(TAG, "jsonArea:" + jsonArea.toJSONString());
                MyLogger.log(TAG, "jsonConfig:" + jsonConfig.toJSONString());

                // The phone and password are saved as typed, not as sent, so initView can pre-fill
                // them on the next launch.
                Utils_SharedPreferences.putItem(activity, "SP_user_tel_car", et_username.getText().toString().trim());
                Utils_SharedPreferences.putItem(activity, "SP_user_password", et_password.getText().toString().trim());

                // 设置信息，保存到本地
                CommonUtils.setDefaultLocalParam();
                // setDefaultLocalParam runs first and setLocalParam second, so the values taken
                // from this response are written after the defaults.
                CommonUtils.setLocalParam(jsonUser, jsonArea, jsonConfig, jsonNotification);

                // 检测机构备案
                if (jsonConfig.containsKey("APK_CONF_IS_SHOW_INSTITUTION")) {
                    // APK_CONF_IS_SHOW_INSTITUTION must be an integer string. Any value other than
                    // 1, or a missing key, goes straight to updateApk.
                    int isShowNationalArchives = Integer.parseInt(jsonConfig.getString("APK_CONF_IS_SHOW_INSTITUTION"));
                    if (isShowNationalArchives == 1) {
                        if (Utils_SharedPreferences.getPreferences().contains("SP_check_institution_time")) {
                            long checkTime = Long.parseLong(Utils_SharedPreferences.getPreferences().getString("SP_check_institution_time", "0"));
                            long currentTime = System.currentTimeMillis() / 1000;
                            // 一周检测一次
                            long week = 7 * 24 * 60 * 60;
                            // Times are seconds since the epoch, matching what
                            // showDialogInstitution stores. A week is 604800 seconds, so a stored
                            // time of 1000 with a current time of 605801 gives 604801, which shows
                            // the dialog. A gap of exactly 604800 is not greater, so the flow goes
                            // to updateApk. With no stored time the dialog is always shown.
                            if (currentTime - checkTime > week) {
                                showDialogInstitution();
                            } else {
                                updateApk();
                            }
                        } else {
                            showDialogInstitution();
                        }
                    } else {
                        updateApk();
                    }
                } else {
                    updateApk();
                }
            }

            @Override
            public void onFailure(String error) {

                if (!"".equals(error)) {
                    // An empty error string shows no toast.
                    ToastView.showLong(activity, error);
                }

                Utils_SharedPreferences.putItem(activity, "SP_user_tel_car", et_username.getText().toString().trim());
                Utils_SharedPreferences.putItem(activity, "SP_user_password", et_password.getText().toString().trim());
                // 登录失败，清除登录信息
                Utils_SharedPreferences.clearAllKey(activity);
            }
        });
    }


    /**
     * Creates the update callback and a new UpdateManager, then starts the check. All later
     * navigation comes from checkUpdateCompleted, which either offers a download or runs the
     * user-status and cache checks.
     */
    public void updateApk() {
        updateCallback = new UpdateManager.CusCallback() {
            @Override
            public void downloadProgressChanged(int progress) {
                //设置进度条
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setProgress(progress);
                }
            }

            @Override
            public void downloadCompleted(Boolean sucess, CharSequence result) {
                // 下载完成，关闭弹窗
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // On success the downloaded package is handed to updateManager.update(). On
                // failure a confirm dialog offers a retry, which calls downloadPackage again on
                // the same manager. The retry does not create a new progress dialog.
                if (sucess) {
                    // 进行安装
                    updateManager.update();
                } else {
                    DialogHelper.Confirm(activity, R.string.apk_update_errtitle,
                            R.string.apk_update_downfailmsg, R.string.apk_update_downfailmsg2,
                            new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    updateManager.downloadPackage();
                                }
                            },
                            R.string.apk_update_btndownfail, null);
                }
            }

            @Override
            public void downloadCanceled() {
                //下载被取消
            }

            @Override
            public void checkUpdateCompleted(Boolean hasUpdate, CharSequence result) {
                // When an update exists the driver must confirm. There is no cancel path here that
                // continues to the home screen, so login stops until the update is taken.
                if (hasUpdate) {
                    MyLogger.log(TAG, "自动更新 新版本需要更新");
                    DialogHelper.Confirm(activity, "APK更新", String.valueOf(result),
                            "更新",
                            new MaterialDialog.SingleButtonCallback() {

                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // A new non-cancelable horizontal dialog with range 0 to 100
                                    // is created on each confirm. It replaces any previous one in
                                    // the shared field and is closed in downloadCompleted.
                                    progressDialog = new ProgressDialog(activity);
                                    //设置更新框不消失
                                    progressDialog.setCancelable(false);
                                    progressDialog.setMessage(getText(R.string.apk_update_downloading));
                                    progressDialog.setIndeterminate(false);
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    progressDialog.setMax(100);
                                    progressDialog.setProgress(0);
                                    progressDialog.show();
                                    updateManager.downloadPackage();
                                }
                            },
                            null, null
                    );
                } else {
                    // 页面跳转到订单界面
                    MyLogger.log(TAG, "自动更新 无新版本更新");

                    // 检测司机证件是否到期
                    JSONObject userJson = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
                    // The user record is read back from SP_user, which setLocalParam is expected
                    // to have filled. The three checks run in order, and the first one that
                    // matches opens its screen and finishes this activity. For example, a driver
                    // with both an expired certificate and an unpaid account sees only the
                    // certificate screen.
                    boolean user_certificate_is_despire = userJson.containsKey("user_certificate_is_despire") && userJson.getIntValue("user_certificate_is_despire") == 1;
                    if (user_certificate_is_despire) {
                        Toast.makeText(activity, "请上传证件", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(activity, Activity_VerticalCertificateForce.class));
                        activity.finish();
                        return;
                    }

                    // 检测司机有无缴费
                    boolean user_wxpay_is_despire = userJson.getIntValue("user_wxpay_is_despire") != 0;
                    // getIntValue gives 0 for a missing key, so absent payment or violation flags
                    // count as not set. The certificate check instead requires the key to be
                    // present and equal to 1.
                    if (user_wxpay_is_despire) {
                        Toast.makeText(activity, "账号过期 请缴费", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(activity, Activity_VerticalUserInfoForce.class));
                        activity.finish();
                        return;
                    }

                    // 检测司机有无违规记录
                    boolean other_is_despire = userJson.getIntValue("other_is_despire") != 0;
                    if (other_is_despire) {
                        Toast.makeText(activity, "您有违规记录", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(activity, Activity_VerticalMyDespire.class));
                        activity.finish();
                        return;
                    }

                    // 需要进行缓存
                    if (Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("TRUE_CACHE_IS_OPEN", "0")) == 1) {
                        // The cache download is skipped when the configured set time equals the
                        // last successful download's recorded value, or when no zip URL is
                        // configured. For example, with TRUE_CACHE_SET_TIME "abc" and
                        // SP_cache_download_date "abc" the home screen opens directly.
                        String TRUE_CACHE_SET_TIME = Utils_SharedPreferences.getPreferences().getString("TRUE_CACHE_SET_TIME", "");
                        String TRUE_CACHE_ZIP_URL = Utils_SharedPreferences.getPreferences().getString("TRUE_CACHE_ZIP_URL", "");
                        if (TRUE_CACHE_SET_TIME.equals(Utils_SharedPreferences.getPreferences().getString("SP_cache_download_date", "")) || "".equals(TRUE_CACHE_ZIP_URL)) {
                            startActivity(new Intent(activity, Activity_VerticalHomeOrder2D.class));
                            activity.finish();
                        } else {
                            DialogHelper.Confirm(activity, "数据更新", "请您进行数据更新操作",
                                    "更新",
                                    new MaterialDialog.SingleButtonCallback() {

                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            progressDialog = new ProgressDialog(activity);
                                            //设置更新框不消失
                                            progressDialog.setCancelable(false);
                                            progressDialog.setMessage(getText(R.string.apk_update_downloading));
                                            progressDialog.setIndeterminate(false);
                                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                            progressDialog.setMax(100);
                                            progressDialog.setProgress(0);
                                            progressDialog.show();

                                            // 清除旧的缓存
                                            File[] files = MyApplication.getApplication().getFilesDir().listFiles();
                                            // Before a new package is downloaded, the files in the
                                            // app's private files directory ending in amr, mp3,
                                            // wav or zip are deleted. Each file is tested against
                                            // every suffix, and the exists check stops a repeat
                                            // delete.
                                            for (int i = 0; i < files.length; i++) {
                                                File f = files[i];
                                                if (f != null && f.exists() && f.isFile() && f.getName().endsWith("amr")) {
                                                    f.delete();
                                                }
                                                if (f != null && f.exists() && f.isFile() && f.getName().endsWith("mp3")) {
                                                    f.delete();
                                                }
                                                if (f != null && f.exists() && f.isFile() && f.getName().endsWith("wav")) {
                                                    f.delete();
                                                }
                                                if (f != null && f.exists() && f.isFile() && f.getName().endsWith("zip")) {
                                                    f.delete();
                                                }
                                            }
                                            downloadVoice();
                                        }
                                    },
                                    null, null
                            );
                        }
                    } else {
                        // With caching turned off (TRUE_CACHE_IS_OPEN not 1) the driver goes
                        // straight to the order screen.
                        startActivity(new Intent(activity, Activity_VerticalHomeOrder2D.class));
                        activity.finish();
                    }
                }
            }
        };

        updateManager = new UpdateManager(this, updateCallback);
        updateManager.checkUpdate();
    }

    /**
     * Starts the cache package download. Its completion callback always opens the order home
     * screen, whether or not the download succeeded.
     */
    public void downloadVoice() {
        downloadCallback = new DownloadManager.CusCallback() {
            @Override
            public void downloadProgressChanged(int progress) {
                //设置进度条
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setProgress(progress);
                }
            }

            @Override
            public void downloadCompleted(Boolean sucess, CharSequence result) {
                // 下载完成，关闭弹窗
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The set time is copied into SP_cache_download_date only on success, so after a
                // failed download the same prompt appears on the next login. The null check guards
                // against unboxing a null Boolean.
                if (sucess != null && sucess) {
                    Utils_SharedPreferences.putItem(activity, "SP_cache_download_date", Utils_SharedPreferences.getPreferences().getString("TRUE_CACHE_SET_TIME", ""));
                }
                Utils_SharedPreferences.putItem(activity, "SP_user_tel_car", et_username.getText().toString().trim());
                Utils_SharedPreferences.putItem(activity, "SP_user_password", et_password.getText().toString().trim());
                // 页面跳转到订单界面
                startActivity(new Intent(activity, Activity_VerticalHomeOrder2D.class));
                // Finishing removes the login screen, so back from the home screen does not return
                // here.
                activity.finish();
            }
        };

        downloadManager = new DownloadManager(this, downloadCallback);
        downloadManager.downloadPackage();
    }

    // 隐私声明确认弹窗
    private void showPrivacyDialog() {
        // Non-cancelable, so back or an outside tap cannot dismiss it. The driver must press
        // cancel, which finishes the activity, or confirm, which stores "YES" so onCreate skips
        // the dialog from then on.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout layout = (FrameLayout) layoutInflater.inflate(R.layout.dialog_check_privacy, null);
        builder.setView(layout);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        // A zero ColorDrawable is fully transparent, so only the inflated layout's own background
        // is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        TextView tv_cancel = layout.findViewById(R.id.tv_cancel);
        TextView tv_confirm = layout.findViewById(R.id.tv_confirm);
        TextView tv_protocol_use = layout.findViewById(R.id.tv_protocol_use);
        TextView tv_protocol_privacy = layout.findViewById(R.id.tv_protocol_privacy);

        tv_protocol_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, Activity_VerticalProtocolPrivacy.class));
            }
        });

        tv_protocol_use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, Activity_VerticalProtocolUse.class));
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining the privacy terms closes the login screen entirely.
                dialog.dismiss();
                activity.finish();
            }
        });

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Confirming here does not tick cb_agree, so the checkbox still has to be checked
                // before logging in.
                Utils_SharedPreferences.putItem(activity, "SP_check_privacy", "YES");
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void showDialogWaring() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout layout = (FrameLayout) layoutInflater.inflate(R.layout.dialog_check_privacy_waring, null);
        builder.setView(layout);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        TextView tv_cancel = layout.findViewById(R.id.tv_cancel);
        TextView tv_confirm = layout.findViewById(R.id.tv_confirm);
        TextView tv_protocol_use = layout.findViewById(R.id.tv_protocol_use);
        TextView tv_protocol_privacy = layout.findViewById(R.id.tv_protocol_privacy);

        tv_protocol_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, Activity_VerticalProtocolPrivacy.class));
            }
        });

        tv_protocol_use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, Activity_VerticalProtocolUse.class));
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unlike the first-launch dialog, confirming here also ticks the agreement
                // checkbox.
                Utils_SharedPreferences.putItem(activity, "SP_check_privacy", "YES");
                cb_agree.setChecked(true);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * 检测是否备案
     */
    public void showDialogInstitution() {
        // Asks the driver to acknowledge the institution filing. The link opens the detail screen
        // over this one and leaves the dialog in place.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout layout = (FrameLayout) layoutInflater.inflate(R.layout.dialog_check_institution, null);

        TextView tv_institution = layout.findViewById(R.id.tv_institution);
        tv_institution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, Activity_VerticalInstitution.class));
            }
        });

        builder.setView(layout);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        TextView tv_cancel = layout.findViewById(R.id.tv_cancel);
        TextView tv_confirm = layout.findViewById(R.id.tv_confirm);

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Declining clears every stored preference key, including the saved credentials
                // and privacy consent, before closing the screen.
                Utils_SharedPreferences.clearAllKey(activity);
                activity.finish();
            }
        });

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Stores the current time in seconds. The weekly comparison in the login success
                // handler reads it, and updateApk then continues the chain.
                Utils_SharedPreferences.putItem(activity, "SP_check_institution_time", String.valueOf(System.currentTimeMillis() / 1000));
                updateApk();
            }
        });

        dialog.show();
    }
}
