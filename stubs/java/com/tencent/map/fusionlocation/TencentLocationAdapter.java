// Stand-in for the Tencent fusion location SDK: the location source. The real SDK runs a native
// fusion engine over the device's sensors; this hands on to Android's LocationManager (GPS
// provider, updates on the main looper), so on a phone the GPS and under Robolectric the
// ShadowLocationManager feeds it. Each fix goes to every observer as a TencentGeoLocation.
package com.tencent.map.fusionlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;
import com.tencent.map.fusionlocation.observer.TencentGeoLocationObserver;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationRequest;

import java.util.Observable;

public final class TencentLocationAdapter extends Observable {
    private static final String TAG = "TencentLocationAdapter";
    private static TencentLocationAdapter instance;

    private final Context appContext;
    private final LocationManager locationManager;
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setChanged();
            notifyObservers(new TencentGeoLocation(new TencentLocation(location)));
        }
    };

    private TencentLocationAdapter(Context appContext) {
        this.appContext = appContext;
        this.locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /** One adapter per application (a new application, as in each Robolectric test, gets a new one). */
    public static synchronized TencentLocationAdapter getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new TencentLocationAdapter(appContext);
        }
        return instance;
    }

    public void addLocationObserver(TencentGeoLocationObserver observer) {
        addObserver(observer);
    }

    public void deleteLocationObserver(TencentGeoLocationObserver observer) {
        deleteObserver(observer);
    }

    /**
     * Starts, or restarts with the new interval, the GPS updates. locType picks the fusion
     * engine's mode in the real SDK; there is one source here. Without location permission
     * Android refuses and no fixes arrive.
     */
    public void startCommonLocation(TencentLocationRequest request, int locType) {
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                    listener, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.w(TAG, "location permission not granted", e);
        }
    }

    public void stopCommonLocation() {
        locationManager.removeUpdates(listener);
    }
}
