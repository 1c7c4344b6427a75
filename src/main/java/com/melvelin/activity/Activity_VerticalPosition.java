/*
 * Shows a map centred on a point passed in the intent and marks that point, then asks the server
 * to reset positions and, 3 seconds after that succeeds, fetches position records and draws a
 * labelled bubble marker for each. Every fetch clears the map first, so both callbacks re-add the
 * centre marker. A marker tap passes the marker's JSON record through the handler to a dialog that
 * can dial the record's phone number. An optional search dialog re-runs the fetch with a plate
 * key. Lifecycle callbacks forward to the MapView, and the handler's pending work is dropped on
 * destroy.
 */
package com.melvelin.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdate;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.http.HttpService;
import com.melvelin.http.IRequestCallBack;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.ToastView;

public class Activity_VerticalPosition extends BaseActivity {
    /**
     * Made visible only when the search flag read at construction equals 1; its click listener is
     * attached either way.
     */
    private AppCompatImageView bt_search;

    /* 是否开启搜位 */
    private int APK_CONF_IS_OPEN_SEARCH_CAR = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_OPEN_SEARCH_CAR", "0"));
    /**
     * Outer-instance reference used inside the anonymous listeners and callbacks below.
     */
    private Activity_VerticalPosition activity = this;
    private JSONObject beanUser;

    private MapView mapView = null;
    private TencentMap tencentMap;
    /**
     * Holds the last array parsed by getUserPostion; its size is what the title count shows.
     */
    private JSONArray list;

    /* 司机所属区域的中心点 */
    private double driver_latitude = 0;
    /**
     * Set from the intent in onCreate and reused to re-add the centre marker after each
     * clearAllOverlays.
     */
    private double driver_longitude = 0;

    /**
     * Parses the stored "SP_user" JSON as the activity object is built, before onCreate runs.
     */
    public Activity_VerticalPosition() {
        super();
        beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
    }

    /**
     * 创建页面
     *
     * @param savedInstanceState 参数
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* 设置全屏 */
        final int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Lets the layout extend under the status bar while keeping insets stable.
        getWindow().getDecorView().setSystemUiVisibility(flag);
        setContentView(R.layout.activity_vertical_position);

        /* 返回事件监听 */
        this.findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        // 搜索事件监听
        bt_search = (AppCompatImageView) findViewById(R.id.bt_search);
        // 开启搜位
        if (APK_CONF_IS_OPEN_SEARCH_CAR == 1) {
            bt_search.setVisibility(View.VISIBLE);
        }

        bt_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(Activity_VerticalPosition.this);
                final View view = View.inflate(Activity_VerticalPosition.this, R.layout.dialog_search_user_position, null);
                builder.setView(view);

                final EditText et_add = view.findViewById(R.id.et_add);
                final TextView bt_confirm = view.findViewById(R.id.bt_confirm);

                final AlertDialog dialog = builder.create();
                dialog.show();
                bt_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The dialog closes before the input is checked, so an empty entry only
                        // produces a toast and sends no request.
                        dialog.dismiss();
                        final String searchKey = et_add.getText().toString().trim();
                        if (!"".equals(searchKey.trim())) {
                            // A non-empty key re-runs the fetch, which clears every marker and
                            // redraws only the matching records.
                            getUserPostion(searchKey);
                        } else {
                            Toast.makeText(Activity_VerticalPosition.this,"请输入车牌号",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        mapView = (MapView) findViewById(R.id.right_map);
        if (tencentMap == null) {
            // The map is set up once: traffic and 3D buildings off, pinch zoom on, tilt and rotate
            // gestures off.
            tencentMap = mapView.getMap();
            tencentMap.getUiSettings().setLogoPosition(0);
            tencentMap.getUiSettings().setLogoPosition(0);
            /* 关闭交通流量图层 */
            tencentMap.setTrafficEnabled(false);
            tencentMap.setBuilding3dEffectEnable(false);
            tencentMap.getUiSettings().setZoomGesturesEnabled(true);
            tencentMap.getUiSettings().setTiltGesturesEnabled(false);
            tencentMap.getUiSettings().setRotateGesturesEnabled(false);
            tencentMap.setMapStyle(1);
            /* 地图放大操作 */
            findViewById(R.id.bt_map_zoom_in).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Each tap moves the camera one zoom level in; the button below steps one
                    // level out.
                    tencentMap.moveCamera(CameraUpdateFactory.zoomIn());
                }
            });
            /* 地图缩小操作 */
            findViewById(R.id.bt_map_zoom_out).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    tencentMap.moveCamera(CameraUpdateFactory.zoomOut());
                }
            });
        }

        /* 获取区域中心点 */
        Intent intent = getIntent();
        // The centre arrives as string extras; a missing extra makes Double.valueOf throw
        // NullPointerException, and non-numeric text throws NumberFormatException.
        driver_latitude = Double.valueOf(intent.getStringExtra("driver_latitude"));
        driver_longitude = Double.valueOf(intent.getStringExtra("driver_longitude"));
        LatLng driver_latLng = new LatLng(driver_latitude, driver_longitude);

        // 个人位置点，覆盖物及覆盖物信息设置
        MarkerOptions driverMarkerOptions = new MarkerOptions();
        driverMarkerOptions.position(driver_latLng);
        driverMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
        driverMarkerOptions.visible(true);
        driverMarkerOptions.draggable(false);
        // This centre marker gets no tag, so tapping it yields a null record that the handler
        // ignores.
        tencentMap.addMarker(driverMarkerOptions);

        // 中心点
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(driver_latLng.getLatitude(), driver_latLng.getLongitude()), 14f);
        // Starts at zoom level 14 on the centre point.
        tencentMap.moveCamera(update);

        // Starts the chain reset, then a 3-second delay, then getUserPostion("").
        resetUserPosition();

        // 标注点击事件监听
        tencentMap.setOnMarkerClickListener(new TencentMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // User markers carry their JSON record as the tag; the centre marker returns null
                // here.
                final JSONObject beanUser = (JSONObject) marker.getTag();
                // 发送消息
                final Message msg = Message.obtain();
                msg.obj = beanUser;
                // The record goes through the handler, whose handleMessage opens the phone dialog.
                handler.sendMessage(msg);
                // Returning false leaves the map's default marker-click handling in place.
                return false;
            }
        });
    }

    /**
     * 消息获取
     */
    Handler handler = new Handler() {
        // Created while the activity object is built, so it is tied to that thread's looper; it
        // also runs the delayed fetch, and onDestroy clears both.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            JSONObject beanUser = (JSONObject) msg.obj;
            // 个人位置点没有用户信息
            if (beanUser == null) {
                // Null means the tapped marker was the centre marker.
                return;
            }

            MyLogger.log("beanUser:" + beanUser.toJSONString());

            showTelphoneDialog(beanUser);
        }
    };

    /**
     * 弹出对话框
      */
    public void showTelphoneDialog(final JSONObject beanUser) {
        // The dialog lists a single entry, so only which == 0 is handled below.
        final String[] strings = {"手机号：" + beanUser.getString("user_tel_car")};
        // 创建和构造第一个对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // 标题
        builder.setTitle(beanUser.getString("user_carlicense"));

        // 列表项
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case 0:
                        // Only a number exactly 11 characters long is dialled; any other length
                        // shows a toast.
                        if (beanUser.getString("user_tel_car").length() == 11) {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + beanUser.getString("user_tel_car")));
                            // Without CALL_PHONE permission this returns without dialling and
                            // without asking for the permission.
                            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            startActivity(intent);
                        } else {
                            Toast.makeText(activity, "手机号", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
        builder.create();
        builder.show();
    }

  /**
     * 重置用户位置
     */
    private void resetUserPosition() {
        // Posts an empty JSON body to the chosen base URL plus the reset path; only success leads
        // on to the position fetch.
        HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/resetUserPosition.do",
                new JSONObject(), new IRequestCallBack() {

                    @Override
                    public void onSuccess(final String message, final String data) {
                        // 数据加载成功
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // The empty key asks for all records; the delay is 3000 ms after
                                // the reset succeeds.
                                getUserPostion("");
                            }
                        }, 3000);
                    }

                    // On failure no fetch is scheduled, so the map keeps only the centre marker
                    // added in onCreate.
                    @Override
                    public void onFailure(final String message) {
                        // 加载失败
                        if (!"".equals(message)) {
                            // 显示弹出信息
                            ToastView.showShort(activity, message);
                        }
                    }
                });
    }

    /**
     * 获取用户位置
     */
    private void getUserPostion(final String searchKey) {

        /* 清除所有的位图信息 */
        tencentMap.clearAllOverlays();

        // Overlays are removed before this request, so every path below must re-add the centre
        // marker.
        HttpService.post(Utils_SharedPreferences.getPreferences().getString("SP_choose_base_url", "") + "api/getUserPostion.do", new JSONObject() {{
                    put("searchKey", searchKey);
                }}, new IRequestCallBack() {
                    @Override
                    public void onSuccess(final String message, final String data) {
                        // 数据加载成功
                        list = JSONArray.parseArray(data);
                        // Each record must carry numeric "location_latitude" and
                        // "location_longitude" strings, or Double.valueOf throws.
                        for (int i = 0; i < list.size(); i++) {
                            JSONObject beanUser = list.getJSONObject(i);
                            LatLng latLng = new LatLng(Double.valueOf(beanUser.getString("location_latitude")), Double.valueOf(beanUser.getString("location_longitude")));
                            // 覆盖物及覆盖物信息设置
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(latLng);
                            // The presence of "user_carlicense_hidden" decides the label, even
                            // when its value is null; otherwise the plain plate is used.
                            if (beanUser.containsKey("user_carlicense_hidden")) {
                                markerOptions.icon(getBitmapDescriptor(beanUser.getString("user_carlicense_hidden")));
                            } else {
                                markerOptions.icon(getBitmapDescriptor(beanUser.getString("user_carlicense")));
                            }

                            markerOptions.visible(true);
                            markerOptions.draggable(false);
                            // The tag is read back in the marker click listener.
                            markerOptions.tag(beanUser);
                            // Anchors the bubble's bottom-centre on the position, so the bubble
                            // sits above the point.
                            markerOptions.anchor(0.5f, 1f);
                            tencentMap.addMarker(markerOptions);
                        }

                        // 个人位置点，覆盖物及覆盖物信息设置
                        LatLng latLng = new LatLng(driver_latitude, driver_longitude);
                        // The centre marker is re-added after the loop, so it is added last.
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(latLng);
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
                        markerOptions.visible(true);
                        markerOptions.draggable(false);
                        // After this, the title shows the record count only when
                        // "APK_CONF_IS_SHOW_CARCOUNT" is "1"; for example, 5 records give
                        // "位置分布：5".
                        tencentMap.addMarker(markerOptions);

                        // 是否显示车辆数
                        if ("1".equals(Utils_SharedPreferences.getPreferences().getString("APK_CONF_IS_SHOW_CARCOUNT", "0"))) {
                            ((TextView) findViewById(R.id.tv_title)).setText("位置分布：" + list.size());
                        }
                    }

                    @Override
                    public void onFailure(final String message) {
                        // 加载失败
                        if (!"".equals(message)) {
                            // 显示弹出信息
                            ToastView.showShort(activity, message);
                        }

                        // 个人位置点，覆盖物及覆盖物信息设置
                        LatLng latLng = new LatLng(driver_latitude, driver_longitude);
                        // Overlays were already cleared, so the centre marker is restored here as
                        // well.
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(latLng);
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
                        markerOptions.visible(true);
                        markerOptions.draggable(false);
                        tencentMap.addMarker(markerOptions);
                    }
                });
    }

    /**
     * 页面更新
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Marks the app as running and records this screen's name; onPause sets the flag back to
        // "0".
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "1");
        Utils_SharedPreferences.putItem(activity, "SP_last_running_activity", "Activity_VerticalPosition");
        // The MapView needs each lifecycle call forwarded, as here and in the overrides below.
        mapView.onResume();
    }

    /**
     * 页面暂停
     */
    @Override
    protected void onPause() {
        super.onPause();
        Utils_SharedPreferences.putItem(activity, "SP_is_running_app", "0");
        mapView.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending delayed fetch and any queued marker messages so they cannot run after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);
        mapView.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mapView.onRestart();
    }

    /**
     * 获取标注位图
     */
    protected BitmapDescriptor getBitmapDescriptor(final String vehicle_number) {
        // Renders the label as a TextView (bubble background, black 12sp text) and turns that view
        // into the marker bitmap.
        TextView textView = new TextView(this);
        textView.setText(vehicle_number);
        textView.setBackgroundResource(R.drawable.custom_info_bubble);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        return BitmapDescriptorFactory.fromView(textView);
    }
}
