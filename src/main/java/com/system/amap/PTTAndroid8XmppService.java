/*
 * Runs a bound, sticky push-to-talk service. onCreate registers a receiver for PTT broadcasts,
 * creates an Opus encoder and decoder at the stored rate, and starts one send thread and one
 * receive thread, with the pair chosen by that rate. onStartCommand makes the service foreground
 * and adds two overlay windows: a draggable talk button with a drag handle, and a status text.
 * Pressing the button asks the server whether the user may talk before recording starts, and
 * releasing it stops recording and frees the speaker slot. is44KMode is set once in onCreate and
 * decides which thread pair every later call uses.
 */
package com.system.amap;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;
import com.system.jni.opus.OpusBridge;
import com.system.permission.PermissionFloatWindow;
import com.system.permission.PermissionNotification;
import com.system.permission.PermissionRecordAudio;
import com.system.ptt.PTTReceiveXmpp16KThread;
import com.system.ptt.PTTReceiveXmpp44KThread;
import com.system.ptt.PTTSendXmpp16KThread;
import com.system.ptt.PTTSendXmpp44KThread;
import com.melvelin.application.MyApplication;
import com.melvelin.callcar.R;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.utils.ButtonUtils;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.SoundPoolUtils;
import com.melvelin.utils.Util_AES;
import com.melvelin.utils.Util_BinaryString;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.utils.Utils_Window;

import java.util.HashMap;
import java.util.List;

/**
 * Clients bind to get this instance through LocalServiceBinder and then call its public methods
 * directly. Touch listeners and handlerPtt both run on the main looper, so the overlay views are
 * only touched from that thread.
 */
public class PTTAndroid8XmppService extends Service {

    private final static String TAG = "PTTAndroid8Service";
    /**
     * The same binder is returned on every bind, and its getService hands out this service
     * instance itself.
     */
    private final IBinder binder = new LocalServiceBinder();
    private WindowManager windowManager;
    private LinearLayout floatingContainer;
    private TextView dragTextView;
    private WindowManager.LayoutParams layoutParamsFloatingPTT;
    private WindowManager.LayoutParams layoutParamsFloatingText;
    private PTTReceiveXmpp44KThread pttReceive44KThread;
    private PTTReceiveXmpp16KThread pttReceive16KThread;
    private PTTSendXmpp44KThread pttSend44KThread;
    private PTTSendXmpp16KThread pttSend16KThread;
    /**
     * Parsed once when the service object is constructed. Its id field identifies this device as a
     * speaker in the receive threads and forms the leading field of the admin header.
     */
    private final JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
    /**
     * Stored as a string, with a default of 48000. Any value of 48000 or more selects the 44K
     * thread pair, and lower values select the 16K pair. For example, "16000" gives the 16K send
     * and receive threads.
     */
    private final int APK_PTT_RATE = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_PTT_RATE", "48000"));
    /**
     * Native handles from OpusBridge. They are passed into the thread constructors and released in
     * onDestroy. If creation throws, the field keeps its default 0 and the threads are still built
     * with it.
     */
    private long opusBridgeEncoder;
    private long opusBridgeDecoder;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {
        super.onCreate();

        // 注册广播
        IntentFilter intentFilter = new IntentFilter();
        // The four custom actions are delivered as in-app broadcasts. Only the ADMIN and AUDIO
        // actions have handling in the receiver.
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction("PUSH_TITLE_PTT_START");
        intentFilter.addAction("PUSH_TITLE_PTT_END");
        intentFilter.addAction("PUSH_TITLE_PTT_ADMIN");
        intentFilter.addAction("PUSH_TITLE_PTT_AUDIO");
        // From API 33 the exported flag is mandatory when registering. Older versions instead
        // limit senders to holders of the package-scoped permission string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        // 创建编码器和解码器 - 采样率取自APK_PTT_RATE
        MyLogger.log(TAG, "PTT Service starting with APK_PTT_RATE=" + APK_PTT_RATE);
        try {
            // The encoder and decoder are both built with the same rate that later selects the
            // thread pair, so the codec rate and the channel type always match.
            opusBridgeEncoder = OpusBridge.createEncoder(APK_PTT_RATE);
            opusBridgeDecoder = OpusBridge.createDecoder(APK_PTT_RATE);
            MyLogger.log(TAG, "Opus init success: encoder=" + opusBridgeEncoder + " decoder=" + opusBridgeDecoder + " rate=" + APK_PTT_RATE);
        } catch (Exception e) {
            MyLogger.log(TAG, "Opus init error: " + e.getMessage());
        }

        // 初始化收发通道 - 根据录音模式决定
        is44KMode = (APK_PTT_RATE >= 48000);
        // Both threads are started here and run until onDestroy. Recording is only toggled later
        // through startRecord and stopRecord on the send thread.
        if (is44KMode) {
            pttSend44KThread = new PTTSendXmpp44KThread(opusBridgeEncoder, handlerPtt);
            pttSend44KThread.start();
            // The receive thread gets handlerPtt, used for the status messages 1 and 2, and
            // hideRunnable, which it can use to blank and hide the status text.
            pttReceive44KThread = new PTTReceiveXmpp44KThread(opusBridgeDecoder, handlerPtt, hideRunnable);
            pttReceive44KThread.start();
        } else {
            pttSend16KThread = new PTTSendXmpp16KThread(opusBridgeEncoder, handlerPtt);
            pttSend16KThread.start();
            pttReceive16KThread = new PTTReceiveXmpp16KThread(opusBridgeDecoder, handlerPtt, hideRunnable);
            pttReceive16KThread.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes foreground only when notification permission is granted. Otherwise it
        // keeps running as a plain started service.
        if (PermissionNotification.isPermissionOpen(this)) {
            Notification notification = buildForegroundNotificationAndroid8();
            // Foreground notification id 2.
            startForeground(2, notification);
        }

        // 显示浮层
        if (bt_floating_ptt == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                initFloatingWindow();
            }
        }

        // START_STICKY lets the system recreate the service after it is killed, which calls
        // onCreate and onStartCommand again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown order matters: the threads are stopped before the codecs they hold are
        // destroyed at the end.
        stopForeground(true);
        super.onDestroy();

        // 注销广播
        unregisterReceiver(receiver);

        // 释放收发通道
        if (is44KMode) {
            if (pttSend44KThread != null) {
                pttSend44KThread.stopThread();
                pttSend44KThread = null;
            }
            if (pttReceive44KThread != null) {
                pttReceive44KThread.stopThread();
                pttReceive44KThread = null;
            }
        } else {
            if (pttSend16KThread != null) {
                pttSend16KThread.stopThread();
                pttSend16KThread = null;
            }
            if (pttReceive16KThread != null) {
                pttReceive16KThread.stopThread();
                pttReceive16KThread = null;
            }
        }

        // 释放数据
        handlerPtt.removeCallbacksAndMessages(null);

        // 隐藏浮层
        if (windowManager != null) {
            // 移除悬浮窗口
            try {
                // Both overlay removals share one try block, so a failure is logged and the codec
                // release below still runs.
                if (floatingContainer != null) {
                    windowManager.removeView(floatingContainer);
                }
                if (tv_show_ptt != null) {
                    windowManager.removeView(tv_show_ptt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 释放编码器和解码器
        OpusBridge.destroyEncoder(opusBridgeEncoder);
        OpusBridge.destroyDecoder(opusBridgeDecoder);
    }

    /**
     * Builds the text for the ongoing notification. On O and later it first registers a
     * low-importance channel; creating an existing channel id again only updates it.
     */
    private Notification buildForegroundNotificationAndroid8() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;

        // On versions before O, NotificationCompat ignores the channel id, and setOngoing keeps
        // the notification from being swiped away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("GuChengPTT", "星河电召（对讲服务）", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(this);
            builder.setChannelId("GuChengPTT");
            builder.setContentTitle("星河电召（对讲服务）");
            builder.setContentText("星河电召（对讲服务）已在后台运行");
            builder.setSmallIcon(R.drawable.newlogo108);
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle("星河电召（对讲服务）");
            builder.setContentText("星河电召（对讲服务）已在后台运行");
            builder.setSmallIcon(R.drawable.newlogo108);
            builder.setOngoing(true);
            builder.setChannelId("GuChengPTT");
            notification = builder.build();
        }

        // 标记为前台服务通知
        notification.flags = Notification.FLAG_FOREGROUND_SERVICE;

        return notification;
    }

    /**
     * Scans the running services for an exact match on the fully qualified class name. From
     * Android O, getRunningServices reports only the caller's own services, which is enough to
     * check this app's services.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningService : runningServices) {
            if (runningService.service.getClassName().equals(serviceName)){
                return true;
            }
        }
        return false;
    }

    /**
     * Announces an admin takeover over XMPP. The header is "id-carlicense-realname-taxilicense"
     * from beanUser, sent as JSON to username@domain on the main connection. Receiving devices
     * compare its leading id with their own and stop recording if it differs. Any exception,
     * including a missing connection, is silently swallowed.
     */
    public void sendAdminPacketXMPP() {
        String xmpp_domain = Utils_SharedPreferences.getPreferences().getString("XMPP_DOMAIN_MAIN", "");
        String xmpp_username = Utils_SharedPreferences.getPreferences().getString("XMPP_USERNAME_MAIN", "");
        String device_header = beanUser.getString("id") + "-" + beanUser.getString("user_carlicense") + "-" + beanUser.getString("user_realname") + "-" + beanUser.getString("user_taxilicense");
        try {
            // With the encryption setting "YES", the header is AES-encoded and typed "encrypt".
            // Any other value sends it as "plain". The encryption token is attached in both cases.
            if ("YES".equals(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_encrypt", "NO"))) {
                JSONObject job = new JSONObject() {{
                    put("title", "PUSH_TITLE_PTT_ADMIN");
                    put("content", Util_AES.encode(device_header));
                    put("type", "encrypt");
                    put("encryptionToken", Util_AES.getHeaderEncryptionToken());
                }};
                // A new chat object is created for every packet, using a null message listener
                // because no reply is read.
                AmapGpsAndroid8Service.connectionMain.getChatManager().createChat(xmpp_username + "@" + xmpp_domain, null).sendMessage(job.toJSONString());
            } else {
                JSONObject job = new JSONObject() {{
                    put("title", "PUSH_TITLE_PTT_ADMIN");
                    put("content", device_header);
                    put("type", "plain");
                    put("encryptionToken", Util_AES.getHeaderEncryptionToken());
                }};
                AmapGpsAndroid8Service.connectionMain.getChatManager().createChat(xmpp_username + "@" + xmpp_domain, null).sendMessage(job.toJSONString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Status text window that shows the current speaker. It stays null if overlay permission was
     * missing.
     */
    private TextView tv_show_ptt;
    /**
     * Talk button. While it is null, onStartCommand treats the overlay as not yet created.
     */
    private AppCompatButton bt_floating_ptt;
    @SuppressLint("ClickableViewAccessibility")
    private void initFloatingWindow() {
        // "0" means the talk overlay starts hidden. Any other number shows it at once.
        int pttPopType = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_pttpop", "0"));

        // Without overlay permission nothing is added, and every overlay field stays null.
        if (PermissionFloatWindow.isPermissionOpen(MyApplication.getApplication().getApplicationContext())){
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            HashMap screenWidthHeight = Utils_Window.getScreenWidthHeight(MyApplication.getApplication().getApplicationContext());

            int width = (Integer) screenWidthHeight.get("width");
            int height = (Integer) screenWidthHeight.get("height");
            // Sizes are based on the shorter screen side, so they stay the same in either
            // orientation. For example, 1080x2340 gives bt_width = 1080 / 7 = 154.
            if (width > height) {
                width = height;
            }
            int bt_width = width / 7;

            layoutParamsFloatingText = new WindowManager.LayoutParams();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                layoutParamsFloatingText.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParamsFloatingText.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            layoutParamsFloatingText.format = PixelFormat.RGBA_8888;
            layoutParamsFloatingText.gravity = Gravity.RIGHT | Gravity.TOP;
            layoutParamsFloatingText.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            // With bt_width 154, the status window is 492 wide and 123 tall.
            layoutParamsFloatingText.width = (int)(bt_width * 3.2);
            layoutParamsFloatingText.height = (int)(bt_width * 0.8);
            // Because the gravity is right and top, x is an offset inward from the right edge.
            layoutParamsFloatingText.x = Utils_Window.px2dip(MyApplication.getApplication().getApplicationContext(), 55);
            layoutParamsFloatingText.y = Utils_Window.px2dip(MyApplication.getApplication().getApplicationContext(), 0);
            tv_show_ptt = new TextView(getApplicationContext());
            tv_show_ptt.setText("CONTENT");
            tv_show_ptt.setTextSize(12);
            tv_show_ptt.setTextColor(Color.GREEN);
            tv_show_ptt.setClickable(false);
            tv_show_ptt.setFocusable(false);
            tv_show_ptt.setFocusableInTouchMode(false);
            tv_show_ptt.setGravity(Gravity.CENTER);
            tv_show_ptt.setTypeface(Typeface.DEFAULT_BOLD);
            tv_show_ptt.setBackground(getDrawable(R.drawable.toast_bg));
            // Starts hidden. handlerPtt shows it when speaker text arrives, and hideRunnable hides
            // it again.
            tv_show_ptt.setVisibility(View.GONE);
            windowManager.addView(tv_show_ptt, layoutParamsFloatingText);

            // With bt_width 154, the button is 269 square and the drag handle is 92 tall.
            int bt_ptt_width = (int)(bt_width * 1.75);
            int dragTextHeight = (int)(bt_width * 0.6);

            int topMargin = Utils_Window.px2dip(MyApplication.getApplication().getApplicationContext(), 2);

            layoutParamsFloatingPTT = new WindowManager.LayoutParams();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                layoutParamsFloatingPTT.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParamsFloatingPTT.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            layoutParamsFloatingPTT.format = PixelFormat.RGBA_8888;
            layoutParamsFloatingPTT.gravity = Gravity.LEFT | Gravity.TOP;
            layoutParamsFloatingPTT.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            layoutParamsFloatingPTT.width = bt_ptt_width;
            // The window height is the button, plus the margin, plus the handle, so the vertical
            // LinearLayout fits both children without clipping.
            layoutParamsFloatingPTT.height = bt_ptt_width + topMargin + dragTextHeight;
            // Because the gravity is left and top, x is measured from the left edge. It uses the
            // full width, not the shortened one. For example, 1080 - 154 - px2dip(5) - 20 places
            // the button near the right side.
            layoutParamsFloatingPTT.x = (Integer) screenWidthHeight.get("width") - bt_width - Utils_Window.px2dip(MyApplication.getApplication().getApplicationContext(), 5) - 20;
            layoutParamsFloatingPTT.y = Utils_Window.px2dip(MyApplication.getApplication().getApplicationContext(), 155);
            // 创建一个 LinearLayout 用于容纳两个元素
            floatingContainer = new LinearLayout(getApplicationContext());
            floatingContainer.setOrientation(LinearLayout.VERTICAL);
            floatingContainer.setClipChildren(false); // 防止放大等缩放组件边缘不可见
            floatingContainer.setClipToPadding(false); // 防止放大等缩放组件边缘不可见
            // 创建 Button 组件
            bt_floating_ptt = new AppCompatButton(getApplicationContext());
            // 设置 Button 的布局参数
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                    bt_ptt_width,
                    bt_ptt_width
            );
            bt_floating_ptt.setLayoutParams(actionParams);
            // Half transparent while idle. Both touch listeners raise the button and handle to
            // full opacity while they are pressed.
            bt_floating_ptt.setAlpha(0.5f);

            bt_floating_ptt.setBackgroundResource(R.drawable.bt_ptt);
            // 设置 OnTouchListener
            bt_floating_ptt.setOnTouchListener(new PTTOnTouchListener());

            // 拖动区域的布局参数，与上方按钮之间留出间距
            LinearLayout.LayoutParams dragParams = new LinearLayout.LayoutParams(
                    bt_ptt_width,
                    dragTextHeight
            );
            dragParams.topMargin = topMargin;

            // 创建一个 drag 组件
            dragTextView = new TextView(getApplicationContext());
            dragTextView.setText("拖动此处");
            dragTextView.setTextSize(10);
            dragTextView.setBackground(getDrawable(R.drawable.toast_bg));
            dragTextView.setTypeface(Typeface.DEFAULT_BOLD);
            dragTextView.setTextColor(Color.GREEN);
            dragTextView.setGravity(Gravity.CENTER);
            dragTextView.setAlpha(0.5f);
            // 设置 drag 的布局参数
            dragTextView.setLayoutParams(dragParams);
            // 为 drag 设置 OnTouchListener 事件，以便在移动时改变布局参数
            dragTextView.setOnTouchListener(new DragHandleOnTouchListener());
            // 将 action 添加到 LinearLayout 中
            floatingContainer.addView(bt_floating_ptt);
            // 将 drag 添加到 LinearLayout 中
            floatingContainer.addView(dragTextView);

            // 未开启PTT悬浮窗时隐藏
            if (pttPopType == 0) {
                floatingContainer.setVisibility(View.GONE);
            }

            windowManager.addView(floatingContainer, layoutParamsFloatingPTT);
        }
    }

    // 在类内部写一个成员变量标记是否在触摸按钮
    private boolean isTouchingPTT = false;

    /**
     * Maps press to a permission check and recording start, and maps release or cancel to
     * stopping. Consuming every event keeps the button from also acting as a normal click.
     */
    private class PTTOnTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isTouchingPTT = true;
                    dragTextView.setAlpha(1.0f);
                    bt_floating_ptt.setAlpha(1.0f);
                    // The button is created in code without an id, so getId returns View.NO_ID.
                    // That value is the debounce key handed to isFastDoubleClick.
                    handlePttDown(bt_floating_ptt.getId());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isTouchingPTT = false;
                    bt_floating_ptt.setAlpha(0.5f);
                    dragTextView.setAlpha(0.5f);
                    handlePttUp();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Moves the talk window by the finger's travel between consecutive events, measured in raw
     * screen coordinates, so the window's own movement does not distort the delta.
     */
    private class DragHandleOnTouchListener implements View.OnTouchListener {

        private int downX, downY;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragTextView.setAlpha(1.0f);
                    bt_floating_ptt.setAlpha(1.0f);
                    // 获取按下时的 X 坐标和 Y 坐标
                    downX = (int) event.getRawX();
                    downY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 获取移动时的 X 坐标和 Y 坐标
                    int currentX = (int) event.getRawX();
                    int currentY = (int) event.getRawY();
                    // 计算移动的距离
                    int deltaX = currentX - downX;
                    int deltaY = currentY - downY;
                    // 更新布局参数的位置信息
                    layoutParamsFloatingPTT.x += deltaX;
                    layoutParamsFloatingPTT.y += deltaY;
                    // 更新悬浮框位置
                    windowManager.updateViewLayout(floatingContainer, layoutParamsFloatingPTT);
                    // 更新按下时的 X 坐标和 Y 坐标
                    downX = currentX;
                    downY = currentY;
                    break;
                case MotionEvent.ACTION_UP:
                    dragTextView.setAlpha(0.5f);
                    bt_floating_ptt.setAlpha(0.5f);
                    break;
            }
            return true;
        }
    }

    /**
     * Lines the status text up vertically with a caller-supplied y: y plus 22dp, minus half the
     * text height. A frame count of 8 or 16 widens the window and enlarges the font. Nothing
     * happens until the overlay exists.
     */
    public void setFloatingWindowY(int y, int opusFrame20msPerFrame44) {
        // 更新悬浮框位置
        if (tv_show_ptt != null) {
            HashMap screenWidthHeight = Utils_Window.getScreenWidthHeight(MyApplication.getApplication().getApplicationContext());

            int width = (Integer) screenWidthHeight.get("width");
            int height = (Integer) screenWidthHeight.get("height");
            if (width > height) {
                width = height;
            }
            int bt_width = width / 7;

            // Example: bt_width 154, dp2px(22) = 66 at density 3, and y = 400. That gives 400 + 66
            // - 61.6 = 404.4, cast to 404.
            layoutParamsFloatingText.y = (int)(y + Utils_Window.dp2px(MyApplication.getApplication().getApplicationContext(), 22) - bt_width * 0.8 / 2);

            // Any other frame count leaves the width and text size from the previous call, or from
            // initFloatingWindow.
            if (opusFrame20msPerFrame44 == 8) {
                tv_show_ptt.setTextSize(15);
                layoutParamsFloatingText.width = (int)(bt_width * 4.5);
            }

            if (opusFrame20msPerFrame44 == 16) {
                tv_show_ptt.setTextSize(16);
                layoutParamsFloatingText.width = (int)(bt_width * 5.5);
            }

            windowManager.updateViewLayout(tv_show_ptt, layoutParamsFloatingText);
        }
    }

    public void showFloatingButton() {
        if (floatingContainer != null) {
            floatingContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hideFloatingButton() {
        if (floatingContainer != null) {
            floatingContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Message 1 shows the text as given. Message 2 shows it prefixed with "* ". Message 3 ends
     * this device's recording. The text and visibility change only when the content differs, which
     * avoids repeated relayout for identical updates.
     */
    private final Handler handlerPtt = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    if (tv_show_ptt != null) {
                        String content = (String)msg.obj;
                        if (!content.equals(tv_show_ptt.getText().toString())) {
                            tv_show_ptt.setText(content);
                            if (tv_show_ptt.getVisibility() != View.VISIBLE) {
                                tv_show_ptt.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                case 2:
                    if (tv_show_ptt != null) {
                        String content = "* " + (String) msg.obj;
                        if (!content.equals(tv_show_ptt.getText().toString())) {
                            tv_show_ptt.setText(content);
                            if (tv_show_ptt.getVisibility() != View.VISIBLE) {
                                tv_show_ptt.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                case 3:
                    stopRecord();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Blanks and hides the status text. Clearing it to "" means the next identical speaker text
     * still counts as different and is shown again.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (tv_show_ptt != null) {
                tv_show_ptt.setText("");
                tv_show_ptt.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The default applies only until onCreate overwrites it from APK_PTT_RATE.
     */
    private boolean is44KMode = true;  // 默认使用44K模式

    /**
     * 开始录音 - 根据is44KMode调用对应的录音通道
     */
    public void startRecord(boolean isAdmin) {
        // Without microphone permission, a toast is shown and neither the send thread nor the
        // sound is touched.
        if (!PermissionRecordAudio.isPermissionOpen(this)) {
            Toast.makeText(this, "请开启麦克风权限", Toast.LENGTH_SHORT).show();
            return;
        }

        // A non-admin is refused while the active receive thread reports a speaker other than this
        // user's id. The admin path skips this check.
        if (!isAdmin) {
            boolean hasOtherSpeaker = false;
            if (is44KMode && pttReceive44KThread != null) {
                hasOtherSpeaker = pttReceive44KThread.hasOtherSpeaker(beanUser.getString("id"));
            } else if (!is44KMode && pttReceive16KThread != null) {
                hasOtherSpeaker = pttReceive16KThread.hasOtherSpeaker(beanUser.getString("id"));
            }
            if (hasOtherSpeaker) {
                Toast.makeText(this, "有成员正在发言，请稍后", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // A 100 ms vibration and sound 9 confirm that recording began.
        Vibrator vibrator = ((Vibrator) getSystemService(VIBRATOR_SERVICE));
        if (vibrator != null){
            vibrator.vibrate(100);
        }

        if (is44KMode) {
            if (pttSend44KThread != null) {
                pttSend44KThread.startRecord();
            }
        } else {
            if (pttSend16KThread != null) {
                pttSend16KThread.startRecord();
            }
        }

        SoundPoolUtils.playSoundPool(MyApplication.getApplication().getApplicationContext(), 9);
    }

    /**
     * 结束录音 - 根据is44KMode调用对应的录音通道
     */
    public void stopRecord() {
        // flgSend records whether this call actually ended a recording. It only decides whether
        // the closing sound plays.
        boolean flgSend = false;
        if (is44KMode && pttSend44KThread != null) {
            if (pttSend44KThread.isRecording()) {
                pttSend44KThread.stopRecord();
                flgSend = true;
            }
        } else if (!is44KMode && pttSend16KThread != null) {
            if (pttSend16KThread.isRecording()) {
                pttSend16KThread.stopRecord();
                flgSend = true;
            }
        }

        // Both branches release this user's speaker slot in the receive thread. The only
        // difference is the delayed sound after a real recording.
        if (flgSend) {
            if (is44KMode && pttReceive44KThread != null) {
                pttReceive44KThread.clearCurrentSpeakerUserId(beanUser.getString("id"));
            } else if (!is44KMode && pttReceive16KThread != null) {
                pttReceive16KThread.clearCurrentSpeakerUserId(beanUser.getString("id"));
            }
            // 录制状态下结束时播放音效
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SoundPoolUtils.playSoundPool(MyApplication.getApplication().getApplicationContext(), 9);
                }
            }, 100);
        } else {
            // 未在录音时同样释放本人的发言占用
            if (is44KMode && pttReceive44KThread != null) {
                pttReceive44KThread.clearCurrentSpeakerUserId(beanUser.getString("id"));
            } else if (!is44KMode && pttReceive16KThread != null) {
                pttReceive16KThread.clearCurrentSpeakerUserId(beanUser.getString("id"));
            }
        }
    }

    /**
     * 管理员发言时结束本机录音 - 根据is44KMode调用对应的录音通道
     */
    public void stopRecordByAdmin() {
        // The same as stopRecord, but silent. It is used when another device's admin packet
        // arrives.
        if (is44KMode && pttSend44KThread != null) {
            if (pttSend44KThread.isRecording()) {
                pttSend44KThread.stopRecord();
            }
        } else if (!is44KMode && pttSend16KThread != null) {
            if (pttSend16KThread.isRecording()) {
                pttSend16KThread.stopRecord();
            }
        }

        if (is44KMode && pttReceive44KThread != null) {
            pttReceive44KThread.clearCurrentSpeakerUserId(beanUser.getString("id"));
        } else if (!is44KMode && pttReceive16KThread != null) {
            pttReceive16KThread.clearCurrentSpeakerUserId(beanUser.getString("id"));
        }
    }

    /**
     * Sends a POST with an empty JSON body to the stored base URL. The reply decides whether
     * recording starts, and in which mode.
     */
    protected void checkUserPttStatus() {
        HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/getUserPttStatus.do", new JSONObject(), new IRequestCallBack() {
            @Override
            public void onSuccess(String url, String result) {
                // If the finger has lifted by the time the reply arrives, the reply is ignored.
                if (isTouchingPTT) {
                    JSONObject job = JSONObject.parseObject(result);
                    // status_ptt 1 means the user may talk. If status_admin is also 1, the admin
                    // packet is sent first so other devices stop, and then recording starts
                    // without the speaker check. Any other status_ptt shows the muted toast.
                    if (job.getIntValue("status_ptt") == 1) {
                        if (job.containsKey("status_admin")) {
                            if (job.getIntValue("status_admin") == 1) {
                                sendAdminPacketXMPP();
                                startRecord(true);
                            } else {
                                startRecord(false);
                            }
                        } else {
                            startRecord(false);
                        }
                    } else {
                        Toast.makeText(PTTAndroid8XmppService.this, "已被禁言", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // A failed request is ignored, so the press simply does nothing.
            @Override
            public void onFailure(String msg) {
            }
        });
    }

    public void handlePttDown(int buttonId) {
        // Presses on the same id within 500 ms of each other are dropped before any server
        // request.
        if (!ButtonUtils.isFastDoubleClick(buttonId, 500)) {
            checkUserPttStatus();
        }
    }

    public void handlePttUp() {
        stopRecord();
    }

    /**
     * Lets bound clients with their own talk control set the flag that the server reply checks.
     */
    public void setTouchingPTT(boolean touching) {
        this.isTouchingPTT = touching;
    }

    private final BroadcastReceiver receiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The tick, start and end actions are registered but have no handling here.
            if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            }

            if ("PUSH_TITLE_PTT_START".equals(intent.getAction())) {
            }

            if ("PUSH_TITLE_PTT_END".equals(intent.getAction())) {
            }

            // The admin header starts with the sender's id. Comparing it with this user's id plus
            // "-" keeps, for example, id 12 from matching 123.
            if ("PUSH_TITLE_PTT_ADMIN".equals(intent.getAction())) {
                String xmppContent = intent.getStringExtra("content");
                // The admin header contains the sender's id, so the sending device keeps recording
                // and every other device stops. The match is on the leading id field.
                if (!xmppContent.startsWith(beanUser.getString("id") + "-")) {
                    stopRecordByAdmin();
                }
            }

            // Each audio packet carries the sender header, an RTP sequence number and Base64 Opus
            // data. The data is decoded here and passed to the active receive thread. A sequence
            // that is not numeric throws NumberFormatException.
            if ("PUSH_TITLE_PTT_AUDIO".equals(intent.getAction())) {
                // 接收语音包：发送方信息、RTP序号及Base64编码的音频数据
                String xmppContent = intent.getStringExtra("content");
                String rtpSeq = intent.getStringExtra("rtp");
                String opusAudioString64 = intent.getStringExtra("audio");

                byte[] opusAudioData = Util_BinaryString.fromBase64String(opusAudioString64);
                if (is44KMode && pttReceive44KThread != null) {
                    pttReceive44KThread.feedAudioData(opusAudioData, Integer.parseInt(rtpSeq), xmppContent);
                } else if (!is44KMode && pttReceive16KThread != null) {
                    pttReceive16KThread.feedAudioData(opusAudioData, Integer.parseInt(rtpSeq), xmppContent);
                }
            }
        }
    };

    /**
     * Returned from onBind so that clients in the same process can call this service's methods
     * directly.
     */
    public class LocalServiceBinder extends Binder {
        public PTTAndroid8XmppService getService() {
            return PTTAndroid8XmppService.this;
        }
    }
}
