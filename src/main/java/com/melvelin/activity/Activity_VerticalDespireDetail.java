/*
 * Shows one order record on a map and as text, with optional replay of its recorded voice note.
 * onCreate sets up the map and its zoom buttons, then requests the record whose id comes from the
 * intent. The response body is passed through a main-thread Handler, which places a vehicle marker
 * and, when present, a passenger marker with a 500 m circle, fits the camera and fills the text
 * view. The play button is wired only after data arrives; it starts a background thread that picks
 * either a denoising MP3 player or a plain MediaPlayer. The MediaPlayer field and the pause flag
 * are shared by that thread, the player callbacks and onPause, and are guarded by the activity's
 * monitor.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.system.jni.webrtc.Mp3PlayerWithDenoise;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.melvelin.application.MyApplication;
import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.SoundPoolUtils;
import com.melvelin.utils.Util_Distribution;
import com.melvelin.utils.Utils_Date;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.ToastView;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：使用tencentMap
 **/
public class Activity_VerticalDespireDetail extends BaseActivity {

    /**
     * onResume stores this string in shared preferences as the last running screen, so renaming it
     * changes the stored value.
     */
    private static final String tag = "Activity_VerticalDespireDetail";

    private JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
    private Activity activity = this;

    // 声音存放的根目录
    private String APK_CONF_VOICE_URL = Utils_SharedPreferences.getPreferences().getString("APK_CONF_VOICE_URL", "");

    private FloatingActionButton bt_play;

    private TextView tv_desc;

    private MapView mapView = null;
    private TencentMap tencentMap;

    /**
     * Holds every marker the detail handler places. Its size decides the camera move: more than
     * one marker fits the bounds, otherwise the camera zooms on the first. Its positions also feed
     * the bounds builder.
     */
    private List<Marker> markerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏状态栏透明化
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        setContentView(R.layout.activity_vertical_despire_my_detail);

        // Created before the request in initData so the handler always has a list to add to.
        markerList = new ArrayList<>();

        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        // 详情备注
        tv_desc = (TextView) findViewById(R.id.tv_desc);

        mapView = findViewById(R.id.right_map);

        // tencentMap is still null on a fresh onCreate, so this block runs once per activity
        // instance. The zoom buttons are wired here because their listeners use the map.
        if (tencentMap == null) {
            tencentMap = mapView.getMap();
            // 设置logo位置
            tencentMap.getUiSettings().setLogoPosition(0);
            // 地图上设置交通图
            tencentMap.setTrafficEnabled(false);
            // 3D楼块
            tencentMap.setBuilding3dEffectEnable(false);
            // 设置是否支持地图手势缩放操作
            tencentMap.getUiSettings().setZoomGesturesEnabled(true);
            // 设置是否支持地图手势倾斜操作
            tencentMap.getUiSettings().setTiltGesturesEnabled(false);
            // 设置是否支持旋转手势操作
            tencentMap.getUiSettings().setRotateGesturesEnabled(false);
            // 设置地图样式
            tencentMap.setMapStyle(1);
            // 绑定地图放大缩小事件
            findViewById(R.id.bt_map_zoom_in).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Zooms one step about the current camera with no animation; the zoom-out
                    // button below does the reverse.
                    tencentMap.moveCamera(CameraUpdateFactory.zoomIn());
                }
            });
            findViewById(R.id.bt_map_zoom_out).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tencentMap.moveCamera(CameraUpdateFactory.zoomOut());
                }
            });
        }

        // 加载详情
        long despire_id = getIntent().getLongExtra("despire_id",0);
        // A missing despire_id extra gives 0, which is still sent to the server, as the string
        // "0".
        initData(despire_id);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // 更新应用程序是否显示在前台
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "1");
        // 记录上一次运行的Activity的名称
        Utils_SharedPreferences.putItem(activity, "SP_last_running_activity", tag);
        // The map view needs the activity lifecycle forwarded to it; onPause and onDestroy do the
        // same.
        mapView.onResume();
        // Cleared here so a playback started after returning to the screen may create a player
        // again. onPause sets it under the lock.
        mVoicePaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 更新应用程序是否显示在前台
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "0");
        mapView.onPause();

        // Holding the activity monitor makes setting the flag and releasing the player one step
        // with respect to a background playVoiceHistory call. That call checks the flag under the
        // same lock before it builds a MediaPlayer, so none is created after this block finishes.
        synchronized (this) {
            mVoicePaused = true;
            if (mPlayerVoiceHistory != null) {
                // reset before release stops any playback or pending preparation. Setting the
                // field to null tells the completion listener and later calls that no player is
                // held.
                mPlayerVoiceHistory.reset();
                mPlayerVoiceHistory.release();
                mPlayerVoiceHistory = null;
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Posts the id as a string field to the selected base URL plus api/getDespireDetail.do. The
     * body is not parsed here; it is forwarded to handler as message 1.
     */
    public void initData(long despire_id) {
        // 请求详情数据
        String var_url = Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/getDespireDetail.do";
        // The double-brace block builds an anonymous JSONObject subclass whose initializer puts
        // the single field; despire_id can be used inside because it is effectively final.
        JSONObject jsonObjectParam = new JSONObject() {{
            put("despire_id", despire_id + "");
        }};

        HttpService.post(var_url, jsonObjectParam, new IRequestCallBack() {
            @Override
            public void onSuccess(String s, String bodyStr) {
                // Only a non-empty first argument forwards the body; with an empty one the
                // response is dropped without notice.
                if (!"".equals(s)) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    // The raw body string travels in msg.obj and is parsed on the handler's
                    // thread.
                    msg.obj = bodyStr;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(String s) {
                // Failure text is shown only when it is non-empty.
                if (!"".equals(s)) {
                    ToastView.showShort(Activity_VerticalDespireDetail.this.activity, s);
                }
            }
        });

    }

    /**
     * Built with the no-argument constructor while the activity is being constructed, so it is
     * bound to the main thread's looper. handleMessage therefore updates the map and views on the
     * UI thread, whichever thread delivered the HTTP callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what == 1 is handled; any other message is ignored.
            switch (msg.what) {
                case 1: {
                    // 解析详情数据
                    final JSONObject beanDespire = JSONObject.parseObject((String) msg.obj);

                    // The vehicle coordinates are read as strings and parsed with Double.valueOf.
                    // The marker label is the user_carlicense string.
                    com.tencent.tencentmap.mapsdk.maps.model.LatLng latLngCar = new com.tencent.tencentmap.mapsdk.maps.model.LatLng(Double.valueOf(beanDespire.getString("user_latitude")), Double.valueOf(beanDespire.getString("user_longitude")));
                    // Anchor (0.5, 1) puts the bubble's bottom centre on the coordinate, so the
                    // label sits just above the point.
                    markerList.add(tencentMap.addMarker(new com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions()
                            .position(latLngCar)
                            .icon(getBitmapDescriptorOrder(beanDespire.getString("user_carlicense"), Color.BLACK))
                            .anchor(0.5f, 1)));


                    // 有乘客位置
                    if (beanDespire.getDoubleValue("passenger_latitude") != -1 && beanDespire.getDoubleValue("passenger_longitude") != -1) {
                        // 乘客的位置
                        com.tencent.tencentmap.mapsdk.maps.model.LatLng latLngPassenger = new com.tencent.tencentmap.mapsdk.maps.model.LatLng(Double.valueOf(beanDespire.getString("passenger_latitude")), Double.valueOf(beanDespire.getString("passenger_longitude")));
                        // Added only when neither passenger coordinate is -1. In that case the
                        // list holds two markers and the camera fits both.
                        markerList.add(tencentMap.addMarker(new com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions()
                                .position(latLngPassenger)
                                .icon(getBitmapDescriptorOrder("乘客", Color.BLACK))
                                .anchor(0.5f, 1)));

                        // 乘客位置500m圈
                        com.tencent.tencentmap.mapsdk.maps.model.CircleOptions circle = new com.tencent.tencentmap.mapsdk.maps.model.CircleOptions().center(latLngPassenger)
                                .radius(500)
                                .fillColor(0x33ff0000)
                                .strokeColor(Color.BLUE)
                                .strokeWidth(1);
                        // The circle is drawn around the passenger but is not added to markerList,
                        // so it does not affect the camera bounds. The fill 0x33ff0000 is ARGB red
                        // at alpha 0x33, about 20% opaque.
                        tencentMap.addCircle(circle);
                    }

                    // Bounds are built from every marker position, but build is only called when
                    // there are at least two.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (int i = 0; i < markerList.size(); i++) {
                        builder.include(markerList.get(i).getPosition());
                    }

                    // Example: vehicle plus passenger gives size 2, so the camera animates to fit
                    // both with padding 15. The vehicle alone gives size 1, and the camera jumps
                    // to it at zoom 14.2.
                    if (markerList.size() > 1) {
                        // 地图缩放至合适位置
                        tencentMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 15));
                    } else {
                        tencentMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerList.get(0).getPosition(), 14.2f));
                    }

                    // 显示订单详情内容
                    String order_type = "";
                    // Codes 1, 2 and 3 map to labels; any other code leaves the type empty in the
                    // text.
                    switch (beanDespire.getIntValue("order_type")){
                        case 1:order_type = "电话订单";
                            break;
                        case 2:order_type = "公众号";
                            break;
                        case 3:order_type = "小程序";
                            break;
                    }
                    // Takes the distance_seckill_order entry from the map the helper builds from
                    // the whole record, and casts it to String.
                    String distance = (String) Util_Distribution.showFinishOrderDistanceStr(beanDespire).get("distance_seckill_order");
                    // Each timestamp is multiplied by 1000, treating the stored value as seconds
                    // and giving the milliseconds the date helper takes. When is_outer equals 1, a
                    // suffix is appended to the order type.
                    tv_desc.setText("\n" +
                            "系统单号：" + beanDespire.getLong("order_id")+"\n"+
                            "当日单号：" + beanDespire.getIntValue("serialnumber")+"\n\n"+
                            "订单类型：" + order_type + (beanDespire.getIntValue("is_outer")==1?"【城外订单】":"") + "\n" +
                            "接单时差：" + "听单后 " + beanDespire.getIntValue("user_time_cha") + " 秒接单" + "\n\n" +
                            "创建时间：" + Utils_Date.getCurrentDateTime(beanDespire.getLongValue("time_create")*1000) + "\n" +
                            "定位时间：" + Utils_Date.getCurrentDateTime(beanDespire.getLongValue("user_time_location")*1000) + "\n" +
                            "接单时间：" + Utils_Date.getCurrentDateTime(beanDespire.getLongValue("time_accept")*1000) + "\n\n" +
                            "接单时距离乘客：" + distance + "\n\n" +
                            "接单时间：" + Utils_Date.getCurrentDateTime(beanDespire.getLongValue("time_accept")*1000) + "\n" +
                            "锁定时间：" + Utils_Date.getCurrentDateTime(beanDespire.getLongValue("time_frozen")*1000) + "\n" +
                            "解锁时间：" + Utils_Date.getCurrentDateTime(beanDespire.getLongValue("time_unlock")*1000));

                    // 详情备注语音播放
                    bt_play = (FloatingActionButton) findViewById(R.id.bt_play);
                    //	播放录音
                    bt_play.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(activity, "播放录音", Toast.LENGTH_SHORT).show();
                            // Playback setup runs off the UI thread, and each click starts a new
                            // thread. In the MediaPlayer path, an earlier player is released
                            // before a new one is made.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // beanDespire is captured as final, so the button always plays
                                    // the voicefile of the record that wired it.
                                    playVoiceHistory(beanDespire.getString("voicefile"));
                                }
                            });
                            thread.start();

                        }
                    });

                }
            }
        }
    };

    // 历史版本-播放器
    private MediaPlayer mPlayerVoiceHistory;
    // 页面暂停期间不创建播放器
    private volatile boolean mVoicePaused;

    /**
     * 播放历史录音
     */
    public void playVoiceHistory(final String fileNameStr) {
        // The file name is appended to the stored root with no separator added, so the root must
        // already end where the name begins.
        final String voicePath = APK_CONF_VOICE_URL + fileNameStr;
        MyLogger.log(tag, "playVoiceHistory 文件：" + fileNameStr);
        MyLogger.log(tag, "playVoiceHistory 路径：" + voicePath);
        // 接口标记webrtc
        int isWebrtc = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("SP_setting_is_webrtc", "0"));

        /**
         * 当前是否需要web-rtc
         * 此值为1-使用Mp3PlayerWithDenoise，不支持时使用原来的MediaPlayer
         * 此值为0-使用MediaPlayer
         * 版本保护限制23以上的手机生效
         * /FILE_VOICE/路径中的文件或非mp3文件，强制使用MediaPlayer播放
         */
        if (isWebrtc == 1 && Build.VERSION.SDK_INT >= 23 && !fileNameStr.contains("/FILE_VOICE/") && fileNameStr.endsWith(".mp3")) {
            // Taken only when the webrtc setting is 1, the device runs API 23 or later, and the
            // name is an .mp3 outside /FILE_VOICE/. For example, setting 1 on API 26 with name
            // a.mp3 lands here, while /FILE_VOICE/a.mp3 or a.wav goes to the MediaPlayer branch.
            Mp3PlayerWithDenoise player = new Mp3PlayerWithDenoise(activity);
            // 播放网络录音
            player.setListener(new Mp3PlayerWithDenoise.PlaybackListener() {
                // Nothing needs releasing on a normal finish here, since this path holds no
                // MediaPlayer.
                @Override
                public void onPlaybackFinished() {

                }

                // 不支持使用原来的MediaPlayer
                @Override
                public void onUnSupport() {
                    // Falls back to a MediaPlayer when the denoising player reports the stream
                    // unsupported. The steps repeat the else branch below, with the same lock and
                    // pause check.
                    synchronized (Activity_VerticalDespireDetail.this) {
                    // Returns without building a player if the screen paused while the fallback
                    // was pending.
                    if (mVoicePaused) {
                        return;
                    }
                    try {
                        if (Activity_VerticalDespireDetail.this.mPlayerVoiceHistory != null) {
                            Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.reset();
                            Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.release();
                            Activity_VerticalDespireDetail.this.mPlayerVoiceHistory = null;
                        }
                        Activity_VerticalDespireDetail.this.mPlayerVoiceHistory = new MediaPlayer();
                        Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.setDataSource(MyApplication.getApplication().getApplicationContext(), Uri.parse(voicePath));
                        Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                // Starts only after asynchronous preparation ends, since
                                // prepareAsync returns before the data is ready.
                                mediaPlayer.start();
                            }
                        });

                        Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                                // 播放错误提示音
                                SoundPoolUtils.playSoundPool(MyApplication.getApplication().getApplicationContext(), 6);
                                // Returning false makes MediaPlayer call the completion listener
                                // next, and that listener releases the player.
                                return false;
                            }
                        });

                        Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer arg0) {
                                // The lock keeps this release from interleaving with onPause or
                                // with a new playVoiceHistory call replacing the field.
                                synchronized (Activity_VerticalDespireDetail.this) {
                                if (Activity_VerticalDespireDetail.this.mPlayerVoiceHistory != null) {
                                    Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.reset();
                                    Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.release();
                                    Activity_VerticalDespireDetail.this.mPlayerVoiceHistory = null;
                                }
                                }
                            }
                        });
                        Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If setDataSource or prepareAsync throws, the half-built player is
                        // released so the field does not keep it.
                        if (Activity_VerticalDespireDetail.this.mPlayerVoiceHistory != null) {
                            Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.reset();
                            Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.release();
                            Activity_VerticalDespireDetail.this.mPlayerVoiceHistory = null;
                        }
                    }
                    }
                }
            });
            // The listener is set before playFromUrl so an unsupported result can reach the
            // fallback.
            player.playFromUrl(voicePath);

        } else {
            // Plain MediaPlayer path, with the same steps and locking as the fallback above.
            synchronized (Activity_VerticalDespireDetail.this) {
            if (mVoicePaused) {
                return;
            }
            try {
                // Releases any player left from an earlier click before replacing it, so at most
                // one MediaPlayer is held through this field.
                if (Activity_VerticalDespireDetail.this.mPlayerVoiceHistory != null) {
                    Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.reset();
                    Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.release();
                    Activity_VerticalDespireDetail.this.mPlayerVoiceHistory = null;
                }
                Activity_VerticalDespireDetail.this.mPlayerVoiceHistory = new MediaPlayer();
                Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.setDataSource(MyApplication.getApplication().getApplicationContext(), Uri.parse(voicePath));
                Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                    }
                });

                Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        // 播放错误提示音
                        SoundPoolUtils.playSoundPool(MyApplication.getApplication().getApplicationContext(), 6);
                        return false;
                    }
                });

                Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        synchronized (Activity_VerticalDespireDetail.this) {
                        if (Activity_VerticalDespireDetail.this.mPlayerVoiceHistory != null) {
                            Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.reset();
                            Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.release();
                            Activity_VerticalDespireDetail.this.mPlayerVoiceHistory = null;
                        }
                        }
                    }
                });
                // prepareAsync returns at once; playback begins in onPrepared.
                Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                if (Activity_VerticalDespireDetail.this.mPlayerVoiceHistory != null) {
                    Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.reset();
                    Activity_VerticalDespireDetail.this.mPlayerVoiceHistory.release();
                    Activity_VerticalDespireDetail.this.mPlayerVoiceHistory = null;
                }
            }
            }
        }
    }

    /**
     * Renders a 12sp text label on the custom_info_bubble background into a marker icon. It is
     * used with the car license for the vehicle and with a fixed label for the passenger.
     */
    protected BitmapDescriptor getBitmapDescriptorOrder( String str, int color) {
        TextView view = new TextView(activity);
        view.setText(str);
        view.setBackgroundResource(R.drawable.custom_info_bubble);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(params);
        return BitmapDescriptorFactory.fromView(view);
    }

}
