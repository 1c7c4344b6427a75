/*
 * Runs turn-by-turn driving navigation from the device's stored position to a target passed in the
 * launching intent. onCreate reads the target coordinates and passenger phone from the intent
 * extras, inflates and binds the navigator view, and requests a driving route; the first returned
 * route starts navigation. Every exit goes through stopNavigation, whether from the close dialog
 * or a cancel broadcast. The registered observer then finishes the activity. Lifecycle callbacks
 * forward to the navigator's root layer and keep running flags in shared preferences. A receiver
 * is registered in each onResume and unregistered in onPause.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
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

public class Activity_VerticalNavi extends BaseActivity {
    private final String TAG="Activity_VerticalNavi";
    private String passenger_tel;
    /**
     * Kept as strings and converted with Double.parseDouble in onCreate, so the extras must be
     * present and numeric or onCreate throws.
     */
    private String lat_target,lng_target,user_latitude,user_longitude;
    private NavigatorLayerRootDrive layerRootDrive;
    private NavigatorLayerViewDrive layerViewDrive;
    private NavigatorDrive navigatorDrive;
    private FloatingActionButton bt_contact_passager;

    private Activity activity;
    public Activity_VerticalNavi() {
        activity =this;
    }

    private FrameLayout ll_content;
    private ProgressBar processBar;
    private NavigatorViewStub navigatorViewStub;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_vertical_navi);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlert_CloseNavi();
            }
        });
        ll_content = findViewById(R.id.ll_content);
        processBar = findViewById(R.id.processBar);
        Intent i = getIntent();
        passenger_tel = i.getStringExtra("passenger_tel");
        lat_target = i.getStringExtra("lat_target");
        lng_target = i.getStringExtra("lng_target");
        // With no stored position the default "0" makes the route start at latitude 0, longitude
        // 0.
        user_latitude=Utils_SharedPreferences.getPreferences().getString("SP_user_latitude","0");
        user_longitude=Utils_SharedPreferences.getPreferences().getString("SP_user_longitude","0");

        bt_contact_passager = this.findViewById(R.id.bt_contact_passager);
        bt_contact_passager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZAllAlert.showAlert_ContactTel(activity,passenger_tel,"联系乘客 "+passenger_tel);
            }
        });



        //创建导航实例
        navigatorDrive = NavigatorZygote.with(activity).navigator(NavigatorDrive.class);

        // The driving travel mode is set before inflate, matching the cast of the inflated view to
        // the driving root layer just below.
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
        NavSearchPoint end = new NavSearchPoint(Double.parseDouble(lat_target), Double.parseDouble(lng_target));
        RoutePlanRequester requester = RoutePlanRequester.Companion.newBuilder(NavRouteReqParam.TravelMode.TravelModeDriving).start(start).end(end).build();
        //触发规划路线
        navigatorDrive.searchRoute(requester,
                (DriveRoutePlanRequestCallback) (navRoutePlan, navError) -> {
                    // On a planning error the callback returns without feedback, and the progress
                    // bar stays visible.
                    if(navError != null) {
                        // 规划路线失败
                        return;
                    }
                    if(navRoutePlan != null) {
                        List<NavDriveRoute> routeList = navRoutePlan.getRouteDatas();
                        if(routeList != null && routeList.size() > 0) {
                            // 规划路线成功 开始导航
                            processBar.setVisibility(View.GONE);
                            // Only the first route in the plan is navigated; later alternatives
                            // are ignored.
                            navigatorDrive.startNavigation(navRoutePlan.getRouteDatas().get(0).getRouteId());
                            navigatorDrive.setTTSPlayer(new DefaultTTSPlayer()); // 设置语音播报器
                        }
                    }
                });




    }
    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle call is forwarded to the root layer, which onCreate must have assigned
        // before onStart runs.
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
        // The navi flag is set on every resume but cleared only in onDestroy, so it stays "1"
        // while this screen is paused or stopped.
        Utils_SharedPreferences.putItem(activity,"SP_is_running_navi","1");
        Utils_SharedPreferences.putItem(activity,"SP_is_running_app","1");
        Utils_SharedPreferences.putItem(activity,"SP_last_running_activity",TAG);

        layerRootDrive.onResume();

        // This registers a new receiver on every resume. onPause unregisters it, so registrations
        // stay paired.
        initComponents();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils_SharedPreferences.putItem(activity,"SP_is_running_app","0");
        // Nulling after unregistering keeps a later onPause from unregistering the same receiver
        // twice.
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
        // Both flags are cleared on destroy, whatever path led here.
        Utils_SharedPreferences.putItem(activity,"SP_is_running_navi","0");
        Utils_SharedPreferences.putItem(activity,"SP_is_running_app","0");
    }





















    /**
     * The dialog's single item stops navigation, and the observer then finishes the activity.
     * Dismissing the dialog without choosing the item leaves navigation running.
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
        // super is not called, so the system back action never closes the screen directly; it only
        // opens the exit dialog.
        showAlert_CloseNavi();
    }



    private ReceiverXMPP receiverXMPP;
    protected void initComponents() {

        //监听XMPP消息回调
        receiverXMPP = new ReceiverXMPP(new CallBackReceiverXMPP() {
            @Override
            public void onSuccess(Intent intent) {
                // The broadcast carries a JSON text in the "jsonTotle" extra; its "content" field
                // feeds the toast branch.
                String json = intent.getStringExtra("jsonTotle");
                JSONObject jsonJSONObject = JSONObject.parseObject(json);
                String title = jsonJSONObject.getString("title");
                String content = jsonJSONObject.getString("content");
                if ("PUSH_TITLE_ORDER_CANCEL_MY".equals(intent.getAction())) {
                    // Navigation stops 3000 ms after the cancel action arrives, and the activity
                    // then finishes through onDidStopNavigation.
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
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, before API 33 a permission
        // only this app holds. The filter lists only the cancel action.
        activity.registerReceiver(receiverXMPP,new IntentFilter(){{
            addAction("PUSH_TITLE_ORDER_CANCEL_MY");
        }},android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU ? activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION" : null, null, Context.RECEIVER_NOT_EXPORTED);


    }













}
