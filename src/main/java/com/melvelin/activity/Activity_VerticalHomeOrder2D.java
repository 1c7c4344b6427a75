/*
 * Runs a driver's order screen: a pull-to-refresh list of orders, a map that marks the passenger
 * and driver of the order at the head of the list, a grab-order countdown button, a drawer menu
 * and a press-and-hold voice-message button. Each onResume starts or restarts the location
 * service, registers a broadcast receiver for push, voice and location events, and fetches the
 * order list over HTTP; onPause unregisters the receiver and may stop the service. Receiver and
 * HTTP callbacks change the shared orderArray and then post numbered messages to a main-thread
 * Handler, which redraws the markers and the list. Code 27 enables the grab button once an order's
 * voice has finished playing. Grabbing orders, navigation, dialogs and the voice upload are passed
 * to helper classes.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.google.android.material.navigation.NavigationView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;
import com.system.amap.AmapGpsAndroid8Service;
import com.system.audio.AudioRecordManager;
import com.system.audio.IAudioRecordListener;
import com.system.permission.PermissionRecordAudio;
import com.tencent.mapsdk.raster.model.BitmapDescriptor;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.Circle;
import com.tencent.mapsdk.raster.model.CircleOptions;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.navix.api.NavigatorConfig;
import com.tencent.navix.api.NavigatorZygote;
import com.tencent.tencentmap.mapsdk.map.CameraUpdate;
import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer;
import com.melvelin.adapter.Adapter_HomeOrder;
import com.melvelin.application.MyApplication;
import com.melvelin.application.ZAllAlert;
import com.melvelin.application.ZAllPopupWindowVertical;
import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.common.CommonUtils;
import com.melvelin.common.NaviUtils;
import com.melvelin.common.OrderUtils;
import com.melvelin.common.OrderUtilsInterface;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.receiver.CallBackReceiverXMPP;
import com.melvelin.receiver.CallBack_ItemButton;
import com.melvelin.receiver.ReceiverXMPP;
import com.melvelin.utils.ButtonUtils;
import com.melvelin.utils.DialogHelper;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.SoundPoolUtils;
import com.melvelin.utils.Util_AES;
import com.melvelin.utils.Util_Device;
import com.melvelin.utils.Util_Distribution;
import com.melvelin.utils.Util_Permission;
import com.melvelin.utils.Utils_Date;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.TimeTextHomeOrderView;
import com.melvelin.view.ToastView;

import java.io.File;

/*系统订单列表*/
public class Activity_VerticalHomeOrder2D extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Pull-down calls onRefresh, which reruns initData; both the success and the failure callback
     * of that request turn the spinner off again.
     */
    private SwipeRefreshLayout swipeRefreshLayout;        //最外层下拉刷新控件
    private DrawerLayout mDrawerLayout;                    //DrawerLayout对象
    private Toolbar mToolbar;                            //Toolbar对象
    private NavigationView navigation;                    //NavigationView对象
    /**
     * Bound to the drawer in initView; onPostCreate syncs it, onConfigurationChanged forwards to
     * it, and onOptionsItemSelected offers it each menu item first so the home button opens the
     * drawer.
     */
    private ActionBarDrawerToggle drawerToggle;            //ActionBarDrawerToggle对象

    private LinearLayout ll_order_content;//列表内容
    private ListView lv_list;
    private LinearLayout ll_seckill;//抢单界面
    private LinearLayout ll_banner;
    /**
     * Status line filled from RECEIVER_CHANGE_LOCATION broadcasts with the location type, the fix
     * time and the accuracy.
     */
    private TextView bottom_tv_totle_location;//定位信息
    /**
     * Night overlay toggled by the change-map menu item; only VISIBLE and GONE are swapped, so an
     * INVISIBLE mask is left as it is.
     */
    private LinearLayout ll_night_mask;//夜晚遮罩层
    private FrameLayout ll_content;//最外层
    private TextView tv_banner;//公告
    /**
     * Voice-message button; initView hides it when chat is off in the app config or in the user
     * setting, and attaches the recording touch listener only when the app config allows chat.
     */
    private ImageButton iv_chat;
    /**
     * Shown only while Util_Permission.checkAllPermission reports a missing permission; a tap
     * opens the permission screen. Both initView and onResume refresh it, so it updates after the
     * user returns from settings.
     */
    private ImageButton iv_check;
    /**
     * Grab-order countdown button; handler code 27 shows and enables it for one order, while codes
     * 21 and 22 disable it.
     */
    private TimeTextHomeOrderView tv_time_cha;//秒杀倒计时

    /**
     * Set and shown by handler code 21 only when the new order carries a num_failure above zero.
     */
    private TextView tv_num_failure;//推送KO数
    private TextView tv_distance_desc;//距离
    private TextView tv_direction_desc;//方向
    private TextView tv_passenger_location;//乘客位置
    /*地图*/
    private MapView mapView;
    /**
     * Taken from mapView once, in the first initView call, while it is still null; every marker,
     * circle and camera call goes through it.
     */
    private TencentMap tencentMap;
    /**
     * Driver, passenger and circle overlays are created on first use and then moved and shown or
     * hidden; clearAllMarkerOrder only hides them, so one instance of each lives for the whole
     * activity.
     */
    private Marker markerOrderDriver;                        //司机
    private Marker markerOrderPassenger;                    //乘客
    private Circle markerOrderPassengerCircle;            //乘客扩散圆点
    private Button bt_map_zoom_in;
    private Button bt_map_zoom_out;

    /**
     * At most one player exists; it is released before a new one is made, after playback
     * completes, when setup throws, and in onPause.
     */
    private MediaPlayer mPlayerVoiceHistory;

    private AudioRecordManager audioRecordManager;
    private AudioManager audioManager;

    /**
     * Shared order list; index 0 is treated as the current order for the map, the countdown and
     * the is_play_voice flag. initData and replaceOrderArray can replace the object, so the
     * adapter is always handed the current reference through setList.
     */
    private JSONArray orderArray;
    private Adapter_HomeOrder adapterOrderList;

    /**
     * Registered in initComponents on each onResume and unregistered in onPause; set back to null
     * after unregistering so the next registration never unregisters it a second time.
     */
    private ReceiverXMPP receiverXMPP;

    /**
     * Parsed once when the activity object is built, so later changes to SP_user reach onResume's
     * own fresh copy but not the drawer, menu or upload code that reads this field.
     */
    private JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
    private final Activity activity = this;
    private final String TAG = "Activity_VerticalHomeOrder2D";
    /**
     * Read as strings at construction and turned into the initial camera centre in initView;
     * Double.parseDouble throws there unless both hold decimal numbers.
     */
    private String MAP_CENTER_LATITUDE = Utils_SharedPreferences.getPreferences().getString("MAP_CENTER_LATITUDE", "");
    private String MAP_CENTER_LONGITUDE = Utils_SharedPreferences.getPreferences().getString("MAP_CENTER_LONGITUDE", "");
    /**
     * Prefix joined to an order's voicefile by plain string concatenation in voice_play_history.
     */
    private String APK_CONF_VOICE_URL = Utils_SharedPreferences.getPreferences().getString("APK_CONF_VOICE_URL", "");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the window lays its content out under the status bar from
        // the first frame, with stable insets.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        super.onCreate(savedInstanceState);
        // A config value of "1" selects the certificate layout; both layouts must contain every
        // view id that initView looks up, or findViewById returns null and the later setup calls
        // fail.
        if ("1".equals(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CERTIFICATE", "0"))) {
            setContentView(View.inflate(Activity_VerticalHomeOrder2D.this, R.layout.activity_vertical_home_order_certificate_2d, null));
        } else {
            setContentView(View.inflate(Activity_VerticalHomeOrder2D.this, R.layout.activity_vertical_home_order_2d, null));
        }
        /*初始化地图SDK*/
        if (!Utils_SharedPreferences.getPreferences(MyApplication.getApplication().getApplicationContext()).contains("SP_is_application_init_tencent_map")) {
            // Privacy consent is passed to the map SDK and the navigation SDK is set up only while
            // the SP_is_application_init_tencent_map key is absent; this activity reads that key
            // but never writes it.
            TencentMapInitializer.setAgreePrivacy(getApplicationContext(), true);
            NavigatorConfig mNavigatorConfig = NavigatorConfig
                    .builder()
                    .setUserAgreedPrivacy(true)
                    .setDeviceId(Utils_SharedPreferences.getPreferences().getString("SP_device_id", "SP_device_id"))
                    .build();
            NavigatorZygote.with(getApplicationContext()).init(mNavigatorConfig);
            MyLogger.log("Application is not init TencentMapNaviSDK");
        } else {
            MyLogger.log("Application is arleady init TencentMapNaviSDK");
        }
        // A value of 1 opens the violation screen and finishes; finish() does not end onCreate, so
        // the views below are still built.
        if (beanUser.getIntValue("other_is_despire") == 1) {
            Intent intent = new Intent(activity, Activity_VerticalMyDespire.class);
            startActivity(intent);
            activity.finish();
        }
        // Any non-zero value, including 1, also raises a dialog whose single button finishes the
        // activity.
        if (beanUser.getIntValue("other_is_despire") != 0) {
            DialogHelper.Confirm(
                    activity,
                    "通知",
                    "你有违规记录 无法使用平台",
                    "确定",
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            finish();
                        }
                    },
                    null,
                    null);
        }

        // Must run before onResume, which calls mapView, iv_check and navigation as built here.
        initView(savedInstanceState);
        // A stored notification text is shown again on each create while the key stays non-empty.
        String notification = Utils_SharedPreferences.getPreferences().getString("SP_notification_content", "");
        if (!"".equals(notification)) {
            showDialogNotification(notification);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map view needs its lifecycle calls forwarded here and in onPause and onDestroy.
        mapView.onResume();
        MyLogger.log(TAG, "onResume");
        // Foreground flags read elsewhere in the app; onPause sets them back to "0".
        // SP_voice_end_time is reset to the current time in milliseconds.
        Utils_SharedPreferences.putItem(activity, "SP_is_running_front", "1");
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "1");
        Utils_SharedPreferences.putItem(activity, "SP_voice_end_time", String.valueOf(System.currentTimeMillis()));
        Utils_SharedPreferences.putItem(activity, "SP_last_running_activity", "Activity_VerticalHomeOrder");
        handler.sendEmptyMessage(10_003);

        // Rechecked on each resume because the user may have granted permissions from the screen
        // that iv_check opens.
        if (!Util_Permission.checkAllPermission(Activity_VerticalHomeOrder2D.this)) {
            iv_check.setVisibility(View.VISIBLE);
        } else {
            iv_check.setVisibility(View.GONE);
        }
        // Location service and receiver are set up before the list request goes out; both run on
        // every resume because onPause undoes the receiver registration.
        initComponents();
        initData();

        /*距离重置*/
        Util_Distribution.saveDistanceStr(-1, -1, -1, -1);
        /*修改车牌号*/
        JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
        // Uses a fresh parse of SP_user, not the field, so a plate number changed on another
        // screen shows in the drawer header at index 0.
        TextView tv_user_carlicense = (TextView) navigation.getHeaderView(0).findViewById(R.id.tv_user_carlicense);
        tv_user_carlicense.setText(beanUser.getString("user_carlicense"));
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        MyLogger.log(TAG, "onPause");
        // Paired with the "1" values written in onResume.
        Utils_SharedPreferences.putItem(activity, "SP_is_running_front", "0");
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "0");
        /*设置 -- 退出时 */
        if (Integer.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_popup", "0")) == 0) {
            /*android 8 以上*/
            if (Util_Device.isAndroid8UP()) {
                // With SP_setting_is_popup at 0 the location service is stopped when the screen
                // leaves; the service checked and stopped depends on the Android version, and both
                // checks use AmapGpsAndroid8Service.isServiceRunning. Integer.valueOf throws if
                // the setting is not a number.
                boolean runningAndroid8Service = AmapGpsAndroid8Service.isServiceRunning(activity, "com.system.amap.AmapGpsAndroid8Service");
                if (runningAndroid8Service) {
                    Intent intent_stop_android8 = new Intent();
                    intent_stop_android8.setAction("com.system.amap.AmapGpsAndroid8Service");
                    intent_stop_android8.setPackage(activity.getPackageName());
                    activity.stopService(intent_stop_android8);
                }
            } else {
                boolean runningService = AmapGpsAndroid8Service.isServiceRunning(activity, "com.system.amap.AmapGpsService");
                if (runningService) {
                    Intent intent_stop = new Intent();
                    intent_stop.setAction("com.system.amap.AmapGpsService");
                    intent_stop.setPackage(activity.getPackageName());
                    activity.stopService(intent_stop);
                }
            }
        }

        // Stops any voice still playing so sound does not continue after leaving, and frees the
        // player.
        if (mPlayerVoiceHistory != null) {
            mPlayerVoiceHistory.reset();
            mPlayerVoiceHistory.release();
            mPlayerVoiceHistory = null;
        }

        // Matches the registration made in initComponents; the null makes the next initComponents
        // skip its own unregister step.
        if (receiverXMPP != null) {
            activity.unregisterReceiver(receiverXMPP);
            receiverXMPP = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwarded after super so the map view frees its resources with the activity.
        mapView.onDestroy();
        MyLogger.log(TAG, "onDestroy");
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        MyLogger.log(TAG, "onPostCreate");
        // Done after restore so the drawer indicator matches the drawer's restored open or closed
        // state.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MyLogger.log(TAG, "onConfigurationChanged");
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MyLogger.log(TAG, "onCreateOptionsMenu");
        // Config value 1 inflates the menu variant with chat items; onOptionsItemSelected handles
        // the ids of both menus in one switch.
        if (Integer.valueOf(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CHAT", "0")) == 1) {
            getMenuInflater().inflate(R.menu.menu_main_vertical_order_chat, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_main_vertical_order, menu);
        }
        return true;
    }

    protected void initView(Bundle savedInstanceState) {
        /*最外层*/
        ll_content = (FrameLayout) findViewById(R.id.ll_content);

        /*设置标题栏*/
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Empty title so the toolbar shows only its icons and menu.
        mToolbar.setTitle("");
        // 支持ActionBar
        setSupportActionBar(mToolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // The same string resource serves as both the open and the close description for
        // accessibility.
        drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.action_settings, R.string.action_settings);
        // The toggle listens to drawer slides so its icon animates and its state stays current.
        mDrawerLayout.setDrawerListener(drawerToggle);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        navigation = (NavigationView) findViewById(R.id.navigation);
        setupDrawerContent(navigation);
        ll_order_content = (LinearLayout) findViewById(R.id.ll_order_content);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        lv_list = (ListView) findViewById(R.id.lv_list);//ListView
        // This activity is the refresh listener; onRefresh reruns initData.
        swipeRefreshLayout.setOnRefreshListener(this);
        /*初始化抢单组件*/
        ll_seckill = (LinearLayout) findViewById(R.id.ll_seckill);
        tv_time_cha = (TimeTextHomeOrderView) findViewById(R.id.tv_time_cha);
        tv_num_failure = (TextView) findViewById(R.id.tv_num_failure);
        tv_distance_desc = (TextView) findViewById(R.id.tv_distance_desc);
        tv_direction_desc = (TextView) findViewById(R.id.tv_direction_desc);
        tv_passenger_location = (TextView) findViewById(R.id.tv_passenger_location);
        iv_chat = (ImageButton) findViewById(R.id.iv_chat);
        iv_check = (ImageButton) findViewById(R.id.iv_check);
        /*banner*/
        ll_banner = (LinearLayout) findViewById(R.id.ll_banner);
        tv_banner = (TextView) findViewById(R.id.tv_banner);
        bottom_tv_totle_location = (TextView) findViewById(R.id.bottom_tv_totle_location);
        ll_night_mask = (LinearLayout) findViewById(R.id.ll_night_mask);
        /*地图*/
        bt_map_zoom_in = (Button) findViewById(R.id.bt_map_zoom_in);
        bt_map_zoom_out = (Button) findViewById(R.id.bt_map_zoom_out);
        /*初始化是否显示聊天*/
        if (Integer.valueOf(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_CHAT", "0")) == 0) {
            // With chat off in the app config the button is hidden and no touch listener is
            // attached at all.
            iv_chat.setVisibility(View.GONE);
        } else {
            // App config allows chat but the user turned it off: the button is hidden while its
            // listener is still attached.
            if (Integer.valueOf(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_chat", "0")) == 0) {
                iv_chat.setVisibility(View.GONE);
            }
            // Press, move and release drive AudioRecordManager: down starts recording, move
            // switches between the cancel state and continuing, up stops and frees the recorder;
            // the listener set in initAudioRecordManager then shows tips and uploads the file.
            iv_chat.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN://按下
                            // Without record permission the settings screen opens instead; the
                            // drawer is locked only when recording starts, so swipes cannot open
                            // it mid-recording, and destroyTipView or onFinish unlock it.
                            if (PermissionRecordAudio.isPermissionOpen(Activity_VerticalHomeOrder2D.this)) {
                                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                                AudioRecordManager.getInstance(Activity_VerticalHomeOrder2D.this).startRecord();
                            } else {
                                PermissionRecordAudio.openPermissionSetting(Activity_VerticalHomeOrder2D.this);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE://移动
                            // isCancelled reports a finger outside the button's width or more than
                            // 40 pixels above its top, so sliding away marks the recording for
                            // cancel and sliding back resumes it.
                            if (isCancelled(v, event)) {
                                AudioRecordManager.getInstance(Activity_VerticalHomeOrder2D.this).willCancelRecord();
                            } else {
                                AudioRecordManager.getInstance(Activity_VerticalHomeOrder2D.this).continueRecord();
                            }
                            break;
                        case MotionEvent.ACTION_UP://松开
                            // Stop comes before destroy so the recorder can finish the file and
                            // report it through onFinish.
                            AudioRecordManager.getInstance(Activity_VerticalHomeOrder2D.this).stopRecord();
                            AudioRecordManager.getInstance(Activity_VerticalHomeOrder2D.this).destroyRecord();
                            break;
                    }
                    // Not consuming the event lets the ImageButton's own touch handling run as
                    // well.
                    return false;
                }
            });
        }
        iv_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(Activity_VerticalHomeOrder2D.this.activity, Activity_VerticalPermission.class));
            }
        });
        /*初始化权限开启*/
        if (!Util_Permission.checkAllPermission(Activity_VerticalHomeOrder2D.this)) {
            // Same permission check as onResume, so the icon is right on the first frame.
            iv_check.setVisibility(View.VISIBLE);
        } else {
            iv_check.setVisibility(View.GONE);
        }
        /*引擎初始化*/
        mapView = (MapView) findViewById(R.id.right_map);
        // The map is set up only once; later calls of initView would reuse the existing map.
        if (tencentMap == null) {
            tencentMap = mapView.getMap();
            mapView.setLogoPosition(0);
            tencentMap.setTrafficEnabled(false);
            mapView.getUiSettings().setZoomGesturesEnabled(true);
            // Initial camera at the stored centre with zoom 14.2; a non-numeric stored value makes
            // parseDouble throw here.
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(Double.parseDouble(MAP_CENTER_LATITUDE), Double.parseDouble(MAP_CENTER_LONGITUDE)), 14.2f);
            tencentMap.moveCamera(cu);
            bt_map_zoom_in.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap steps the zoom by one level without animation.
                    tencentMap.moveCamera(CameraUpdateFactory.zoomIn());
                }
            });
            bt_map_zoom_out.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tencentMap.moveCamera(CameraUpdateFactory.zoomOut());
                }
            });
        }
        /**ListView*/
        orderArray = new JSONArray();
        // Called with the new empty list so the adapter exists before any push or HTTP result, and
        // later updates take the setList branch of initDataListView.
        initDataListView(orderArray);
    }

    /*Listeners*/
    protected void setupDrawerContent(NavigationView navigationView) {
        // Each drawer item opens one screen; navItem6 passes the user id and plate from the
        // construction-time beanUser. Returning true marks the tapped item as selected.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.navItem0:
                                startActivity(new Intent(activity, Activity_VerticalContactsAll.class));
                                break;
                            case R.id.navItem2:
                                startActivity(new Intent(activity, Activity_VerticalInstitution.class));
                                break;
                            case R.id.navItem3:
                                startActivity(new Intent(activity, Activity_VerticalDespire.class));
                                break;
                            case R.id.navItem4:
                                startActivity(new Intent(activity, Activity_VerticalUserInfo.class));
                                break;
                            case R.id.navItem5:
                                startActivity(new Intent(activity, Activity_VerticalConfig.class));
                                break;
                            case R.id.navItem6:
                                Intent intent = new Intent(activity, Activity_HorizontalTrip.class);
                                intent.putExtra("user_id", beanUser.getString("id"));
                                intent.putExtra("user_carlicense", beanUser.getString("user_carlicense"));
                                startActivity(intent);
                                break;
                            case R.id.navItem7:
                                Intent intent7 = new Intent(activity, Activity_VerticalCertificate.class);
                                startActivity(intent7);
                                break;
                            case R.id.navItem8:
                                Intent intent8 = new Intent(activity, Activity_VerticalPermission.class);
                                startActivity(intent8);
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });
    }

    /*菜单点击*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button, opening or closing the drawer; in that case no menu
        // action runs.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_winchat:
                // mPopupWindow is initialised with the field declarations at construction, so it
                // is non-null here even though it is declared lower in the class.
                ZAllPopupWindowVertical.initPopupWindowWechat(activity, mPopupWindow, mToolbar);
                break;
            case R.id.action_history:
                activity.startActivity(new Intent(activity, Activity_VerticalOrderListHistory.class));
                break;
            case R.id.action_myorder:
                activity.startActivity(new Intent(activity, Activity_VerticalOrderListMy.class));
                break;
            case R.id.action_navi:
                // Fetches the driver's last finished order, then starts navigation from the stored
                // driver position; a missing stored position defaults to "0".
                OrderUtils.getMyLastFinishOrderDetail(activity, beanUser.getString("token_jwt"), new OrderUtilsInterface() {
                    @Override
                    public void onSuccessSeckillOrder(String message, String data) {
                        JSONObject jsonOrderDetail = JSONObject.parseObject(data);
                        String user_latitude = Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0");
                        String user_longitude = Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0");
                        NaviUtils.navigation2Place(activity, user_latitude, user_longitude, jsonOrderDetail);
                    }
                });
                break;
            case R.id.action_talkie:
                ZAllAlert.showAlert_TalkIE(activity,
                        Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0"),
                        Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0"));
                break;
            case R.id.action_position:
                ZAllAlert.showAlert_Position(activity,
                        Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0"),
                        Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0"));
                break;
            case R.id.action_change_map:
                //判断当前状态，然后变更状态
                switch (ll_night_mask.getVisibility()) {
                    // Swaps the night overlay between shown and hidden.
                    case View.VISIBLE:
                        ll_night_mask.setVisibility(View.GONE);
                        break;
                    case View.GONE:
                        ll_night_mask.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.action_contact:
                // Fetches the last finished order to offer a call to its passenger.
                OrderUtils.getMyLastFinishOrderDetail(activity, beanUser.getString("token_jwt"), new OrderUtilsInterface() {
                    @Override
                    public void onSuccessSeckillOrder(String message, String data) {
                        JSONObject json_order = JSONObject.parseObject(data);
                        String entire_tel = json_order.getString("passenger_tel");
                        // The displayed number is pnp_secret_no unless it is absent or "-1", in
                        // which case passenger_tel is shown; the dial target is always
                        // passenger_tel.
                        String pnp_secret_no = json_order.containsKey("pnp_secret_no") && !"-1".equals(json_order.getString("pnp_secret_no")) ? json_order.getString("pnp_secret_no") : json_order.getString("passenger_tel");
                        // time_create is in seconds and is multiplied to milliseconds, e.g. 1000
                        // becomes 1000000, before formatting.
                        String item_time = Utils_Date.getCurrentTime(json_order.getLongValue("time_create") * 1000);
                        ZAllAlert.showAlert_ContactTel(activity, entire_tel, "联系乘客 " + pnp_secret_no + "（" + item_time + "）");
                    }

                });
                break;
            case R.id.action_changepwd:
                // The dialog receives the construction-time user object.
                ZAllAlert.showAlert_ChangePassword(activity, beanUser);
                break;
            case R.id.action_logout:
                // Logout stops the version-matching location service, wipes all preferences, opens
                // the login screen and finishes; the service is stopped before the wipe, while its
                // settings are still stored.
                DialogHelper.Confirm(
                        activity,
                        "提示",
                        "是否退出登陆？",
                        "确定",
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                /*android 8 以上*/
                                if (Util_Device.isAndroid8UP()) {
                                    boolean runningAndroid8Service = AmapGpsAndroid8Service.isServiceRunning(activity, "com.system.amap.AmapGpsAndroid8Service");
                                    if (runningAndroid8Service) {
                                        Intent intent_stop_android8 = new Intent();
                                        intent_stop_android8.setAction("com.system.amap.AmapGpsAndroid8Service");
                                        intent_stop_android8.setPackage(activity.getPackageName());
                                        activity.stopService(intent_stop_android8);
                                    }
                                } else {
                                    boolean runningService = AmapGpsAndroid8Service.isServiceRunning(activity, "com.system.amap.AmapGpsService");
                                    if (runningService) {
                                        Intent intent_stop = new Intent();
                                        intent_stop.setAction("com.system.amap.AmapGpsService");
                                        intent_stop.setPackage(activity.getPackageName());
                                        activity.stopService(intent_stop);
                                    }
                                }
                                // Clears every stored key, including the user, URLs and settings,
                                // so the login screen starts empty.
                                Utils_SharedPreferences.clearAllKey(activity);
                                startActivity(new Intent(activity, Activity_HorizontalLogin.class));
                                finish();
                            }
                        },
                        "取消",
                        null);

                break;
            case R.id.action_close:
                // Closing stops the location service the same way as logout but keeps all stored
                // preferences.
                DialogHelper.Confirm(
                        activity,
                        "提示",
                        "是否关闭程序？",
                        "确定",
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                /*android 8 以上*/
                                if (Util_Device.isAndroid8UP()) {
                                    boolean runningAndroid8Service = AmapGpsAndroid8Service.isServiceRunning(activity, "com.system.amap.AmapGpsAndroid8Service");
                                    if (runningAndroid8Service) {
                                        Intent intent_stop_android8 = new Intent();
                                        intent_stop_android8.setAction("com.system.amap.AmapGpsAndroid8Service");
                                        intent_stop_android8.setPackage(activity.getPackageName());
                                        activity.stopService(intent_stop_android8);
                                    }
                                } else {
                                    boolean runningService = AmapGpsAndroid8Service.isServiceRunning(activity, "com.system.amap.AmapGpsService");
                                    if (runningService) {
                                        Intent intent_stop = new Intent();
                                        intent_stop.setAction("com.system.amap.AmapGpsService");
                                        intent_stop.setPackage(activity.getPackageName());
                                        activity.stopService(intent_stop);
                                    }
                                }
                                finish();
                            }
                        },
                        "取消",
                        null);
                break;
            default:
                break;
        }
        // Handled items fall through to the superclass as well, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /*组件操作*/
    private Handler handler = new Handler() {
        // Runs on the main thread's looper, as the no-argument Handler is created during
        // construction on that thread; broadcast and HTTP callbacks post here to change views.
        // Codes: 27 enables grabbing, 22 hides the button, 21 shows a new order, 31 updates one
        // order's markers, 10002 redraws map and list, 23 and 24 show recording toasts; any other
        // code is ignored.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 27://可以抢单
                    // The order arrives as msg.obj; the click listener below captures it, so the
                    // button keeps grabbing this order even if the list changes later.
                    JSONObject order = (JSONObject) msg.obj;
                    tv_time_cha.setVisibility(View.VISIBLE);
                    tv_time_cha.setTimes(0);
                    tv_time_cha.setTvDistanceDesc(tv_distance_desc);    //距离文本
                    tv_time_cha.setTvDirectionDesc(tv_direction_desc);    //方向文本
                    tv_time_cha.setTvPassengerLocation(tv_passenger_location);    //乘客位置文本
                    tv_time_cha.setTvNumFailure(tv_num_failure);//推送KO数

                    // The countdown view is handed the distance, direction, location and
                    // failure-count views before it starts running.
                    tv_time_cha.run();
                    tv_time_cha.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Repeat taps on the same view id within ButtonUtils' interval are
                            // logged and ignored, so one press sends one grab request.
                            if (!ButtonUtils.isFastDoubleClick(R.id.tv_time_cha)) {
                                actionQiangdan(order.getLongValue("id") + "", order.getString("passenger_longitude"), order.getString("passenger_latitude"));
                            } else {
                                MyLogger.log("Activity_VerticalHome", "抢单按钮点击过快");
                            }
                        }
                    });
                    /*更新LvOrderList*/
                    orderArray.getJSONObject(0).put("is_play_voice", 1);
                    // The head order was just flagged as voiced, so code 10002 redraws the list
                    // and map with that flag.
                    handler.sendEmptyMessage(10002);
                    // Colours switch to the can-grab colour only after the click listener is in
                    // place and the button is enabled.
                    tv_time_cha.setTextColor(getResources().getColor(R.color.order_can_seckill));
                    tv_time_cha.setEnabled(true);
                    tv_distance_desc.setTextColor(getResources().getColor(R.color.order_can_seckill));
                    tv_direction_desc.setTextColor(getResources().getColor(R.color.order_can_seckill));
                    tv_passenger_location.setTextColor(getResources().getColor(R.color.order_can_seckill));
                    break;
                case 22://等待抢单
                    // Hides and disables the button.
                    tv_time_cha.setVisibility(View.GONE);
                    tv_time_cha.setEnabled(false);
                    break;
                case 21://新订单 更新界面
                    // Old overlays are hidden first; addMarkerPassenger shows the passenger again,
                    // while the driver marker stays hidden until a 31 or 10002 message carries
                    // driver coordinates.
                    clearAllMarkerOrder();
                    tv_time_cha.setEnabled(false);
                    JSONObject nearOrder = (JSONObject) msg.obj;
                    // Only a positive count is shown.
                    if (nearOrder.containsKey("num_failure") && nearOrder.getIntValue("num_failure") > 0) {
                        tv_num_failure.setText(nearOrder.getString("num_failure"));
                        tv_num_failure.setVisibility(View.VISIBLE);
                    }
                    if (nearOrder.containsKey("passenger_latitude")
                            && nearOrder.containsKey("passenger_longitude")
                            && nearOrder.getDoubleValue("passenger_latitude") != -1
                            && nearOrder.getDoubleValue("passenger_longitude") != -1) {
                        // Coordinates present and not -1: the passenger is marked and the camera
                        // moves to them.
                        addMarkerPassenger(nearOrder, true);
                        LatLng targetPassenger = new LatLng(Double.parseDouble(nearOrder.getString("passenger_latitude")), Double.parseDouble(nearOrder.getString("passenger_longitude")));
                        // Argument order is driver longitude, driver latitude, passenger
                        // longitude, passenger latitude; the driver position comes from stored
                        // preferences, defaulting to "0".
                        Util_Distribution
                                .saveDistanceStr(
                                        Double.parseDouble(Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0")),
                                        Double.parseDouble(Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0")),
                                        targetPassenger.getLongitude(),
                                        targetPassenger.getLatitude());
                        // Distance comes from SP_order_distanceVal and SP_order_distanceStr unless
                        // SP_order_distanceStr is "-1" or unset, when all four fields are taken
                        // from SP_order_current_distance; the direction fields always come from
                        // SP_order_current_distance.
                        JSONObject current_jsonObject = new JSONObject();
                        JSONObject jsonObject_baidu = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_order_current_distance", ""));
                        if ("-1".equals(Utils_SharedPreferences.getPreferences().getString("SP_order_distanceStr", "-1"))) {
                            current_jsonObject.put("distance_val", jsonObject_baidu.getString("distance_val"));
                            current_jsonObject.put("distance_str", jsonObject_baidu.getString("distance_str"));
                            current_jsonObject.put("direction_val", jsonObject_baidu.getString("direction_val"));
                            current_jsonObject.put("direction_desc", jsonObject_baidu.getString("direction_desc"));
                        } else {
                            current_jsonObject.put("distance_val", Utils_SharedPreferences.getPreferences().getString("SP_order_distanceVal", ""));
                            current_jsonObject.put("distance_str", Utils_SharedPreferences.getPreferences().getString("SP_order_distanceStr", ""));
                            current_jsonObject.put("direction_val", jsonObject_baidu.getString("direction_val"));
                            current_jsonObject.put("direction_desc", jsonObject_baidu.getString("direction_desc"));
                        }
                        // Distance and direction texts are always shown; the passenger location
                        // text is shown only when the order has that key.
                        tv_distance_desc.setText(current_jsonObject.getString("distance_str"));
                        tv_distance_desc.setVisibility(View.VISIBLE);
                        tv_direction_desc.setText(current_jsonObject.getString("direction_desc"));
                        tv_direction_desc.setVisibility(View.VISIBLE);
                        if (nearOrder.containsKey("passenger_location")) {
                            tv_passenger_location.setVisibility(View.VISIBLE);
                            tv_passenger_location.setText(nearOrder.getString("passenger_location"));
                        } else {
                            tv_passenger_location.setVisibility(View.GONE);
                        }
                    } else {
                        // Without usable coordinates no marker is drawn, but the distance is still
                        // computed from the order's own coordinate strings.
                        Util_Distribution
                                .saveDistanceStr(
                                        Double.parseDouble(Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0")),
                                        Double.parseDouble(Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0")),
                                        Double.parseDouble(nearOrder.getString("passenger_longitude")),
                                        Double.parseDouble(nearOrder.getString("passenger_latitude")));
                        JSONObject current_jsonObject = new JSONObject();
                        JSONObject jsonObject_baidu = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_order_current_distance", ""));
                        if ("-1".equals(Utils_SharedPreferences.getPreferences().getString("SP_order_distanceStr", "-1"))) {
                            current_jsonObject.put("distance_val", jsonObject_baidu.getString("distance_val"));
                            current_jsonObject.put("distance_str", jsonObject_baidu.getString("distance_str"));
                            current_jsonObject.put("direction_val", jsonObject_baidu.getString("direction_val"));
                            current_jsonObject.put("direction_desc", jsonObject_baidu.getString("direction_desc"));
                        } else {
                            current_jsonObject.put("distance_val", Utils_SharedPreferences.getPreferences().getString("SP_order_distanceVal", ""));
                            current_jsonObject.put("distance_str", Utils_SharedPreferences.getPreferences().getString("SP_order_distanceStr", ""));
                            current_jsonObject.put("direction_val", jsonObject_baidu.getString("direction_val"));
                            current_jsonObject.put("direction_desc", jsonObject_baidu.getString("direction_desc"));
                        }
                        tv_distance_desc.setText(current_jsonObject.getString("distance_str"));
                        tv_distance_desc.setVisibility(View.VISIBLE);
                        tv_direction_desc.setText(current_jsonObject.getString("direction_desc"));
                        tv_direction_desc.setVisibility(View.VISIBLE);
                        if (nearOrder.containsKey("passenger_location")) {
                            tv_passenger_location.setVisibility(View.VISIBLE);
                            tv_passenger_location.setText(nearOrder.getString("passenger_location"));
                        } else {
                            tv_passenger_location.setVisibility(View.GONE);
                        }
                    }
                    break;
                case 31://单个订单更新
                    // Code 31 refreshes overlays for one changed order that is at the head of the
                    // list.
                    JSONObject oneOrder = (JSONObject) msg.obj;
                    if (oneOrder.containsKey("passenger_latitude")
                            && oneOrder.containsKey("passenger_longitude")
                            && oneOrder.getDoubleValue("passenger_latitude") != -1
                            && oneOrder.getDoubleValue("passenger_longitude") != -1) {
                        // Passed false so a passenger update does not pan the map; a driver update
                        // below does pan.
                        addMarkerPassenger(oneOrder, false);
                    }
                    if (oneOrder.containsKey("user_latitude")
                            && oneOrder.containsKey("user_longitude")
                            && oneOrder.getDoubleValue("user_latitude") != -1
                            && oneOrder.getDoubleValue("user_longitude") != -1) {
                        addMarkerDriver(oneOrder, true);
                    }
                    break;
                case 10002://订单列表更新
                    // An empty list leaves the map as it is but still refreshes the list.
                    if (orderArray != null && orderArray.size() > 0) {
                        JSONObject nearOrder2 = orderArray.getJSONObject(0);
                        if (nearOrder2.containsKey("passenger_latitude")
                                && nearOrder2.containsKey("passenger_longitude")
                                && nearOrder2.getDoubleValue("passenger_latitude") != -1
                                && nearOrder2.getDoubleValue("passenger_longitude") != -1) {
                            addMarkerPassenger(nearOrder2, true);
                        }
                        if (nearOrder2.containsKey("user_latitude")
                                && nearOrder2.containsKey("user_longitude")
                                && nearOrder2.getDoubleValue("user_latitude") != -1
                                && nearOrder2.getDoubleValue("user_longitude") != -1) {
                            addMarkerDriver(nearOrder2, true);
                        }
                    }
                    // Always runs, so the adapter receives the current orderArray object even
                    // after a reassignment.
                    initDataListView(orderArray);
                    break;
                case 23:
                    // Codes 23 and 24 only show recording-status toasts.
                    Toast.makeText(activity, "录音准备完毕", Toast.LENGTH_SHORT).show();
                    break;
                case 24:
                    Toast.makeText(activity, "录音准备失败", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    protected void initComponents() {
        /*初始化定位*/
        if (Util_Device.isAndroid8UP()) {
            // On Android 8 and later the AmapGpsAndroid8Service action is used, on older releases
            // AmapGpsService; both are checked through AmapGpsAndroid8Service.isServiceRunning.
            boolean runningAndroid8Service = AmapGpsAndroid8Service.isServiceRunning(activity, "com.system.amap.AmapGpsAndroid8Service");
            if (!runningAndroid8Service) {
                MyLogger.log("Activity_VerticalHomeOrder2D", "开启定位服务");
                // The package is set on the action intent because Android 5 and later reject
                // implicit intents for starting services.
                Intent intent = new Intent();
                intent.setAction("com.system.amap.AmapGpsAndroid8Service");
                intent.setPackage(getPackageName());
                activity.startService(intent);
            } else {
                // SP_time_location_timestamp must hold a decimal long; Long.parseLong throws on
                // anything else.
                long time_locatioin_timestamp = Long.parseLong(Utils_SharedPreferences.getPreferences().getString("SP_time_location_timestamp", "0"));
                // Staleness check: e.g. a stored timestamp of 60000 at a current time of 100000
                // gives 40000, above 30000, so the service is restarted. The default "0" gives a
                // difference of the full clock value, which also forces a restart.
                long currentTimeMillis = System.currentTimeMillis();
                long distance_locatioin_timestamp = currentTimeMillis - time_locatioin_timestamp;
                if (distance_locatioin_timestamp > 30000) {//定位超过30秒
                    MyLogger.log("Activity_VerticalHomeOrder2D", "杀死定位服务后重启");
                    Intent intent_stop = new Intent();
                    intent_stop.setAction("com.system.amap.AmapGpsAndroid8Service");
                    intent_stop.setPackage(activity.getPackageName());
                    // Stop then start restarts the service so it begins new location fixes.
                    activity.stopService(intent_stop);
                    Intent intent_start = new Intent();
                    intent_start.setAction("com.system.amap.AmapGpsAndroid8Service");
                    intent_start.setPackage(getPackageName());
                    activity.startService(intent_start);
                }
            }
        } else {
            boolean runningService = AmapGpsAndroid8Service.isServiceRunning(activity, "com.system.amap.AmapGpsService");
            if (!runningService) {
                MyLogger.log("Activity_VerticalHomeOrder2D", "开启定位服务");
                Intent intent = new Intent();
                intent.setAction("com.system.amap.AmapGpsService");
                intent.setPackage(getPackageName());
                activity.startService(intent);
            } else {
                // Same staleness rule as the Android 8 branch, for the older service.
                long time_locatioin_timestamp = Long.parseLong(Utils_SharedPreferences.getPreferences().getString("SP_time_location_timestamp", "0"));
                long currentTimeMillis = System.currentTimeMillis();
                long distance_locatioin_timestamp = currentTimeMillis - time_locatioin_timestamp;
                if (distance_locatioin_timestamp > 30000) {//定位超过30秒
                    MyLogger.log("Activity_VerticalHomeOrder2D", "杀死定位服务后重启");
                    Intent intent_stop = new Intent();
                    intent_stop.setAction("com.system.amap.AmapGpsService");
                    intent_stop.setPackage(activity.getPackageName());
                    activity.stopService(intent_stop);
                    Intent intent_start = new Intent();
                    intent_start.setAction("com.system.amap.AmapGpsService");
                    intent_start.setPackage(getPackageName());
                    activity.startService(intent_start);
                }
            }
        }
        /**
         * 接收订单
         */
        if (receiverXMPP != null) {
            // Guards against double registration if initComponents runs again before onPause has
            // unregistered.
            activity.unregisterReceiver(receiverXMPP);
            receiverXMPP = null;
        }
        // Each action is tested in its own if, so one broadcast runs only the block for its
        // action; jsonTotle holds a title and a content, the content being order JSON for order
        // actions and plain text for toasts.
        receiverXMPP = new ReceiverXMPP(new CallBackReceiverXMPP() {
            @Override
            public void onSuccess(Intent intent) {
                JSONObject jsonTotle = JSONObject.parseObject(intent.getStringExtra("jsonTotle"));
                String push_title = jsonTotle.getString("title");
                String push_content = jsonTotle.getString("content");
                /*秒杀@1*/
                if ("PUSH_TITLE_DOWNLOAD".equals(intent.getAction())) {
                    // A new order gets "-1" placeholders for every driver field; user_id "-1"
                    // later marks it as not yet taken in the voice completion check, and "-1"
                    // coordinates keep driver markers from being drawn.
                    JSONObject orderTemp = JSONObject.parseObject(push_content);
                    MyLogger.log(TAG, "ZConstants.PUSH_TITLE_PLAY PUSH_TITLE_DOWNLOAD:" + orderTemp.toJSONString());
                    orderTemp.put("distance_seckill_order", "-1");
                    // is_play_voice starts at "0"; initDataListView turns any head value other
                    // than 1 into 0, so the grab flow waits for the voice.
                    orderTemp.put("is_play_voice", "0");
                    orderTemp.put("is_push", "1");
                    orderTemp.put("remark", "-1");
                    orderTemp.put("time_accept", "-1");
                    orderTemp.put("user_carlicense", "-1");
                    orderTemp.put("user_id", "-1");
                    orderTemp.put("user_latitude", "-1");
                    orderTemp.put("user_location", "-1");
                    orderTemp.put("user_longitude", "-1");
                    orderTemp.put("user_taxilicense", "-1");
                    orderTemp.put("user_tel_car", "-1");
                    orderTemp.put("user_time_cha", "-1");
                    orderTemp.put("user_time_location", "-1");
                    MyLogger.log(TAG, "ZConstants.PUSH_TITLE_PLAY PUSH_TITLE_DOWNLOAD:" + orderTemp.toJSONString());
                    // The message is posted to the main thread, so the handler sees it after this
                    // callback has finished changing the list.
                    android.os.Message msg = android.os.Message.obtain();
                    msg.what = 21;
                    msg.obj = orderTemp;
                    handler.sendMessage(msg);
                    // Keeps a list of ten at ten: with size 10 the last item goes, then the new
                    // one is inserted at index 0.
                    if (orderArray.size() >= 10) orderArray.remove(orderArray.size() - 1);
                    orderArray.add(0, orderTemp);
                    handler.sendEmptyMessage(10002);
                }
                /*语音结束@2*/
                if ("RECEIVER_VOICE_PLAY_END".equals(intent.getAction())) {
                    // Voice finished: SP_order_current, saved by initData from the head order, is
                    // sent with code 27 to enable grabbing.
                    JSONObject voice_order = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_order_current", ""));
                    android.os.Message msg_one = android.os.Message.obtain();
                    msg_one.obj = voice_order;
                    msg_one.what = 27;
                    handler.sendMessage(msg_one);
                }
                /*秒杀 单个订单变化 - 正在进行的订单 @3*/
                if ("PUSH_TITLE_CURRENT_SECKILL".equals(intent.getAction())) {
                    // Merges the changed order into its matching list entry; markers refresh only
                    // if it is the head order, and the list is always redrawn.
                    JSONObject json_CurrentOrder = JSONObject.parseObject(push_content);
                    MyLogger.log(TAG, "ZConstants.PUSH_TITLE_CURRENT_SECKILL json_CurrentOrder:" + json_CurrentOrder.toJSONString());
                    // replaceOrderArray returns a new empty array for an empty list, so orderArray
                    // is reassigned; code 10002 passes the new object to the adapter.
                    orderArray = replaceOrderArray(orderArray, json_CurrentOrder);
                    if (orderArray.size() > 0 && orderArray.getJSONObject(0).getLongValue("id") == json_CurrentOrder.getLongValue("id")) {
                        android.os.Message msg_one = android.os.Message.obtain();
                        msg_one.what = 31;
                        msg_one.obj = json_CurrentOrder;
                        handler.sendMessage(msg_one);
                    }
                    handler.sendEmptyMessage(10002);
                }
                /*秒杀 单个订单变化 - 历史订单 @4*/
                if ("PUSH_TITLE_HISTORY_SECKILL".equals(intent.getAction())) {
                    // Same merge and refresh as the current-order case, for a history order.
                    JSONObject json_CurrentOrder = JSONObject.parseObject(push_content);
                    MyLogger.log(TAG, "ZConstants.PUSH_TITLE_CURRENT_SECKILL json_CurrentOrder:" + json_CurrentOrder.toJSONString());
                    orderArray = replaceOrderArray(orderArray, json_CurrentOrder);
                    if (orderArray.size() > 0 && orderArray.getJSONObject(0).getLongValue("id") == json_CurrentOrder.getLongValue("id")) {
                        android.os.Message msg_one = android.os.Message.obtain();
                        msg_one.what = 31;
                        msg_one.obj = json_CurrentOrder;
                        handler.sendMessage(msg_one);
                    }
                    handler.sendEmptyMessage(10002);
                }
                if ("PUSH_TITLE_DOWNLINE".equals(intent.getAction())) {
                    // A downline push closes this screen.
                    activity.finish();
                }
                if ("PUSH_TITLE_ORDER_CANCEL".equals(intent.getAction())) {
                    // Cancellation merges the cancelled order's fields the same way, so its row
                    // redraws with the new state.
                    JSONObject json_CurrentOrder = JSONObject.parseObject(push_content);
                    MyLogger.log(TAG, "ZConstants.PUSH_TITLE_ORDER_CANCEL json_CurrentOrder:" + json_CurrentOrder.toJSONString());
                    orderArray = replaceOrderArray(orderArray, json_CurrentOrder);
                    if (orderArray.size() > 0 && orderArray.getJSONObject(0).getLongValue("id") == json_CurrentOrder.getLongValue("id")) {
                        android.os.Message msg_one = android.os.Message.obtain();
                        msg_one.what = 31;
                        msg_one.obj = json_CurrentOrder;
                        handler.sendMessage(msg_one);
                    }
                    handler.sendEmptyMessage(10002);
                }

				/*更改位置*/
                if ("RECEIVER_CHANGE_LOCATION".equals(intent.getAction())) {
                    // Double.parseDouble and Long.valueOf throw on a missing or non-numeric field,
                    // which ends the callback before the status line changes.
                    JSONObject locationSuccessJson = JSONObject.parseObject(push_content);
                    String user_location = locationSuccessJson.getString("user_location");
                    double user_latitude_def = Double.parseDouble(locationSuccessJson.getString("user_latitude"));
                    double user_longitude_def = Double.parseDouble(locationSuccessJson.getString("user_longitude"));
                    String user_location_type = locationSuccessJson.getString("user_location_type");
                    String user_location_accuracy = locationSuccessJson.getString("user_location_accuracy");
                    String user_speed = locationSuccessJson.getString("user_speed");
                    double direction_bearing = Double.parseDouble(locationSuccessJson.getString("direction_bearing"));
                    String time_location = locationSuccessJson.getString("time_location");
                    Long time_locatioin_timestamp = Long.valueOf(locationSuccessJson.getString("time_location_timestamp"));
                    // Only type, fix time and accuracy reach the screen.
                    bottom_tv_totle_location.setText(user_location_type + " " + time_location + " 精度 " + user_location_accuracy);
                    MyLogger.log("Activity_VerticalHomeOrder2D", "位置获取成功 " + user_location_type + " " + time_location + " 精度 " + user_location_accuracy);
                }

				/*弹出Toast*/
                if ("RECEIVER_SHOW_TOAST".equals(intent.getAction())) {
                    // Toast text is the raw content string.
                    ToastView.showShort(activity, push_content);
                }
            }
        });
        if (receiverXMPP != null) {
            // The filter lists nine actions; the permission-based registration below keeps the
            // same filter.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("PUSH_TITLE_DOWNLOAD");
            intentFilter.addAction("PUSH_TITLE_CURRENT_SECKILL");
            intentFilter.addAction("PUSH_TITLE_HISTORY_SECKILL");
            intentFilter.addAction("PUSH_TITLE_ORDER_CANCEL");
            intentFilter.addAction("PUSH_TITLE_DOWNLINE");
            intentFilter.addAction("RECEIVER_VOICE_PLAY_END");
            intentFilter.addAction("RECEIVER_CHANGE_LOCATION");
            intentFilter.addAction("RECEIVER_SHOW_ALL_POSITION");
            intentFilter.addAction("RECEIVER_SHOW_TOAST");
            // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU) and keeps broadcasts from other
            // apps out. Older releases keep them out with a permission only this app holds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiverXMPP, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(receiverXMPP, intentFilter, activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        }
        /*初始化录音*/
        initAudioRecordManager();
    }

    /*初始化数据*/
    protected void initData() {
        // Posts an empty JSON body to the chosen base URL; the reply's data replaces orderArray,
        // and its message drives the banner.
        String base_url = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "");
        HttpService.post(base_url + "api/getAdapterMapHome.do", new JSONObject(), new IRequestCallBack() {
            @Override
            public void onSuccess(String message, String data) {
                MyLogger.log(TAG, "初始化 initData:" + data);
                // Stops the pull-to-refresh spinner whether or not the list is usable.
                swipeRefreshLayout.setRefreshing(false);
                // A null parse becomes an empty array so later size checks and getJSONObject calls
                // work.
                orderArray = JSONArray.parseArray(data);
                if (orderArray == null) {
                    orderArray = new JSONArray();
                }
                if (orderArray != null && orderArray.size() > 0) {
                    // The head order is stored as SP_order_current, which the voice-end broadcast
                    // and voice completion compare against.
                    Utils_SharedPreferences.putItem(activity, "SP_order_current", orderArray.getJSONObject(0).toJSONString());
                }
                // Redraws map and list from the new data.
                handler.sendEmptyMessage(10002);
                tv_banner.setText(message);
                // The banner shows the message when it is non-empty and not the fixed list-success
                // text; otherwise code 2 hides it.
                if (!"".equals(message) && !"获取订单列表成功".equals(message)) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = message;
                    handlerBanner.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = message;
                    handlerBanner.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(String error) {
                // On failure only the spinner stops; the list keeps its previous contents.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /*公告显示 1显示 2隐藏*/
    private Handler handlerBanner = new Handler() {
        // Code 1 shows the banner with the text in msg.obj, code 2 hides it; other codes are
        // ignored.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    ll_banner.setVisibility(View.VISIBLE);
                    tv_banner.setVisibility(View.VISIBLE);
                    tv_banner.setText((String) msg.obj);
                    break;
                case 2:
                    ll_banner.setVisibility(View.GONE);
                    tv_banner.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /*显示ListView数据*/
    protected void initDataListView(JSONArray orderArray) {
        // Normalises the voice flag of the head order only: a missing flag or any value other than
        // 1 becomes 0, and later rows are left unchanged.
        MyLogger.log(TAG, "initDataListView:" + orderArray.toJSONString());
        for (int i = 0; i < orderArray.size(); i++) {
            JSONObject orderTemp = orderArray.getJSONObject(i);
            if (i == 0 && (!orderTemp.containsKey("is_play_voice") || orderTemp.getIntValue("is_play_voice") != 1)) {
                orderArray.getJSONObject(i).put("is_play_voice", 0);
            }
        }
        // The adapter is built once; later calls swap in the current array with setList and
        // notify.
        if (adapterOrderList == null) {
            adapterOrderList = new Adapter_HomeOrder(this, orderArray, new CallBack_ItemButton() {
                @Override
                public void onMeClick(int id, Object objItem) {
                    JSONObject jsonObject = (JSONObject) objItem;
                    switch (id) {
                        case 1:
                            voice_play_history(jsonObject.getLongValue("id"), jsonObject.getString("voicefile"));
                            break;
                        case 2:
                            actionQiangdan(
                                    jsonObject.getString("id"),
                                    jsonObject.getString("passenger_longitude"),
                                    jsonObject.getString("passenger_latitude"));
                            break;
                        case 3:
                            ZAllAlert.showAlert_ContactTel(activity, jsonObject.getString("user_tel_car"), "联系司机 "
                                    + jsonObject.getString("user_carlicense")
                                    + " "
                                    + jsonObject.getString("user_tel_car"));
                            break;
                        case 5:
                            // Same number choice as the contact menu: pnp_secret_no unless absent
                            // or "-1", while the dial target is always passenger_tel.
                            String pnp_secret_no = jsonObject.containsKey("pnp_secret_no") && !"-1".equals(jsonObject.getString("pnp_secret_no")) ? jsonObject.getString("pnp_secret_no") : jsonObject.getString("passenger_tel");
                            ZAllAlert.showAlert_ContactTel(activity, jsonObject.getString("passenger_tel"), "联系乘客 " + pnp_secret_no);
                            break;
                        case 6:
                            actionQiangdanHistory(
                                    jsonObject.getString("id"),
                                    jsonObject.getString("passenger_longitude"),
                                    jsonObject.getString("passenger_latitude"));
                            break;
                        case 7:
                            CommonUtils.showAlert_OrderItemHistory(activity, jsonObject);
                            break;
                        case 8:
                            Intent intent = new Intent(activity, Activity_VerticalOrderDetail.class);
                            intent.putExtra("PUSH_TITLE_CURRENT_SECKILL", jsonObject.toJSONString());
                            intent.putExtra("order_id", jsonObject.getLongValue("id"));
                            // Driver position is read from preferences, defaulting to "0", and
                            // passed as doubles.
                            intent.putExtra("who_user_latitude", Double.parseDouble(Utils_SharedPreferences.getPreferences().getString("SP_user_latitude", "0")));
                            intent.putExtra("who_user_longitude", Double.parseDouble(Utils_SharedPreferences.getPreferences().getString("SP_user_longitude", "0")));
                            activity.startActivity(intent);
                            break;
                        case 9:
                            Toast.makeText(activity, "订单已取消", Toast.LENGTH_SHORT).show();
                            break;
                        case 10:
                            Intent intent_distance = new Intent(activity, Activity_VerticalOrderDistance.class);
                            intent_distance.putExtra("jsonOrder", jsonObject.toJSONString());
                            activity.startActivity(intent_distance);
                            break;
                        default:
                            break;
                    }
                }
            });
            // Set once, since later updates go to the same adapter object.
            lv_list.setAdapter(adapterOrderList);
        } else {
            // Called each time because orderArray may now be a different object from the one the
            // adapter holds.
            adapterOrderList.setList(orderArray);
            adapterOrderList.notifyDataSetChanged();
        }
    }

    /**
     * Refuses to grab when the first two orders share an id, e.g. ids 7, 7, 3, asking for a
     * refresh instead.
     */
    protected void actionQiangdan(String order_id, String passenger_longitude, String passenger_latitude) {
        if (orderArray.size() > 1 && orderArray.getJSONObject(0).getLongValue("id") == orderArray.getJSONObject(1).getLongValue("id")) {
            ToastView.showShort(activity, "数据异常 请下拉刷新订单列表");
            return;
        }
        // actionSeckill repeats the same check when called directly.
        actionSeckill(order_id, passenger_longitude, passenger_latitude);
    }

    /*抢单*/
    protected void actionSeckill(String order_id, String passenger_longitude, String passenger_latitude) {
        if (orderArray.size() > 1 && orderArray.getJSONObject(0).getLongValue("id") == orderArray.getJSONObject(1).getLongValue("id")) {
            ToastView.showShort(activity, "数据异常 请下拉刷新订单列表");
            return;
        }
        // CommonUtils sends the grab request with the order id and passenger position.
        CommonUtils.actionSeckillCommon(activity, order_id, passenger_longitude, passenger_latitude);
    }

    /*抢单历史订单*/
    protected void actionQiangdanHistory(String order_id, String passenger_longitude, String passenger_latitude) {
        // Same duplicate-head guard as actionQiangdan, before the history grab.
        if (orderArray.size() > 1 && orderArray.getJSONObject(0).getLongValue("id") == orderArray.getJSONObject(1).getLongValue("id")) {
            ToastView.showShort(activity, "数据异常 请下拉刷新订单列表");
            return;
        }
        actionSeckillHistrory(order_id, passenger_longitude, passenger_latitude);
    }

    /*抢历史单*/
    protected void actionSeckillHistrory(String order_id, String passenger_longitude, String passenger_latitude) {
        // The history grab itself has no list check.
        CommonUtils.actionSeckillHistory(activity, order_id, passenger_longitude, passenger_latitude);
    }

    /**
     * 播放语音
     */
    protected void voice_play_history(long order_id, String voicefile) {
        // Setup errors are caught, and the partly built player is then released.
        try {
            // Only one voice plays at a time, so any player still playing is freed first.
            if (mPlayerVoiceHistory != null) {
                mPlayerVoiceHistory.reset();
                mPlayerVoiceHistory.release();
                mPlayerVoiceHistory = null;
            }
            mPlayerVoiceHistory = new MediaPlayer();
            // URL is the configured prefix plus the file name.
            mPlayerVoiceHistory.setDataSource(APK_CONF_VOICE_URL + voicefile);
            // Playback starts only once prepareAsync has finished.
            mPlayerVoiceHistory.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {//开始播放声音
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mPlayerVoiceHistory.start();
                }
            });
            // Plays a fallback sound from SoundPoolUtils; returning false makes MediaPlayer call
            // the completion listener too, so a failed voice still counts as played.
            mPlayerVoiceHistory.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    //播放语音失败后 会走这里
                    SoundPoolUtils.playSoundPool(MyApplication.getApplication().getApplicationContext(), 6);
                    return false;
                }
            });
            mPlayerVoiceHistory.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {    //播放完成处理
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    // Completion marks every row with this order id as voiced and redraws; if
                    // SP_order_current has no driver yet and has the same id, code 27 enables
                    // grabbing. E.g. playing order 42 with SP_order_current id 42 and user_id -1
                    // posts 27.
                    JSONObject json_CurrentOrder = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_order_current", ""));
                    Utils_SharedPreferences.putItem(activity, "SP_voice_end_time", String.valueOf(System.currentTimeMillis()));
                    for (int i = 0; i < orderArray.size(); i++) {
                        if (orderArray.getJSONObject(i).getLongValue("id") == order_id) {
                            orderArray.getJSONObject(i).put("is_play_voice", 1);

                            handler.sendEmptyMessage(10002);
                            // A user_id of -1 or no user_id counts as an untaken order.
                            if (json_CurrentOrder != null && (json_CurrentOrder.getLongValue("user_id") == -1 || !json_CurrentOrder.containsKey("user_id"))) {
                                if (json_CurrentOrder.getLongValue("id") == order_id) {
                                    Utils_SharedPreferences.putItem(activity, "SP_voice_end_time", String.valueOf(System.currentTimeMillis()));
                                    android.os.Message msg = android.os.Message.obtain();
                                    msg.what = 27;
                                    // The head of the list, not the played row, is sent with code
                                    // 27.
                                    msg.obj = orderArray.getJSONObject(0);
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                    }
                    // Freed after each playback so a fresh player is made next time.
                    if (mPlayerVoiceHistory != null) {
                        mPlayerVoiceHistory.reset();
                        mPlayerVoiceHistory.release();
                        mPlayerVoiceHistory = null;
                    }
                }
            });
            // Prepares in the background so fetching the audio does not block the UI thread.
            mPlayerVoiceHistory.prepareAsync();
        } catch (Exception e) {
            // Errors such as a bad data source are only logged.
            e.printStackTrace();
            if (mPlayerVoiceHistory != null) {
                mPlayerVoiceHistory.reset();
                mPlayerVoiceHistory.release();
                mPlayerVoiceHistory = null;
            }
        }
    }

    /**
     * 页面控件方法
     */
    //draw文字
    protected BitmapDescriptor getBitmapDescriptor(String label_name, int label_color, float label_size) {
        // Renders a text bubble into a marker icon: label text, colour and a size in sp on the
        // bubble background, converted with BitmapDescriptorFactory.fromView.
        TextView tv_info_bubble = new TextView(activity);
        tv_info_bubble.setText(label_name);
        tv_info_bubble.setBackgroundResource(R.drawable.custom_info_bubble);
        tv_info_bubble.setTextColor(label_color);
        tv_info_bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, label_size);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        tv_info_bubble.setLayoutParams(layoutParams);
        return BitmapDescriptorFactory.fromView(tv_info_bubble);
    }

    /*录音管理器初始化*/
    private void initAudioRecordManager() {
        // audioManager is what setVolumeMute and setVolumeUMute adjust.
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioRecordManager = AudioRecordManager.getInstance(activity);
        // Recording length is capped by the recorder's own countdown.
        audioRecordManager.setMaxVoiceDuration(14);//最长录制时长
        // Recordings go to the app's files directory, created first if it is missing.
        File file = new File(MyApplication.getApplication().getFilesDir().getAbsolutePath());
        if (!file.exists()) {
            file.mkdirs();
        }
        MyLogger.log("Activity_VerticalHomeOrder2D", "录音保存目录：" + file.getAbsolutePath());
        audioRecordManager.setAudioSavePath(MyApplication.getApplication().getFilesDir().getAbsolutePath());
        // The tip popup and its three views live in this listener; initTipView creates them and
        // destroyTipView nulls them, so the other tip callbacks do nothing while mRecordWindow is
        // null.
        audioRecordManager.setAudioRecordListener(new IAudioRecordListener() {
            private PopupWindow mRecordWindow;
            private ImageView mStateIV;
            private TextView mStateTV;
            private TextView mTimerTV;

            @Override
            public void initTipView() {
                // Builds the full-screen recording tip from its layout.
                View view = View.inflate(activity, R.layout.popup_audio_wi_vo, null);
                mStateIV = (ImageView) view.findViewById(R.id.rc_audio_state_image);
                mStateTV = (TextView) view.findViewById(R.id.rc_audio_state_text);
                mTimerTV = (TextView) view.findViewById(R.id.rc_audio_timer);
                mRecordWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Shown centred over ll_content; made non-touchable so it takes no touches.
                mRecordWindow.showAtLocation(ll_content, Gravity.CENTER, 0, 0);
                mRecordWindow.setFocusable(true);
                mRecordWindow.setOutsideTouchable(false);
                mRecordWindow.setTouchable(false);
            }

            @Override
            public void setTimeoutTipView(int counter) {
                // Shows the recorder's counter value with the recording text and hides the volume
                // icon.
                if (mRecordWindow != null) {
                    // Each tip callback raises the music stream a hundred steps before changing
                    // the popup.
                    setVolumeUMute();
                    mStateIV.setVisibility(View.GONE);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
                    mTimerTV.setText(String.format("%s", counter));
                    mTimerTV.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void setRecordingTipView() {
                // Normal recording state: volume icon at its lowest level, recording text, timer
                // hidden.
                if (mRecordWindow != null) {
                    setVolumeUMute();
                    mStateIV.setVisibility(View.VISIBLE);
                    mStateIV.setImageResource(R.drawable.ic_volume_1);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
                    mTimerTV.setVisibility(View.GONE);
                }
            }

            @Override
            public void setAudioShortTipView() {
                // Too-short recording: warning icon and short-recording text.
                if (mRecordWindow != null) {
                    setVolumeUMute();
                    mStateIV.setImageResource(R.drawable.ic_volume_wraning);
                    mStateTV.setText(R.string.voice_short);
                }
            }

            @Override
            public void setCancelTipView() {
                // Cancel state shown while the finger is outside the button, per isCancelled.
                if (mRecordWindow != null) {
                    setVolumeUMute();
                    mTimerTV.setVisibility(View.GONE);
                    mStateIV.setVisibility(View.VISIBLE);
                    mStateIV.setImageResource(R.drawable.ic_volume_cancel);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_cancel);
                    mStateTV.setBackgroundResource(R.drawable.corner_voice_style);
                }
            }

            @Override
            public void destroyTipView() {
                // Dismisses and drops the popup and its views so a later initTipView builds new
                // ones.
                if (mRecordWindow != null) {
                    setVolumeUMute();
                    mRecordWindow.dismiss();
                    mRecordWindow = null;
                    mStateIV = null;
                    mStateTV = null;
                    mTimerTV = null;
                }
                // Unlocks the drawer even when there was no popup, matching the lock taken on
                // touch down.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onStartRecord() {
                MyLogger.log("Activity_VerticalHomeOrder2D", "开始录音");
                // Music is lowered while recording so playback does not mix into the microphone.
                setVolumeMute();
            }

            @Override
            public void onFinish(Uri audioPath, int duration) {
                // Unlocks the drawer and raises the volume, then uploads only if the recorded file
                // exists.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                setVolumeUMute();
                File mAudioFile = new File(audioPath.getPath());
                if (mAudioFile.exists()) {
                    MyLogger.log("Activity_VerticalHomeOrder2D", "录音结束 " + mAudioFile.getAbsolutePath());
                    // Multipart upload with no-cache and encryption-token headers, the JWT, the
                    // file and a data field; timestamp is in seconds, e.g. 12345678 ms gives
                    // 12345.
                    RequestParams params = new RequestParams();
                    params.addHeader("Cache-Control", "no-cache");
                    params.addHeader("encryptionToken", Util_AES.getHeaderEncryptionToken());
                    params.addBodyParameter("token_jwt", beanUser.getString("token_jwt"));
                    params.addBodyParameter("file", mAudioFile);
                    JSONObject content = new JSONObject();
                    // SP_setting_is_encrypt "YES" sends AES-encoded data with type encrypt; any
                    // other value sends plain JSON with type plain.
                    if ("YES".equals(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_encrypt", "NO"))) {
                        content.put("timestamp", System.currentTimeMillis() / 1000);
                        content.put("user_id", beanUser.getString("id"));
                        params.addBodyParameter("data", Util_AES.encode(content.toJSONString()));
                        params.addBodyParameter("type", "encrypt");
                    } else {
                        content.put("timestamp", System.currentTimeMillis() / 1000);
                        content.put("user_id", beanUser.getString("id"));
                        params.addBodyParameter("data", content.toJSONString());
                        params.addBodyParameter("type", "plain");
                    }
                    String request_base = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "");
                    HttpService.post_request_param(request_base + "api/sendTalkIeMessage.do", params, new IRequestCallBack() {
                        @Override
                        public void onSuccess(String message, String data) {
                            // The file is deleted after success and after failure, so recordings
                            // do not pile up.
                            mAudioFile.delete();
                        }

                        @Override
                        public void onFailure(String error) {
                            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                            mAudioFile.delete();
                        }
                    });
                }
            }

            @Override
            public void onAudioDBChanged(int db) {
                // Integer division buckets the level by fives: 0 to 4 gives icon 1, 5 to 9 icon 2,
                // up to 35 to 39 icon 8; 40 and above also give icon 8. Values from -4 to 0 land
                // in case 0 as division truncates toward zero.
                switch (db / 5) {
                    case 0:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.drawable.ic_volume_1);
                        }
                        break;
                    case 1:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.drawable.ic_volume_2);
                        }
                        break;
                    case 2:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.drawable.ic_volume_3);
                        }
                        break;
                    case 3:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.drawable.ic_volume_4);
                        }
                        break;
                    case 4:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.drawable.ic_volume_5);
                        }
                        break;
                    case 5:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.drawable.ic_volume_6);
                        }
                        break;
                    case 6:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.drawable.ic_volume_7);
                        }
                        break;
                    case 7:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.drawable.ic_volume_8);
                        }
                        break;
                    default:
                        if (mStateIV != null) {
                            mStateIV.setImageResource(R.drawable.ic_volume_8);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Lowers the music stream one step a hundred times without sound or vibration feedback, which
     * reaches its lowest index unless the stream has more than a hundred steps.
     */
    private void setVolumeMute() {
        for (int i = 0; i < 100; i++) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    /**
     * Raises the music stream a hundred steps, so it ends at its maximum, not at the level it had
     * before muting.
     */
    private void setVolumeUMute() {
        for (int i = 0; i < 100; i++) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    /**
     * 判断touch范围
     */
    private boolean isCancelled(View view, MotionEvent event) {
        // Cancelled when the finger leaves the button's horizontal span or rises more than 40 px
        // above its top: for a button at x 100, y 500, width 80, rawX 90 or rawY 455 cancel, rawY
        // 470 does not. There is no limit below the button.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        if (event.getRawX() < location[0]
                || event.getRawX() > location[0] + view.getWidth()
                || event.getRawY() < location[1] - 40) {
            return true;
        }
        return false;
    }

    /*最新订单 标记位置*/
    private PopupWindow mPopupWindow = new PopupWindow();

    /**
     * Takes the driver position from the order's user_latitude and user_longitude strings; callers
     * check beforehand that they are present and not -1.
     */
    public void addMarkerDriver(JSONObject currentOrderJson, boolean is_move) {
        LatLng nowLatLng = new LatLng(Double.parseDouble(currentOrderJson.getString("user_latitude")), Double.parseDouble(currentOrderJson.getString("user_longitude")));
        if (markerOrderDriver != null) {
            // An exactly equal position returns before the visibility and camera steps, so a
            // marker hidden by clearAllMarkerOrder stays hidden.
            if (markerOrderDriver.getPosition().getLatitude() == nowLatLng.getLatitude()
                    && markerOrderDriver.getPosition().getLongitude() == nowLatLng.getLongitude()) {
                MyLogger.log("Activity_VerticalHomeOrder2D", "addMarkerDriver addMarkerDriver:位置完全相同");
                return;
            } else {//位置变化 重置图标
                // A moved driver gets a fresh plate label.
                markerOrderDriver.setIcon(getBitmapDescriptor(currentOrderJson.getString("user_carlicense"), Color.BLACK, 14));
                markerOrderDriver.setPosition(nowLatLng);
            }
        } else {
            // Anchor 0.5, 1 puts the bubble's bottom centre on the coordinate.
            markerOrderDriver = tencentMap.addMarker(new MarkerOptions().position(nowLatLng)
                    .icon(getBitmapDescriptor(currentOrderJson.getString("user_carlicense"), Color.BLACK, 14))
                    .anchor(0.5f, 1));//标注在地图上的尖尖角点
        }
        if (markerOrderDriver != null) {
            markerOrderDriver.setVisible(true);
            // Draws the driver above the other overlays.
            markerOrderDriver.set2Top();
        }
        if (is_move) {
            // Centres on the driver while keeping the current zoom.
            tencentMap.moveCamera(CameraUpdateFactory.newLatLngZoom(nowLatLng, tencentMap.getZoomLevel()));
        }
    }

    /*乘客位置 地图标记*/
    public void addMarkerPassenger(JSONObject currentOrderJson, boolean is_move) {
        // Passenger position comes from the order's coordinate strings; callers check that they
        // are present and not -1.
        LatLng nowLatLng = new LatLng(Double.parseDouble(currentOrderJson.getString("passenger_latitude")), Double.parseDouble(currentOrderJson.getString("passenger_longitude")));
		/*扩散圆点*/
        if (markerOrderPassengerCircle != null) {
            // An exactly equal circle centre shows the existing marker and circle again and
            // returns early, which skips the camera move.
            if (markerOrderPassengerCircle.getCenter().getLatitude() == nowLatLng.getLatitude()
                    && markerOrderPassengerCircle.getCenter().getLongitude() == nowLatLng.getLongitude()) {
                MyLogger.log("Activity_VerticalHomeOrder2D", "addMarkerPassenger addMarkerPassenger:位置完全相同");
                if (markerOrderPassenger != null) {
                    markerOrderPassenger.setVisible(true);
                }
                markerOrderPassengerCircle.setVisible(true);
                return;
            } else {
                // is_outer 1 gives a radius of 5000, anything else 500, both for a moved circle
                // and a new one.
                if (currentOrderJson.getIntValue("is_outer") == 1) {
                    markerOrderPassengerCircle.setCenter(nowLatLng);//设置扩散圆点中心
                    markerOrderPassengerCircle.setRadius(5000);//设置扩散圆点半径
                } else {
                    markerOrderPassengerCircle.setCenter(nowLatLng);//设置扩散圆点中心
                    markerOrderPassengerCircle.setRadius(500);//设置扩散圆点半径
                }
            }
        } else {
            if (currentOrderJson.getIntValue("is_outer") == 1) {
                // First use creates the circle with a fill colour, a blue outline and a stroke
                // width of 3.
                markerOrderPassengerCircle = tencentMap.addCircle(new CircleOptions()
                        .center(nowLatLng)//设置扩散圆点中心
                        .radius(5000)//设置扩散圆点半径
                        .fillColor(0x33FF0000)//填充色
                        .strokeColor(Color.BLUE)//边线色
                        .strokeWidth(3));//边线宽度
            } else {
                markerOrderPassengerCircle = tencentMap.addCircle(new CircleOptions()
                        .center(nowLatLng)//设置扩散圆点中心
                        .radius(500)//设置扩散圆点半径
                        .fillColor(0x33FF0000)//填充色
                        .strokeColor(Color.BLUE)//边线色
                        .strokeWidth(3));//边线宽度
            }
        }
        /*显示乘客*/
        if (markerOrderPassenger != null) {
            // The passenger marker always shows the same label, so only its position changes.
            markerOrderPassenger.setPosition(nowLatLng);
        } else {
            markerOrderPassenger = tencentMap.addMarker(new MarkerOptions()
                    .position(nowLatLng)
                    .icon(getBitmapDescriptor("乘客", Color.BLACK, 14))
                    .anchor(0.5f, 1));    //标注在地图上的尖尖角点
        }
        // Marker and circle are shown together and the marker is raised above the others.
        if (markerOrderPassenger != null) {
            markerOrderPassenger.setVisible(true);
            markerOrderPassenger.set2Top();
            markerOrderPassengerCircle.setVisible(true);
        }
        // Centres on the passenger with the current zoom when asked.
        if (is_move) {
            tencentMap.moveCamera(CameraUpdateFactory.newLatLngZoom(nowLatLng, tencentMap.getZoomLevel()));
        }
    }

    /*清除所有订单位置标记*/
    public void clearAllMarkerOrder() {
        // Hides rather than removes, so the add methods can move and show the same objects again.
        if (markerOrderDriver != null) {
            markerOrderDriver.setVisible(false);
        }
        if (markerOrderPassenger != null) {
            markerOrderPassenger.setVisible(false);
        }
        if (markerOrderPassengerCircle != null) {
            markerOrderPassengerCircle.setVisible(false);
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh refetches the whole list.
        initData();
    }

    /*刷新订单数据*/
    public JSONArray replaceOrderArray(JSONArray orderArray, JSONObject jsonOrder) {
        // An empty or null list gives a new empty array, so callers must use the return value; a
        // null update leaves the list unchanged.
        if (orderArray == null || orderArray.size() == 0) return new JSONArray();
        if (jsonOrder == null) return orderArray;
        for (int i = 0; i < orderArray.size(); i++) {
            // Every entry whose id matches takes each key of the update, stored as a string, e.g.
            // {id 5, state 1} with update {id 5, state 2, user_id 9} becomes {id "5", state "2",
            // user_id "9"}; keys not in the update keep their values.
            if (orderArray.getJSONObject(i).getLongValue("id") == jsonOrder.getLongValue("id")) {
                for (String key : jsonOrder.keySet()) {
                    MyLogger.log("key:" + key + "     value:" + jsonOrder.getString(key));
                    orderArray.getJSONObject(i).put(key, jsonOrder.getString(key));
                }
            }
        }
        return orderArray;
    }
}
