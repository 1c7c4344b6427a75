/*
 * Keeps a driver's location and a messaging link running in the background. Fixes from the Tencent
 * location SDK are stored in SharedPreferences, broadcast to the app, buffered as position strings
 * and sent as pings over a Smack XMPP connection. A 60-second timer sends the buffer. A worker
 * thread logs the connection in and joins two group rooms. Private chats and the order room pass
 * their JSON pushes to handXmppMessage, which switches on the title to show order pop-ups, queue
 * voice clips, send broadcasts, or dial and navigate. When the popup setting is on, overlay
 * windows are built and then driven through two Handlers.
 */
package com.system.amap;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.system.jni.webrtc.Mp3PlayerWithDenoise;
import com.system.permission.PermissionFloatWindow;
import com.system.permission.PermissionNotification;
import com.tencent.map.fusionlocation.model.TencentGeoLocation;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.navix.api.NavigatorZygote;
import com.tencent.navix.api.location.GeoLocationObserver;
import com.tencent.navix.api.location.LocationApi;
import com.tencent.navix.api.navigator.NavigatorDrive;
import com.melvelin.activity.Activity_AllBlankPage;
import com.melvelin.activity.Activity_VerticalHomeOrder2D;
import com.melvelin.activity.Activity_VerticalNaviAuto;
import com.melvelin.application.MyApplication;
import com.melvelin.base.ZConstants;
import com.melvelin.callcar.R;
import com.melvelin.common.CommonUtils;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.utils.ButtonUtils;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.SoundPoolUtils;
import com.melvelin.utils.SoundVoiceUtils;
import com.melvelin.utils.Util_AES;
import com.melvelin.utils.Util_Dijkstra;
import com.melvelin.utils.Util_Distribution;
import com.melvelin.utils.Utils_Base64;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.utils.Utils_Window;
import com.melvelin.view.TimeTextHomeServiceView;
import com.melvelin.view.ToastView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * A started service: onStartCommand returns START_STICKY. Callers that bind in the same process
 * get the instance back through LocalServiceBinder. Most settings are read from SharedPreferences
 * when the instance is constructed. Others are re-read on every call, so the two kinds react
 * differently to a settings change.
 */
public class AmapGpsAndroid8Service extends Service {

  // 腾讯地图
  private NavigatorDrive tencentNavigatorDrive;
  /**
   * The location API that the observer is registered on. onDestroy removes the observer only when
   * this is non-null, which means only after initTencentMapLocation has run at least once.
   */
  private LocationApi tencentLocationApi;

  // TAG
  private static final String TAG_SERVICE = "TAG_SERVICE";
  private static final String TAG_WECHAT = "TAG_WECHAT";
  private static final String TAG_DEVICE = "TAG_DEVICE";
  private static final String TAG_LOCATION = "TAG_LOCATION";
  private static final String TAG_ORDER = "TAG_ORDER";
  private static final String TAG_PING = "TAG_PING";
  //////////////////////////////////////////////////////单聊-start///////////////////////////////////////////////////////

  private static final String TAG_XMPP_MAIN = "TAG_XMPP_MAIN";
  /**
   * Static, so it outlives any one service instance. xmppLoginRunnableMain replaces it and
   * xmppLogoutRunnableMain sets it to null. Senders check isConnected() and getUser() before using
   * it for pings; the other send methods rely on their catch blocks instead.
   */
  public static XMPPConnection connectionMain;
  /**
   * Set only after a successful login, by initPttRoom and initOrderRoomMain. Either may stay null
   * when its room name is empty or its join fails. The logout runnable checks each one separately.
   */
  private MultiUserChat mucPtt, mucOrder;

  private static final String TAG_XMPP_PART = "TAG_XMPP_PART";
  public static XMPPConnection connectionPart;

  //默认单聊
  public static String XMPP_CONNECT_TYPE = "MAIN";

  @Override
  public IBinder onBind(Intent intent) {
    // Returns the single binder created when the field was initialised, so every bind in this
    // process gets the same LocalServiceBinder.
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    MyLogger.log(TAG_SERVICE, "onCreate");
    // Delay 0 and period 60000 ms: the first flush runs at once, then once a minute on the Timer's
    // own thread. That is a different thread from the location callback that appends to
    // positionArr.
    timer60s.schedule(new TimerTask() {
      @Override
      public void run() {
        if("MAIN".equals(XMPP_CONNECT_TYPE)){
          sendUserPositionsFileMain();
        }
      }
    }, 0, 60 * 1000);
    // 对讲服务（APK_PTT_TYPE：UDP / XMPP）随定位服务启停
    intentPtt.setPackage(getPackageName());
    // The PTT service starts only when SP_setting_is_ptt parses to exactly 1. The value is parsed
    // with Integer.parseInt, so a stored non-numeric value throws here during onCreate.
    if (Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_ptt", "0")) == 1) {
      startService(intentPtt);
    }
  }

  /**
   * The action is chosen once, when the instance is built. "XMPP" in APK_PTT_TYPE selects the XMPP
   * service name; any other value, including the default "UDP", selects the UDP one. Keeping one
   * final intent means start and stop always target the same service.
   */
  private final Intent intentPtt = new Intent("XMPP".equals(Utils_SharedPreferences.getPreferences().getString("APK_PTT_TYPE", "UDP"))
      ? ZConstants.SERVICE_NAME_PTT_XMPP : ZConstants.SERVICE_NAME_PTT_UDP);

  /**
   * A snapshot of SP_user taken at construction. Its "id" is used for room nicknames, position
   * strings and pings. handXmppMessage re-parses SP_user on every call instead of using this copy.
   */
  private final JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));

  private final IBinder binder = new LocalServiceBinder();

  // 总部语音地址
  private String
      APK_CONF_VOICE_URL =
      Utils_SharedPreferences.getPreferences().getString("APK_CONF_VOICE_URL", "");
  /**
   * The number passed to CommonUtils.callPhoneService with the passenger or secret number when
   * this driver wins an order. Like the fields around it, it is read once per service instance, so
   * a settings change is seen only after the service is recreated.
   */
  private String
      APK_CONF_CALL_TEL =
      Utils_SharedPreferences.getPreferences().getString("APK_CONF_CALL_TEL", "");
  /**
   * When 0, order voice and radio chat share the audio. Preparing order voice pauses mPlayerChat,
   * the end of order voice resumes it, and talkie clips also wait while voiceFile is pending. Any
   * other value makes chat playback wait only on itself.
   */
  private int
      APK_CHAT_INDEPENDENT =
      Integer.parseInt(
          Utils_SharedPreferences.getPreferences().getString("APK_CHAT_INDEPENDENT", "0"));

  /**
   * Joined with XMPP_USERNAME_MAIN as "username@domain" to form the recipient of every outgoing
   * message: positions, pings and position batches.
   */
  private String
      XMPP_DOMAIN_MAIN =
      Utils_SharedPreferences.getPreferences().getString("XMPP_DOMAIN_MAIN", "");
  /**
   * Host and port for ConnectionConfiguration. The port string is parsed on every login, so an
   * empty or non-numeric port throws inside the login runnable, where the catch swallows it and no
   * connection is made.
   */
  private String
      XMPP_HOST_MAIN =
      Utils_SharedPreferences.getPreferences().getString("XMPP_HOST_MAIN", "");
  private String
      XMPP_PORT_MAIN =
      Utils_SharedPreferences.getPreferences().getString("XMPP_PORT_MAIN", "");
  /**
   * The order room. When it is empty, initOrderRoomMain returns without joining, and order pushes
   * can then arrive only through private chats.
   */
  private String
      XMPP_ROOM_MAIN =
      Utils_SharedPreferences.getPreferences().getString("XMPP_ROOM_MAIN", "");
  private String
      XMPP_USERNAME_MAIN =
      Utils_SharedPreferences.getPreferences().getString("XMPP_USERNAME_MAIN", "");

  // 司机位置
  private int
      APK_CONF_IS_GPS =
      Integer.parseInt(
          Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_GPS", "0"));
  /**
   * Only when this equals 1 does the location callback append entries to positionArr. With any
   * other value the buffer stays empty, and the 60-second flush sends nothing.
   */
  private int
      APK_CONF_UPLOAD_POSITION =
      Integer.parseInt(
          Utils_SharedPreferences.getPreferences().getString("APK_CONF_UPLOAD_POSITION", "0"));
  private int
      APK_CONF_UPLOAD_POSITION_ACCURACY =
      Integer.parseInt(
          Utils_SharedPreferences.getPreferences().getString("APK_CONF_UPLOAD_POSITION_ACCURACY", "50"));
  // 对讲聊天室
  private String
      APK_PTT_ROOM =
      Utils_SharedPreferences.getPreferences().getString("APK_PTT_ROOM", "");
  // 记录上次位置
  private double last_lat = 0;
  /**
   * Both start at 0,0. The first fix is therefore measured against that point, lies far more than
   * 5 m away, and is recorded with its real values.
   */
  private double last_lng = 0;
  /**
   * The buffer of "id_lat_lng_accuracy_speed_bearing_seconds" strings. sendUserPositionsFileMain
   * swaps in a new array after a successful send, so entries from a failed send stay and are
   * retried on the next flush.
   */
  private JSONArray positionArr = new JSONArray();
  // 定时器
  private final Timer timer60s = new Timer();

  //////////////////////////////////////////////////////定位-腾讯-start////////////////////////////////////////////////////

  /**
   * 腾讯地图 成功定位监听
   */
  private GeoLocationObserver tencentGeoLocationObserver = new GeoLocationObserver() {
    @Override
    public void onGeoLocationChanged(TencentGeoLocation tencentGeoLocation) {
      // Each non-null fix is handled in full: stored in preferences, broadcast, optionally
      // buffered, and then pinged or used to trigger a login.
      if(tencentGeoLocation != null){
        // The wall-clock time of the callback, not the time of the fix. It is stored as the
        // location timestamp and later compared with tencentLocation.getTime() to reject fixes
        // older than 30 s.
        long time_location = System.currentTimeMillis();
        TencentLocation tencentLocation = tencentGeoLocation.getLocation();
        MyLogger.log("定位 "+tencentGeoLocation.getLocation());
        MyLogger.log(
															"onLocationChanged onLocationChanged onLocationChanged:"
																	+ tencentLocation.getProvider() + " "
																	+ tencentLocation.getLatitude() + " "
																	+ tencentLocation.getLongitude() + " "
																	+ tencentLocation.getGPSRssi() + " "
																	+ tencentLocation.getAccuracy());

        double direction_bearing = Util_Distribution.util_double(tencentLocation.getBearing());
        double user_latitude = Util_Distribution.util_double_for_location(tencentLocation.getLatitude());
        double user_longitude = Util_Distribution.util_double_for_location(tencentLocation.getLongitude());
        // The SDK speed is multiplied by 3.6 to give km/h; for example 2 m/s becomes 7.2 km/h. The
        // 5 km/h threshold below and the " km/h" label both rely on this unit.
        double user_speed = Util_Distribution.util_double(tencentLocation.getSpeed() * 3.6);
        double user_accuracy = Util_Distribution.util_double(tencentLocation.getAccuracy());

        MyLogger.log(TAG_LOCATION, "定位时间 time_location_timestamp:"+time_location);

        // 设置方向,速度大于5
        if(user_speed >= 5){
          // The bearing is saved only when speed is at least 5 km/h. Slower fixes leave the
          // previous value in place, so readers keep the last heading recorded while the car was
          // moving.
          Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_user_direction_bearing", String.valueOf(Util_Distribution.util_double(direction_bearing)));
        }

        // 设置定位时间
        Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_time_location_timestamp", String.valueOf(time_location));

        // 地理位置坐标
        Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_user_latitude", String.valueOf(user_latitude));
        // These string keys feed the rest of the service. sendPingMain and sendPositionMain parse
        // longitude and latitude, while showDistance and the order checks measure from them.
        // Writing them before the pings below means each ping carries this fix.
        Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_user_longitude", String.valueOf(user_longitude));
        Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_user_accuracy", String.valueOf(user_accuracy));
        Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_user_speed", String.valueOf(user_speed));

        // GPS signal level 0 to 3, turned into a label below. It is used only when the provider is
        // "gps".
        int rssi = tencentLocation.getGPSRssi();

        // 定位类型
        String type = tencentLocation.getProvider();
        String user_location_type = "";
        // Only "gps" and "network" get a label. Any other provider, or a gps fix whose rssi is
        // outside 0 to 3, leaves user_location_type as an empty string in the broadcast.
        switch (type) {
          case "gps":
            if (rssi == 0) {
              user_location_type = "GPS(无信号)";
            } else if (rssi == 1) {
              user_location_type = "GPS(弱)";
            } else if (rssi == 2) {
              user_location_type = "GPS(中)";
            } else if (rssi == 3) {
              user_location_type = "GPS(强)";
            }
            break;
          case "network":
            user_location_type = "网络";
            break;
        }

        // 封装定位信息
        JSONObject jsonPosition = new JSONObject();
        // All values are strings, some with units appended, such as "12.0 米" and "36.0 km/h".
        // Receivers of the broadcast get display text, not numbers. "user_location" is always sent
        // empty.
        jsonPosition.put("user_location", "");
        jsonPosition.put("user_latitude", String.valueOf(user_latitude));
        jsonPosition.put("user_longitude", String.valueOf(user_longitude));
        jsonPosition.put("user_location_type", user_location_type);
        jsonPosition.put("user_location_accuracy", user_accuracy + " 米");
        jsonPosition.put("user_speed", user_speed + " km/h");
        // SimpleDateFormat uses the device's default time zone, so "time_location" is local clock
        // time. The raw millisecond value follows in "time_location_timestamp".
        jsonPosition.put("time_location", new SimpleDateFormat("HH:mm:ss").format(time_location));
        jsonPosition.put("time_location_timestamp", String.valueOf(time_location));
        jsonPosition.put("direction_bearing", String.valueOf(direction_bearing));

        JSONObject jsonTotle = new JSONObject();
        jsonTotle.put("title", "RECEIVER_CHANGE_LOCATION");
        jsonTotle.put("content", jsonPosition);

        // The broadcast has no target package, so it reaches any registered receiver for
        // RECEIVER_CHANGE_LOCATION. The payload is one JSON string in the "jsonTotle" extra, with
        // title and content.
        Intent intent = new Intent();
        intent.setAction("RECEIVER_CHANGE_LOCATION");
        intent.putExtra("jsonTotle", jsonTotle.toJSONString());
        MyApplication.getApplication().getApplicationContext().sendBroadcast(intent);

        // 计算位置距离,上传历史轨迹
        if(APK_CONF_UPLOAD_POSITION == 1){
          // Arguments are given in longitude-then-latitude order, measuring from the last recorded
          // point, not from the previous fix.
          double distanceLong = Util_Distribution.getDistance(last_lng, last_lat, user_longitude, user_latitude);
          // For example, with a recorded point 12 m away, the new point is recorded with its real
          // accuracy, speed and bearing, and becomes the new reference. If it is only 3 m away,
          // the old coordinates are recorded again with zeros for accuracy, speed and bearing.
          // Because the reference moves only on jumps above 5 m, a slow creep adds up until it
          // passes 5 m.
          if(distanceLong > 5){
            MyLogger.log(TAG_LOCATION, "上传司机位置");
            // 保存位置
            last_lat = user_latitude;
            last_lng = user_longitude;
            // 封装带方位角
            String direction_bearing_str = Utils_SharedPreferences.getPreferences().getString("SP_user_direction_bearing", "0");
            // The timestamp is cut to whole seconds by integer division, e.g. 1234567 ms becomes
            // 1234. The bearing comes from the stored preference, which only changes at 5 km/h or
            // more.
            String str = beanUser.getString("id") + "_" + last_lat + "_" + last_lng + "_" + user_accuracy + "_" + user_speed + "_" + direction_bearing_str + "_" + time_location / 1000;
            positionArr.add(str);
          }else {
            MyLogger.log(TAG_LOCATION, "两次定位间隔小于5米，车基本没动，还是上传上次的位置");
            // The current timestamp is still added, so a stopped car produces one entry per fix
            // with unchanged coordinates. last_lat and last_lng are left as they were.
            String str = beanUser.getString("id") + "_" + last_lat + "_" + last_lng + "_" + 0 + "_" + 0 + "_" + 0 + "_" + time_location / 1000;
            positionArr.add(str);
          }
        }

        // 上传司机位置给主服务器
        if("MAIN".equals(XMPP_CONNECT_TYPE)){
          // A ping is sent only when the static connection exists, is connected and is logged in
          // (non-null user). Otherwise the else branch starts one login thread.
          if(connectionMain != null && connectionMain.isConnected() && connectionMain.getUser() != null){
            // With APK_CONF_IS_GPS equal to 1, a ping goes out only if the fix is under 30000 ms
            // old, isMockGps() returns 0 or -1, and getFakeProbability() is below 0.5. Any other
            // setting pings on every fix, as in the else branch.
            if(connectionMain != null && connectionMain.isConnected() && connectionMain.getUser() != null){
              // 上传定位点给服务端
              if(APK_CONF_IS_GPS == 1){
                // 非模拟定位
                if(time_location - tencentLocation.getTime() < 30000 && (tencentLocation.isMockGps() == 0 || tencentLocation.isMockGps() == -1)){
                  // 定位时间小于30s
                  if(tencentLocation.getFakeProbability() < 0.5){
                    // 作弊概率小于0.5
                    sendPingMain(beanUser.getString("id"));
                  }
                }
              }else {
                sendPingMain(beanUser.getString("id"));
              }
            }
          }else if (!isXmppLoginRunning) {
            // The flag is raised before the thread starts, so fixes that keep arriving do not
            // launch parallel logins. The runnable's finally lowers it again, so a failed login is
            // retried on the first fix that arrives after it ends.
            isXmppLoginRunning = true;
            new Thread(xmppLoginRunnableMain).start();
          }
        }

      }

    }

  };

  public void initTencentMapLocation() {
    // Called on every onStartCommand. It gets the drive navigator from NavigatorZygote and
    // registers the observer with 5000 as its interval argument.
    tencentNavigatorDrive =
        NavigatorZygote.with(MyApplication.getApplication().getApplicationContext()).navigator(
            NavigatorDrive.class);
    tencentLocationApi = NavigatorZygote.with(this).locationApi();

    // The navigator's location API is the one finally kept in the field. It is the instance the
    // observer is added to here and removed from in onDestroy.
    tencentLocationApi = tencentNavigatorDrive.locationApi();
    tencentLocationApi.addLocationObserver(tencentGeoLocationObserver, 5000);
  }

  //////////////////////////////////////////////////////定位-腾讯-end//////////////////////////////////////////////////////

  // 登录线程运行中，定位回调不再另起登录
  private volatile boolean isXmppLoginRunning = false;

  /**
   * Runs on a worker thread because Smack's connect, login and room joins block on the network.
   * Steps must stay in order: configure, drop any old connection, connect, register service
   * discovery, log in, attach the chat listener, then join the rooms that check getUser().
   */
  public Runnable xmppLoginRunnableMain = new Runnable() {
    @Override
    public void run() {
      try {
        ConnectionConfiguration
            connConfig =
            new ConnectionConfiguration(XMPP_HOST_MAIN, Integer.parseInt(XMPP_PORT_MAIN));

        //打开自动重连开关
        connConfig.setReconnectionAllowed(true);
        //设置安全认证模式
        connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);

        // The previous static connection is disconnected before being replaced, so at most one
        // main connection is left running.
        if (connectionMain != null) connectionMain.disconnect();
        connectionMain = new XMPPConnection(connConfig);
        MyLogger.log(TAG_XMPP_MAIN, "初始化 connectionMain.isConnected():" + connectionMain.isConnected());
        MyLogger.log(TAG_XMPP_MAIN, "" );
        if (!connectionMain.isConnected()) {
          connectionMain.connect();

          // Service discovery support is registered for the connection when none exists yet. The
          // MultiUserChat joins below rely on it.
          if (null == ServiceDiscoveryManager.getInstanceFor(connectionMain)) {
            new ServiceDiscoveryManager(connectionMain);
          }

          JSONObject bean = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));

          // The user id from SP_user serves as both username and password, with resource
          // "Android". A failure here throws into the catch, which leaves connectionMain connected
          // but with a null user. The location callback then sees getUser() as null and starts a
          // new login.
          connectionMain.login(bean.getString("id"), bean.getString("id"), "Android");

          ChatManager chatmanager = connectionMain.getChatManager();

          // Every chat the manager creates, including ones opened by incoming messages, gets a
          // listener that passes the body to handXmppMessage. That handler therefore runs on
          // Smack's listener thread, not the main thread.
          chatmanager.addChatListener(new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean able) {
              chat.addMessageListener(new MessageListener() {
                @Override
                public void processMessage(Chat chat, Message message) {
                  String body = message.getBody();
                  MyLogger.log(TAG_XMPP_MAIN, "from:" + message.getFrom());
                  MyLogger.log(TAG_XMPP_MAIN, "body:" + body);
                  handXmppMessage(body);
                }
              });
            }
          });

          // 加入聊天室
          initOrderRoomMain();
          // The order room is joined before the PTT room. Both methods check the connection and
          // user again, so a join failure in one does not stop the other.
          initPttRoom();
        }
      } catch (Exception e) {
        // Connect, parse and login failures all end up here and are only printed. No retry is
        // scheduled from this method; the next location fix triggers one.
        e.printStackTrace();

      } finally {
        // Always cleared, whether login succeeded or threw. Without this the location callback
        // would never start another login.
        isXmppLoginRunning = false;
      }
    }
  };

  /**
   * Runs on its own thread from onDestroy, because leaving rooms and disconnecting do network I/O.
   */
  public Runnable xmppLogoutRunnableMain = new Runnable() {
    @Override
    public void run() {
      if (connectionMain != null && connectionMain.isConnected()) {
        // Each room is left in its own try block, so an error leaving the PTT room still lets the
        // order room be left and the connection closed.
        if (mucPtt != null || mucOrder != null) {
          // 离开所有聊天室
          try {
            if (mucPtt != null && mucPtt.isJoined()) {
              MyLogger.log(TAG_XMPP_MAIN, "离开 PTT 房间...");
              mucPtt.leave();
            }
          } catch (Exception e) {
            MyLogger.log(TAG_XMPP_MAIN, "离开 PTT 房间异常:" + e.getMessage());
          }
          try {
            if (mucOrder != null && mucOrder.isJoined()) {
              MyLogger.log(TAG_XMPP_MAIN, "离开订单房间...");
              mucOrder.leave();
            }
          } catch (Exception e) {
            MyLogger.log(TAG_XMPP_MAIN, "离开订单房间异常:" + e.getMessage());
          }
        }
        // 关闭连接
        MyLogger.log(TAG_XMPP_MAIN, "断开连接并置空");
        try {
          connectionMain.disconnect();
        } catch (Exception e) {
          MyLogger.log(TAG_XMPP_MAIN, "disconnect 异常:" + e.getMessage());
        }
      } else {
        MyLogger.log(TAG_XMPP_MAIN, "connection为空或已断开");
      }
      // The references are cleared even when the connection was already down. Later send calls
      // then reach a null connection and end in their own catch blocks.
      connectionMain = null;
      mucPtt = null;
      mucOrder = null;
      MyLogger.log(TAG_XMPP_MAIN, "连接和房间引用已清理");
    }
  };

  /**
   * 加入聊天室
   */
  private void initPttRoom(){
    // The PTT room is joined only when SP_setting_is_ptt is non-zero and APK_PTT_ROOM is
    // non-empty, the same setting onCreate uses to start the PTT service.
    int isPtt = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_ptt", "0"));
    MyLogger.log(TAG_XMPP_MAIN, "initPttRoom SP_setting_is_ptt:"+isPtt);
    if(isPtt == 0){
      return;
    }
    MyLogger.log(TAG_XMPP_MAIN, "initPttRoom APK_PTT_ROOM:"+APK_PTT_ROOM);
    if("".equals(APK_PTT_ROOM)){
      return;
    }

    if(connectionMain != null && connectionMain.isConnected() && connectionMain.getUser() != null){
      try {
        // PTT
        mucPtt = new MultiUserChat(connectionMain, APK_PTT_ROOM);
        // The nickname is the snapshot user id from beanUser, so the room shows this driver by id.
        mucPtt.join(beanUser.getString("id"));
        mucPtt.addMessageListener(new PacketListener() {
          @Override
          public void processPacket(Packet packet) {
            // Messages stamped with the jabber:x:delay extension are room history replayed on
            // join. Dropping them stops old audio from being played again on every reconnect.
            Message m = (Message) packet;
            // 过滤历史消息（带有 jabber:x:delay 扩展的重放消息）
            if (m.getExtension("x", "jabber:x:delay") != null) return;

            String
                body =
                m.getBody();
            String
                from =
                m.getFrom();
            // Empty bodies are ignored. "ping" bodies are only logged, while every other body is
            // parsed as JSON with a "title" field.
            if (body == null || body.isEmpty()) return;
            if("ping".equals(body)){
              MyLogger.log(TAG_XMPP_MAIN, "onPttRoomMessage: from=" + from + " body=" + body);
            }else{
              MyLogger.log(TAG_XMPP_MAIN, "onPttRoomMessage: from=" + from + " body=" + body);
              JSONObject jsonTotle = JSONObject.parseObject(m.getBody());
              String content = jsonTotle.getString("content");
              String title = jsonTotle.getString("title");
              // Only PUSH_TITLE_PTT_AUDIO is acted on. It is re-broadcast with content, audio and
              // rtp extras, presumably for the PTT service, and other titles from this room are
              // dropped.
              switch (title) {
                case "PUSH_TITLE_PTT_AUDIO":
                  MyApplication.getApplication().getApplicationContext().sendBroadcast(new Intent() {
                    {
                      setAction("PUSH_TITLE_PTT_AUDIO");
                      putExtra("content", content);
                      putExtra("audio", jsonTotle.getString("audio"));
                      putExtra("rtp", jsonTotle.getString("rtp"));
                    }
                  });
                  break;
              }
            }
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void initOrderRoomMain(){
    MyLogger.log(TAG_XMPP_MAIN, "initOrderRoom APK_PTT_ROOM:"+XMPP_ROOM_MAIN);
    if("".equals(XMPP_ROOM_MAIN)){
      return;
    }
    if(connectionMain != null && connectionMain.isConnected() && connectionMain.getUser() != null){
      try {
        // 订单
        mucOrder = new MultiUserChat(connectionMain, XMPP_ROOM_MAIN);
        // Joins the order room under the snapshot user id. Non-ping messages take the same path as
        // private chat messages, including the duplicate-body check at the start of
        // handXmppMessage.
        mucOrder.join(beanUser.getString("id"));
        mucOrder.addMessageListener(new PacketListener() {
          @Override
          public void processPacket(Packet packet) {
            Message m = (Message) packet;
            // 过滤历史消息（带有 jabber:x:delay 扩展的重放消息）
            if (m.getExtension("x", "jabber:x:delay") != null) return;

            String
                body =
                m.getBody();
            String
                from =
                m.getFrom();
            if (body == null || body.isEmpty()) return;
            if("ping".equals(body)){
              MyLogger.log(TAG_XMPP_MAIN, "onOrderRoomMessage: from=" + from + " body=" + body);
            }else{
              MyLogger.log(TAG_XMPP_MAIN, "onOrderRoomMessage: from=" + from + " body=" + body);
              handXmppMessage(body);
            }
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 发送定位给主服
   */
  public void sendPositionMain(String user_id) {
    // Sends the last stored coordinates, not a fresh fix. If none are stored yet, the empty
    // default fails Double.parseDouble and the catch drops the message.
    try {
      // 封装定位信息
      JSONObject jsonUser = new JSONObject();
      jsonUser.put("user_id", user_id);
      jsonUser.put("location_longitude", Double.parseDouble(Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "")));
      jsonUser.put("location_latitude", Double.parseDouble(Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "")));
      JSONObject jsonTotle = new JSONObject();
      jsonTotle.put("title", "PUSH_TITLE_LOCATION");
      jsonTotle.put("encryptionToken", Util_AES.getHeaderEncryptionToken());
      // Envelope rule shared by all three senders. When SP_setting_is_encrypt is "YES", content is
      // Util_AES.encode of the JSON text with type "encrypt". Otherwise the JSON object is
      // embedded as-is with type "plain". encryptionToken is added in both cases.
      if("YES".equals(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_encrypt", "NO"))){
        jsonTotle.put("content", Util_AES.encode(jsonUser.toJSONString()));
        jsonTotle.put("type", "encrypt");
      }else{
        jsonTotle.put("content", jsonUser);
        jsonTotle.put("type", "plain");
      }
      // A new Chat to "username@domain" is created for each send, with no listener, so replies to
      // it reach the service only through the manager's chat listener.
      Chat newChat = connectionMain.getChatManager().createChat(XMPP_USERNAME_MAIN + "@" + XMPP_DOMAIN_MAIN, null);
      newChat.sendMessage(jsonTotle.toJSONString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 上传定位批量文件给主服
   */
  public void sendUserPositionsFileMain() {
    try {
      MyLogger.log(TAG_LOCATION, "发送批量位置 "+positionArr.toJSONString());
      // An empty buffer sends nothing, so the 60-second timer costs no traffic while
      // APK_CONF_UPLOAD_POSITION is off or the car has not reported.
      if(positionArr.size() > 0){
        JSONObject jsonTotle = new JSONObject();
        jsonTotle.put("title", "PUSH_TITLE_UPLOAD_POSITIONS_FILE");
        jsonTotle.put("encryptionToken", Util_AES.getHeaderEncryptionToken());
        if("YES".equals(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_encrypt", "NO"))){
          // In encrypted mode the whole array is turned into one JSON string and encoded. In plain
          // mode the array is embedded, so the server gets a list of
          // "id_lat_lng_acc_speed_bearing_seconds" strings.
          jsonTotle.put("content", Util_AES.encode(JSON.toJSONString(positionArr)));
          jsonTotle.put("type", "encrypt");
        }else{
          jsonTotle.put("content", positionArr);
          jsonTotle.put("type", "plain");
        }
        Chat newChat = connectionMain.getChatManager().createChat(XMPP_USERNAME_MAIN + "@" + XMPP_DOMAIN_MAIN, null);
        newChat.sendMessage(jsonTotle.toJSONString());
        // The buffer is replaced only after sendMessage returns. A null connection or a send error
        // jumps to the catch first, so the entries stay and go out on the next flush.
        positionArr = new JSONArray();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 发送ping给主服
   */
  public void sendPingMain(String user_id) {
    // Same envelope and recipient as sendPositionMain, but titled PUSH_TITLE_PING. The location
    // callback calls it on each accepted fix while logged in.
    try {
      JSONObject jsonUser = new JSONObject();
      jsonUser.put("user_id", user_id);
      jsonUser.put("location_longitude", Double.parseDouble(Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "")));
      jsonUser.put("location_latitude", Double.parseDouble(Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "")));

      JSONObject jsonTotle = new JSONObject();
      jsonTotle.put("title", "PUSH_TITLE_PING");
      jsonTotle.put("encryptionToken", Util_AES.getHeaderEncryptionToken());
      if("YES".equals(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_encrypt", "NO"))){
        jsonTotle.put("content", Util_AES.encode(jsonUser.toJSONString()));
        jsonTotle.put("type", "encrypt");
      }else{
        jsonTotle.put("content", jsonUser);
        jsonTotle.put("type", "plain");
      }

      Chat newChat = connectionMain.getChatManager().createChat(XMPP_USERNAME_MAIN + "@" + XMPP_DOMAIN_MAIN, null);
      newChat.sendMessage(jsonTotle.toJSONString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  //////////////////////////////////////////////////////单聊-end/////////////////////////////////////////////////////////

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // May run many times over the service's life. Each call re-checks the foreground and overlay
    // settings, registers location again, and checks the road-network version.
    MyLogger.log(TAG_SERVICE, "onStartCommand");

    // 是否稳定前台
    int isPopup = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_popup", "0"));
    if (isPopup == 1) {
      // 通知权限
      if (PermissionNotification.isPermissionOpen(AmapGpsAndroid8Service.this)) {
        // Foreground status is requested only when notification permission is granted. Without it
        // the service keeps running as a plain started service.
        startForeground(1, buildForegroundNotificationAndroid8());
      }
      // 悬浮窗权限
      if (bt_floating_logo == null) {
        // Overlays are built only while bt_floating_logo is null, so repeated start commands do
        // not stack windows. If overlay permission is missing, it stays null and is tried again on
        // the next start.
        initFloatingWindow();
      }
    }

    // 定位
    initTencentMapLocation();

    // 真实距离打开获取地图
    int is_open = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("TRUE_DISTANCE_IS_OPEN", "0"));
    // When TRUE_DISTANCE_IS_OPEN is 1, road data is downloaded if the stored download date differs
    // from TRUE_DISTANCE_SET_TIME. downloadAllPoint copies that value into SP_point_download_date
    // on success, so later starts skip the download.
    if (is_open == 1) {
      String TRUE_DISTANCE_SET_TIME = Utils_SharedPreferences.getPreferences().getString("TRUE_DISTANCE_SET_TIME", "");
      String SP_point_set_time = Utils_SharedPreferences.getPreferences().getString("SP_point_download_date", "");
      MyLogger.log("路网版本检查 TRUE_DISTANCE_SET_TIME:" + TRUE_DISTANCE_SET_TIME + " SP_point_set_time:" + SP_point_set_time);
      if (!TRUE_DISTANCE_SET_TIME.equals(SP_point_set_time)) {
        MyLogger.log("路网版本检查 版本不一致 联网更新 TRUE_DISTANCE_SET_TIME:" + TRUE_DISTANCE_SET_TIME + " SP_point_set_time:" + SP_point_set_time);
        downloadAllPoint();
      }
    }

    // START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
    // and onStartCommand again with a null intent.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // Leaves foreground state and removes the notification first. Teardown then follows: location
    // observer, XMPP logout on a worker thread, overlay views, timer, and finally the PTT service.
    stopForeground(true);
    super.onDestroy();
    MyLogger.log(TAG_SERVICE, "onDestroy");

    // 定位
    if (tencentLocationApi != null) {
      tencentLocationApi.removeLocationObserver(tencentGeoLocationObserver);
    }

    // 断开单聊
		new Thread(xmppLogoutRunnableMain).start();

    // 移除悬浮窗
    if (windowManager != null) {if (tv_show_chat != null)windowManager.removeView(tv_show_chat);
    // Each overlay is removed only if it was created, because a missing overlay permission leaves
    // all three views null.
    if (bt_floating_logo != null)windowManager.removeView(bt_floating_logo);
      if (view_floating_window != null) windowManager.removeView(view_floating_window);
    }

    // 关闭定时器
    timer60s.cancel();
    // Stops the PTT service started in onCreate, using the same explicit intent, so the two
    // services start and stop together.
    stopService(intentPtt);
  }

  // 检查一个服务是否在运行
  public static boolean isServiceRunning(Context mContext, String className) {
    // Scans running services for an exact class-name match. On newer Android versions
    // getRunningServices reports only the caller's own services, which is enough here because only
    // this app's service names are checked.
    boolean isRunning = false;
    ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
    // An empty list returns false at once instead of scanning.
    if (!(serviceList.size() > 0)) {
      return false;
    }
    for (int i = 0; i < serviceList.size(); i++) {
      if (serviceList.get(i).service.getClassName().equals(className)) {
        isRunning = true;
        break;
      }
    }
    return isRunning;
  }

  private Notification buildForegroundNotificationAndroid8() {
    //实例化通知栏管理对象
    Notification notification;
    // On API 26 and up, creates channel "SampleDispatch" at low importance; creating an existing
    // channel again changes nothing. The notification is then built for that channel. Older
    // versions use NotificationCompat with setOngoing. FLAG_FOREGROUND_SERVICE is assigned
    // directly to flags.
    NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
    //SDK版本是否大于等于26
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      //创建一个通知的渠道
      NotificationChannel channel = new NotificationChannel("SampleDispatch", "示例调度", NotificationManager.IMPORTANCE_LOW);
      //向系统创建渠道
      manager.createNotificationChannel(channel);
      //创建大于26的target版本的Notification
      notification = new Notification.Builder(this).setChannelId("SampleDispatch")
              .setContentTitle("示例调度")
              .setContentText("示例调度已在后台运行")
              .setSmallIcon(R.drawable.newlogo108)
              .build();
    } else {
      //创建一个小于26的通知方式
      notification = new NotificationCompat.Builder(this).setContentTitle("示例调度")
              .setContentText("示例调度已在后台运行")
              .setSmallIcon(R.drawable.newlogo108)
              .setOngoing(true)
              .setChannelId("SampleDispatch").build();
    }
    //标记为前台服务通知
    notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
    return notification;
  }

  /**
   * Lets a client in the same process call service methods such as setFloatingWindowY directly.
   */
  public class LocalServiceBinder extends Binder {

    public AmapGpsAndroid8Service getService() {
      return AmapGpsAndroid8Service.this;
    }
  }

  //////////////////////////////////////////////////嗡声播放-start/////////////////////////////////////////////////////

  private boolean IS_PLAY_WITH_WEBRTC = false;
  /**
   * The downloaded or decoded order voice clip. Non-null means order audio is pending or playing:
   * talkie clips queue behind it and PUSH_TITLE_CHAT waits for it. The playback completion paths
   * and the end timer set it back to null.
   */
  private File voiceFile;
  /**
   * Length of the clip in milliseconds, taken from the push. voice_play schedules the
   * end-of-playback task this long after it starts.
   */
  private long voiceLength;
  /**
   * 录音准备--抽取--html协议
   *
   * @param voicepath 录音协议链接
   */
  private void voice_prepare_common(final String voicepath, final long voicelength) {
		// Denoised playback is chosen only for paths ending in ".mp3" that do not contain
		// "/FILE_VOICE/". For example "/tmp/a.mp3" gives true, while "/FILE_VOICE/a.mp3" and
		// "/tmp/a.amr" give false.
		if (voicepath.contains("/FILE_VOICE/") || !voicepath.endsWith(".mp3")) IS_PLAY_WITH_WEBRTC = false;
		else IS_PLAY_WITH_WEBRTC = true;
		new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          if (APK_CHAT_INDEPENDENT == 0) {
            // In shared-audio mode, radio chat is paused so the order voice can play alone. The
            // end timer in voice_play or the error path below restarts it.
            if (isChatPlaying && mPlayerChat != null) mPlayerChat.pause();
          }
          // 本地音频文件
          voiceFile = null;
					// The cache name is the third "/"-separated piece of the path.
					// "/FILE_VOICE/123.mp3" splits into "", "FILE_VOICE" and "123.mp3", giving
					// "123.mp3". A path with fewer pieces throws, and the catch skips playback.
					String FILE_PATH = getFilesDir().getAbsolutePath() + "/" + voicepath.split("\\/")[2];
					voiceFile = new File(FILE_PATH);
          voiceLength = voicelength;
					// A file is downloaded again when it is missing or under 200 bytes. The same
					// 200-byte limit in voice_play treats smaller files as unplayable.
					if (!voiceFile.exists()/*不存在*/ || voiceFile.length() < 200/*大小不够*/) {
						String url = APK_CONF_VOICE_URL + voicepath;
						URL myURL = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
						conn.connect();
						InputStream is = conn.getInputStream();
						// 不缓存语音或路径不含FILE_VOICE时，创建一个临时音频文件
						if (Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("TRUE_CACHE_IS_OPEN", "")) == 0/*关闭*/
								|| !voicepath.contains("FILE_VOICE")/*不含子路径*/) {
							// 音频文件amr、mp3、wav
							if (voicepath.endsWith("mp3")) {
								// With caching off, or a path without FILE_VOICE, the download
								// goes to a temp file whose extension matches the path. An
								// extension other than mp3, amr or wav leaves voiceFile on the
								// files-dir path.
								voiceFile = File.createTempFile("temp", ".mp3");
							}
							if (voicepath.endsWith("amr")) {
								voiceFile = File.createTempFile("temp", ".amr");
							}
              if(voicepath.endsWith("wav")){
                voiceFile = File.createTempFile("temp", ".wav");
              }
          }
          // Copies the HTTP stream in 1 KB chunks into whichever file was chosen above. The cached
          // path is reused on later pushes when it holds at least 200 bytes.
          FileOutputStream fos = new FileOutputStream(voiceFile);
          voiceLength = voicelength;
          byte[] arr = new byte[1024];
          int len;
          while ((len = is.read(arr)) != -1) {
            fos.write(arr, 0, len);
          }
          fos.close();
          is.close();
						MyLogger.log(TAG_ORDER, "一键叫车-下载语音 voiceFile:"+voiceFile.length());
					}else {
						MyLogger.log(TAG_ORDER, "一键叫车-录音存在 voiceFile:"+voiceFile.length());
					}
        } catch (Exception e) {
          // Any failure marks the voice as finished by writing SP_voice_end_time. In shared-audio
          // mode it also resumes the paused chat or starts the head of the chat queue, so the
          // radio does not stay silent.
          e.printStackTrace();
          // 跳过语音播放
          Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_voice_end_time", String.valueOf(System.currentTimeMillis()));
          if (APK_CHAT_INDEPENDENT == 0) {
            if (isChatPlaying) {
              mPlayerChat.start();
            } else {
              // 列表播放
              if (voiceList.size() > 0) {
                playVoiceWinChat(voiceList.get(0));
              }
            }
          }
        }
      }
    }).start();
  }

  /**
   * 录音准备--抽取--base64协议
   *
   * @param base64    文件64位字符串
   */
  private void voice_prepare_base64(final String base64, final String voicepath, final long voicelength) {
  	// Same denoise rule as voice_prepare_common, because the path still decides how voice_play
  	// treats the file.
  	if (voicepath.contains("/FILE_VOICE/") || !voicepath.endsWith(".mp3"))IS_PLAY_WITH_WEBRTC = false;
		else IS_PLAY_WITH_WEBRTC = true;
		new Thread(new Runnable() {
      @Override
      public void run() {
        // An empty payload returns before chat is paused and without touching voiceFile. Any
        // previous value stays in place.
        if (base64.length() == 0) {
          return;
        }
        if (APK_CHAT_INDEPENDENT == 0 && isChatPlaying && mPlayerChat != null) mPlayerChat.pause();

          try {
            voiceFile = null;
            // Decodes the base64 text into a file named from voicepath, replacing any download
            // step. A decode failure follows the same skip-and-resume path as a download failure.
            voiceFile = Utils_Base64.stringToFile(base64, voicepath);
            voiceLength = voicelength;
            MyLogger.log(TAG_ORDER, "FILE_BASE64:" + voiceFile.getAbsolutePath());
            MyLogger.log(TAG_ORDER, "FILE_BASE64_LENGTH:" + voiceFile.length());

          } catch (Exception e) {
            e.printStackTrace();
            // 跳过语音播放
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_voice_end_time", String.valueOf(System.currentTimeMillis()));
            if (APK_CHAT_INDEPENDENT == 0) {
              if (isChatPlaying) {
                mPlayerChat.start();
              } else {
                // 列表播放
                if (voiceList.size() > 0) {
                  playVoiceWinChat(voiceList.get(0));
                }
              }
            }
          }
      }
    }).start();
  }

  /**
   * 播放
   */
  private void voice_play() {
    // The end of playback is timed, not detected. A Timer fires at now plus voiceLength whether
    // the clip plays, falls back or is skipped; for example voiceLength 8000 fires 8 s later.
    new Thread(new Runnable() {
      @Override
      public void run() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
          public void run() {
            // On the Timer thread: posts WHAT_VOICE_PLAY_END to start the grab countdown, clears
            // voiceFile, sends RECEIVER_VOICE_PLAY_END and PUSH_TITLE_ALARM_PLAYED broadcasts, and
            // restarts chat in shared-audio mode.
            handler.sendEmptyMessage(AmapGpsAndroid8Service.WHAT_VOICE_PLAY_END);

            voiceFile = null;

            // 发送广播
            Intent intent = new Intent();
            intent.setAction("RECEIVER_VOICE_PLAY_END");
            JSONObject bean = new JSONObject();
            bean.put("title", "PUSH_TITLE_ALARM_PLAYED");
            bean.put("content", "");
            intent.putExtra("jsonTotle", bean.toJSONString());
            MyApplication.getApplication().getApplicationContext().sendBroadcast(intent);

            // 发送广播
            Intent intentSend = new Intent();
            intentSend.setAction("PUSH_TITLE_ALARM_PLAYED");
            JSONObject beanSend = new JSONObject();
            beanSend.put("title", "PUSH_TITLE_ALARM_PLAYED");
            beanSend.put("content", "");
            intentSend.putExtra("jsonTotle", beanSend.toJSONString());
            MyApplication.getApplication().getApplicationContext().sendBroadcast(intentSend);

            // 记录语音播放结束时间
            JSONObject
                order =
                JSONObject.parseObject(
                    Utils_SharedPreferences.getPreferences().getString("SP_order_current", ""));
            // SP_voice_end_time is written only when the current order has no user_id or has "-1",
            // i.e. it has not been taken yet.
            if (!order.containsKey("user_id") || "-1".equals(order.getString("user_id"))/*抢单未成功*/) {
              Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_voice_end_time", String.valueOf(System.currentTimeMillis()));
            }

            if (APK_CHAT_INDEPENDENT == 0) {
              if (isChatPlaying) mPlayerChat.start();
              else {
                // 列表播放
                if (voiceList.size() > 0) playVoiceWinChat(voiceList.get(0));
              }
            }
          }
        }, new Date(System.currentTimeMillis() + voiceLength));
        // Only files of 200 bytes or more are played. Smaller or missing files fall through to the
        // fallback sound.
        if (voiceFile != null && voiceFile.exists() && voiceFile.length() >= 200) {
					// 降噪
					if (Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_webrtc","0")) == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// The denoising player is used only when SP_setting_is_webrtc is 1, the
						// device is on API 23 or later, and the path passed the mp3 rule. If it
						// reports unsupported or throws, SoundVoiceUtils plays the same file
						// instead.
						if (IS_PLAY_WITH_WEBRTC) {
							try {
								Mp3PlayerWithDenoise player = new Mp3PlayerWithDenoise(MyApplication.getApplication().getApplicationContext());
								player.playFromFile(voiceFile.getAbsolutePath());
								player.setListener(new Mp3PlayerWithDenoise.PlaybackListener() {
									@Override
									public void onPlaybackFinished() {
										if (voiceFile != null) {
											voiceFile = null;
										}
									}

									@Override
									public void onUnSupport() {
										SoundVoiceUtils.playSoundPool(voiceFile, voiceLength, new SoundVoiceUtils.OnCompletionListener() {
											@Override
											public void onCompletion(File file) {
												voiceFile = null;
											}
										});
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								SoundVoiceUtils.playSoundPool(voiceFile, voiceLength, new SoundVoiceUtils.OnCompletionListener() {
									@Override
									public void onCompletion(File file) {
										voiceFile = null;
									}
								});
							}
						}else {
							SoundVoiceUtils.playSoundPool(voiceFile, voiceLength, new SoundVoiceUtils.OnCompletionListener() {
								@Override
								public void onCompletion(File file) {
									voiceFile = null;
								}
							});
						}
					}else {
						SoundVoiceUtils.playSoundPool(voiceFile, voiceLength, new SoundVoiceUtils.OnCompletionListener() {
							@Override
							public void onCompletion(File file) {
								voiceFile = null;
							}
						});
					}

        }else {
					// Plays sound index 5 instead of the clip. An undersized file whose name is
					// longer than 15 characters is deleted so it is not reused from cache.
					// voiceFile is then cleared.
					SoundPoolUtils.playSoundPool(MyApplication.getApplication().getApplicationContext(), 5);
					if (voiceFile != null && voiceFile.exists() && voiceFile.length() < 200 && voiceFile.getName().length() > 15/*替换掉非默认音频标记*/) {
						voiceFile.delete();
					}
					voiceFile = null;
				}
      }
    }).start();
  }

  //////////////////////////////////////////////////电台语音-start/////////////////////////////////////////////////////

  // 播放语音
  private MediaPlayer mPlayerChat;
  /**
   * True from the start of playVoiceWinChat until completion or error. Order voice and talkie
   * queuing read it to decide whether to start playback or only enqueue.
   */
  private boolean isChatPlaying = false;
  /**
   * A first-in, first-out queue of voice paths; the head is always the clip playing. whoList holds
   * matching labels, but PUSH_TITLE_CHAT adds voices without labels, so the two lists can differ
   * in length.
   */
  private List<String> voiceList = new ArrayList<>();
  private List<String> whoList = new ArrayList<>();

  /**
   * Plays the head of voiceList through a new MediaPlayer on the caller's thread. prepare() blocks
   * while the URL buffers. Completion or failure removes the head and plays the next item, so one
   * call drains the whole queue.
   */
  private void playVoiceWinChat(String voice) {
    isChatPlaying = true;
    // 语音提示内容
    if (whoList.size() > 0) {
      // Shows the head label in the text overlay. handlerChat runs on the main looper, so this is
      // safe from the Smack or Timer threads that call this method.
      android.os.Message message = android.os.Message.obtain();
      message.what = 1;
      message.obj = whoList.get(0);
      handlerChat.sendMessage(message);
    }
    String url = APK_CONF_VOICE_URL + voice;
    // 语音
    mPlayerChat = new MediaPlayer();
    try {
      mPlayerChat.setDataSource(MyApplication.getApplication(), Uri.parse(url));
      mPlayerChat.prepare(); // might take long! (for buffering, etc)
      mPlayerChat.start();
      mPlayerChat.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          isChatPlaying = false;
          if (mPlayerChat != null) {
            mPlayerChat.release();
            mPlayerChat = null;
          }
          if (whoList.size() > 0) {
            whoList.remove(0);
          }
          // The head is removed only after playback ends, which keeps voiceList.get(0) equal to
          // the clip playing. A new list is assigned when the queue runs empty.
          voiceList.remove(0);
          if (voiceList.size() > 0) {
            playVoiceWinChat(voiceList.get(0));
          } else {
            voiceList = new ArrayList<>();
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      isChatPlaying = false;
      if (mPlayerChat != null) {
        mPlayerChat.release();
        mPlayerChat = null;
      }
      // A clip that cannot be prepared is dropped and the next one is tried at once. A batch of
      // bad URLs is therefore skipped in turn by these repeated calls.
      voiceList.remove(0);
      if (voiceList.size() > 0) {
        playVoiceWinChat(voiceList.get(0));
      } else {
        voiceList = new ArrayList<>();
      }
    }
  }

  //////////////////////////////////////////////////浮窗编辑-start/////////////////////////////////////////////////////

  // 浮动窗口
  public boolean isStarted = false;
  private WindowManager windowManager;
  private TextView tv_show_chat;
  private AppCompatButton bt_floating_logo;
  private View view_floating_window;
  private LinearLayout ll_seckill, ll_cancel, ll_toast;
  private AppCompatButton bt_alarm_close, bt_alarm_seckill, bt_confirm_cancel;
  private TextView
      tv_num_failure,
      tv_num_success,
      tv_distance_desc,
      tv_direction_desc,
      tv_passenger_location,
      tv_toast;
  private TimeTextHomeServiceView tv_timeTextView;

  private WindowManager.LayoutParams layoutParamsFloatingText;
  private WindowManager.LayoutParams layoutParamsFloatingLogo;
  private WindowManager.LayoutParams layoutParamsFloatingSeckill;

  /**
   * Bound to the main looper. What 1 shows a label and schedules what 2, which clears it.
   * "R12_duration_3000" shows "R12" for 3000 ms; a label without the marker stays 2000 ms.
   */
  private final Handler handlerChat = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(android.os.Message msg) {
      switch (msg.what) {
        case 1:
          String voice_chat = (String) msg.obj;
          if (voice_chat.contains("_duration_")) {
            // Only the first two pieces are used: arr[0] is the text and arr[1] must parse as a
            // long delay in milliseconds.
            String[] arr = voice_chat.split("_duration_");
            if (tv_show_chat != null) {
              tv_show_chat.setText(arr[0]);
              tv_show_chat.setVisibility(View.VISIBLE);
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  handlerChat.sendEmptyMessage(2);
                }
              }, Long.parseLong(arr[1]));
            }
          } else {
            if (tv_show_chat != null) {
              tv_show_chat.setText(voice_chat);
              tv_show_chat.setVisibility(View.VISIBLE);
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  handlerChat.sendEmptyMessage(2);
                }
              }, 2000);
            }
          }
          break;
        case 2:
          if (tv_show_chat != null) {
            tv_show_chat.setText("");
            tv_show_chat.setVisibility(View.GONE);
          }
          break;
      }
    }
  };

  // 系统弹窗
  private void initFloatingWindow() {
    // 表示具有悬浮窗权限
    if (PermissionFloatWindow.isPermissionOpen(MyApplication.getApplication().getApplicationContext())) {
      // Builds all three overlays only when overlay permission is granted. Otherwise every view
      // stays null, and isShowingFoloatingWindow reports false.
      isStarted = true;
      //window布局管理者
      windowManager = (WindowManager) getSystemService(AmapGpsAndroid8Service.WINDOW_SERVICE);
      HashMap screen = Utils_Window.getScreenWidthHeight(MyApplication.getApplication().getApplicationContext());
      int screenW = (int) screen.get("width");
      // The base size is the shorter screen side divided by 7. On a 1080×2340 screen this gives
      // 154, so the text strip is 492×123 and the logo 154×154.
      int screenH = (int) screen.get("height");

      // 短边的七分之一作为基准尺寸
      int bgW = (screenW > screenH ? screenH : screenW) / 7;

      //-------------文字窗口-------------
      layoutParamsFloatingText = new WindowManager.LayoutParams();

      // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26. Older versions use TYPE_PHONE.
      // Both need the overlay permission checked above.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        layoutParamsFloatingText.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
      } else {
        layoutParamsFloatingText.type = WindowManager.LayoutParams.TYPE_PHONE;
      }
      layoutParamsFloatingText.format = PixelFormat.RGBA_8888;
      // 覆盖
      layoutParamsFloatingText.gravity = Gravity.TOP | Gravity.RIGHT;
      // Not focusable and not touch-modal, so the strip never takes input from the app below.
      // FLAG_SHOW_WHEN_LOCKED keeps it visible on the lock screen.
      layoutParamsFloatingText.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
      layoutParamsFloatingText.width = (int) (3.2 * bgW);
      layoutParamsFloatingText.height = (int) (0.8 * bgW);
      layoutParamsFloatingText.x = Utils_Window.px2dip(MyApplication.getApplication().getApplicationContext(), 55);
      layoutParamsFloatingText.y = Utils_Window.px2dip(MyApplication.getApplication().getApplicationContext(), 0);

      tv_show_chat = new TextView(getApplicationContext());
      //字体大小
      tv_show_chat.setText("CONTENT");
      tv_show_chat.setTextSize(12);
      tv_show_chat.setTextColor(0xFF00FF00);
      //禁止点击
      tv_show_chat.setClickable(false);
      //禁止获取焦点
      tv_show_chat.setFocusable(false);
      tv_show_chat.setFocusableInTouchMode(false);
      tv_show_chat.setGravity(Gravity.CENTER);
      tv_show_chat.setTypeface(Typeface.DEFAULT_BOLD);
      tv_show_chat.setBackground(getDrawable(R.drawable.toast_bg));
      // Starts hidden with placeholder text. handlerChat shows it only while a chat label is being
      // displayed.
      tv_show_chat.setVisibility(View.GONE);
      windowManager.addView(tv_show_chat, layoutParamsFloatingText);//add to window

      //-----------------logo窗口------------------
      layoutParamsFloatingLogo = new WindowManager.LayoutParams();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        layoutParamsFloatingLogo.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
      } else {
        layoutParamsFloatingLogo.type = WindowManager.LayoutParams.TYPE_PHONE;
      }
      layoutParamsFloatingLogo.format = PixelFormat.RGBA_8888;
      // 覆盖
      layoutParamsFloatingLogo.gravity = Gravity.TOP | Gravity.LEFT;
      layoutParamsFloatingLogo.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
      layoutParamsFloatingLogo.width = bgW;
      layoutParamsFloatingLogo.height = bgW;
      // Puts the logo at the right edge despite LEFT gravity: x is the screen width minus the logo
      // size minus a small margin.
      layoutParamsFloatingLogo.x = screenW - bgW - Utils_Window.px2dip(MyApplication.getApplication().getApplicationContext(), 5);
      layoutParamsFloatingLogo.y = Utils_Window.px2dip(MyApplication.getApplication().getApplicationContext(), 50);

      bt_floating_logo = new AppCompatButton(getApplicationContext());
      bt_floating_logo.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
      bt_floating_logo.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
      // 背景
      bt_floating_logo.setBackgroundResource(R.drawable.floatinglogo);
      String distance = Utils_SharedPreferences.getPreferences().getString("SP_setting_listen_distance", "10000000");
      // The icon shows the current listen distance. Only the listed metre values have their own
      // icon; any other value keeps the default set just above.
      switch (distance) {
        case "10000000":
          bt_floating_logo.setBackgroundResource(R.drawable.floatinglogo);
          break;
        case "20000":
          bt_floating_logo.setBackgroundResource(R.drawable.floatinglogo_20000);
          break;
        case "10000":
          bt_floating_logo.setBackgroundResource(R.drawable.floatinglogo_10000);
          break;
        case "5000":
          bt_floating_logo.setBackgroundResource(R.drawable.floatinglogo_5000);
          break;
        case "3000":
          bt_floating_logo.setBackgroundResource(R.drawable.floatinglogo_3000);
          break;
        case "2000":
          bt_floating_logo.setBackgroundResource(R.drawable.floatinglogo_2000);
          break;
        case "1000":
          bt_floating_logo.setBackgroundResource(R.drawable.floatinglogo_1000);
          break;
        case "500":
          bt_floating_logo.setBackgroundResource(R.drawable.floatinglogo_500);
          break;
      }
      // 点击事件
      bt_floating_logo.setOnTouchListener(new FloatingOnTouchListener());
      //增加窗口
      windowManager.addView(bt_floating_logo, layoutParamsFloatingLogo);

      //-----------------弹窗窗口-------------------
      layoutParamsFloatingSeckill = new WindowManager.LayoutParams();

      // The order card uses the same overlay type rule. Both KITKAT branches lead to the same
      // choice on pre-O devices.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          layoutParamsFloatingSeckill.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
          layoutParamsFloatingSeckill.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
      } else {
        layoutParamsFloatingSeckill.type = WindowManager.LayoutParams.TYPE_PHONE;
      }
      layoutParamsFloatingSeckill.format = PixelFormat.RGBA_8888;
      // 覆盖
      layoutParamsFloatingSeckill.gravity = Gravity.TOP | Gravity.LEFT;
      // Full-screen, not focusable, laid out over the whole screen and shown over the lock screen.
      // It is drawn even when a new order arrives while the phone is locked.
      layoutParamsFloatingSeckill.flags = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED/*锁屏可见*/;
      layoutParamsFloatingSeckill.width = WindowManager.LayoutParams.MATCH_PARENT;
      layoutParamsFloatingSeckill.height = WindowManager.LayoutParams.MATCH_PARENT;
      layoutParamsFloatingSeckill.x = 0;
      layoutParamsFloatingSeckill.y = 0;
      layoutParamsFloatingSeckill.alpha = 1.0f;

      view_floating_window = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_floating_window_vertical, null);
      ll_seckill = view_floating_window.findViewById(R.id.ll_seckill);
      tv_timeTextView = view_floating_window.findViewById(R.id.tv_timeTextView);
      tv_distance_desc = view_floating_window.findViewById(R.id.tv_distance_desc);
      tv_direction_desc = view_floating_window.findViewById(R.id.tv_direction_desc);
      tv_passenger_location = view_floating_window.findViewById(R.id.tv_passenger_location);
      tv_num_failure = view_floating_window.findViewById(R.id.tv_num_failure);
      tv_num_success = view_floating_window.findViewById(R.id.tv_num_success);
      bt_alarm_close = view_floating_window.findViewById(R.id.bt_alarm_close);
      bt_alarm_close.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Closing the card takes the same path as the countdown running out, so the
          // RECEIVER_VOICE_COUNT_END broadcast is sent either way.
          handler.sendEmptyMessage(WHAT_ORDER_COUNT_END);
        }
      });
      bt_alarm_seckill = view_floating_window.findViewById(R.id.bt_alarm_seckill);
      bt_alarm_seckill.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // isFastDoubleClick, keyed on R.id.tv_time_cha, decides whether to handle the tap. A
          // repeated tap it flags does not send the grab request twice.
          boolean canCilck = ButtonUtils.isFastDoubleClick(R.id.tv_time_cha);
          if (!canCilck) {
            JSONObject
                order =
                JSONObject.parseObject(
                    Utils_SharedPreferences.getPreferences().getString("SP_order_current", ""));
            // Grabbing is attempted only while the current order has no user_id or has -1. Both
            // branches below send the same request with the order id and passenger coordinates.
            if (!order.containsKey("user_id") || order.getLongValue("user_id") == -1) {
              String SP_success_time = Utils_SharedPreferences.getPreferences().getString("SP_success_time", "0");
              if (SP_success_time != null && !"".equals(SP_success_time)) {
                Long.valueOf(SP_success_time);
                // The server's reply text, success or failure, goes through WHAT_TOAST_SHOW. A
                // reply starting with 成功参与 also plays sound index 2 when allowed. Empty replies
                // show nothing.
                CommonUtils.actionSeckillAlarm(MyApplication.getApplication().getApplicationContext(),
                    order.getString("id"),
                    order.getString("passenger_longitude"),
                    order.getString("passenger_latitude"), new IRequestCallBack() {
                      @Override
                      public void onSuccess(String message, String content) {
                        if (!"".equals(message)) {
                          android.os.Message msg = android.os.Message.obtain();
                          msg.what = WHAT_TOAST_SHOW;
                          msg.obj = message;
                          handler.sendMessage(msg);
                        }
                      }

                      @Override
                      public void onFailure(String content) {
                        if (!"".equals(content)) {
                          android.os.Message msg = android.os.Message.obtain();
                          msg.what = WHAT_TOAST_SHOW;
                          msg.obj = content;
                          handler.sendMessage(msg);
                        }
                      }
                    });
              } else {
                CommonUtils.actionSeckillAlarm(MyApplication.getApplication().getApplicationContext(),
                    order.getString("id"),
                    order.getString("passenger_longitude"),
                    order.getString("passenger_latitude"), new IRequestCallBack() {
                      @Override
                      public void onSuccess(String message, String content) {
                        if (!"".equals(message)) {
                          android.os.Message msg = android.os.Message.obtain();
                          msg.what = WHAT_TOAST_SHOW;
                          msg.obj = message;
                          handler.sendMessage(msg);
                        }
                      }

                      @Override
                      public void onFailure(String content) {
                        if (!"".equals(content)) {
                          android.os.Message msg = android.os.Message.obtain();
                          msg.what = WHAT_TOAST_SHOW;
                          msg.obj = content;
                          handler.sendMessage(msg);
                        }
                      }
                    });
              }
            }
          }
        }
      });
      ll_toast = view_floating_window.findViewById(R.id.ll_toast);
      tv_toast = view_floating_window.findViewById(R.id.tv_toast);
      ll_cancel = view_floating_window.findViewById(R.id.ll_cancel);
      bt_confirm_cancel = view_floating_window.findViewById(R.id.bt_confirm_cancel);
      bt_confirm_cancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Confirming the cancel panel hides the card and restores the grab panel, which lifts
          // the ll_cancel block that the other handler cases obey.
          handler.sendEmptyMessage(WHAT_HIDDED_CANCEL);
        }
      });
      //--------------------------------

      //增加窗口
      windowManager.addView(view_floating_window, layoutParamsFloatingSeckill);
    }
  }

  /**
   * Message codes for handler. handlerChat uses its own codes 1 and 2, which do not clash because
   * the two Handlers are separate.
   */
  private static final int WHAT_VOICE_DOWNLOAD = 1;
  private static final int WHAT_VOICE_PLAY_START = 2;
  private static final int WHAT_VOICE_PLAY_END = 3;
  private static final int WHAT_ORDER_COUNT_END = 4;
  private static final int WHAT_ORDER_FINISH = 5;
  private static final int WHAT_HIDDEN_SECKILL = 6;
  private static final int WHAT_TOAST_SHOW = 7;
  private static final int WHAT_SHOW_CANCEL = 8;
  private static final int WHAT_HIDDED_CANCEL = 9;

  /**
   * Created without a looper, so it binds to the thread constructing the service, which Android
   * does on the main thread. Worker threads can post here safely. Every view case first checks
   * isShowingFoloatingWindow, because the views exist only after initFloatingWindow.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(android.os.Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case AmapGpsAndroid8Service.WHAT_VOICE_DOWNLOAD:
          // 浮窗
          if (!isShowingFoloatingWindow() || isRunForegrond()) return;
          if (ll_cancel.isShown()) return;
          // 重置按钮
          bt_alarm_seckill.setEnabled(false);
          // 显示距离
          AmapGpsAndroid8Service.this.showDistance();
          break;
        case AmapGpsAndroid8Service.WHAT_VOICE_PLAY_START:
          // Takes no action. The early return only skips the remaining cases when the cancel panel
          // is shown.
          if (isShowingFoloatingWindow() && !isRunForegrond() && ll_cancel.isShown()) return;
          break;
        // When the voice has finished, the grab button is enabled and the countdown starts from 0.
        // When it finishes it sends WHAT_ORDER_COUNT_END, which hides the card.
        case AmapGpsAndroid8Service.WHAT_VOICE_PLAY_END:
          // 浮窗
          if (!isShowingFoloatingWindow() || isRunForegrond()) return;
          if (ll_cancel.isShown()) return;
          // 重置按钮
          bt_alarm_seckill.setEnabled(true);
          // 计时器
          tv_timeTextView.setVisibility(View.VISIBLE);
          tv_timeTextView.setTimes(0);
          tv_timeTextView.setOnFinish(new TimeTextHomeServiceView.OnFinish() {
            @Override
            public void onfinish() {
              handler.sendEmptyMessage(AmapGpsAndroid8Service.WHAT_ORDER_COUNT_END);
            }
          });
          tv_timeTextView.run();
          break;
        // Hides the card only when overlays exist and no cancel notice is shown, then broadcasts
        // RECEIVER_VOICE_COUNT_END. The cancel check returns before the broadcast, so no broadcast
        // goes out while the notice is up.
        case AmapGpsAndroid8Service.WHAT_ORDER_COUNT_END:
          // 浮窗
          if (isShowingFoloatingWindow()) {
            if (ll_cancel.isShown()) return;
            // 重置按钮
            bt_alarm_seckill.setEnabled(false);
            // 关闭弹窗
            view_floating_window.setVisibility(View.GONE);
          }
          // 发送广播
          Intent intent = new Intent();
          intent.setAction("RECEIVER_VOICE_COUNT_END");
          MyApplication.getApplication().getApplicationContext().sendBroadcast(intent);
          break;
        case AmapGpsAndroid8Service.WHAT_ORDER_FINISH:
          // 浮窗
          if (!isShowingFoloatingWindow()) return;
          if (ll_cancel.isShown()) return;
          // 重置按钮
          bt_alarm_seckill.setEnabled(false);
          // 关闭弹窗
					view_floating_window.setVisibility(View.GONE);
          break;
        case WHAT_HIDDEN_SECKILL:
          // 浮窗
          if (!isShowingFoloatingWindow()) return;
          if (ll_cancel.isShown()) return;
          // 重置按钮
          bt_alarm_seckill.setEnabled(false);
          // 关闭弹窗
					view_floating_window.setVisibility(View.GONE);
          break;
        case WHAT_TOAST_SHOW:
          String
              toast =
              (String) msg.obj;
          // A toast starting with 成功参与 plays sound index 2 when isAllowJoinSuccess is true, even
          // without overlays. The text itself appears only on the card's toast strip, for 1500 ms.
          if (toast.startsWith("成功参与") && isAllowJoinSuccess()) {
            // 播放提示音
            new Thread(new Runnable() {
              @Override
              public void run() {
                SoundPoolUtils.playSoundPool(MyApplication.getApplication().getApplicationContext(), 2);
              }
            }).start();
          }
          if (!isShowingFoloatingWindow()) return;
          ll_toast.setVisibility(View.VISIBLE);
          tv_toast.setText(toast);
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              ll_toast.setVisibility(View.GONE);
            }
          }, 1500);
          break;
        // Shows the card with the cancel panel instead of the grab panel. While ll_cancel is
        // shown, the download, play-end, finish and hide cases all return early.
        case WHAT_SHOW_CANCEL:
          if (!isShowingFoloatingWindow()) return;
          view_floating_window.setVisibility(View.VISIBLE);
          ll_seckill.setVisibility(View.GONE);
          ll_cancel.setVisibility(View.VISIBLE);
          break;
        case WHAT_HIDDED_CANCEL:
          if (!isShowingFoloatingWindow()) return;
          view_floating_window.setVisibility(View.GONE);
          ll_seckill.setVisibility(View.VISIBLE);
          ll_cancel.setVisibility(View.GONE);
          break;
      }
    }
  };

  /**
   * Calls Util_Distribution.saveDistanceStr with the driver and passenger coordinates, then reads
   * SP_order_current_distance. When SP_order_distanceStr is "-1" (no routed or server distance)
   * that entry supplies distance and direction. Otherwise the stored distance strings are used
   * with its direction only.
   */
  private void showDistance() {
    JSONObject
        order_current =
        JSONObject.parseObject(
            Utils_SharedPreferences.getPreferences().getString("SP_order_current", ""));
    // 距离
    Util_Distribution.saveDistanceStr(Double.parseDouble(Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0")), Double.parseDouble(Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0")), Double.parseDouble(order_current.getString("passenger_longitude")), Double.parseDouble(order_current.getString("passenger_latitude")));
    // 调起详情ui
    JSONObject bean = new JSONObject();
    JSONObject
        SP_order_current_distance =
        JSONObject.parseObject(
            Utils_SharedPreferences.getPreferences().getString(
                "SP_order_current_distance", ""));

    if ("-1".equals(Utils_SharedPreferences.getPreferences().getString(
        "SP_order_distanceStr", "-1"))) {
      bean.put("distance_val",
          SP_order_current_distance.getString("distance_val"));
      bean.put("distance_str",
          SP_order_current_distance.getString("distance_str"));
      bean.put("direction_val",
          SP_order_current_distance.getString("direction_val"));
      bean.put("direction_desc",
          SP_order_current_distance.getString("direction_desc"));
    } else {
      bean.put("distance_val", Utils_SharedPreferences.getPreferences().getString(
          "SP_order_distanceVal", ""));
      bean.put("distance_str", Utils_SharedPreferences.getPreferences().getString(
          "SP_order_distanceStr", ""));
      bean.put("direction_val",
          SP_order_current_distance.getString("direction_val"));
      bean.put("direction_desc",
          SP_order_current_distance.getString("direction_desc"));
    }

    // 显示弹窗
    view_floating_window.setVisibility(View.VISIBLE);

    if (tv_num_failure != null) {
      if (order_current.containsKey("num_failure")) {
        // The failure count is shown only when it is above zero. The success count below is shown
        // whenever the key exists, zero included.
        if (order_current.getIntValue("num_failure") > 0) {
          tv_num_failure.setText(order_current.getString("num_failure"));
          tv_num_failure.setVisibility(View.VISIBLE);
        } else {
          tv_num_failure.setText("");
          tv_num_failure.setVisibility(View.GONE);
        }
      } else {
        tv_num_failure.setText("");
        tv_num_failure.setVisibility(View.GONE);
      }
    }
    if (tv_num_success != null) {
      if (order_current.containsKey("num_success")) {
        tv_num_success.setText(order_current.getString("num_success"));
        tv_num_success.setVisibility(View.VISIBLE);
      } else {
        tv_num_success.setText("");
        tv_num_success.setVisibility(View.GONE);
      }
    }
    if (tv_distance_desc != null && tv_direction_desc != null) {
      tv_distance_desc.setText(bean.getString("distance_str"));
      tv_distance_desc.setVisibility(View.VISIBLE);
      tv_direction_desc.setText(bean.getString("direction_desc"));
      tv_direction_desc.setVisibility(View.VISIBLE);
    }
    if (tv_passenger_location != null) {
      if (order_current.containsKey("passenger_location")) {
        tv_passenger_location.setVisibility(View.VISIBLE);
        tv_passenger_location.setText(order_current.getString("passenger_location"));
      } else {
        tv_passenger_location.setVisibility(View.GONE);
      }
    }
  }

  // 点击或滑动浮窗的监听事件
  private int downX, downY;
  private long timeDown;

  /**
   * Drags the logo and, when the app is not running, opens the home screen after a press. A drag
   * of more than TOUCH_SLOP cancels the launch, because isOpenCancel is checked when the delayed
   * task runs.
   */
  private class FloatingOnTouchListener implements View.OnTouchListener {

    /**
     * Movement threshold in raw pixels. Even a 3 px jitter counts as a drag and cancels the
     * pending launch.
     */
    private static final int TOUCH_SLOP = 2;
    private boolean isOpenCancel = false;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
          break;
        // Records the press point. When isRunApp is false, it schedules the home activity to open
        // 1000 ms later, using FLAG_ACTIVITY_NEW_TASK because it starts from a non-activity
        // context.
        case MotionEvent.ACTION_DOWN:
          timeDown = System.currentTimeMillis();
          downX = (int) event.getRawX();
          downY = (int) event.getRawY();
          isOpenCancel = false;
          //启动页面
          if (!isRunApp()) {
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                if (!isOpenCancel) {
                  //启动应用的第一个界面
                  Intent intent = new Intent(MyApplication.getApplication(), Activity_VerticalHomeOrder2D.class);
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  MyApplication.getApplication().getApplicationContext().startActivity(intent);
                }
              }
            }, 1000);
          }
          break;
        case MotionEvent.ACTION_MOVE:
          int nowX = (int) event.getRawX();
          int nowY = (int) event.getRawY();
          int movedX = Math.abs(nowX - downX);
          int movedY = Math.abs(nowY - downY);
          if (!isOpenCancel) {
            if (movedX > TOUCH_SLOP || movedY > TOUCH_SLOP) {
              isOpenCancel = true;
            }
          }
          // Moves by the step since the last event, then resets the reference. For example, a
          // finger moving from x 500 to 530 adds 30 to the window x, and the next step is measured
          // from 530.
          int moveX = nowX - downX;
          int moveY = nowY - downY;
          layoutParamsFloatingLogo.x = layoutParamsFloatingLogo.x + moveX;
          layoutParamsFloatingLogo.y = layoutParamsFloatingLogo.y + moveY;
          windowManager.updateViewLayout(v, layoutParamsFloatingLogo);
          downX = nowX;
          downY = nowY;
          break;
      }
      // Consumes every event, so the button's own click handling never runs; all taps go through
      // this listener.
      return true;
    }
  }

  //////////////////////////////////////////////////业务判断-start/////////////////////////////////////////////////////

  // 是否可以处理服务端推送消息
  private boolean isCanHandler() {
  	// 点击语音导航
    int sp_is_running_navi = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_is_running_navi", "0"));
    // Pushed voice and orders are ignored while the driver is in voice navigation or viewing a
    // trip, as flagged by SP_is_running_navi or SP_is_running_trip being 1.
    MyLogger.log(TAG_DEVICE, "正在进行导航 "+sp_is_running_navi);
    if (sp_is_running_navi == 1) {
      return false;
    }
    // 点击轨迹
    int sp_is_running_trip = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_is_running_trip", "0"));
    MyLogger.log(TAG_DEVICE, "正在查看轨迹 "+sp_is_running_trip);
    if (sp_is_running_trip == 1) {
      return false;
    }
    return true;
  }

  // 是否正在通话
  public static boolean phoneIsInUse() {
    //telephonyManager.getCallState() 获取当前手机状态
    //CALL_STATE_IDLE = 0，无任何状态时
    //CALL_STATE_OFFHOOK = 2 接起电话时
    //CALL_STATE_RINGING = 1 响铃时
    TelephonyManager tm = (TelephonyManager) MyApplication.getApplication().getSystemService(Service.TELEPHONY_SERVICE);
    int callState = tm.getCallState();
    boolean isInUse;
    // Any call state other than idle counts as in use, so both ringing and off-hook suppress order
    // and voice handling.
    isInUse = callState != 0;
    MyLogger.log(TAG_DEVICE, "正在拨打电话 " + (isInUse ? 1 : 0));
    return isInUse;
  }

  // 是否显示电召状态浮窗
  private boolean isShowingFoloatingWindow() {
    // The logo is used as the marker for all overlay views. initFloatingWindow creates the logo
    // and the card together, so a non-null logo means the card views exist too.
    if (bt_floating_logo != null) {
      return true;
    }
    return false;
  }

  // 手机是否处于锁屏状态
  public static boolean isLockScreen() {
    KeyguardManager
        km =
        (KeyguardManager) MyApplication.getApplication().getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
    // True while the keyguard restricts input. handXmppMessage combines it with overlay and alarm
    // checks before opening the blank activity over the lock screen.
    boolean screen = km.inKeyguardRestrictedInputMode();
    MyLogger.log(TAG_DEVICE, "手机正在锁屏 " + (screen ? 1 : 0));
    return screen;
  }

  // 手机是否处于亮屏状态
  public static boolean isScreenOn() {
    PowerManager
        pm =
        (PowerManager) MyApplication.getApplication().getApplicationContext().getSystemService(Context.POWER_SERVICE);
    boolean screen = pm.isScreenOn();
    MyLogger.log(TAG_DEVICE, "手机正在亮屏 " + (screen ? 1 : 0));
    return screen;
  }

  // app是否在前台运行
  public static boolean isRunForegrond() {
    // Foreground state comes from a preference flag set elsewhere, not from ActivityManager. Its
    // result depends on that flag being kept up to date.
    int SP_is_running_front = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_is_running_front", "0"));
    MyLogger.log(TAG_DEVICE, "系统前台运行 " + SP_is_running_front);
    return SP_is_running_front == 1;
  }

  // app是否正在运行
  public static boolean isRunApp() {
    int SP_is_running_app = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_is_running_app", "0"));
    MyLogger.log(TAG_DEVICE, "系统前台运行 " + SP_is_running_app);
    return SP_is_running_app == 1;
  }

  // 是否正在播放嗡声
  public static boolean isRunningAlarm() {
    int SP_is_running_alarm = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_is_running_alarm", "0"));
    MyLogger.log(TAG_DEVICE, "SP_is_running_alarm:" + SP_is_running_alarm);
    return SP_is_running_alarm == 1;
  }

  // 是否弹出新单信息
  public static boolean isAllowPopup() {
    // An absent key counts as allowed here. onStartCommand instead parses the same key with
    // default "0", so with no setting stored, no overlays are built but pop-up handling is
    // allowed.
    return "1".equals(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_popup", "1"));
  }

  // 是否播放提示铃声
  public static boolean isAllowPlayTone() {
    return "1".equals(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_play_tone", "1"));
  }

  // 是否允许播放成功参与提示
  public static boolean isAllowJoinSuccess() {
    return "1".equals(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_join_success", "1"));
  }

  // 是否允许播放抢单成功提示
  public static boolean isAllowOrderSuccess() {
    return "1".equals(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_order_success", "1"));
  }

  //////////////////////////////////////////消息处理-start/////////////////////////////////////////////////////

  public void downloadAllPoint() {
    // Posts an empty parameter object to api/downloadAllPoint.do on the chosen base URL. On
    // success it stores pointList and pointRelationList and records TRUE_DISTANCE_SET_TIME as the
    // download date. Failures are ignored, so the next onStartCommand tries again.
    JSONObject bean = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
    final JSONObject params = new JSONObject();

    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          HttpService.post(
              Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/downloadAllPoint.do", params,
              new IRequestCallBack() {
                @Override
                public void onSuccess(String message, String content) {
                  MyLogger.log("下载路网 " + content);
                  JSONObject json = JSONObject.parseObject(content);
                  JSONArray pointList = json.getJSONArray("pointList");
                  JSONArray pointRelationList = json.getJSONArray("pointRelationList");

                  Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_data_point", pointList.toJSONString());
                  Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_data_point_relation", pointRelationList.toJSONString());
                  Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_point_download_date", Utils_SharedPreferences.getPreferences().getString("TRUE_DISTANCE_SET_TIME", ""));
                }

                @Override
                public void onFailure(String content) {
                }
              });
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  // 收到服务端推送消息
  private void handXmppMessage(String data) {
    // 缓存最后一次推送消息
    if (data.equals(Utils_SharedPreferences.getPreferences().getString("SP_push_body", "")) && !data.contains(
        "PUSH_TITLE_LOCATION") && !data.contains("PUSH_TITLE_TOAST")&& !data.contains("PUSH_TITLE_PTT")) {
      // A body identical to the last one stored is dropped, unless it contains
      // PUSH_TITLE_LOCATION, PUSH_TITLE_TOAST or PUSH_TITLE_PTT. Those can repeat and are handled
      // every time.
      MyLogger.log(TAG_DEVICE, "与上次推送内容相同，直接返回");
      return;
    } else {
      // Stored before parsing, so even a body that later fails to parse counts as the last push
      // for the duplicate check.
      Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_push_body", data);
    }
    // Re-read on every message, unlike the field snapshot, so it reflects the current SP_user when
    // ownership of an order is compared.
    JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
    JSONObject jsonTotle = JSONObject.parseObject(data);
    String title = jsonTotle.getString("title");
    final String content = jsonTotle.getString("content");

    // Dispatches on the envelope title. Unknown titles reach the default and are ignored, after
    // already being stored as the last push.
    switch (title) {
      case "PUSH_TITLE_CHAT":
        // 是否可以处理语音
        if (!isCanHandler()) return;
        // 是否拨打电话
        if (phoneIsInUse()) return;
        // 是否开启听台
        if (Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_chat", "0")) == 1) {
          // The content is a voice path. It plays at once only when no order voice is pending and
          // no chat player exists; otherwise it is queued for the completion chain.
          if (voiceFile == null && mPlayerChat == null) {
            voiceList.add(content);
            MyLogger.log(TAG_WECHAT, "voiceList:" + JSONObject.toJSONString(voiceList));
            // 播放
            playVoiceWinChat(voiceList.get(0));
          } else {
            voiceList.add(content);
          }
        }
        break;
      case "PUSH_TITLE_DOWNLOAD":
        // 是否可以处理语音
        if (!isCanHandler()) return;
        // 是否拨打电话
        if (phoneIsInUse()) return;

        // With is_limit set to 1, orders more than 1000 m straight-line from the last stored
        // position are dropped before anything is stored or shown.
        JSONObject bean = JSONObject.parseObject(content);
        // 是否限制接单距离
        if (bean.containsKey("is_limit") && bean.getIntValue("is_limit") == 1) {
          // 接单距离1000米
          double
              distance =
              Util_Distribution.getDistance(Double.parseDouble(
                  Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0")),
                  Double.parseDouble(
                      Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0")),
                  bean.getDoubleValue("passenger_longitude"),
                  bean.getDoubleValue("passenger_latitude"));
          if (distance > 1000) {
            MyLogger.log("服务通知 PUSH_TITLE_DOWNLOAD 报单限制 " + distance);
            return;
          }
        }
        // 缓存订单信息
        Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_current", content);
        JSONObject
            jb_order_current =
            JSONObject.parseObject(
                Utils_SharedPreferences.getPreferences().getString("SP_order_current", ""));
        // 是否获取真实里程
        double distance = 0;
        int is_open = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("TRUE_DISTANCE_IS_OPEN", "0"));
        MyLogger.log("TRUE_DISTANCE_IS_OPEN", "TRUE_DISTANCE_IS_OPEN:" + is_open);
        // With road data on, the distance is routed over the downloaded network with
        // Util_Dijkstra. A passenger coordinate of "-1" writes "-1" markers instead, and
        // showDistance falls back to straight-line values when it sees them.
        if (is_open == 1) {
          if ("-1".equals(jb_order_current.getString("passenger_longitude")) || "-1".equals(jb_order_current.getString("passenger_latitude"))) {
            // 缓存本地距离
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_distanceStr", "-1");
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_durationStr", "-1");
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_distanceVal", "-1");
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_durationVal", "-1");

          } else {
            // 真实距离
            double
                totleDistance =
                Util_Dijkstra.getTureDistance(Double.parseDouble(
                    Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0")),
                    Double.parseDouble(
                        Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0")),
                    jb_order_current.getDoubleValue("passenger_latitude"),
                    jb_order_current.getDoubleValue("passenger_longitude"));
            String totleDistanceStr = Util_Distribution.getDistanceShowStr(totleDistance);
            MyLogger.log("计算距离", "总距离 " + totleDistanceStr);
            // 缓存真实距离
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_distanceStr", totleDistanceStr + "");
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_durationStr", "未知");
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_distanceVal", totleDistance + "");
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_durationVal", "0");

            distance = totleDistance;
          }
        } else {
          // 估算距离
          if (jsonTotle.containsKey("distanceStr") && jsonTotle.containsKey("durationStr") && jsonTotle.containsKey("distanceVal") && jsonTotle.containsKey("durationVal")) {
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_distanceStr", jsonTotle.getString("distanceStr"));
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_durationStr", jsonTotle.getString("durationStr"));
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_distanceVal", jsonTotle.getString("distanceVal"));
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_durationVal", jsonTotle.getString("durationVal"));

          } else {
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_distanceStr", "-1");
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_durationStr", "-1");
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_distanceVal", "-1");
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_durationVal", "-1");

          }
        }

        // 判断是否在听单范围内
        if (!"-1".equals(jb_order_current.getString("passenger_longitude")) && !"-1".equals(jb_order_current.getString("passenger_latitude"))) {
          // The listen-range check uses the routed distance, or the straight-line distance when
          // the routed value is 0. Orders without passenger coordinates skip the check and set
          // SP_is_in_listen_distance to 1.
          if (!CommonUtils.isInListenDistance(
              (distance == 0 ? Util_Distribution.getDistance(Double.parseDouble(
                  Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0")),
                  Double.parseDouble(
                      Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0")),
                  jb_order_current.getDoubleValue("passenger_longitude"),
                  jb_order_current.getDoubleValue("passenger_latitude")) : distance))) {
            MyLogger.log("TAG_ORDER", "PUSH_TITLE_DOWNLOAD 听单范围之外");
            MyLogger.log("TAG_ORDER", "不在听单范围内");
            return;
          }
        } else {
          // 无地址忽略听单范围
          Utils_SharedPreferences
              .putItem(MyApplication.getApplication().getApplicationContext(),
                  "SP_is_in_listen_distance",
                  "1");
        }
        // 是否显示弹窗
        if (!isRunForegrond()) {
          // 是否允许弹窗
          if (!isAllowPopup()) {
            // In the background, with pop-ups turned off, the order is stored but not announced:
            // no screen wake, card, tone or voice.
            return;
          }
          // 唤醒屏幕
          awakeScreen();
          // 隐藏弹窗
          handler.sendEmptyMessage(WHAT_HIDDEN_SECKILL);
          // 锁屏时
          if (isLockScreen() && isShowingFoloatingWindow() && !isRunningAlarm()) {
            // 跳至透明页面
            Intent activity_Alarm = new Intent(MyApplication.getApplication(), Activity_AllBlankPage.class);
            activity_Alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getApplication().getApplicationContext().startActivity(activity_Alarm);
          }
          // Order of steps: wake the screen, hide any previous card, open the blank activity over
          // the lock screen if needed, then show the card for the new order. Hiding first means
          // the card is drawn fresh with the new distance.
          handler.sendEmptyMessage(WHAT_VOICE_DOWNLOAD);
          // 播放提示音
          if (isAllowPlayTone()) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                SoundPoolUtils.playSoundPool(MyApplication.getApplication().getApplicationContext(), 1);
              }
            }).start();
          }
          // 播放语音新逻辑
          final String voice_base64 = jsonTotle.getString("base64");
          // A non-empty base64 field decodes the voice locally. Otherwise the voicefile path is
          // downloaded or read from cache. Either way voice_play runs later, when PUSH_TITLE_PLAY
          // arrives.
          if (voice_base64.length() > 0) {
            // base64
            MyLogger.log(TAG_ORDER, "base64_length:" + jsonTotle.getString("base64_length"));
            voice_prepare_base64(voice_base64, jb_order_current.getString("voicefile"), jsonTotle.getLongValue("voiceLength"));
          } else {
            // html
            voice_prepare_common(jb_order_current.getString("voicefile"), jsonTotle.getLongValue("voiceLength"));
          }
        } else {
          // 唤醒屏幕
          awakeScreen();
          // 播放提示音
          if (isAllowPlayTone()) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                SoundPoolUtils.playSoundPool(MyApplication.getApplication().getApplicationContext(), 1);
              }
            }).start();
          }
          // 发送广播
          Intent intent = new Intent();
          // In the foreground no overlay is used. The whole envelope is broadcast under its own
          // title for the app's screens, and the voice is still prepared for the play command.
          intent.setAction(title);
          intent.putExtra("jsonTotle", jsonTotle.toJSONString());
          MyApplication.getApplication().getApplicationContext().sendBroadcast(intent);
          // 播放语音新逻辑
          final String voice_base64 = jsonTotle.getString("base64");
          if (voice_base64.length() > 0) {
            // base64
            MyLogger.log(TAG_ORDER, "base64_length:" + jsonTotle.getString("base64_length"));
            voice_prepare_base64(voice_base64, jb_order_current.getString("voicefile"), jsonTotle.getLongValue("voiceLength"));
          } else {
            // html
            voice_prepare_common(jb_order_current.getString("voicefile"), jsonTotle.getLongValue("voiceLength"));
          }
        }

        break;
      case "PUSH_TITLE_PLAY":
        // 是否可以处理语音
        if (!isCanHandler()) return;
        // 是否拨打电话
        if (phoneIsInUse()) return;
        // 判断报警内容
        if (isRunForegrond() || (view_floating_window != null && view_floating_window.getVisibility() == View.VISIBLE)) {
          // The content is an order id. It plays only when it matches the stored current order,
          // the app is in the foreground or the card is visible, and SP_is_in_listen_distance is
          // "1".
          long order_send = Long.parseLong(content);
          JSONObject
              order_temp =
              JSONObject.parseObject(
                  Utils_SharedPreferences.getPreferences().getString("SP_order_current", ""));
          if (order_temp.getLongValue("id") == order_send) {
            if (!"1".equals(Utils_SharedPreferences.getPreferences().getString("SP_is_in_listen_distance", "1"))) {
              MyLogger.log(TAG_ORDER, "PUSH_TITLE_PLAY 听单范围之外");
              return;
            }
            voice_play();
          }
        }

        break;
			case "PUSH_TITLE_FLUSH_HOME":
        // 共享订单提醒
        JSONObject
            cmd_flush =
            JSONObject.parseObject(
                content);
        // When is_share is 1, sound index 8 plays. The flush broadcast is sent either way.
        if (cmd_flush.getIntValue("is_share") == 1) {
          new Thread(new Runnable() {
            @Override
            public void run() {
              SoundPoolUtils.playSoundPool(MyApplication.getApplication().getApplicationContext(), 8);
            }
          }).start();
        }
        // 发送广播
        Intent intent1 = new Intent();
        intent1.setAction("PUSH_TITLE_FLUSH_HOME");
        intent1.putExtra("jsonTotle", jsonTotle.toJSONString());
        MyApplication.getApplication().getApplicationContext().sendBroadcast(intent1);

        break;
      case "PUSH_TITLE_TALKIE":
        // 是否可以处理语音
        if (!isCanHandler()) return;
        // 是否拨打电话
        if (phoneIsInUse()) return;

        // Builds the queue label from car licence, optional name in brackets and optional
        // "_duration_" time. For licence "A1", name "R" and duration 3000, that is
        // "A1(R)_duration_3000", shown as "A1(R)" for 3 s.
        JSONObject beanPerson = jsonTotle.getJSONObject("content");
        String voicefile = "";
        String user_tag = "";
        String duration = "";
        // 是否包含时长
        if (beanPerson.containsKey("duration")) {
          duration = "_duration_" + beanPerson.getString("duration");
        }
        // 是否包含用户名
        if (beanPerson.containsKey("user_realname")) {
          user_tag = "(" + beanPerson.getString("user_realname") + ")";
        }
        // 是否管理员
        if (beanPerson.containsKey("user_taxilicense") && beanPerson.getString("user_taxilicense").contains("管理")) {
          // 独立语音
          if (APK_CHAT_INDEPENDENT == 0) {
            // In shared-audio mode, a clip also waits behind pending order voice (voiceFile
            // non-null); in independent mode only an active chat makes it wait. Both branches
            // enqueue, and only the idle branch starts playback.
            if (voiceFile != null || isChatPlaying) {
              // 排队
              voicefile = beanPerson.getString("voicefile");
              voiceList.add(voicefile);
              whoList.add("* " + beanPerson.getString("user_carlicense") + user_tag + duration);
            } else {
              voicefile = beanPerson.getString("voicefile");
              voiceList.add(voicefile);
              whoList.add("* " + beanPerson.getString("user_carlicense") + user_tag + duration);
              // 播放
              playVoiceWinChat(voiceList.get(0));
            }
          } else {
            if (isChatPlaying) {
              // 排队
              voicefile = beanPerson.getString("voicefile");
              voiceList.add(voicefile);
              whoList.add("* " + beanPerson.getString("user_carlicense") + user_tag + duration);
            } else {
              voicefile = beanPerson.getString("voicefile");
              voiceList.add(voicefile);
              whoList.add("* " + beanPerson.getString("user_carlicense") + user_tag + duration);
              // 播放
              playVoiceWinChat(voiceList.get(0));
            }
          }

        } else {
          // 是否开启听台
          if (Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_chat", "0")) == 1/*开启台语*/) {
            // 独立语音
            if (APK_CHAT_INDEPENDENT == 0) {
              if (voiceFile != null || isChatPlaying) {
                // 排队
                voicefile = beanPerson.getString("voicefile");
                voiceList.add(voicefile);
                whoList.add(beanPerson.getString("user_carlicense") + user_tag + duration);
              } else {
                voicefile = beanPerson.getString("voicefile");
                voiceList.add(voicefile);
                whoList.add(beanPerson.getString("user_carlicense") + user_tag + duration);
                // 播放
                playVoiceWinChat(voiceList.get(0));
              }
            } else {
              if (isChatPlaying) {
                // 排队
                voicefile = beanPerson.getString("voicefile");
                voiceList.add(voicefile);
                whoList.add(beanPerson.getString("user_carlicense") + user_tag + duration);
              } else {
                voicefile = beanPerson.getString("voicefile");
                voiceList.add(voicefile);
                whoList.add(beanPerson.getString("user_carlicense") + user_tag + duration);
                // 播放
                playVoiceWinChat(voiceList.get(0));
              }
            }
          }
        }

        break;
      case "PUSH_TITLE_HISTORY_SECKILL":
        // 发送广播
        Intent intent2 = new Intent();
        intent2.setAction(title);
        intent2.putExtra("jsonTotle", jsonTotle.toJSONString());
        MyApplication.getApplication().getApplicationContext().sendBroadcast(intent2);

        JSONObject
            order_success =
            JSONObject.parseObject(
                content);
        // Every client gets the broadcast first. If this driver won, the time and order are saved,
        // and sound index 3 plays when SP_setting_is_order_success is 1. That setting controls
        // only the sound; both of its branches run the same call-or-navigate steps.
        if (order_success.getLongValue("user_id") == beanUser.getLongValue("id")) {
          // 标记抢单成功时间
          Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_success_time", String.valueOf(System.currentTimeMillis()));
          // 缓存最新-个人
          Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_current_my", content);
          // 播放提示音
          int isOrderSuccess = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_order_success", "1"));
          int isOpenNavi = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_navi", "0"));
          if (isOrderSuccess == 1) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                SoundPoolUtils.playSoundPool(MyApplication.getApplication().getApplicationContext(), 3);
              }
            }).start();
            if (isOpenNavi == 0) {
              // 拨打电话
              new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                  CommonUtils.callPhoneService(MyApplication.getApplication().getApplicationContext(), APK_CONF_CALL_TEL,
                      (order_success.containsKey("pnp_secret_no") && !"-1".equals(order_success.getString("pnp_secret_no"))) ?
                          order_success.getString("pnp_secret_no") :
                          order_success.getString("passenger_tel"));

                }
              }, new Date(System.currentTimeMillis() + 1000 + 200));
            } else {
              // 乘客无坐标时拨打电话，否则导航
              if ("-1".equals(order_success.getString("passenger_latitude")) || "-1".equals(order_success.getString("passenger_longitude"))) {
                new Timer().schedule(new TimerTask() {
                  @Override
                  public void run() {
                    CommonUtils.callPhoneService(MyApplication.getApplication().getApplicationContext(), APK_CONF_CALL_TEL,
                        (order_success.containsKey("pnp_secret_no") && !"-1".equals(order_success.getString("pnp_secret_no"))) ?
                            order_success.getString("pnp_secret_no") :
                            order_success.getString("passenger_tel"));

                  }
                }, new Date(System.currentTimeMillis() + 1000 + 200));
              } else {
                new Timer().schedule(new TimerTask() {
                  @Override
                  public void run() {
                    // 导航
                    Intent intent2 = new Intent(MyApplication.getApplication().getApplicationContext(),
                        Activity_VerticalNaviAuto.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.getApplication().getApplicationContext().startActivity(intent2);
                  }
                }, new Date(System.currentTimeMillis() + 1000 + 200));
              }
            }
          } else {
            if (isOpenNavi == 0) {
              // 拨打电话
              new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                  CommonUtils.callPhoneService(MyApplication.getApplication().getApplicationContext(), APK_CONF_CALL_TEL,
                      (order_success.containsKey("pnp_secret_no") && !"-1".equals(order_success.getString("pnp_secret_no"))) ?
                          order_success.getString("pnp_secret_no") :
                          order_success.getString("passenger_tel"));

                }
              }, new Date(System.currentTimeMillis() + 1000 + 200));
            } else {
              // 乘客无坐标时拨打电话，否则导航
              if ("-1".equals(order_success.getString("passenger_latitude")) || "-1".equals(order_success.getString("passenger_longitude"))) {
                // 拨打电话
                new Timer().schedule(new TimerTask() {
                  @Override
                  public void run() {
                    CommonUtils.callPhoneService(MyApplication.getApplication().getApplicationContext(), APK_CONF_CALL_TEL,
                        (order_success.containsKey("pnp_secret_no") && !"-1".equals(order_success.getString("pnp_secret_no"))) ?
                            order_success.getString("pnp_secret_no") :
                            order_success.getString("passenger_tel"));

                  }
                }, new Date(System.currentTimeMillis() + 1000 + 200));
              } else {
                new Timer().schedule(new TimerTask() {
                  @Override
                  public void run() {
                    // 导航
                    Intent intent2 = new Intent(MyApplication.getApplication().getApplicationContext(),
                        Activity_VerticalNaviAuto.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.getApplication().getApplicationContext().startActivity(intent2);
                  }
                }, new Date(System.currentTimeMillis() + 1000 + 200));
              }
            }
          }
        }

        break;
      case "PUSH_TITLE_CURRENT_SECKILL":
        // 是否可以处理语音
        if (!isCanHandler()) return;
        // 是否拨打电话
        if (phoneIsInUse()) return;

        JSONObject
            order_seckill =
            JSONObject.parseObject(
                content);
        // 先判断是否有当前订单
        if (Utils_SharedPreferences.getPreferences().contains("SP_order_current")) {
          JSONObject
              order_current =
              JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_order_current", ""));
          if (order_current.getLongValue("id") == order_seckill.getLongValue("id")) {
            // 更新订单信息
            Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_current", content);
            // 发送广播
            Intent intent = new Intent();
            intent.setAction(title);
            intent.putExtra("jsonTotle", jsonTotle.toJSONString());
            MyApplication.getApplication().getApplicationContext().sendBroadcast(intent);
            // 重置界面
            handler.sendEmptyMessage(WHAT_ORDER_FINISH);
          }
        }
        // 只保存自己的订单信息
        if (order_seckill.getLongValue("user_id") == beanUser.getLongValue("id")) {
          // 标记抢单成功时间
          Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_success_time", String.valueOf(System.currentTimeMillis()));
          // 缓存最新-个人
          Utils_SharedPreferences.putItem(MyApplication.getApplication().getApplicationContext(), "SP_order_current_my", content);
          // 播放提示音
          int isOrderSuccess = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_order_success", "1"));
          int isOpenNavi = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_navi", "0"));
          if (isOrderSuccess == 1) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                SoundPoolUtils.playSoundPool(MyApplication.getApplication().getApplicationContext(), 3);
              }
            }).start();
            if (isOpenNavi == 0) {
              // 拨打电话
              new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                  CommonUtils.callPhoneService(MyApplication.getApplication().getApplicationContext(), APK_CONF_CALL_TEL,
                      (order_seckill.containsKey("pnp_secret_no") && !"-1".equals(order_seckill.getString("pnp_secret_no"))) ?
                          order_seckill.getString("pnp_secret_no") :
                          order_seckill.getString("passenger_tel"));

                }
              }, new Date(System.currentTimeMillis() + 1000 + 200));
            } else {
              // 乘客无坐标时拨打电话，否则导航
              if ("-1".equals(order_seckill.getString("passenger_latitude")) || "-1".equals(order_seckill.getString("passenger_longitude"))) {
                new Timer().schedule(new TimerTask() {
                  @Override
                  public void run() {
                    CommonUtils.callPhoneService(MyApplication.getApplication().getApplicationContext(), APK_CONF_CALL_TEL,
                        (order_seckill.containsKey("pnp_secret_no") && !"-1".equals(order_seckill.getString("pnp_secret_no"))) ?
                            order_seckill.getString("pnp_secret_no") :
                            order_seckill.getString("passenger_tel"));

                  }
                }, new Date(System.currentTimeMillis() + 1000 + 200));
              } else {
                new Timer().schedule(new TimerTask() {
                  @Override
                  public void run() {
                    // 导航
                    Intent intent2 = new Intent(MyApplication.getApplication().getApplicationContext(),
                        Activity_VerticalNaviAuto.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.getApplication().getApplicationContext().startActivity(intent2);
                  }
                }, new Date(System.currentTimeMillis() + 1000 + 200));
              }
            }
          } else {
            if (isOpenNavi == 0) {
              // 拨打电话
              new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                  CommonUtils.callPhoneService(MyApplication.getApplication().getApplicationContext(), APK_CONF_CALL_TEL,
                      (order_seckill.containsKey("pnp_secret_no") && !"-1".equals(order_seckill.getString("pnp_secret_no"))) ?
                          order_seckill.getString("pnp_secret_no") :
                          order_seckill.getString("passenger_tel"));

                }
              }, new Date(System.currentTimeMillis() + 1000 + 200));
            } else {
              // 乘客无坐标时拨打电话，否则导航
              if ("-1".equals(order_seckill.getString("passenger_latitude")) || "-1".equals(order_seckill.getString("passenger_longitude"))) {
                // 拨打电话
                new Timer().schedule(new TimerTask() {
                  @Override
                  public void run() {
                    CommonUtils.callPhoneService(MyApplication.getApplication().getApplicationContext(), APK_CONF_CALL_TEL,
                        (order_seckill.containsKey("pnp_secret_no") && !"-1".equals(order_seckill.getString("pnp_secret_no"))) ?
                            order_seckill.getString("pnp_secret_no") :
                            order_seckill.getString("passenger_tel"));

                  }
                }, new Date(System.currentTimeMillis() + 1000 + 200));
              } else {
                new Timer().schedule(new TimerTask() {
                  @Override
                  public void run() {
                    // 导航
                    Intent intent2 = new Intent(MyApplication.getApplication().getApplicationContext(),
                        Activity_VerticalNaviAuto.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.getApplication().getApplicationContext().startActivity(intent2);
                  }
                }, new Date(System.currentTimeMillis() + 1000 + 200));
              }
            }
          }
        }

        break;
      case "PUSH_TITLE_ORDER_CANCEL":
        if (Utils_SharedPreferences.getPreferences().contains("SP_order_current_my")) {
          JSONObject
              order_cancel =
              JSONObject.parseObject(
                  content);
          JSONObject
              order_current =
              JSONObject.parseObject(
                  Utils_SharedPreferences.getPreferences().getString("SP_order_current_my", ""));
          // When the cancelled order is this driver's own order, sound index 7 plays, a ..._MY
          // broadcast goes out, and the card's cancel panel is shown. That panel blocks other card
          // updates until it is confirmed.
          if (order_cancel.getLongValue("id") == order_current.getLongValue("id")) {
            // 播放提示音
            new Thread(new Runnable() {
              @Override
              public void run() {
                SoundPoolUtils.playSoundPool(MyApplication.getApplication().getApplicationContext(), 7);
              }
            }).start();
            // Changes the shared envelope itself, so the general broadcast below uses the original
            // action but carries the rewritten title in its payload.
            jsonTotle.put("title", "PUSH_TITLE_ORDER_CANCEL_MY");
            // 发送广播
            Intent intent3 = new Intent();
            intent3.setAction("PUSH_TITLE_ORDER_CANCEL_MY");
            intent3.putExtra("jsonTotle", jsonTotle.toJSONString());
            MyApplication.getApplication().getApplicationContext().sendBroadcast(intent3);
            // 重置界面
            handler.sendEmptyMessage(WHAT_SHOW_CANCEL);
          }
        }
        // 发送广播
        Intent intent3 = new Intent();
        intent3.setAction(title);
        intent3.putExtra("jsonTotle", jsonTotle.toJSONString());
        MyApplication.getApplication().getApplicationContext().sendBroadcast(intent3);

        break;
      case "PUSH_TITLE_TOAST":
        if (!"".equals(content)) {
          // In the foreground the toast is posted to the main looper, because this method runs on
          // Smack's thread. In the background it goes to the card's toast strip, and only if
          // overlays exist.
          if (isRunForegrond()) {
            if (content.startsWith("成功参与")) {
              if (isAllowJoinSuccess()) {
                // 播放提示音
                new Thread(new Runnable() {
                  @Override
                  public void run() {
                    SoundPoolUtils.playSoundPool(MyApplication.getApplication().getApplicationContext(), 2);
                  }
                }).start();
              }
            }
            Handler handlerHa = new Handler(Looper.getMainLooper());
            handlerHa.post(new Runnable() {
              public void run() {
                ToastView.showShort(MyApplication.getApplication().getApplicationContext(), content);
              }
            });
          } else if (isShowingFoloatingWindow()) {
            android.os.Message msg = android.os.Message.obtain();
            msg.obj = content;
            msg.what = WHAT_TOAST_SHOW;
            handler.sendMessage(msg);
          }
        }
        // A non-empty ringtone path is played from the voice base URL on a separate MediaPlayer.
        // It is released only when playback completes.
        if (jsonTotle.containsKey("ringtone") && !"".equals(jsonTotle.getString("ringtone"))) {
          // 播放铃声
          new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                String url = APK_CONF_VOICE_URL + jsonTotle.getString("ringtone");
                // 语音
                MediaPlayer mPlayer = new MediaPlayer();
                mPlayer.setDataSource(MyApplication.getApplication(), Uri.parse(url));
                mPlayer.prepare(); // might take long! (for buffering, etc)
                mPlayer.start();
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                  @Override
                  public void onCompletion(MediaPlayer mp) {
                    if (mPlayer != null) {
                      mPlayer.release();
                    }
                  }
                });
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }).start();
        }

        break;
      case "PUSH_TITLE_UPLOAD_POSITIONS_FILE":
        // 上传批量定位
        if ("MAIN".equals(XMPP_CONNECT_TYPE)) {
          // The server asks for the buffered positions at once instead of waiting for the next
          // 60-second tick; the flush logic is the same.
          sendUserPositionsFileMain();
        }
        break;
      // Sends the last stored position directly to the server, with no mock-location or freshness
      // check.
      case "PUSH_TITLE_LOCATION":
        // 上传定位
        if ("MAIN".equals(XMPP_CONNECT_TYPE)) {
          // 主服上传
          sendPositionMain(beanUser.getString("id"));
        }
        break;
      case "PUSH_TITLE_PTT_ADMIN":
        //发送广播
        MyApplication.getApplication().getApplicationContext().sendBroadcast(new Intent() {
          {
            setAction("PUSH_TITLE_PTT_ADMIN");
            putExtra("content", content);
          }
        });
        break;
      case "PUSH_TITLE_PTT_AUDIO":
        //发送广播
        MyApplication.getApplication().getApplicationContext().sendBroadcast(new Intent() {
          {
            setAction("PUSH_TITLE_PTT_AUDIO");
            putExtra("content", content);
            putExtra("audio", jsonTotle.getString("audio"));
            putExtra("rtp", jsonTotle.getString("rtp"));
          }
        });
        break;
      // Forced logout: the broadcast goes out first, then every preference is cleared, including
      // SP_user, and this service is stopped, which runs onDestroy.
      case "PUSH_TITLE_DOWNLINE":
        // 发送广播
        Intent intentOnLine = new Intent();
        intentOnLine.setAction(title);
        intentOnLine.putExtra("jsonTotle", jsonTotle.toJSONString());
        MyApplication.getApplication().getApplicationContext().sendBroadcast(intentOnLine);

        // 清除参数
        Utils_SharedPreferences.clearAllKey(MyApplication.getApplication().getApplicationContext());

        // 停止定位服务
        if (isServiceRunning(MyApplication.getApplication().getApplicationContext(),
            "com.system.amap.AmapGpsAndroid8Service")) {
          Intent amapGpsService = new Intent();
          // Built from an action string plus this package. If the manifest declares no intent
          // filter with this action, stopService will not resolve it to the service.
          amapGpsService.setAction("com.system.amap.AmapGpsAndroid8Service");
          amapGpsService.setPackage(MyApplication.getApplication().getApplicationContext().getPackageName());
          MyApplication.getApplication().getApplicationContext().stopService(amapGpsService);
        }

        break;
      default:
        break;
    }

  }

  //修改字体样式
  public void setFloatingWindowY(int y, int fontsize) {
    // Moves the chat strip so it is centred on y plus 22 dp. For example, y 100, 22 dp = 66 px and
    // bgW 154 give 100 + 66 − 61.6, which becomes 104. Font codes 8 and 16 also widen the strip;
    // other codes keep size and width.
    if (tv_show_chat != null) {
      HashMap screen = Utils_Window.getScreenWidthHeight(MyApplication.getApplication().getApplicationContext());
      int screenW = (int) screen.get("width");
      int screenH = (int) screen.get("height");
      int bgW = (screenW > screenH ? screenH : screenW) / 7;

      layoutParamsFloatingText.y = (int) (y + Utils_Window.dp2px(MyApplication.getApplication().getApplicationContext(), 22) - 0.8
          * bgW
          / 2);
      //默认12
      if (fontsize == 8) {
        tv_show_chat.setTextSize(15);
        layoutParamsFloatingText.width = (int) (4.5 * bgW);
      }
      if (fontsize == 16) {
        tv_show_chat.setTextSize(16);
        layoutParamsFloatingText.width = (int) (5.5 * bgW);
      }

      //修改控制窗口
      windowManager.updateViewLayout(tv_show_chat, layoutParamsFloatingText);
    }
  }

  // 唤醒屏幕
  public static void awakeScreen() {
    // keyguard
    KeyguardManager km = (KeyguardManager) MyApplication.getApplication().getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
    // Turns off the keyguard with the old KeyguardLock API and does not turn it back on here. Then
    // it acquires a full wake lock with ACQUIRE_CAUSES_WAKEUP and releases it at once; acquiring
    // switches the screen on, and releasing lets the normal screen timeout run again.
    KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unlock");
    kl.disableKeyguard();
    // powermanager
    PowerManager pm = (PowerManager) MyApplication.getApplication().getApplicationContext().getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock
        wl =
        pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
    wl.acquire();
    wl.release();
  }

}
