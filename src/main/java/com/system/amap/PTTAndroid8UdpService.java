/*
 * Runs a push-to-talk voice service over one UDP socket. onCreate reads stored settings, creates
 * Opus encoder and decoder handles, opens the socket and starts one send thread and one receive
 * thread, picked by sample rate. Both threads share the socket and the main-thread handler.
 * Heartbeat packets go to the server at startup, on each minute-tick broadcast and from a
 * 60-second Timer. A floating overlay button drives talking: pressing asks an HTTP endpoint for
 * permission and then records, sometimes announcing priority over XMPP first, and releasing stops.
 * Priority broadcasts from other users stop local recording, and clients bind through
 * LocalServiceBinder to call the public methods.
 */
package com.system.amap;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.system.jni.opus.OpusBridge;
import com.system.permission.PermissionFloatWindow;
import com.system.permission.PermissionNotification;
import com.system.permission.PermissionRecordAudio;
import com.system.ptt.PTTReceiveUdp16KThread;
import com.system.ptt.PTTReceiveUdp44KThread;
import com.system.ptt.PTTSendUdp16KThread;
import com.system.ptt.PTTSendUdp44KThread;
import com.melvelin.application.MyApplication;
import com.melvelin.callcar.R;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.utils.ButtonUtils;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.SoundPoolUtils;
import com.melvelin.utils.Util_AES;
import com.melvelin.utils.Util_FixedHeader;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.utils.Utils_Window;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * PTT 对讲服务 (UDP 版本)。
 */
public class PTTAndroid8UdpService extends Service {
    private static final String TAG = "PTTAndroid8Service";

    // =========================================================================
    // 常量与基础配置
    // =========================================================================
    private final IBinder binder = new PTTAndroid8UdpService.LocalServiceBinder();

    /** 当前用户信息 */
    private final JSONObject beanUser = JSONObject.parseObject(
            Utils_SharedPreferences.getPreferences().getString("SP_user", "")
    );

    /** UDP 服务器地址与端口 */
    private final String APK_PTT_URL = Utils_SharedPreferences.getPreferences().getString("APK_PTT_URL", "");
    /**
     * A missing key gives "0", and new DatagramSocket(0) binds to any free port. A non-numeric
     * stored value throws NumberFormatException while the service is being constructed. The same
     * number is both the local bind port and the destination port of heartbeats.
     */
    private final int APK_PTT_PORT = Integer.parseInt(
            Utils_SharedPreferences.getPreferences().getString("APK_PTT_PORT", "0")
    );
    
    /**
     * Resolved in onCreate. If that fails it stays null, and each heartbeat thread tries to
     * resolve it again. volatile makes an address written by one heartbeat thread visible to the
     * others and to the main thread.
     */
    private volatile InetAddress udpServerIP;
    /**
     * One socket is shared by both worker threads and the heartbeat sender. If creating it in
     * onCreate throws, it stays null and the threads are still built with null.
     */
    private DatagramSocket udpSocket;

    /** 接收广播 */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_TIME_TICK reaches only receivers registered at runtime and fires once a
            // minute, so while registered this adds heartbeats on top of the 60-second Timer.
            if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                // 定时发送心跳包
                sendPingPacketUDP();
            }
            if ("PUSH_TITLE_PTT_START".equals(intent.getAction())) {
            }
            if ("PUSH_TITLE_PTT_END".equals(intent.getAction())) {
            }
            // The content is compared to this user's id followed by "-", the same
            // "id-carlicense-realname-taxilicense" form that sendAdminPacketXMPP sends. Own
            // announcements are ignored and any other prefix stops local recording. For own id
            // "12", content "123-A-B-C" does not start with "12-", so it counts as someone else's.
            if ("PUSH_TITLE_PTT_ADMIN".equals(intent.getAction())) {
                // 他人优先插话时停止自己的录音
                if (!intent.getStringExtra("content").startsWith(beanUser.getString("id") + "-")) {
                    stopRecordByAdmin();
                }
            }
        }
    };

    /** 60 秒心跳定时器 */
    private final Timer timer60s = new Timer();

    /** 收发线程 (在 onCreate 中创建) */
    private PTTSendUdp44KThread pttSend44KThread;
    /**
     * Only the send/receive pair that matches is44KMode is ever created, and the other two stay
     * null. That is why every call site tests both the mode and null.
     */
    private PTTReceiveUdp44KThread pttReceive44KThread;
    private PTTSendUdp16KThread pttSend16KThread;
    private PTTReceiveUdp16KThread pttReceive16KThread;
    /**
     * Set once in onCreate: true when the configured rate is 48000 or more. Every later branch,
     * including thread shutdown in onDestroy, uses it to pick the pair of threads.
     */
    private boolean is44KMode = true;

    /** JNI Opus Handles */
    private long opusBridgeEncoder;
    /**
     * Native handles from OpusBridge. If creation throws, the fields keep their default 0, and
     * that value is still passed to the threads and to the destroy calls.
     */
    private long opusBridgeDecoder;

    /** 主线程 Handler 用于更新 UI */
    private final Handler handlerPtt = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The send and receive threads are given this handler, so these codes run on the main
            // thread: 1 shows text, 2 shows text with a "* " prefix, 3 stops recording.
            switch (msg.what) {
                case 1: // 显示通话文字
                    // tv_show_ptt is null until initFloatingWindow has run, and stays null without
                    // overlay permission, so text messages are dropped in that state.
                    if (tv_show_ptt != null) {
                        String str = (String) msg.obj;
                        String currentContent = tv_show_ptt.getText().toString();
                        // Comparing first skips setText when the same text arrives again, so
                        // repeated messages do not re-render the view.
                        if (!str.equals(currentContent)) {
                            tv_show_ptt.setText(str);
                            if (tv_show_ptt.getVisibility() != View.VISIBLE) {
                                tv_show_ptt.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                case 2: // 显示通话文字 (带 "* " 前缀)
                    if (tv_show_ptt != null) {
                        // For example, obj "A" is shown as "* A". The same equality check then
                        // stops repeats.
                        String str = "* " + ((String) msg.obj);
                        String currentContent = tv_show_ptt.getText().toString();
                        if (!str.equals(currentContent)) {
                            tv_show_ptt.setText(str);
                            if (tv_show_ptt.getVisibility() != View.VISIBLE) {
                                tv_show_ptt.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                case 3: // 停止录音
                    stopRecord();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handed to each receive thread. It clears the text and uses GONE rather than INVISIBLE so the
     * overlay window shows nothing.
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

    // =========================================================================
    // 生命周期方法
    // =========================================================================
    @Override
    public IBinder onBind(Intent intent) {
        // Callers cast the result to LocalServiceBinder and call getService, which works only
        // inside the same process.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 接收广播初始化
        IntentFilter pushFilter = new IntentFilter();
        // The tick and the three push actions all go to the single receiver field, which onDestroy
        // unregisters.
        pushFilter.addAction(Intent.ACTION_TIME_TICK);
        pushFilter.addAction("PUSH_TITLE_PTT_START");
        pushFilter.addAction("PUSH_TITLE_PTT_END");
        pushFilter.addAction("PUSH_TITLE_PTT_ADMIN");
        // RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts and system broadcasts
        // such as the time tick; before API 33 a permission only this app holds does.
        registerReceiver(receiver, pushFilter, Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION" : null, null, Context.RECEIVER_NOT_EXPORTED);

        // 读取配置中的 PTT 采样率
        int currentPttRate = Integer.parseInt(
                Utils_SharedPreferences.getPreferences().getString("APK_PTT_RATE", "48000")
        );
        // The rate defaults to 48000 when the key is missing, which selects 44K mode below. The
        // same rate is given to both Opus handles.
        MyLogger.log(TAG, "PTT Service starting with APK_PTT_RATE=" + currentPttRate);

        // Initialize Opus Bridge
        try {
            // Failure is only logged. The service keeps starting, and the threads then get handles
            // of 0.
            opusBridgeEncoder = OpusBridge.createEncoder(currentPttRate);
            opusBridgeDecoder = OpusBridge.createDecoder(currentPttRate);
            MyLogger.log(TAG, "Opus init success: encoder=" + opusBridgeEncoder + " decoder=" + opusBridgeDecoder + " rate=" + currentPttRate);
        } catch (Exception e) {
            MyLogger.log(TAG, "Opus init error: " + e.getMessage());
        }

        // On failure a toast shows the message and udpSocket or udpServerIP is left null. The
        // threads below are started regardless.
        try {
            // 初始化 UDP 对讲套接字 (绑定配置端口)
            udpSocket = new DatagramSocket(APK_PTT_PORT);
            udpServerIP = InetAddress.getByName(APK_PTT_URL);
        } catch (Exception e) {
            Toast.makeText(this, "连接失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // 初始化PTT音频采样率模式
        is44KMode = currentPttRate >= 48000;

        // The rule is rate >= 48000. 48000 selects the 44K classes, while 44100 and 16000 both
        // select the 16K classes.
        if (is44KMode) {
            // 48K 及以上采样率：使用 44K 线程
            pttSend44KThread = new PTTSendUdp44KThread(udpSocket, opusBridgeEncoder, handlerPtt);
            pttSend44KThread.start();
            pttReceive44KThread = new PTTReceiveUdp44KThread(udpSocket, opusBridgeDecoder, handlerPtt, hideRunnable);
            pttReceive44KThread.start();
        } else {
            // 其他采样率：使用 16K 线程
            pttSend16KThread = new PTTSendUdp16KThread(udpSocket, opusBridgeEncoder, handlerPtt);
            pttSend16KThread.start();
            pttReceive16KThread = new PTTReceiveUdp16KThread(udpSocket, opusBridgeDecoder, handlerPtt, hideRunnable);
            pttReceive16KThread.start();
        }
        // The Timer's first run also has delay 0, so two heartbeats go out almost together at
        // startup, then one every 60000 ms.
        sendPingPacketUDP();
        // 60 秒定时发送心跳包
        timer60s.schedule(new TimerTask() {
            @Override
            public void run() {
                sendPingPacketUDP();
            }
        }, 0, 1000 * 60);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 已开启通知权限时以前台服务运行
        if (PermissionNotification.isPermissionOpen(this)) {
            // The service runs in the foreground with notification id 2 only when notification
            // permission is granted. Otherwise it stays a plain started service.
            Notification notification = buildForegroundNotificationAndroid8();
            startForeground(2, notification);
        }
        // 只在Android 6.0+创建悬浮窗
        if (bt_floating_ptt == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The bt_floating_ptt null check keeps repeated start commands from adding the overlay
            // twice. Without overlay permission it stays null, so each start command tries again.
            initFloatingWindow();
        }
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, and this method does not read it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // 退出前台状态
        stopForeground(true);
        super.onDestroy();
        // Unregistering stops further ticks and push broadcasts from calling sendPingPacketUDP or
        // stopRecordByAdmin during teardown.
        unregisterReceiver(receiver);
        
        
        // 停止所有工作线程
        if (is44KMode) {
            // Shutdown follows the same mode branch used in onCreate, because only that pair was
            // created.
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

        // The socket is closed after both threads are told to stop. Closing a DatagramSocket makes
        // a receive blocked on it throw SocketException.
        if (udpSocket != null && !udpSocket.isClosed()) {
            udpSocket.close();
        }
        
        // 停止心跳定时器
        timer60s.cancel();
        // 清空 Handler 队列
        handlerPtt.removeCallbacksAndMessages(null);

        // 移除悬浮窗
        if (windowManager != null) {
            // Both windows are removed inside one try, so an exception removing the container also
            // skips removing the text view.
            try {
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
        
        // Release Opus JNI instances to free native memory
        OpusBridge.destroyEncoder(opusBridgeEncoder);
        // The native codec handles are released last, after the worker threads that use them have
        // been told to stop.
        OpusBridge.destroyDecoder(opusBridgeDecoder);
    }

    private Notification buildForegroundNotificationAndroid8() {
        // 创建NotificationChannel
        Notification notification;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. Creating a channel whose id already exists
        // does not make a duplicate, and IMPORTANCE_LOW posts it without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("GuChengPTT", "古城电召（对讲服务）", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(this)
                    .setChannelId("GuChengPTT")
                    .setContentTitle("古城电召（对讲服务）")
                    .setContentText("古城电召（对讲服务）已在后台运行")
                    .setSmallIcon(R.drawable.newlogo108);
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle("古城电召（对讲服务）")
                    .setContentText("古城电召（对讲服务）已在后台运行")
                    .setSmallIcon(R.drawable.newlogo108)
                    .setOngoing(true)
                    .setChannelId("GuChengPTT");
            notification = builder.build();
        }
        // Assigning the field replaces every flag the builder set. In the pre-26 branch, the
        // ongoing flag is replaced by FLAG_FOREGROUND_SERVICE alone.
        notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
        return notification;
    }

    /**
     * serviceName must be a fully qualified class name, such as
     * com.system.amap.PTTAndroid8UdpService, because it is compared with
     * ComponentName.getClassName. From API 26, getRunningServices returns only the caller's own
     * services.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }

    // =========================================================================
    // 心跳包 (UDP 版本) 发送
    // =========================================================================
    private void sendPingPacketUDP() {
        // 数据头：用户信息拼接后转为 60 字节定长头
        String original = beanUser.getString("id") + "-" + beanUser.getString("user_carlicense") + "-"
                + beanUser.getString("user_realname") + "-" + beanUser.getString("user_taxilicense");
        // The header is the joined user fields, turned by Util_FixedHeader into a 60-byte array.
        // That array is the whole heartbeat payload.
        final byte[] device_header = Util_FixedHeader.getFixedHeader(original, 60);
        // Network calls are not allowed on the main thread, where onCreate and the receiver run,
        // so each heartbeat gets its own short-lived thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This is the lazy retry for a failed lookup in onCreate. Because the field is
                    // volatile, later heartbeats reuse the address once it resolves.
                    if (udpServerIP == null) {
                        udpServerIP = InetAddress.getByName(APK_PTT_URL);
                    }
                    DatagramPacket sendPacket = new DatagramPacket(device_header, device_header.length, udpServerIP, APK_PTT_PORT);
                    // The send is skipped when the socket was never created or was closed by
                    // onDestroy. Any exception, including a failed lookup, is only printed.
                    if (udpSocket != null && !udpSocket.isClosed()) {
                        udpSocket.send(sendPacket);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // =========================================================================
    // 优先插话 (XMPP 发送)
    // =========================================================================
    public void sendAdminPacketXMPP() {
        // The recipient address is username@domain, both read from preferences with "" as the
        // default.
        String domain = Utils_SharedPreferences.getPreferences().getString("XMPP_DOMAIN_MAIN", "");
        String username = Utils_SharedPreferences.getPreferences().getString("XMPP_USERNAME_MAIN", "");
        String original = beanUser.getString("id") + "-" + beanUser.getString("user_carlicense") + "-"
                + beanUser.getString("user_realname") + "-" + beanUser.getString("user_taxilicense");
        try {
            final String device_header = original;

            // Only the exact string "YES" enables encryption. The content is then AES-encoded and
            // typed "encrypt", otherwise it is sent as is and typed "plain". Both forms carry the
            // header encryption token.
            if ("YES".equals(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_encrypt", "NO"))) {
                // 加密消息对象
                AmapGpsAndroid8Service.connectionMain.getChatManager().createChat(username + "@" + domain, null)
                        .sendMessage(new JSONObject() {
                            {
                                put("title", "PUSH_TITLE_PTT_ADMIN");
                                put("content", Util_AES.encode(device_header));
                                put("type", "encrypt");
                                put("encryptionToken", Util_AES.getHeaderEncryptionToken());
                            }
                        }.toJSONString());
            } else {
                // 普通消息对象
                AmapGpsAndroid8Service.connectionMain.getChatManager().createChat(username + "@" + domain, null)
                        .sendMessage(new JSONObject() {
                            {
                                put("title", "PUSH_TITLE_PTT_ADMIN");
                                put("content", device_header);
                                put("type", "plain");
                                put("encryptionToken", Util_AES.getHeaderEncryptionToken());
                            }
                        }.toJSONString());
            }

        } catch (Exception e) {
            // Any failure, such as no XMPP connection, is swallowed. checkUserPttStatus still
            // calls startRecord(true) after this returns.
            return;
        }
    }

    // =========================================================================
    // 悬浮窗逻辑
    // =========================================================================

    /**
     * 通话文字 TextView
     */
    private TextView tv_show_ptt;
    /**
     * PTT 悬浮按钮容器
     */
    private LinearLayout floatingContainer;
    private AppCompatButton bt_floating_ptt;
    /**
     * dragTextView is the handle below the button. Both views' alpha goes to 1.0 while touched and
     * back to 0.5 on release.
     */
    private TextView dragTextView;

    /** 悬浮窗管理器 */
    private WindowManager windowManager;
    /** 悬浮窗参数 (通话文字) */
    private WindowManager.LayoutParams layoutParamsFloatingText;
    /** 悬浮窗参数 (PTT 对讲) */
    private WindowManager.LayoutParams layoutParamsFloatingPTT;

    /** 判断当前是否处于 PTT 录音按压状态 */
    private boolean isTouchingPTT = false;

    // PTT 按钮拖拽逻辑内部类
    private class DragHandleOnTouchListener implements View.OnTouchListener {
        /**
         * These hold the last raw screen position seen, not the first touch point, because each
         * move resets them.
         */
        private int downX;
        private int downY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int x, y, dx, dy;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: { // 按下：记录起点
                    dragTextView.setAlpha(1.0f);
                    bt_floating_ptt.setAlpha(1.0f);
                    downX = (int) event.getRawX();
                    downY = (int) event.getRawY();
                    break;
                }
                case MotionEvent.ACTION_MOVE: { // 移动：View随手指移动
                    x = (int) event.getRawX();// x当前位置
                    y = (int) event.getRawY();// y当前位置
                    // Movement is added step by step. Touch down at (100,200) and move to
                    // (110,195): x grows by 10 and y drops by 5. The next move is then measured
                    // from (110,195). With TOP|LEFT gravity, x and y are offsets from the top-left
                    // corner.
                    dx = x - downX;
                    dy = y - downY;
                    // 更新 PTT 按钮坐标
                    layoutParamsFloatingPTT.x += dx;
                    layoutParamsFloatingPTT.y += dy;
                    windowManager.updateViewLayout(floatingContainer, layoutParamsFloatingPTT);
                    downX = x;
                    downY = y;
                    break;
                }
                case MotionEvent.ACTION_UP: { // 抬起：恢复透明度
                    dragTextView.setAlpha(0.5f);
                    bt_floating_ptt.setAlpha(0.5f);
                    break;
                }
                default:
                    break;
            }
            // Returning true keeps the MOVE and UP events of the gesture coming to this listener.
            return true;
        }
    }

    // PTT 按钮触摸逻辑
    private class PTTOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            // isTouchingPTT is set before handlePttDown because the asynchronous HTTP reply checks
            // it. If the finger lifts before the reply arrives, no recording starts.
            if (action == MotionEvent.ACTION_DOWN) {
                // 标记开始按压
                isTouchingPTT = true;
                dragTextView.setAlpha(1.0f);
                bt_floating_ptt.setAlpha(1.0f);
                handlePttDown(bt_floating_ptt.getId());
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Cleared on UP or CANCEL. stopRecord runs even when nothing was recording, which
                // just clears this user's speaker id.
                isTouchingPTT = false;
                bt_floating_ptt.setAlpha(0.5f);
                dragTextView.setAlpha(0.5f);
                handlePttUp();
            }
            return true;
        }
    }

    /**
     * 初始化通话文字悬浮窗和 PTT 按钮悬浮窗
     */
    private void initFloatingWindow() {
        // The stored value "0" hides the button at first, and any other number shows it. A
        // non-numeric value throws.
        boolean isPttpop = Integer.parseInt(
                Utils_SharedPreferences.getPreferences().getString("SP_setting_is_pttpop", "0")
        ) != 0;
        // Without overlay permission the method returns before windowManager and the views are
        // set. Every later overlay method depends on their null checks.
        if (false == PermissionFloatWindow.isPermissionOpen(MyApplication.getApplication().getApplicationContext())) {
            return;
        }

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // baseWH is the shorter screen side divided by 7. On a 1080x2340 screen it is 154, so the
        // text window is 492 wide (154*3.2) and 123 high (154*0.8).
        HashMap mapWH = Utils_Window.getScreenWidthHeight(MyApplication.getApplication().getApplicationContext());
        // 以屏幕短边的 1/7 作为基础尺寸
        int baseWH = (int) ((int) ((int) mapWH.get("width") > (int) mapWH.get("height") ? mapWH.get("height") : mapWH.get("width")) / 7);

        // ========== 通话文字悬浮窗 (顶部) ==========
        layoutParamsFloatingText = new WindowManager.LayoutParams();
        layoutParamsFloatingText.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        layoutParamsFloatingText.format = PixelFormat.RGBA_8888;
        layoutParamsFloatingText.gravity = Gravity.TOP | Gravity.RIGHT;
        // NOT_FOCUSABLE together with NOT_TOUCH_MODAL lets touches outside the window and key
        // events go to whatever is underneath.
        layoutParamsFloatingText.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParamsFloatingText.width = (int) (baseWH * 3.2d);
        layoutParamsFloatingText.height = (int) (baseWH * 0.8d);
        layoutParamsFloatingText.x = Utils_Window.px2dip(MyApplication.getApplication().getApplicationContext(), 55);
        layoutParamsFloatingText.y = Utils_Window.px2dip(MyApplication.getApplication().getApplicationContext(), 0);

        tv_show_ptt = new TextView(getApplicationContext());
        tv_show_ptt.setText("CONTENT");
        tv_show_ptt.setTextSize(12);
        tv_show_ptt.setTextColor(0xff00ff00);
        tv_show_ptt.setClickable(false);
        tv_show_ptt.setFocusable(false);
        tv_show_ptt.setFocusableInTouchMode(false);
        tv_show_ptt.setGravity(Gravity.CENTER);
        tv_show_ptt.setTypeface(Typeface.DEFAULT_BOLD);
        tv_show_ptt.setBackground(getDrawable(R.drawable.toast_bg));
        // The window starts GONE with placeholder text. Handler codes 1 and 2 make it visible, and
        // hideRunnable hides it again.
        tv_show_ptt.setVisibility(View.GONE);
        windowManager.addView(tv_show_ptt, layoutParamsFloatingText);

        // ========== PTT 对讲按钮悬浮窗 (Linear布局) ==========
        int btnW = (int) (baseWH * 1.75d);
        // With baseWH 154, the button is 269 square and the handle 269x92. pttH is both the gap
        // above the handle (its topMargin) and part of the window height.
        int dragH = (int) (baseWH * 0.6d);
        int pttH = Utils_Window.px2dip(MyApplication.getApplication().getApplicationContext(), 2);

        layoutParamsFloatingPTT = new WindowManager.LayoutParams();
        layoutParamsFloatingPTT.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        layoutParamsFloatingPTT.format = PixelFormat.RGBA_8888;
        layoutParamsFloatingPTT.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParamsFloatingPTT.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        layoutParamsFloatingPTT.width = btnW;
        // The window height is the button plus the gap plus the handle, so the vertical container
        // fits exactly without clipping.
        layoutParamsFloatingPTT.height = btnW + pttH + dragH;

        // 设置PTT按钮容器的位置
        layoutParamsFloatingPTT.x = (int) mapWH.get("width") - baseWH - Utils_Window.px2dip(MyApplication.getApplication().getApplicationContext(), 5) - 20;
        // x puts the container near the right edge, at screen width minus baseWH minus a small
        // margin, even though gravity is LEFT.
        layoutParamsFloatingPTT.y = Utils_Window.px2dip(MyApplication.getApplication().getApplicationContext(), 155);

        floatingContainer = new LinearLayout(getApplicationContext());
        floatingContainer.setOrientation(LinearLayout.VERTICAL);
        floatingContainer.setClipChildren(false);
        floatingContainer.setClipToPadding(false);

        bt_floating_ptt = new AppCompatButton(getApplicationContext());
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(btnW, btnW);
        bt_floating_ptt.setLayoutParams(btnParams);
        bt_floating_ptt.setAlpha(0.5f);
        bt_floating_ptt.setBackgroundResource(R.drawable.bt_ptt);
        bt_floating_ptt.setOnTouchListener(new PTTOnTouchListener());

        // 拖拽处理条
        LinearLayout.LayoutParams dragParams = new LinearLayout.LayoutParams(btnW, dragH);
        dragParams.topMargin = pttH;
        dragTextView = new TextView(getApplicationContext());
        dragTextView.setText("拖动此处");
        dragTextView.setTextSize(10);
        dragTextView.setBackground(getDrawable(R.drawable.toast_bg));
        dragTextView.setTypeface(Typeface.DEFAULT_BOLD);
        dragTextView.setTextColor(0xff00ff00);
        dragTextView.setGravity(Gravity.CENTER);
        dragTextView.setAlpha(0.5f);
        dragTextView.setLayoutParams(dragParams);
        // Dragging has its own listener on the handle, so moving the window never triggers talking
        // on the button.
        dragTextView.setOnTouchListener(new DragHandleOnTouchListener());

        floatingContainer.addView(bt_floating_ptt);
        floatingContainer.addView(dragTextView);

        // A hidden container is still added to the window, so showFloatingButton only has to
        // change visibility.
        if (isPttpop == false) {
            floatingContainer.setVisibility(View.GONE);
        }
        windowManager.addView(floatingContainer, layoutParamsFloatingPTT);
    }

    public void setFloatingWindowY(int baseY, int setPttTextSize) {
        if (tv_show_ptt != null) {
            HashMap mapWH = Utils_Window.getScreenWidthHeight(MyApplication.getApplication().getApplicationContext());
            // 以屏幕短边的 1/7 作为基础尺寸
            int baseWH = (int) ((int) ((int) mapWH.get("width") > (int) mapWH.get("height") ? mapWH.get("height") : mapWH.get("width")) / 7);

            // This centres the text window on baseY + 22dp. With baseY 300, 22dp = 66px at density
            // 3 and baseWH 154, y = 300 + 66 - 61.6, which truncates to 304.
            double y = baseY + Utils_Window.dp2px(MyApplication.getApplication().getApplicationContext(), 22.0F);
            layoutParamsFloatingText.y = (int) (y - baseWH * 0.8d / 2);

            // Only 8 and 16 change the text size and width. Any other value keeps the current size
            // and width and moves only y.
            if (setPttTextSize == 8) {
                tv_show_ptt.setTextSize(15);
                layoutParamsFloatingText.width = (int) (baseWH * 4.5d);
            }
            if (setPttTextSize == 16) {
                tv_show_ptt.setTextSize(16);
                layoutParamsFloatingText.width = (int) (baseWH * 5.5d);
            }

            // windowManager is set whenever tv_show_ptt is, because initFloatingWindow assigns it
            // first.
            windowManager.updateViewLayout(tv_show_ptt, layoutParamsFloatingText);
        }
    }

    /**
     * 显示PTT对讲按钮
     */
    public void showFloatingButton() {
        if (floatingContainer != null) {
            floatingContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏PTT对讲按钮
     */
    public void hideFloatingButton() {
        if (floatingContainer != null) {
            floatingContainer.setVisibility(View.GONE);
        }
    }

    // =========================================================================
    // 收发线程访问
    // =========================================================================

    private PTTSendUdp44KThread getSend44K() {
        return pttSend44KThread;
    }

    private PTTSendUdp16KThread getSend16K() {
        return pttSend16KThread;
    }

    private PTTReceiveUdp44KThread getRecv44K() {
        return pttReceive44KThread;
    }

    private PTTReceiveUdp16KThread getRecv16K() {
        return pttReceive16KThread;
    }

    // =========================================================================
    // PTT 录音与按压核心控制
    // =========================================================================
    public void startRecord(boolean isAdmin) {
        // The microphone permission is checked before any busy check, vibration or sound.
        if (false == PermissionRecordAudio.isPermissionOpen(this)) {
            Toast.makeText(this, "请开启麦克风权限", Toast.LENGTH_SHORT).show();
            return;
        }

        // 忙碌检查：非优先插话时，有其他成员发言则不录音
        if (!isAdmin) {
            // A priority request (isAdmin true) skips this check. Otherwise the receive thread is
            // asked, with this user's id, whether someone else is talking.
            boolean busy = false;
            if (is44KMode && pttReceive44KThread != null) {
                busy = pttReceive44KThread.hasOtherSpeaker(beanUser.getString("id"));
            } else if (!is44KMode && pttReceive16KThread != null) {
                busy = pttReceive16KThread.hasOtherSpeaker(beanUser.getString("id"));
            }
            if (busy) {
                Toast.makeText(this,"有成员正在发言，请稍后",Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // 开始录音前震动一下
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(100);
        }

        // Recording starts on the send thread for the current mode. The same sound id 9 is played
        // later as the end cue.
        if (is44KMode && pttSend44KThread != null) {
            pttSend44KThread.startRecord();
        } else if (!is44KMode && pttSend16KThread != null) {
            pttSend16KThread.startRecord();
        }
        SoundPoolUtils.playSoundPool(MyApplication.getApplication().getApplicationContext(), 9);
    }

    public void stopRecord() {
        // pttRecording is true only if a send thread was actually recording. Only then does the
        // end tone play, 100 ms later on a Handler bound to the calling thread's looper.
        boolean pttRecording = false;
        if (is44KMode && pttSend44KThread != null) {
            if (pttSend44KThread.isRecording()) {
                pttSend44KThread.stopRecord();
                pttRecording = true;
            }
        } else if (!is44KMode && pttSend16KThread != null) {
            if (pttSend16KThread.isRecording()) {
                pttSend16KThread.stopRecord();
                pttRecording = true;
            }
        }
        // Both branches clear this user's id as current speaker on the receive thread, so a press
        // that never started recording still releases it.
        if (pttRecording) {
            if (is44KMode && pttReceive44KThread != null) {
                pttReceive44KThread.clearCurrentSpeakerUserId(beanUser.getString("id"));
            } else if (!is44KMode && pttReceive16KThread != null) {
                pttReceive16KThread.clearCurrentSpeakerUserId(beanUser.getString("id"));
            }
            // 延迟 100ms 播放结束提示音
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    SoundPoolUtils.playSoundPool(MyApplication.getApplication().getApplicationContext(), 9);
                }
            }, 100);
        } else {
            if (is44KMode && pttReceive44KThread != null) {
                pttReceive44KThread.clearCurrentSpeakerUserId(beanUser.getString("id"));
            } else if (!is44KMode && pttReceive16KThread != null) {
                pttReceive16KThread.clearCurrentSpeakerUserId(beanUser.getString("id"));
            }
        }
    }

    /**
     * Runs when someone else takes priority. It stops the microphone and clears this user's
     * speaker id like stopRecord, but plays no tone.
     */
    public void stopRecordByAdmin() {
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

    public void handlePttDown(int viewId) {
        // A second press within 500 ms of the last one for the same view is ignored. isTouchingPTT
        // is already true then, so releasing still calls stopRecord.
        if (ButtonUtils.isFastDoubleClick(viewId, 500)) return;
        
        // 先查询服务端发言状态，再决定是否录音
        checkUserPttStatus();
    }

    public void handlePttUp() {
        stopRecord();
    }

    /**
     * Lets a caller outside the overlay set the flag that checkUserPttStatus reads before it
     * starts recording.
     */
    public void setTouchingPTT(boolean touching) {
        this.isTouchingPTT = touching;
    }

    /**
     * The request body is an empty JSON object. status_ptt 1 means talking is allowed, and any
     * other value shows the muted toast. status_admin 1 sends the XMPP priority notice, then
     * records without the busy check. A missing or different status_admin records normally.
     */
    protected void checkUserPttStatus() {
        String APK_SP_BASE_URL = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "");
        HttpService.post(APK_SP_BASE_URL + "api/getUserPttStatus.do", new JSONObject(), new IRequestCallBack() {
            @Override
            public void onSuccess(String code, String msg) {
                // The reply is ignored if the button was released while waiting, so a short tap
                // starts nothing.
                if (isTouchingPTT) {
                    JSONObject json = JSONObject.parseObject(msg);
                    if (json.getIntValue("status_ptt") == 1) {
                        if (json.containsKey("status_admin")) {
                            if (json.getIntValue("status_admin") == 1) {// 优先插话
                                sendAdminPacketXMPP();
                                startRecord(true);
                            } else {
                                startRecord(false);
                            }
                        } else {
                            startRecord(false);
                        }
                    } else {
                        Toast.makeText(PTTAndroid8UdpService.this, "已被禁言", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // A failed request gives no feedback, so the press does nothing visible.
            @Override
            public void onFailure(String responseString) {

            }
        });
    }

    /**
     * The binder hands out the live service instance so bound clients in the same process can call
     * its public methods directly.
     */
    public class LocalServiceBinder extends Binder {
        public PTTAndroid8UdpService getService() {
            return PTTAndroid8UdpService.this;
        }
    }
}
