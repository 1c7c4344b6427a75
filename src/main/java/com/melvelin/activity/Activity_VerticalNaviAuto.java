/*
 * Runs the same driving navigation as Activity_VerticalNavi, but the passenger's phone number and
 * coordinates come from the current order stored in shared preferences. A 15-second countdown
 * starts in onCreate. Unless the contact button cancels it first, the countdown ends by calling
 * the passenger, with the number adjusted against a prefix taken from a stored company number.
 * Exits go through stopNavigation, and an observer finishes the activity afterwards. A receiver,
 * registered on each resume and unregistered on pause, stops navigation 3000 ms after an
 * order-cancel broadcast.
 */
package com.melvelin.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tencent.navix.api.NavigatorZygote;
import com.tencent.navix.api.layer.NavigatorLayerRootDrive;
import com.tencent.navix.api.layer.NavigatorViewStub;
import com.tencent.navix.api.model.NavDriveRoute;
import com.tencent.navix.api.model.NavRouteReqParam;
import com.tencent.navix.api.model.NavSearchPoint;
import com.tencent.navix.api.navigator.NavigatorDrive;
import com.tencent.navix.api.observer.SimpleNavigatorDriveObserver;
import com.tencent.navix.api.plan.DriveRoutePlanRequestCallback;
import com.tencent.navix.api.plan.RoutePlanRequester;
import com.tencent.navix.tts.DefaultTTSPlayer;
import com.tencent.navix.ui.NavigatorLayerViewDrive;
import com.melvelin.application.ZAllAlert;
import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.receiver.CallBackReceiverXMPP;
import com.melvelin.receiver.ReceiverXMPP;
import com.melvelin.utils.Utils_SharedPreferences;
import com.melvelin.view.ToastView;

import java.util.List;

public class Activity_VerticalNaviAuto extends BaseActivity {
    private final String TAG="Activity_VerticalNaviAuto";
    private JSONObject order;
    private String user_latitude,user_longitude;
    private NavigatorLayerRootDrive layerRootDrive;
    private NavigatorLayerViewDrive layerViewDrive;
    private NavigatorDrive navigatorDrive;
    private FloatingActionButton bt_contact_passager;

    private Activity activity;
    public Activity_VerticalNaviAuto() {
        // The order is parsed once, at construction, and supplies both the phone number and the
        // destination; getDoubleValue gives 0 for missing coordinates.
        order = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_order_current_my",""));
        activity =this;

        //处理倒计时
        mCountDownTimer= new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division shows whole seconds left, truncated; for example, 14999 ms
                // displays "14".
                tv_count.setText(""+millisUntilFinished/1000);
            }
            @Override
            public void onFinish() {
                tv_count.setVisibility(View.GONE);
                mCountDownTimer.cancel();

                String passenger_tel = order.getString("passenger_tel");
                // Only the part before the first "-" is used as the prefix; the default value
                // yields "0317".
                String company_tel = Utils_SharedPreferences.getPreferences().getString("APK_CONF_CALL_TEL","0317-0000000").split("-")[0];
                String tel = passenger_tel;
                // A number that already starts with the prefix is dialled unchanged, even though
                // it also starts with "0". A number starting with "0" loses that digit and is cut
                // to at most 11 characters; for example, "01234567890" becomes "1234567890". A
                // 7-character number gets the prefix in front, so "3171234" becomes "03173171234".
                // Any other number is dialled as it is.
                if(passenger_tel.startsWith(company_tel) ){

                }else{
                    if(passenger_tel.startsWith("0")){
                        tel =passenger_tel.substring(1,Math.min(12,passenger_tel.length()));
                    }else{
                        if(passenger_tel.length()==7){
                            tel =company_tel+passenger_tel;
                        }
                    }
                }
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                // Without the CALL_PHONE permission the timer ends without calling and without
                // asking for the permission.
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                activity.startActivity(intent);
            }
        };
    }

    private FrameLayout ll_content;
    private ProgressBar processBar;
    private TextView tv_count;
    private CountDownTimer mCountDownTimer;
    private NavigatorViewStub navigatorViewStub;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_vertical_navi_auto);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlert_CloseNavi();
            }
        });
        ll_content = findViewById(R.id.ll_content);
        processBar = findViewById(R.id.processBar);
        user_latitude=Utils_SharedPreferences.getPreferences().getString("SP_user_latitude","0");
        user_longitude=Utils_SharedPreferences.getPreferences().getString("SP_user_longitude","0");


        bt_contact_passager = this.findViewById(R.id.bt_contact_passager);
        bt_contact_passager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing contact cancels the countdown, so the automatic call never fires once
                // the driver has chosen to contact the passenger.
                tv_count.setVisibility(View.GONE);
                mCountDownTimer.cancel();
                ZAllAlert.showAlert_ContactTel(activity,order.getString("passenger_tel"),"联系乘客 "+order.getString("passenger_tel"));
            }
        });

        tv_count = this.findViewById(R.id.tv_count);
        // The timer starts only after tv_count is bound, so its first tick has a view to update.
        mCountDownTimer.start();

        //创建导航实例
        navigatorDrive = NavigatorZygote.with(activity).navigator(NavigatorDrive.class);

        navigatorViewStub = findViewById(R.id.navigator_view_stub);
        navigatorViewStub.setTravelMode(NavRouteReqParam.TravelMode.TravelModeDriving);
        navigatorViewStub.inflate();

        layerRootDrive = (NavigatorLayerRootDrive) navigatorViewStub.getNavigatorView();
        layerViewDrive = new NavigatorLayerViewDrive(activity);
        layerRootDrive.addViewLayer(layerViewDrive);
        //绑定导航实例
        navigatorDrive.bindView(layerRootDrive);

        //注册导航事件回调
        navigatorDrive.registerObserver(new SimpleNavigatorDriveObserver(){
            @Override
            public void onWillArriveDestination() {
                super.onWillArriveDestination();
            }

            @Override
            public void onDidStopNavigation() {
                super.onDidStopNavigation();
                activity.finish();
            }
        });

        NavSearchPoint start = new NavSearchPoint(Double.parseDouble(user_latitude), Double.parseDouble(user_longitude));
        // The destination comes from the order's passenger coordinates rather than intent extras;
        // missing fields give 0.
        NavSearchPoint end = new NavSearchPoint(order.getDoubleValue("passenger_latitude"), order.getDoubleValue("passenger_longitude"));
        RoutePlanRequester requester = RoutePlanRequester.Companion.newBuilder(NavRouteReqParam.TravelMode.TravelModeDriving).start(start).end(end).build();
        //触发规划路线
        navigatorDrive.searchRoute(requester,
                (DriveRoutePlanRequestCallback) (navRoutePlan, navError) -> {
                    if(navError != null) {
                        // 规划路线失败
                        return;
                    }
                    if(navRoutePlan != null) {
                        List<NavDriveRoute> routeList = navRoutePlan.getRouteDatas();
                        if(routeList != null && routeList.size() > 0) {
                            // 规划路线成功 开始导航
                            processBar.setVisibility(View.GONE);
                            // Only the first planned route is navigated.
                            navigatorDrive.startNavigation(navRoutePlan.getRouteDatas().get(0).getRouteId());
                            navigatorDrive.setTTSPlayer(new DefaultTTSPlayer()); // 设置语音播报器
                        }
                    }
                });




    }
    @Override
    protected void onStart() {
        super.onStart();
        layerRootDrive.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        layerRootDrive.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils_SharedPreferences.putItem(activity,"SP_is_running_navi","1");
        Utils_SharedPreferences.putItem(activity,"SP_is_running_app","1");
        Utils_SharedPreferences.putItem(activity,"SP_last_running_activity",TAG);

        layerRootDrive.onResume();

        // This registers a fresh receiver on every resume, paired with the unregister in onPause.
        initComponents();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils_SharedPreferences.putItem(activity,"SP_is_running_app","0");
        // Nulling after unregistering keeps a repeated onPause from unregistering the same
        // receiver twice.
        if(receiverXMPP!=null) {
            activity.unregisterReceiver(receiverXMPP);
            receiverXMPP = null;
        }
        layerRootDrive.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        layerRootDrive.onStop();
        Utils_SharedPreferences.putItem(activity,"SP_is_running_app","0");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        layerRootDrive.onDestroy();
        // Cancelling here keeps a countdown that is still pending from touching the view or
        // placing a call after the activity is destroyed.
        mCountDownTimer.cancel();
        Utils_SharedPreferences.putItem(activity,"SP_is_running_navi","0");
        Utils_SharedPreferences.putItem(activity,"SP_is_running_app","0");
    }





















    /**
     * The single item stops navigation, and onDidStopNavigation then finishes the activity;
     * dismissing the dialog keeps navigating.
     */
    public void showAlert_CloseNavi() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("");
        builder.setIcon(R.drawable.ic_launcher);
        String[] items = {"点此退出导航"};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int y) {
                navigatorDrive.stopNavigation();
            }
        });
        builder.setIcon(R.drawable.ic_launcher);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly, because super is not called.
        showAlert_CloseNavi();
    }



    private ReceiverXMPP receiverXMPP;
    protected void initComponents() {

        //监听XMPP消息回调
        receiverXMPP = new ReceiverXMPP(new CallBackReceiverXMPP() {
            @Override
            public void onSuccess(Intent intent) {
                String json = intent.getStringExtra("jsonTotle");
                JSONObject jsonJSONObject = JSONObject.parseObject(json);
                String title = jsonJSONObject.getString("title");
                String content = jsonJSONObject.getString("content");
                if ("PUSH_TITLE_ORDER_CANCEL_MY".equals(intent.getAction())) {
                    // The 3000 ms delay runs on the thread that delivered the broadcast; stopping
                    // then leads to finish through the observer.
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            navigatorDrive.stopNavigation();
                        }
                    }, 3000);
                }
                if("RECEIVER_SHOW_TOAST".equals(intent.getAction())){
                    ToastView.showShort(activity,content);
                }
            }
        });
        // This uses the three-argument overload, which passes only the not-exported flag and,
        // unlike Activity_VerticalNavi, no permission string; the filter holds just the cancel
        // action.
        activity.registerReceiver(receiverXMPP,new IntentFilter(){{
            addAction("PUSH_TITLE_ORDER_CANCEL_MY");
        }},Context.RECEIVER_NOT_EXPORTED);


    }













}
