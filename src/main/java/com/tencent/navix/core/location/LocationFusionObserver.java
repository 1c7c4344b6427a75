/*
 * Feeds fused location fixes into the navigator. Each valid fix sends the phone heading to the
 * native layer for this session. In automatic day/night mode, the fix also periodically triggers a
 * recheck of whether it is night at that position. The day/night status is broadcast to the
 * BaseNavigatorObservers held by the ObserverHub2. This happens when a mode is set and when the
 * automatic result changes.
 */
package com.tencent.navix.core.location;

import android.os.SystemClock;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.navix.api.location.GeoLocationObserver;
import com.tencent.navix.api.model.NavDayNightMode;
import com.tencent.navix.api.model.NavDayNightStatus;
import com.tencent.navix.api.observer.BaseNavigatorObserver;
import com.tencent.navix.core.ObserverHub2;
import com.tencent.navix.core.jni.NavigatorJNI;
import com.tencent.navix.core.util.DayNightUtils;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

public class LocationFusionObserver extends GeoLocationObserver {
    private final ObserverHub2 navigatorCore;
    private final NavigatorJNI navigatorJni;
    private int sessionId;
    /**
     * Elapsed-realtime milliseconds of the last automatic check. 0 means no check has run yet,
     * which forces the first result to be broadcast.
     */
    private long lastCheckTime = 0;
    private boolean isNight = false;
    private NavDayNightMode dayNightMode;

    public LocationFusionObserver(
        ObserverHub2 navigatorCore,
        NavigatorJNI navigatorJni,
        int sessionId
    ) {
        this.navigatorCore = navigatorCore;
        this.navigatorJni = navigatorJni;
        this.sessionId = sessionId;
    }

    /**
     * Broadcasts immediately. On switching to AUTO it uses the last computed isNight, which stays
     * false until a fix has been checked.
     */
    public void setDayNightMode(NavDayNightMode dayNightMode) {
        this.dayNightMode = dayNightMode;
        notifyDayNightStatus();
    }

    @Override
    public void onGeoLocationChanged(TencentGeoLocation geoLocation) {
        super.onGeoLocationChanged(geoLocation);
        if (geoLocation == null) {
            return;
        }
        TencentLocation location = geoLocation.getLocation();
        if (location == null) {
            return;
        }
        if (navigatorJni != null) {
            double direction = location.getDirection();
            // A NaN direction is not forwarded, so the native layer keeps its previous heading.
            if (Double.isNaN(direction) == false) {
                navigatorJni.setPhoneDirector(sessionId, (float) direction);
            }
        }

        // Outside AUTO only the heading is used. A null mode also returns here.
        if (dayNightMode != NavDayNightMode.AUTO) {
            return;
        }
        // Limits the check to once per 30 s of elapsed realtime. For example, with the last check
        // at 100000 ms, fixes before 130000 ms are skipped.
        if (SystemClock.elapsedRealtime() - lastCheckTime < 30 * 1000) {
            return;
        }
        DayNightUtils.setLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        boolean night = DayNightUtils.isNight();
        // Broadcasts when the result changes, and also on the first check even if it matches the
        // default false.
        if (night != isNight || lastCheckTime == 0) {
            isNight = night;
            notifyDayNightStatus();
        }
        // The timestamp is refreshed after every check, including ones that broadcast nothing.
        lastCheckTime = SystemClock.elapsedRealtime();
    }

    /**
     * In AUTO, isNight maps to NIGHT or DAY. Otherwise DAY stays DAY, and any other mode,
     * including null, becomes NIGHT.
     */
    private void notifyDayNightStatus() {
        NavDayNightStatus status = dayNightMode == NavDayNightMode.AUTO ?
            (isNight ? NavDayNightStatus.NIGHT : NavDayNightStatus.DAY) :
            (dayNightMode == NavDayNightMode.DAY ? NavDayNightStatus.DAY : NavDayNightStatus.NIGHT);
        navigatorCore.getObserverList().notifyObservers(
            BaseNavigatorObserver.class,
            observer -> dispatchDayNightStatus(status, observer)
        );
    }

    private static void dispatchDayNightStatus(NavDayNightStatus status, BaseNavigatorObserver observer) {
        observer.onDayNightStatusChange(status);
    }
}
