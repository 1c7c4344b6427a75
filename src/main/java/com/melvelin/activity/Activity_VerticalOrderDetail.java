/*
 * Shows the details of one finished order. The activity reads the order id and the viewer's
 * coordinates from the intent, then posts the id to a detail endpoint. A main-thread Handler takes
 * the JSON reply, fills the text panel, draws passenger and driver markers on a Tencent map, and
 * wires up the play and complaint buttons. onCreate must build the views and the map before it
 * sends the request, because the handler writes to them. One MediaPlayer field is shared by
 * playback, its completion and error callbacks, and onPause; each of these releases the player and
 * nulls the field, and isPaused stops queued playback from creating a new player once the screen
 * is paused.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.system.jni.webrtc.Mp3PlayerWithDenoise;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.melvelin.application.MyApplication;
import com.melvelin.application.ZAllAlert;
import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.common.CommonUtils;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.SoundPoolUtils;
import com.melvelin.utils.Util_Distribution;
import com.melvelin.utils.Util_Double;
import com.melvelin.utils.Utils_Date;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.ToastView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Activity_VerticalOrderDetail extends BaseActivity {
    private static final String tag = "Activity_VerticalOrderDetail";
    /**
     * Parsed once, when the activity is constructed, from the JSON stored under SP_user. Its id is
     * later compared with the order's user_id to choose which complaint dialog the complaint
     * button opens.
     */
    private JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));     //登陆用户信息
    private Activity activity = this;

    /**
     * Base URL read once at construction. Each voice file path from the order is appended to it,
     * so a relative path such as "x.mp3" becomes that base followed by "x.mp3".
     */
    private String APK_CONF_VOICE_URL = Utils_SharedPreferences.getPreferences().getString("APK_CONF_VOICE_URL", "");
    private TencentMap tencentMap;
    /**
     * Collects every marker the handler adds: the passenger marker and the driver markers. Its
     * size decides how the camera is framed after loading.
     */
    private List<Marker> markerList;
    private MapView mapView = null;
    /**
     * The viewer's own position, taken from the intent extras (0.0 when an extra is absent). It is
     * passed unchanged to the complaint alert.
     */
    private double who_user_latitude = 0.0;
    private double who_user_longitude = 0.0;
    private TextView tv_location;
    private FloatingActionButton bt_play;
    private FloatingActionButton bt_despire;
    private MediaPlayer mPlayerVoiceHistory;//记录播放器
    /**
     * Set in onPause and cleared in onResume. The playback runnables check it on the UI thread, so
     * a request that arrives after the screen is paused creates no player.
     */
    private boolean isPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the content draw behind the status bar. The STABLE flag keeps the insets from
        // changing when the system bars show or hide.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_vertical_order_detail);
        who_user_latitude = getIntent().getDoubleExtra("who_user_latitude", 0.0D);
        who_user_longitude = getIntent().getDoubleExtra("who_user_longitude", 0.0D);
        // Must exist before initData, because the response handler appends to it and then reads
        // its size.
        markerList = new ArrayList<>();
        initViews();
        map_init(savedInstanceState);
        // A missing order_id extra falls back to 0, and that value is still posted to the server.
        initData(getIntent().getLongExtra("order_id", 0L));
    }

    public void initViews() {
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        tv_location = findViewById(R.id.tv_location);
        bt_play = findViewById(R.id.bt_play);
        bt_despire = findViewById(R.id.bt_despire);
    }

    /**
     * Gets the map from the layout's MapView and configures it once; the null check keeps a second
     * call from repeating the setup. The zoom buttons and marker taps are wired here, so they work
     * before any order data arrives.
     */
    private void map_init(Bundle savedInstanceState) {
        mapView = findViewById(R.id.right_map);
        if (tencentMap == null) {
            tencentMap = mapView.getMap();

            tencentMap.getUiSettings().setLogoPosition(0);//设置logo位置
            tencentMap.setTrafficEnabled(false);
            tencentMap.setBuilding3dEffectEnable(false);
            tencentMap.getUiSettings().setZoomGesturesEnabled(true);
            tencentMap.getUiSettings().setTiltGesturesEnabled(false);
            tencentMap.getUiSettings().setRotateGesturesEnabled(false);
            tencentMap.setMapStyle(1);
            findViewById(R.id.bt_map_zoom_in).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tencentMap.moveCamera(CameraUpdateFactory.zoomIn());
                }
            });
            findViewById(R.id.bt_map_zoom_out).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tencentMap.moveCamera(CameraUpdateFactory.zoomOut());
                }
            });
            // Returning true consumes the tap, so a toast of the marker's title is the only
            // visible reaction. Titles are set by the handler: the passenger label, or a car
            // licence followed by its distance.
            tencentMap.setOnMarkerClickListener(new TencentMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    Toast.makeText(activity, marker.getTitle(), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Forwarded to the MapView so it frees its resources together with the activity.
        mapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records in shared preferences that the app is in the foreground and that this screen was
        // the last one shown. onPause writes "0" back to the running flag.
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "1");
        Utils_SharedPreferences.putItem(activity, "SP_last_running_activity", tag);
        mapView.onResume();
        isPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "0");
        // Pausing the map and releasing the player here stops any playback as soon as the screen
        // leaves the foreground.
        mapView.onPause();
        isPaused = true;
        if (null != mPlayerVoiceHistory) {
            mPlayerVoiceHistory.reset();
            mPlayerVoiceHistory.release();
            mPlayerVoiceHistory = null;
        }
    }

    //播放程序 录音文件
    public void playVoiceHistory(final String str) {
        // The setting is stored as a string and parsed here. Only the value 1 turns on the
        // denoising player.
        int SP_setting_is_webrtc = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_webrtc", "0"));
        // The denoising player is used only when all four checks pass: the setting is 1, the
        // device runs API 23 or later, the path does not contain "/FILE_VOICE/", and the path ends
        // in ".mp3". Any other case goes straight to the MediaPlayer branch below.
        if (SP_setting_is_webrtc == 1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M//大于等于6.0
                && !str.contains("/FILE_VOICE/")
                && str.endsWith(".mp3")
        ) {
            // A new denoising player is created on each call. It streams the same base URL plus
            // relative path that the fallback branch would use.
            Mp3PlayerWithDenoise mp3Player = new Mp3PlayerWithDenoise(activity);
            mp3Player.setListener(new Mp3PlayerWithDenoise.PlaybackListener() {
                @Override
                public void onPlaybackFinished() {

                }

                @Override
                public void onUnSupport() {
                    String path = APK_CONF_VOICE_URL + str;
                    MyLogger.log(tag, "playVoiceHistory 文件：" + str);
                    MyLogger.log(tag, "playVoiceHistory 路径：" + path);
                    // Player work runs on the UI thread, so every read and write of
                    // mPlayerVoiceHistory and isPaused happens on one thread.
                    activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    if (isPaused) {
                        return;
                    }
                    // Releases any earlier player before a new one is created, so a second tap
                    // replaces the current playback instead of running two players at once.
                    if (null != mPlayerVoiceHistory) {
                        mPlayerVoiceHistory.reset();
                        mPlayerVoiceHistory.release();
                        mPlayerVoiceHistory = null;
                    }
                    mPlayerVoiceHistory = new MediaPlayer();
                    try {
                        mPlayerVoiceHistory.setDataSource(activity, Uri.parse(path));
                        mPlayerVoiceHistory.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        mPlayerVoiceHistory.prepareAsync();
                        // Listeners are attached after prepareAsync(). Returning false makes MediaPlayer
                        // also call the completion listener, which releases the player after an
                        // error.
                        mPlayerVoiceHistory.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                // Plays sound-pool entry 6 as an audible error cue. Cleanup of the
                                // player happens in the completion listener.
                                SoundPoolUtils.playSoundPool(MyApplication.getApplication().getApplicationContext(), 6);
                                return false;
                            }
                        });
                        mPlayerVoiceHistory.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if (null != mPlayerVoiceHistory) {
                                    mPlayerVoiceHistory.reset();
                                    mPlayerVoiceHistory.release();
                                    mPlayerVoiceHistory = null;
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (null != mPlayerVoiceHistory) {
                            mPlayerVoiceHistory.reset();
                            mPlayerVoiceHistory.release();
                            mPlayerVoiceHistory = null;
                        }
                    }
                    }
                    });
                }
            });
            mp3Player.playFromUrl(APK_CONF_VOICE_URL + str);
        } else {
            // The fallback branch, used when the denoising player is not chosen. It builds the URL
            // the same way and runs the same release-then-create sequence on the UI thread.
            String path = APK_CONF_VOICE_URL + str;
            MyLogger.log(tag, "playVoiceHistory 文件：" + str);
            MyLogger.log(tag, "playVoiceHistory 路径：" + path);
            activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            if (isPaused) {
                return;
            }
            if (null != mPlayerVoiceHistory) {
                mPlayerVoiceHistory.reset();
                mPlayerVoiceHistory.release();
                mPlayerVoiceHistory = null;
            }
            mPlayerVoiceHistory = new MediaPlayer();
            try {
                mPlayerVoiceHistory.setDataSource(activity, Uri.parse(path));
                mPlayerVoiceHistory.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                // Preparation is asynchronous; start happens in onPrepared. onPause may release
                // the player before that callback ever fires.
                mPlayerVoiceHistory.prepareAsync();
                mPlayerVoiceHistory.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        SoundPoolUtils.playSoundPool(MyApplication.getApplication().getApplicationContext(), 6);
                        // Returning false hands the error on to the completion listener, which
                        // releases the player and clears the field.
                        return false;
                    }
                });
                mPlayerVoiceHistory.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (null != mPlayerVoiceHistory) {
                            mPlayerVoiceHistory.reset();
                            mPlayerVoiceHistory.release();
                            mPlayerVoiceHistory = null;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                if (null != mPlayerVoiceHistory) {
                    mPlayerVoiceHistory.reset();
                    mPlayerVoiceHistory.release();
                    mPlayerVoiceHistory = null;
                }
            }
            }
            });
        }
    }

    //自定义标记 包括车牌号
    protected BitmapDescriptor getBitmapDescriptorOrder(String car, int color) {
        // Builds a bubble TextView with the given label and color at 12sp.
        // BitmapDescriptorFactory.fromView then renders it into the icon image for a map marker.
        // The view is never added to a window; it only serves as a drawing source.
        TextView txt_car_id = new TextView(activity);
        txt_car_id.setText(car);
        txt_car_id.setBackgroundResource(R.drawable.custom_info_bubble);
        txt_car_id.setTextColor(color);
        txt_car_id.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        txt_car_id.setLayoutParams(params);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(txt_car_id);
        return bitmapDescriptor;
    }

    public void initData(long order_id) {
        // The endpoint is the base URL stored under SP_choose_base_url plus a fixed path. An empty
        // preference leaves only that relative path.
        String url = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/getFinishOrderDetail.do";
        // The double-brace form builds the request body as an anonymous JSONObject subclass
        // holding only order_id.
        HttpService.post(url, new JSONObject() {{
            put("order_id", order_id);
        }}, new IRequestCallBack() {
            @Override
            public void onSuccess(String url, String result) {
                // The raw response string goes to the Handler, so parsing and all view and map
                // updates happen on the main thread. The handler does not check message.what.
                Message message = Message.obtain();
                message.what = 1;
                message.obj = result;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(String msg) {
                // An empty failure message shows nothing; any other message is shown as a short
                // toast.
                if (!"".equals(msg)) {
                    ToastView.showShort(activity, msg);
                }
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String result = (String) msg.obj;
            // The whole detail screen comes from this one object. Every text field, coordinate and
            // voice path below is read from it.
            final JSONObject beanOrder = JSONObject.parseObject(result);
            MyLogger.log("订单详情：" + beanOrder.toJSONString());

            HashMap<String, String> hashMap = Util_Distribution.showFinishOrderDistanceStr(beanOrder);

            int SP_order_type = beanOrder.getIntValue("order_type");
            // order_type values 1, 2 and 3 each map to a fixed label. Any other value, including
            // an absent key (which reads as 0), gives an empty label.
            String order_type_name = (SP_order_type == 1 ? "电话订单" : (SP_order_type == 2 ? "公众号" : (SP_order_type == 3 ? "小程序" : "")));
            String distance_seckill_order = hashMap.get("distance_seckill_order");


            tv_location.setText("\n"
                    + "系统单号：" + beanOrder.getLong("id") + "\n"
                    + "当日单号：" + beanOrder.getIntValue("serialnumber") + "\n\n"
                    + "订单类型：" + order_type_name + (beanOrder.getIntValue("is_outer") == 1 ? "【城外订单】" : "") + "\n"
                    + "接单时差：" + "听单后 " + beanOrder.getIntValue("user_time_cha")  + " 秒接单" + "\n\n"
                    + "创建时间：" + Utils_Date.getCurrentDateTime(beanOrder.getLongValue("time_create") * 1000) + "\n"
                    + "定位时间：" + Utils_Date.getCurrentDateTime(beanOrder.getLongValue("user_time_location") * 1000) + "\n"
                    + "接单时间：" + Utils_Date.getCurrentDateTime(beanOrder.getLongValue("time_accept") * 1000) + "\n\n"
                    + "接单车辆：" + beanOrder.getString("user_carlicense") + "\n"
                    + "接单距离：" + distance_seckill_order
                    + "\n\n"
                    + (beanOrder.containsKey("passenger_location") ? "乘客位置：" + beanOrder.getString("passenger_location") + "" : "") + "");

            // A value of -1 in either passenger coordinate skips both the circle and the passenger
            // marker.
            if (!(beanOrder.getDoubleValue("passenger_latitude") == -1 || beanOrder.getDoubleValue("passenger_longitude") == -1)) {
                // Outer-city orders get a circle of 5000 m around the passenger; all other orders
                // get 500 m. Both circles use the same fill and stroke.
                if (beanOrder.getIntValue("is_outer") == 1) {
                    // The coordinates are parsed from their string form rather than taken from the
                    // getDoubleValue results used in the check above.
                    LatLng tencent_location = new LatLng(Double.valueOf(beanOrder.getString("passenger_latitude")), Double.valueOf(beanOrder.getString("passenger_longitude")));
                    tencentMap.addCircle(new CircleOptions()
                            .center(tencent_location)
                            .radius(5000)//图形半径（单位：米）
                            .fillColor(0x33ff0000)
                            .strokeColor(0xff0000ff)
                            .strokeWidth(1f));
                } else {
                    LatLng tencent_location = new LatLng(Double.valueOf(beanOrder.getString("passenger_latitude")), Double.valueOf(beanOrder.getString("passenger_longitude")));
                    tencentMap.addCircle(new CircleOptions()
                            .center(tencent_location)
                            .radius(500)//图形半径（单位：米）
                            .fillColor(0x33ff0000)
                            .strokeColor(0xff0000ff)
                            .strokeWidth(1f));
                }
                LatLng tencent_location = new LatLng(Double.valueOf(beanOrder.getString("passenger_latitude")), Double.valueOf(beanOrder.getString("passenger_longitude")));
                Marker marker_passenger_custom = tencentMap.addMarker(new MarkerOptions()
                        .position(tencent_location)
                        .icon(getBitmapDescriptorOrder("乘客", 0xff000000))
                        .anchor(0.5f, 1.0f));
                marker_passenger_custom.setTitle("乘客");
                markerList.add(marker_passenger_custom);
            }

            // When the order carries an orderDistance array with at least one entry, every entry
            // gets a marker with its car licence and formatted distance. Otherwise only the
            // accepting car is plotted from the order's own coordinates.
            if (beanOrder.containsKey("orderDistance") && beanOrder.getJSONArray("orderDistance").size() > 0) {
                JSONArray array = beanOrder.getJSONArray("orderDistance");
                for (int i=0; i<array.size(); i++) {
                    JSONObject bean = array.getJSONObject(i);
                    LatLng tencent_location = new LatLng(Double.valueOf(bean.getString("user_latitude")), Double.valueOf(bean.getString("user_longitude")));
                    Marker marker_item = tencentMap.addMarker(new MarkerOptions()
                            .position(tencent_location)
                            .icon(getBitmapDescriptorOrder(bean.getString("user_carlicense"), 0xff000000))
                            .anchor(0.5f, 1.0f));
                    marker_item.setTitle(bean.getString("user_carlicense") + " 距离 " + Util_Double.util_double(bean.getDoubleValue("distance_seckill_order")) + "米");
                    markerList.add(marker_item);
                }
            } else {
                // The single-car fallback is drawn only when neither user coordinate is -1.
                if (beanOrder.getDoubleValue("user_latitude") != -1 && beanOrder.getDoubleValue("user_longitude") != -1) {
                    LatLng tencent_location = new LatLng(Double.valueOf(beanOrder.getString("user_latitude")), Double.valueOf(beanOrder.getString("user_longitude")));
                    Marker marker_item = tencentMap.addMarker(new MarkerOptions()
                            .position(tencent_location)
                            .icon(getBitmapDescriptorOrder(beanOrder.getString("user_carlicense"), 0xff000000))
                            .anchor(0.5f, 1.0f));
                    marker_item.setTitle(beanOrder.getString("user_carlicense") + " 距离 " + Util_Double.util_double(beanOrder.getDoubleValue("distance_seckill_order")) + "米");
                    markerList.add(marker_item);
                }
            }

            // Every collected marker is added to the bounds builder, but bounds are built only
            // when there are at least two points.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i < markerList.size(); i++) {
                builder.include(markerList.get(i).getPosition());
            }
            // Two or more markers are fitted into view with 100 padding on each side. A single
            // marker centres the camera at zoom 14.2. With no markers the camera does not move.
            if (markerList.size() > 1) {
                LatLngBounds bounds = builder.build();
                tencentMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100)); // 第二个参数为四周留空宽度
            } else if (!markerList.isEmpty()) {
                tencentMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerList.get(0).getPosition(), 14.2f));
            }

            // This listener is attached only after the details arrive. Until then the play button
            // has no listener, and tapping it does nothing.
            bt_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle("");
                    alertDialog.setIcon(R.drawable.ic_launcher);
                    // Item 0 plays the recording; item 1 deletes the local copy of this order's
                    // voice file from the app's files directory.
                    String[] items = {"播放录音", "重置该单语音播报"};
                    alertDialog.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: {
                                    Toast.makeText(activity, "播放录音", Toast.LENGTH_SHORT).show();
                                    // playVoiceHistory is started off the main thread; the
                                    // player itself is prepared on the main thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String filepath = beanOrder.getString("voicefile");
                                            playVoiceHistory(filepath);
                                        }
                                    }).start();
                                    break;
                                }
                                case 1: {
                                    try {
                                        String voicefile = beanOrder.getString("voicefile");
                                        // The local file name is the third segment of the
                                        // voicefile path split on "/". For example, "a/b/c.mp3"
                                        // gives "c.mp3", and "/x/y.mp3" gives "y.mp3" because the
                                        // leading slash yields an empty first segment. A path with
                                        // fewer segments throws, and the catch below shows no
                                        // toast.
                                        String path = activity.getFilesDir().getAbsolutePath() + "/" + voicefile.split("\\/")[2];
                                        File file = new File(path);
                                        // The success toast is shown whenever the file existed
                                        // before the delete call. A missing file shows the "not
                                        // needed" toast instead.
                                        if (file.exists()) {
                                            file.delete();
                                            ToastView.showShort(activity, "操作成功");
                                        } else {
                                            ToastView.showShort(activity, "该订单无需此操作");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                    });
                    alertDialog.setIcon(R.drawable.ic_launcher);
                    alertDialog.create().show();
                }
            });

            bt_despire.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the logged-in user is the one who accepted this order, this click
                    // installs a new listener and opens CommonUtils.showAlert_OrderItemDespire at
                    // once. Any other user gets the complaint alert at once,
                    // with the coordinates passed in through the intent.
                    if (beanUser.getLongValue("id") == beanOrder.getLongValue("user_id")) {
                        // After the first matching click, later clicks skip the id comparison and
                        // open the same order alert directly.
                        bt_despire.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonUtils.showAlert_OrderItemDespire(activity, beanOrder);
                            }
                        });
                        CommonUtils.showAlert_OrderItemDespire(activity, beanOrder);
                    } else {
                        // The viewer coordinates passed here are the intent extras read in
                        // onCreate, so they are 0.0 when the caller did not supply them.
                        ZAllAlert.showAlert_Despire(activity, "点此投诉司机 " + beanOrder.getString("user_carlicense"), beanOrder, beanUser, who_user_latitude, who_user_longitude);
                    }
                }
            });
        }
    };
}
