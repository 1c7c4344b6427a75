/*
 * Test screen that starts the Tencent navigation SDK and logs each location update it reports.
 * onCreate records privacy consent, initializes NavigatorZygote with the device id from shared
 * preferences, obtains a NavigatorDrive and registers a GeoLocationObserver on its location API.
 * onDestroy removes that same observer, which is why the instance is kept in a field.
 */
package com.melvelin.activity;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;
import com.tencent.navix.api.NavigatorConfig;
import com.tencent.navix.api.NavigatorZygote;
import com.tencent.navix.api.location.GeoLocationObserver;
import com.tencent.navix.api.navigator.NavigatorDrive;
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer;
import com.melvelin.callcar.R;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Utils_SharedPreferences;

public class TestActivity extends AppCompatActivity {
    private final String TAG = "TestActivity";
    private Activity activity;
    private NavigatorDrive navigatorDrive;
    private GeoLocationObserver locationObserver;
    public TestActivity() {
        this.activity = this;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.test_activity);


            // 获取位置
            TencentMapInitializer.setAgreePrivacy(getApplicationContext(), true);
         // Consent is set and the SDK initialized before navigator() is requested below; the
         // device id falls back to the literal "SP_device_id" when none is stored.
         NavigatorZygote.with(
                    getApplicationContext()
                )
                 .init(
                         NavigatorConfig.builder()
                                 .setUserAgreedPrivacy(true)
                                 .setDeviceId(
                                         Utils_SharedPreferences.getPreferences().getString("SP_device_id",
                                                 "SP_device_id"))
                                 .build()
                 );
        navigatorDrive=NavigatorZygote.with(activity).navigator(NavigatorDrive.class);
        NavigatorZygote.with(this).locationApi();

        // The assignment inside the call stores the observer for onDestroy; 5000 is handed to the
        // SDK together with it.
        navigatorDrive.locationApi().addLocationObserver(locationObserver = new GeoLocationObserver() {
            @Override
            public void onGeoLocationChanged(TencentGeoLocation location) {
                super.onGeoLocationChanged(location);
                location.getLocation();
                MyLogger.log("定位 "+location.getLocation());
            }
        },5000);

    }
    @Override
    protected void onResume() {
        super.onResume();
        Utils_SharedPreferences.putItem(activity,"SP_last_running_activity","TestActivity");

    }
    @Override
    protected void onDestroy() {
        // The null checks cover an activity destroyed before onCreate registered the observer;
        // removal happens before super.onDestroy.
        if (navigatorDrive != null && locationObserver != null) {
            navigatorDrive.locationApi().removeLocationObserver(locationObserver);
            locationObserver = null;
        }
        super.onDestroy();
    }
}
