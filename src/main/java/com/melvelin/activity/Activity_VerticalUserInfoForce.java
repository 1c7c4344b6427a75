/*
 * Shows a driver profile screen filled first from the user JSON cached in preferences, then
 * refreshed from the server through a Handler. It submits profile edits, runs a two-step reward
 * exchange, and starts one of two payment flows from the pay rows. The payment flows either open
 * an in-app pay screen or show a QR code image. Feature switches are read from preferences once,
 * when the activity object is built, and decide which rows appear and which requests run. Every
 * endpoint is built by appending a path to the base URL stored under SP_choose_base_url.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.system.amap.AmapGpsAndroid8Service;
import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.callcar.wxapi.Activity_Wxpay;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.utils.DialogHelper;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Util_Device;
import com.melvelin.utils.Utils_Date;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.ToastView;

public class Activity_VerticalUserInfoForce extends BaseActivity {
    private static final String TAG="Activity_VerticalUserInfo";
    /**
     * Parsed once at construction from the SP_user preference; onCreate fills the form from it,
     * and later server refreshes go into beanUserLast instead, so this object keeps the cached
     * values for the life of the activity.
     */
    private JSONObject beanUser= JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
    /**
     * Stays null until the first getUserInfo request succeeds; only the handler reads it, after
     * that request has assigned it.
     */
    private JSONObject beanUserLast;
    /**
     * These switches are read once per activity instance, so a preference change shows only on the
     * next launch. The flag values are later passed to Integer.parseInt and compared with 1, so
     * they must hold integer text.
     */
    private String WXPAY_IS_OPEN= Utils_SharedPreferences.getPreferences().getString("WXPAY_IS_OPEN", "0");
    private String WXPAY_IS_CHECK= Utils_SharedPreferences.getPreferences().getString("WXPAY_IS_CHECK", "0");
    private String WXPAY_TYPE_1_TITLE= Utils_SharedPreferences.getPreferences().getString("WXPAY_TYPE_1_TITLE", "");
    private String WXPAY_TYPE_1_CONTENT= Utils_SharedPreferences.getPreferences().getString("WXPAY_TYPE_1_CONTENT", "");
    private String WXPAY_TYPE_2_TITLE= Utils_SharedPreferences.getPreferences().getString("WXPAY_TYPE_2_TITLE", "");
    private String WXPAY_TYPE_2_CONTENT= Utils_SharedPreferences.getPreferences().getString("WXPAY_TYPE_2_CONTENT", "");
    private String APK_CONF_IS_OPEN_REWARD = Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_OPEN_REWARD", "0");

    /**
     * Kept so anonymous listeners and callbacks can reach the activity, because inside them "this"
     * refers to the listener.
     */
    private Activity activity = this;

    private EditText et_user_taxilicense;
    private EditText et_user_carlicense;
    private EditText et_user_realname;
    private EditText et_user_tel_car;
    private EditText et_user_password;
    private EditText et_num_today;
    private EditText et_num_totle;
    private EditText et_num_promote;
    private TextView ll_num_promote;
    private LinearLayout ll_wxpay_1;
    private TextView tv_wxpay_title1;
    private TextView tv_wxpay_content1;
    private LinearLayout ll_wxpay_2;
    private TextView tv_wxpay_title2;
    private TextView tv_wxpay_content2;
    private LinearLayout ll_wxpay_3;
    private TextView tv_wxpay_title3;
    private TextView tv_wxpay_content3;
    private LinearLayout ll_wxpay_4;
    private TextView tv_wxpay_title4;
    private TextView tv_wxpay_content4;
    private LinearLayout ll_wxpay_5;
    private TextView tv_wxpay_title5;
    private TextView tv_wxpay_content5;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the layout extend under the status bar, keeping the view bounds stable
        // when system bars show or hide.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_vertical_userinfo);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location service is restarted only on devices where isAndroid8UP is true and
                // only when the service is already running. Otherwise the screen just finishes.
                if (Util_Device.isAndroid8UP()) {
                    if (AmapGpsAndroid8Service.isServiceRunning(activity, "com.system.amap.AmapGpsAndroid8Service")) {
                        MyLogger.log(TAG, "杀死定位服务后重启");
                        //杀死定位服务
                        Intent intent_stop = new Intent();
                        intent_stop.setAction("com.system.amap.AmapGpsAndroid8Service");//你定义的service的action
                        intent_stop.setPackage(activity.getPackageName());//这里你需要设置你应用的包名
                        activity.stopService(intent_stop);
                        //重新启动定位服务
                        Intent intent_start = new Intent();
                        intent_start.setAction("com.system.amap.AmapGpsAndroid8Service");//你定义的service的action
                        intent_start.setPackage(getPackageName());//这里你需要设置你应用的包名
                        activity.startService(intent_start);
                    }
                }
                activity.finish();
            }
        });
        // The same conditional service restart also runs once when the screen is created, not only
        // when leaving it.
        if (Util_Device.isAndroid8UP()) {
            if (AmapGpsAndroid8Service.isServiceRunning(activity, "com.system.amap.AmapGpsAndroid8Service")) {
                MyLogger.log(TAG, "杀死定位服务后重启");
                //杀死定位服务
                Intent intent_stop = new Intent();
                intent_stop.setAction("com.system.amap.AmapGpsAndroid8Service");//你定义的service的action
                intent_stop.setPackage(activity.getPackageName());//这里你需要设置你应用的包名
                activity.stopService(intent_stop);
                //重新启动定位服务
                Intent intent_start = new Intent();
                intent_start.setAction("com.system.amap.AmapGpsAndroid8Service");//你定义的service的action
                intent_start.setPackage(getPackageName());//这里你需要设置你应用的包名
                activity.startService(intent_start);
            }
        }
        // This view is typed as a TextView despite its prefix. It is clickable only when the
        // reward switch is on.
        ll_num_promote = (TextView) findViewById(R.id.ll_num_promote);

        et_user_taxilicense = (EditText) findViewById(R.id.et_user_taxilicense);
        et_user_carlicense = (EditText) findViewById(R.id.et_user_carlicense);
        et_user_realname = (EditText) findViewById(R.id.et_user_realname);
        et_user_tel_car = (EditText) findViewById(R.id.et_user_tel_car);
        et_user_password = (EditText) findViewById(R.id.et_user_password);
        et_num_today = (EditText) findViewById(R.id.et_num_today);
        et_num_totle = (EditText) findViewById(R.id.et_num_totle);
        et_num_promote = (EditText) findViewById(R.id.et_num_promote);

        // The first fill uses the cached user JSON, so the form shows values at once, before the
        // network refresh arrives.
        et_user_taxilicense.setText(beanUser.getString("user_taxilicense"));
        et_user_carlicense.setText(beanUser.getString("user_carlicense"));
        et_user_realname.setText(beanUser.getString("user_realname"));
        et_user_tel_car.setText(beanUser.getString("user_tel_car"));
        et_user_password.setText(beanUser.getString("user_password"));
        et_num_today.setText(beanUser.getString("num_today"));
        et_num_totle.setText(beanUser.getString("num_totle"));
        // With the reward switch at 1 a clickable hint is appended, so a num_promote value of 5
        // becomes "5（点此兑换）". With any other value the number is shown plain.
        et_num_promote.setText(Integer.parseInt(APK_CONF_IS_OPEN_REWARD)==1?(beanUser.getString("num_promote")+"（点此兑换）"):beanUser.getString("num_promote"));

        findViewById(R.id.bt_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionSubmit();
            }
        });
        ll_wxpay_1 = (LinearLayout) findViewById(R.id.ll_wxpay_1);
        tv_wxpay_title1 = (TextView) findViewById(R.id.tv_wxpay_title1);
        tv_wxpay_content1 = (TextView) findViewById(R.id.tv_wxpay_content1);
        ll_wxpay_2 = (LinearLayout) findViewById(R.id.ll_wxpay_2);
        tv_wxpay_title2 = (TextView) findViewById(R.id.tv_wxpay_title2);
        tv_wxpay_content2 = (TextView) findViewById(R.id.tv_wxpay_content2);
        ll_wxpay_3 = (LinearLayout) findViewById(R.id.ll_wxpay_3);
        tv_wxpay_title3 = (TextView) findViewById(R.id.tv_wxpay_title3);
        tv_wxpay_content3 = (TextView) findViewById(R.id.tv_wxpay_content3);
        ll_wxpay_4 = (LinearLayout) findViewById(R.id.ll_wxpay_4);
        tv_wxpay_title4 = (TextView) findViewById(R.id.tv_wxpay_title4);
        tv_wxpay_content4 = (TextView) findViewById(R.id.tv_wxpay_content4);
        ll_wxpay_5 = (LinearLayout) findViewById(R.id.ll_wxpay_5);
        tv_wxpay_title5 = (TextView) findViewById(R.id.tv_wxpay_title5);
        tv_wxpay_content5 = (TextView) findViewById(R.id.tv_wxpay_content5);
        // Row 2 offers two choices. Index 0 pays on this device through the Type1 start endpoint,
        // and index 1 asks the server for a QR code through the Type1 native endpoint.
        ll_wxpay_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("");
                builder.setIcon(R.drawable.ic_launcher);
                // The order of the items must match the switch cases below, where which 0 is the
                // first string and which 1 is the second.
                String[] items = new String[]{"1、当前手机微信支付","2、其他手机扫码支付"};
                builder.setItems(items, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case 0:
                                String url = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "wxpay/wxpayOrderPayStartType1.do";
                                actionGoWXPaySelfDevice(beanUser.getString("id"), url);
                                break;
                            case 1:
                                // url is declared in case 0 and assigned here. This compiles
                                // because a declaration in a switch block is in scope for the
                                // cases that follow, and the assignment happens before the
                                // variable is used.
                                url = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "wxpay/wxpayOrderPayNativeStartType1.do";
                                actionGetWXPayQRcode(beanUser.getString("id"),url);
                                break;
                        }
                    }
                });
                builder.setIcon(R.drawable.ic_launcher);
                builder.create().show();
            }
        });
        // Row 4 repeats row 2's choice dialog, but uses the Type2 endpoints for both paying on
        // this device and the QR code.
        ll_wxpay_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("");
                builder.setIcon(R.drawable.ic_launcher);
                String[] items = new String[]{"1、当前手机微信支付","2、其他手机扫码支付"};
                builder.setItems(items, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case 0:
                                String url = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url","") + "wxpay/wxpayOrderPayStartType2.do";
                                actionGoWXPaySelfDevice(beanUser.getString("id"),url);
                                break;
                            case 1:
                                url = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url","") + "wxpay/wxpayOrderPayNativeStartType2.do";
                                actionGetWXPayQRcode(beanUser.getString("id"),url);
                                break;
                        }
                    }
                });
                builder.setIcon(R.drawable.ic_launcher);
                builder.create().show();
            }
        });
        // Row 5 opens the bill screen and leaves this screen on the back stack.
        ll_wxpay_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(activity,Activity_VerticalUserBill.class);
                activity.startActivity(it);
            }
        });
        // The whole payment section is set up only when WXPAY_IS_OPEN is 1. Otherwise the rows
        // keep the visibility given in the layout.
        if(Integer.parseInt(WXPAY_IS_OPEN)==1){
            // The stored expiry value is multiplied by 1000 before formatting, so 60 becomes
            // 60000. getLongValue yields 0 when the key is absent.
            tv_wxpay_content1.setText(Utils_Date.getCurrentDateTime(beanUser.getLongValue("user_wxpay_despire")*1000));
            // Rows 2 and 4 first get their preference texts. The server-supplied texts below
            // replace them when present.
            tv_wxpay_content2.setText(WXPAY_TYPE_1_CONTENT);
            tv_wxpay_content3.setText(beanUser.getString("user_wxpay_balance"));
            tv_wxpay_content4.setText(WXPAY_TYPE_2_CONTENT);

            findViewById(R.id.tv_line_wxpay_0).setVisibility(View.VISIBLE);
            // Per-user row texts apply only when all four content keys exist. If any one is
            // missing, every row keeps the defaults set just above and its layout visibility.
            if(beanUser.containsKey("wxpay_content1")
                    &&beanUser.containsKey("wxpay_content2")
                    &&beanUser.containsKey("wxpay_content3")
                    &&beanUser.containsKey("wxpay_content4")
                    ){
                // Each row and its divider become visible only when that row's content is
                // non-empty. An empty string leaves the row as the layout defines it.
                if(!"".equals(beanUser.getString("wxpay_content1"))){
                    ll_wxpay_1.setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_line_wxpay_1).setVisibility(View.VISIBLE);
                    tv_wxpay_title1.setText(beanUser.getString("wxpay_title1"));
                    tv_wxpay_content1.setText(beanUser.getString("wxpay_content1"));
                }
                if(!"".equals(beanUser.getString("wxpay_content2"))){
                    ll_wxpay_2.setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_line_wxpay_2).setVisibility(View.VISIBLE);
                    tv_wxpay_title2.setText(beanUser.getString("wxpay_title2"));
                    tv_wxpay_content2.setText(beanUser.getString("wxpay_content2"));
                }
                if(!"".equals(beanUser.getString("wxpay_content3"))){
                    ll_wxpay_3.setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_line_wxpay_3).setVisibility(View.VISIBLE);
                    tv_wxpay_title3.setText(beanUser.getString("wxpay_title3"));
                    tv_wxpay_content3.setText(beanUser.getString("wxpay_content3"));
                }
                if(!"".equals(beanUser.getString("wxpay_content4"))){
                    ll_wxpay_4.setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_line_wxpay_4).setVisibility(View.VISIBLE);
                    tv_wxpay_title4.setText(beanUser.getString("wxpay_title4"));
                    tv_wxpay_content4.setText(beanUser.getString("wxpay_content4"));
                }
            }

            // Row 5 and its divider are shown whenever the payment section is open, whatever the
            // per-row content checks found.
            ll_wxpay_5.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_line_wxpay_5).setVisibility(View.VISIBLE);
        }

        // The car licence field becomes editable only when status_maneuver is present and equals
        // 1. Its text is set to black so it looks editable.
        if(beanUser.containsKey("status_maneuver")&&beanUser.getIntValue("status_maneuver")==1){
            et_user_carlicense.setEnabled(true);
            et_user_carlicense.setTextColor(activity.getResources().getColor(R.color.black));
        }

        // The exchange listener is attached only when the reward switch is 1, so the promote label
        // does nothing on click otherwise.
        if(Integer.parseInt(APK_CONF_IS_OPEN_REWARD)==1) {
            ll_num_promote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionGetRewardPromoteInfo();
                }
            });
        }
        // This runs last so that every field the handler writes to has already been bound.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume marks the app as running and records this screen as the last one active.
        // onPause clears the running mark but leaves the last-activity name.
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "1");
        Utils_SharedPreferences.putItem(activity, "SP_last_running_activity", "Activity_VerticalUserInfoForce");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "0");
    }

    /**
     * Requests the current user with an empty body. On success the data string is parsed into
     * beanUserLast and the UI update is handed to the handler. On failure nothing happens, so the
     * form keeps the cached values.
     */
    protected void initData() {
        JSONObject params=new JSONObject();
        HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/getUserInfo.do", params, new IRequestCallBack() {
            @Override
            public void onSuccess(String message, String data) {
                beanUserLast = JSONObject.parseObject(data);
                // The message is sent on the handler so that the view updates run on the handler's
                // thread, the main thread where the activity and its fields are built.
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(String message) {

            }
        });
    }

    /**
     * Ignores msg.what and refills the same fields as onCreate from beanUserLast. Unlike onCreate,
     * it neither shows nor hides rows 1 to 4 and does not check for empty content, so a row hidden
     * at creation stays hidden while its texts change.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            et_user_taxilicense.setText(beanUserLast.getString("user_taxilicense"));
            et_user_carlicense.setText(beanUserLast.getString("user_carlicense"));
            et_user_realname.setText(beanUserLast.getString("user_realname"));
            et_user_tel_car.setText(beanUserLast.getString("user_tel_car"));
            et_user_password.setText(beanUserLast.getString("user_password"));
            et_num_today.setText(beanUserLast.getString("num_today"));
            et_num_totle.setText(beanUserLast.getString("num_totle"));
            // The same reward suffix rule as in onCreate is applied, so the displayed count keeps
            // its hint after a refresh.
            et_num_promote.setText(Integer.parseInt(APK_CONF_IS_OPEN_REWARD)==1?(beanUserLast.getString("num_promote")+"（点此兑换）"):beanUserLast.getString("num_promote"));
            if(Integer.parseInt(WXPAY_IS_OPEN)==1) {
                tv_wxpay_content1.setText(Utils_Date.getCurrentDateTime(beanUserLast.getLongValue("user_wxpay_despire") * 1000));
                tv_wxpay_content2.setText(WXPAY_TYPE_1_CONTENT);
                tv_wxpay_content3.setText(beanUserLast.getString("user_wxpay_balance"));
                tv_wxpay_content4.setText(WXPAY_TYPE_2_CONTENT);

                findViewById(R.id.tv_line_wxpay_0).setVisibility(View.VISIBLE);
                // All four content keys must again be present. Then every title and content is
                // overwritten, even with empty strings.
                if (beanUserLast.containsKey("wxpay_content1")
                        && beanUserLast.containsKey("wxpay_content2")
                        && beanUserLast.containsKey("wxpay_content3")
                        && beanUserLast.containsKey("wxpay_content4")
                        ) {
                    tv_wxpay_title1.setText(beanUserLast.getString("wxpay_title1"));
                    tv_wxpay_content1.setText(beanUserLast.getString("wxpay_content1"));
                    tv_wxpay_title2.setText(beanUserLast.getString("wxpay_title2"));
                    tv_wxpay_content2.setText(beanUserLast.getString("wxpay_content2"));
                    tv_wxpay_title3.setText(beanUserLast.getString("wxpay_title3"));
                    tv_wxpay_content3.setText(beanUserLast.getString("wxpay_content3"));
                    tv_wxpay_title4.setText(beanUserLast.getString("wxpay_title4"));
                    tv_wxpay_content4.setText(beanUserLast.getString("wxpay_content4"));
                }
                ll_wxpay_5.setVisibility(View.VISIBLE);
                findViewById(R.id.tv_line_wxpay_5).setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Sends the name, phone and password fields as typed, trimmed of surrounding spaces. The two
     * licence fields and the counters are not sent.
     */
    protected void actionSubmit() {
        final String user_realname = et_user_realname.getText().toString().trim();
        final String user_tel_phone = et_user_tel_car.getText().toString().trim();
        final String user_tel_car = et_user_tel_car.getText().toString().trim();
        final String user_password = et_user_password.getText().toString().trim();
        
        // Double-brace initialisation creates an anonymous JSONObject subclass whose instance
        // initializer runs the puts. The captured strings are final, so the initializer can read
        // them.
        JSONObject params = new JSONObject() {{
            put("user_realname", user_realname);
            put("user_tel_phone", user_tel_phone);
            put("user_tel_car", user_tel_car);
            put("user_password", user_password);
        }};

        HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/changeUserInfo.do", params, new IRequestCallBack() {
            @Override
            public void onSuccess(String message, String s) {
                // The server message is shown only when it is non-empty. The form is not reloaded
                // after a successful change.
                if(!"".equals(message)) {
                    new ToastView(activity,message).showShort();
                }
            }

            @Override
            public void onFailure(String message) {
                if(!"".equals(message)) {
                    ToastView.showShort(activity,message);
                }
            }
        });
    }

    //兑换确认 - 1
    protected void actionGetRewardPromoteInfo() {
        JSONObject params = new JSONObject();
        HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/getRewardPromoteInfo.do", params, new IRequestCallBack() {
            @Override
            public void onSuccess(String message, String s) {
                DialogHelper.Confirm(activity, "提示", message, "确定", new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        actionRewardPromote();
                    }
                }, "取消", null);
            }

            @Override
            public void onFailure(String message) {
                if(!"".equals(message)) {
                    ToastView.showShort(activity,message);
                }
            }
        });
    }
    //兑换确认 - 2
    protected void actionRewardPromote() {
        JSONObject params = new JSONObject();
        HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/rewardPromote.do", params, new IRequestCallBack() {
            @Override
            public void onSuccess(String message, String s) {
                if(!"".equals(message)) {
                    ToastView.showShort(activity,message);
                }
                initData();
            }

            @Override
            public void onFailure(String message) {
                if(!"".equals(message)) {
                    ToastView.showShort(activity,message);
                }
            }
        });
    }
    //自设备充值前准备
    protected void actionGoWXPaySelfDevice(final String user_id, final String url) {
        if(Integer.parseInt(WXPAY_IS_CHECK)==1) {
            JSONObject params = new JSONObject();
            HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "wxpay/wxpayCheckIsCanCharge.do", params, new IRequestCallBack() {
                @Override
                public void onSuccess(String message, String json) {
                    if(!"".equals(message)) {
                        DialogHelper.Confirm(activity, "提示", message, "确定", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Intent it = new Intent(activity, Activity_Wxpay.class);
                                it.putExtra("url", url);
                                it.putExtra("user_id", user_id);
                                activity.startActivity(it);
                                // This screen finishes right after the pay screen starts, so
                                // pressing back from payment does not return here.
                                activity.finish();
                            }
                        }, "取消", null);
                    }else{
                        Intent it = new Intent(activity,Activity_Wxpay.class);
                        it.putExtra("url", url);
                        it.putExtra("user_id", user_id);
                        activity.startActivity(it);
                        activity.finish();
                    }
                }
                @Override
                public void onFailure(String msg) {
                    // This failure path uses the platform Toast directly, with no empty-message
                    // check, unlike the other failure handlers here.
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }else{
            Intent it = new Intent(activity,Activity_Wxpay.class);
            it.putExtra("url", url);
            it.putExtra("user_id", user_id);
            activity.startActivity(it);
            activity.finish();
        }
    }

    //获取二维码
    protected void actionGetWXPayQRcode(final String user_id, final String url) {
        if(Integer.parseInt(WXPAY_IS_CHECK)==1) {
            JSONObject params1 = new JSONObject();
            HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "wxpay/wxpayCheckIsCanCharge.do", params1, new IRequestCallBack() {
                @Override
                public void onSuccess(String message, String json) {
                    if(!"".equals(message)) {
                        DialogHelper.Confirm(activity, "提示", message, "确定", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // post_pure receives RequestParams with user_id as a body
                                // parameter, not the JSONObject parameters that HttpService.post
                                // receives elsewhere.
                                RequestParams params = new RequestParams();
                                params.addBodyParameter("user_id", user_id);
                                HttpService.post_pure(url, params, new IRequestCallBack() {
                                    @Override
                                    public void onSuccess(String message, String wxqrcodeurl) {
                                        // The success data is treated as a path relative to the
                                        // base URL. A base of B and a reply of P load the image
                                        // from B followed by P.
                                        wxqrcodeurl = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + wxqrcodeurl;
                                        showWxpayQrcodeDialog(wxqrcodeurl);
                                    }

                                    @Override
                                    public void onFailure(String msg) {
                                        if(!"".equals(msg)) {
                                            ToastView.showShort(activity,msg);
                                        }
                                    }
                                });
                            }
                        }, "取消", null);
                    }else{
                        RequestParams params1 = new RequestParams();
                        params1.addBodyParameter("user_id", user_id);
                        HttpService.post_pure(url, params1, new IRequestCallBack() {
                            @Override
                            public void onSuccess(String message, String wxqrcodeurl) {
                                wxqrcodeurl = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + wxqrcodeurl;
                                showWxpayQrcodeDialog(wxqrcodeurl);
                            }

                            @Override
                            public void onFailure(String msg) {
                                if(!"".equals(msg)) {
                                    ToastView.showShort(activity,msg);
                                }
                            }
                        });
                    }
                }
                @Override
                public void onFailure(String msg) {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }else{
            // When no check is required, the QR request is sent at once, with the same success and
            // failure handling as the checked paths.
            RequestParams params = new RequestParams();
            params.addBodyParameter("user_id", user_id);
            HttpService.post_pure(url, params, new IRequestCallBack() {
                @Override
                public void onSuccess(String message, String wxqrcodeurl) {
                    wxqrcodeurl = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + wxqrcodeurl;
                    showWxpayQrcodeDialog(wxqrcodeurl);
                }

                @Override
                public void onFailure(String msg) {
                    if(!"".equals(msg)) {
                        ToastView.showShort(activity,msg);
                    }
                }
            });
        }
    }

    /**
     * Opens a dialog with the custom QR layout and loads the image at the given URL into it. The
     * title asks the user to restart the app after paying.
     */
    protected void showWxpayQrcodeDialog(String wxqrcodeurl){
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title("支付成功后请重启应用")
                .customView(R.layout.dialog_wxpay_qrcode, true)
                .show();
        View view = dialog.getView();
        AppCompatImageView iv_wxpay_qrcode = (AppCompatImageView)view.findViewById(R.id.iv_wxpay_qrcode);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The same placeholder image is used for loading, empty URI and failure. Both caches are
        // off, so each opening fetches the image again.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.zz_winchat_nanpi)
                .showImageForEmptyUri(R.drawable.zz_winchat_nanpi)
                .showImageOnFail(R.drawable.zz_winchat_nanpi)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .build();
        // ImageLoader.getInstance returns a shared instance, so this clears the disk and memory
        // caches for every image the app loaded through it, not only this QR code.
        imageLoader.clearDiskCache(); // 清除文件缓存
        imageLoader.clearMemoryCache();
        imageLoader.displayImage(wxqrcodeurl, iv_wxpay_qrcode,options);
    }
}
