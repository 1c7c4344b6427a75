/*
 * Adapts the public location API onto the shared LocationController singleton. The constructor
 * initializes that controller with a context and device id, and every other method forwards to it.
 * Starting sets up route matching before location, passing the same number as both the platform id
 * and the location type: 0 for startLocation and 1 for startNavigation. stopLocation undoes the
 * two steps in the reverse order. Observers and geofences are handed straight to the controller,
 * so the controller decides how long they stay active.
 */
package com.tencent.navix.core.location;

import android.app.PendingIntent;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.gaya.foundation.api.comps.models.SDKInfo;
import com.tencent.map.fusionlocation.model.TencentFusionLocHandler;
import com.tencent.map.geolocation.TencentGeofence;
import com.tencent.navix.api.location.GeoLocationObserver;
import com.tencent.navix.api.location.LocationApi;
import com.tencent.navix.core.NavigatorContext;

import java.util.Objects;

public class LocationApiImpl implements LocationApi, LocationApi2 {
    private final LocationController controller;

    /**
     * Falls back to the SDK's DUID when the given id is null or empty. The controller ignores
     * every init call after the first, so a later instance reuses the context and id that the
     * first instance supplied.
     */
    public LocationApiImpl(Context context, String imei) {
        Objects.requireNonNull(context, "Context is null");
        if (TextUtils.isEmpty(imei)) {
            imei = NavigatorContext.share().getBizContext().getComponent(SDKInfo.class).getSdkDUID();
        }
        controller = LocationController.getInstance().init(context, imei);
    }

    @Override
    public void startLocation(int naviType) {
        // Route matching is set up before location starts. That way getFusionEngineHandle can
        // return the new handler once this call returns.
        controller.startRouteMatch(naviType, 0);
        controller.startLocation(0);
    }

    @Override
    public void addFence(TencentGeofence fence, PendingIntent pendIntent) {
        controller.addFence(fence, pendIntent);
    }

    @Override
    public void addLocationObserver(GeoLocationObserver observer, int interval) {
        // The controller quietly ignores intervals below 1000 ms and observers its list refuses to
        // add.
        controller.registerObserver(observer, interval);
    }

    @Override
    public long getFusionEngineHandle() {
        TencentFusionLocHandler handler = controller.getRouteMatchHandler();
        if (handler == null) {
            return 0;
        }
        return handler.getFusionLocationEngineHandler();
    }

    @Override
    public void removeFence(TencentGeofence fence) {
        controller.removeFence(fence);
    }

    @Override
    public void removeLocationObserver(GeoLocationObserver observer) {
        controller.unregisterObserver(observer);
    }

    /**
     * 离线定位数据库缓存大小
     *
     * @param size 单位MB，小于50时按50处理
     */
    @Override
    public void setOfflineDBSize(int size) {
        if (size < 50) {
            size = 50;
        }
        // The size is converted from MB to bytes, e.g. 50 becomes 52428800. The product is
        // computed as a long so large values do not wrap.
        controller.setStatusData2("offlineLocDbSize", String.valueOf(size * 1024L * 1024L));
    }

    @Override
    public void removeFence(String fenceId) {
        controller.removeFenceById(fenceId);
    }

    @Override
    public void stopLocation() {
        // Location is stopped before route matching is torn down, the reverse of the start order.
        controller.stopLocation();
        controller.stopRouteMatch();
    }

    @Override
    public void startNavigation(int naviType) {
        controller.startRouteMatch(naviType, 1);
        controller.startLocation(1);
    }
}
