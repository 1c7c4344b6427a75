/*
 * Shows a full-screen page that wakes the screen for one order stored in shared preferences under
 * SP_order_current, shows its distance, direction and passenger location, and lets the user send a
 * grab request once a push starts the countdown. Pushes arrive through a broadcast receiver that
 * is registered in onResume and removed in onPause. Its callback posts codes to handler, which
 * updates the views or finishes the page. Request results go through handlerSelf, which shows a
 * toast strip for 1.5 seconds or finishes when the countdown ends.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.melvelin.callcar.R;
import com.melvelin.common.CommonUtils;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.receiver.CallBackReceiverXMPP;
import com.melvelin.receiver.ReceiverXMPP;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.SoundPoolUtils;
import com.melvelin.utils.Util_Distribution;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.TimeTextHomeServiceView;

/**
 * 接单页面
 */
public class Activity_VerticalAlarm extends Activity {
    /**
     * TAG is also the value written to SP_last_running_activity in onResume.
     */
    private final String TAG = "Activity_VerticalAlarm";
    /**
     * Explicit self reference used inside the anonymous handlers, listeners and callbacks below.
     */
    private Activity_VerticalAlarm activity = this;

    /**
     * Non-null only while registered; onPause, onDestroy and initComponents check it before
     * unregistering.
     */
    private ReceiverXMPP receiverXMPP;//广播接收者

    private TextView tv_distance_desc;
    private TextView tv_direction_desc;
    private TextView tv_passenger_location;
    /**
     * Countdown view, hidden by initViews and message 22 and shown only by message 27.
     */
    private TimeTextHomeServiceView tv_timeTextView;
    private AppCompatButton bt_close;
    /**
     * Grab button, enabled only by message 27; initViews and message 22 disable it.
     */
    private AppCompatButton bt_alarm_seckill;
    /**
     * ll_toast and tv_toast form the in-page toast strip that handlerSelf shows and hides.
     */
    private LinearLayout ll_toast;
    private TextView tv_toast;

    //-----------------------------------各种handler消息处理------------------------------------
    private Handler handlerSelf = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    activity.finish();
                    break;
                case 1:
                    String obj1 = (String) msg.obj;

                    ll_toast.setVisibility(View.VISIBLE);
                    tv_toast.setText(obj1);

                    // Each toast schedules its own hide after 1500 ms, so two toasts sent at 0 ms
                    // and 1000 ms both vanish at 1500 ms, when the first timer fires.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            ll_toast.setVisibility(View.GONE);
                        }
                    }, 1500);
                    break;
                case 2://请求失败后执行
                    String obj2 = (String) msg.obj;

                    ll_toast.setVisibility(View.VISIBLE);
                    tv_toast.setText(obj2);
                    // Unlike case 1, this case also makes tv_toast itself visible.
                    tv_toast.setVisibility(View.VISIBLE);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            ll_toast.setVisibility(View.GONE);
                        }
                    }, 1500);
                    break;
            }
        }
    };

    /**
     * Codes: 22 refreshes the order info, 27 starts the countdown and enables grabbing, 31
     * finishes the page when the current-seckill push arrives.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 22://显示订单距离、方向和乘客位置
                    // A refresh hides the countdown and disables grabbing, even after a 27, until
                    // another message 27 arrives.
                    tv_timeTextView.setVisibility(View.GONE);
                    bt_alarm_seckill.setEnabled(false);

                    // The order JSON must hold passenger_longitude and passenger_latitude as
                    // strings that parse as doubles.
                    JSONObject orders = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_order_current", ""));

                    //计算并保存下距离,作为二次刷新保存
                    Util_Distribution.saveDistanceStr(Double.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0")), Double.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0")), Double.valueOf(orders.getString("passenger_longitude")), Double.valueOf(orders.getString("passenger_latitude")));

                    // Holds four fields, but only distance_str and direction_desc reach the views.
                    JSONObject distance_info = new JSONObject();
                    JSONObject SP_order_current_distance = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_order_current_distance", ""));
                    // The default "-1" also covers a missing key, so the first stored distance is
                    // used until a second one is saved. Direction always comes from
                    // SP_order_current_distance; only the distance values switch sources.
                    if ("-1".equals(Utils_SharedPreferences.getPreferences().getString("SP_order_distanceStr", "-1"))) {//如果暂未获取到二次刷新距离，则取初次返回的距离
                        distance_info.put("distance_val", SP_order_current_distance.getString("distance_val"));
                        distance_info.put("distance_str", SP_order_current_distance.getString("distance_str"));
                        distance_info.put("direction_val", SP_order_current_distance.getString("direction_val"));
                        distance_info.put("direction_desc", SP_order_current_distance.getString("direction_desc"));
                    } else {
                        distance_info.put("distance_val", Utils_SharedPreferences.getPreferences().getString("SP_order_distanceVal", ""));
                        distance_info.put("distance_str", Utils_SharedPreferences.getPreferences().getString("SP_order_distanceStr", ""));
                        distance_info.put("direction_val", SP_order_current_distance.getString("direction_val"));
                        distance_info.put("direction_desc", SP_order_current_distance.getString("direction_desc"));
                    }
                    tv_distance_desc.setText(distance_info.getString("distance_str"));
                    tv_distance_desc.setVisibility(View.VISIBLE);
                    tv_direction_desc.setText(distance_info.getString("direction_desc"));
                    tv_direction_desc.setVisibility(View.VISIBLE);

                    // passenger_location is optional; hiding the view when the key is absent keeps
                    // text from an earlier refresh from staying on screen.
                    if (orders.containsKey("passenger_location")) {
                        tv_passenger_location.setVisibility(View.VISIBLE);
                        tv_passenger_location.setText(orders.getString("passenger_location"));
                    } else {
                        tv_passenger_location.setVisibility(View.GONE);
                    }
                    break;
                case 27://开始倒计时并启用秒杀按钮

                    tv_timeTextView.setVisibility(View.VISIBLE);
                    //设置开始毫秒数
                    tv_timeTextView.setTimes(0L);
                    //设置倒计时完成后回调函数
                    tv_timeTextView.setOnFinish(new TimeTextHomeServiceView.OnFinish() {
                        public void onfinish() {
                            // When the countdown ends, the page closes through handlerSelf code 0.
                            handlerSelf.sendEmptyMessage(0);
                        }
                    });

                    // TimeTextHomeServiceView 启动动画
                    tv_timeTextView.run();

                    // Grabbing is possible only from this point until the next message 22 or the
                    // end of the page.
                    bt_alarm_seckill.setEnabled(true);
                    break;
                case 31:// 关闭页面
                    activity.finish();
                    break;
            }
        }
    };

    //-----------------------------------Activity生命周期------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen and layout flags are set before setContentView so the layout fills the whole
        // screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_vertical_alarm);
        // These flags keep the screen on, turn it on and show the page over the lock screen,
        // dismissing the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Runs before the first message 22, which calls saveDistanceStr again with real
        // coordinates and then reads SP_order_distanceStr.
        Util_Distribution.saveDistanceStr(-1.0, -1.0, -1.0, -1.0);

        initViews();
        // Views must already exist, since message 22 writes to them. The message is handled on the
        // main looper after onCreate returns.
        handler.sendEmptyMessage(22);//显示订单距离信息
    }

    @Override
    public void onResume() {
        MyLogger.log(TAG, "onResume");
        super.onResume();

        // SP_voice_end_time is refreshed on every resume and again when the countdown push
        // arrives. SP_is_running_alarm stays "1" while the page is in the foreground, and onPause
        // resets it to "0".
        Utils_SharedPreferences.putItem(activity, "SP_voice_end_time", String.valueOf(System.currentTimeMillis()));//监听最新页面活跃时间节点
        Utils_SharedPreferences.putItem(activity, "SP_is_running_alarm", "1");
        Utils_SharedPreferences.putItem(activity, "SP_last_running_activity", TAG);

        // The receiver is registered on each resume, so pushes are handled only while the page is
        // in the foreground.
        initComponents();
    }

    @Override
    public void onPause() {
        MyLogger.log(TAG, "onPause");
        super.onPause();

        Utils_SharedPreferences.putItem(activity, "SP_is_running_alarm", "0");

        // Unregistering and clearing the field lets the next onResume register a new receiver and
        // makes onDestroy skip it.
        if (receiverXMPP != null) {
            activity.unregisterReceiver(receiverXMPP);
            receiverXMPP = null;
        }

        tv_timeTextView.setTimes(System.currentTimeMillis());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MyLogger.log(TAG, "onNewIntent Activity_Alarm");
    }

    @Override
    protected void onDestroy() {
        MyLogger.log(TAG, "onDestroy");
        super.onDestroy();

        // The field is normally already null here, because onPause cleared it.
        if (receiverXMPP != null) {
            activity.unregisterReceiver(receiverXMPP);
        }
    }

    //-----------------------------------其他方法------------------------------------
    //执行秒杀请求
    protected void actionSeckill(String orders_id, String passenger_longitude, String passenger_latitude) {
        String SP_success_time = Utils_SharedPreferences.getPreferences().getString("SP_success_time", "0");
        if (SP_success_time != null && !"".equals(SP_success_time)) {
            long diff = Long.valueOf(SP_success_time);

            // Callbacks change views only through handlerSelf. A non-empty success text is posted
            // as code 1 and a non-empty error as code 2; empty texts show nothing.
            CommonUtils.actionSeckillAlarm(activity, orders_id, passenger_longitude, passenger_latitude, new IRequestCallBack() {
                @Override
                public void onSuccess(String jsonToast, String jsonStr) {
                    if (!"".equals(jsonToast)) {
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = jsonToast;
                        handlerSelf.sendMessage(msg);
                    }

                    // The sound plays only when the text starts with "成功参与" and
                    // SP_setting_is_join_success is 1. The default "1" means a missing setting
                    // still plays it; a non-numeric value makes parseInt throw.
                    if (jsonToast.startsWith("成功参与") && Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_join_success", "1")) == 1) {
                        //开启一个新线程，去执行我们要执行的操作
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SoundPoolUtils.playSoundPool(activity, 2);//播放成功接单语音
                            }
                        }).start();
                    }
                }

                @Override
                public void onFailure(String errorMsg) {
                    if (!"".equals(errorMsg)) {
                        Message msg = Message.obtain();
                        msg.what = 2;
                        msg.obj = errorMsg;
                        handlerSelf.sendMessage(msg);
                    }
                }
            });

        } else {
            // Same request and callbacks as the branch above.
            CommonUtils.actionSeckillAlarm(activity, orders_id, passenger_longitude, passenger_latitude, new IRequestCallBack() {
                @Override
                public void onSuccess(String jsonToast, String jsonStr) {
                    if (!"".equals(jsonToast)) {
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = jsonToast;
                        handlerSelf.sendMessage(msg);
                    }

                    if (jsonToast.startsWith("成功参与") && Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_join_success", "1")) == 1) {
                        //开启一个新线程，去执行我们要执行的操作
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SoundPoolUtils.playSoundPool(activity, 2);//播放成功接单语音
                            }
                        }).start();
                    }
                }

                @Override
                public void onFailure(String errorMsg) {
                    if (!"".equals(errorMsg)) {
                        Message msg = Message.obtain();
                        msg.what = 2;
                        msg.obj = errorMsg;
                        handlerSelf.sendMessage(msg);
                    }
                }
            });

        }
    }

    //初始化组件
    protected void initViews() {
        tv_distance_desc = this.findViewById(R.id.tv_distance_desc);
        tv_direction_desc = this.findViewById(R.id.tv_direction_desc);
        tv_passenger_location = this.findViewById(R.id.tv_passenger_location);
        tv_timeTextView = this.findViewById(R.id.tv_timeTextView);
        tv_timeTextView.setVisibility(View.GONE);//初始隐藏
        bt_close = this.findViewById(R.id.bt_close);
        // Closing does not send a request; it only finishes the page.
        bt_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                activity.finish();
            }
        });
        bt_alarm_seckill = this.findViewById(R.id.bt_alarm_seckill);
        bt_alarm_seckill.setEnabled(false);//初始禁用
        bt_alarm_seckill.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The order is read again at click time, so the grab uses the latest
                // SP_order_current, for example after a download push refreshed it.
                JSONObject orders = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_order_current", ""));
                actionSeckill(orders.getString("id"), orders.getString("passenger_longitude"), orders.getString("passenger_latitude"));
            }
        });
        ll_toast = this.findViewById(R.id.ll_toast);
        tv_toast = this.findViewById(R.id.tv_toast);
    }

    //注册广播接收器
    protected void initComponents() {
        // Removes any receiver left from before, so the same page never has two receivers
        // registered.
        if (receiverXMPP != null) {
            activity.unregisterReceiver(receiverXMPP);
            receiverXMPP = null;
        }

        // The callback parses the jsonTotle extra and dispatches on its title. The three checks
        // are independent, and a title that matches none of them is only logged.
        receiverXMPP = new ReceiverXMPP(new CallBackReceiverXMPP() {
            @Override
            public void onSuccess(Intent intent) {
                String jsonTotle = intent.getStringExtra("jsonTotle");
                JSONObject json = JSONObject.parseObject(jsonTotle);

                String title = json.getString("title");
                String content = json.getString("content");
                MyLogger.log(TAG, "后台推送：" + json.toJSONString());

                if ("PUSH_TITLE_DOWNLOAD".equals(title)) {//刷新订单信息
                    handler.sendEmptyMessage(22);
                }

                // The countdown push starts code 27 only if the stored order passes the user_id
                // check below.
                if ("PUSH_TITLE_ALARM_PLAYED".equals(title)) {//开始倒计时
                    JSONObject orders = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_order_current", ""));
                    // The countdown starts only while the stored order is untaken (no user_id, or
                    // -1). The activity time in SP_voice_end_time is refreshed just before it starts.
                    if (!orders.containsKey("user_id") || orders.getLongValue("user_id") == -1) {
                        Utils_SharedPreferences.putItem(activity, "SP_voice_end_time", String.valueOf(System.currentTimeMillis()));
                        handler.sendEmptyMessage(27);
                    }
                }

                // A current-seckill push closes the page through code 31, whatever the stored
                // order holds.
                if ("PUSH_TITLE_CURRENT_SECKILL".equals(title)) {//关闭页面
                    handler.sendEmptyMessage(31);
                }
            }
        });

        if (receiverXMPP != null) {
            // The filter covers the three push titles handled above plus RECEIVER_CHANGE_LOCATION.
            IntentFilter filter = new IntentFilter();
            filter.addAction("PUSH_TITLE_DOWNLOAD");
            filter.addAction("PUSH_TITLE_CURRENT_SECKILL");
            filter.addAction("PUSH_TITLE_ALARM_PLAYED");
            filter.addAction("RECEIVER_CHANGE_LOCATION");
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver,
            // before API 33 a permission only this app holds.
            activity.registerReceiver(receiverXMPP, filter, android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU ? activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION" : null, null, Context.RECEIVER_NOT_EXPORTED);
        }
    }
}
