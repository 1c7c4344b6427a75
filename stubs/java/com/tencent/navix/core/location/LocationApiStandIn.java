// Stand-in for the Tencent navigation SDK: the implementation behind LocationApi. The real SDK
// fuses positions in its native engine; this hands on to the fusion location source
// (TencentLocationAdapter, which reads Android's LocationManager) and passes each fix to every
// observer. The source runs at the shortest interval any observer asked for, and stops when the
// last observer leaves.
package com.tencent.navix.core.location;

import android.content.Context;

import com.tencent.map.fusionlocation.TencentLocationAdapter;
import com.tencent.map.fusionlocation.model.TencentGeoLocation;
import com.tencent.map.fusionlocation.observer.TencentGeoLocationObserver;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.navix.api.location.GeoLocationObserver;
import com.tencent.navix.api.location.LocationApi;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LocationApiStandIn implements LocationApi {
    private final TencentLocationAdapter adapter;
    private final Map<GeoLocationObserver, Relay> relays = new LinkedHashMap<>();

    public LocationApiStandIn(Context context) {
        this.adapter = TencentLocationAdapter.getInstance(context);
    }

    @Override
    public synchronized void addLocationObserver(GeoLocationObserver observer, int intervalMs) {
        Relay relay = relays.get(observer);
        if (relay == null) {
            relay = new Relay(observer);
            relays.put(observer, relay);
            adapter.addLocationObserver(relay);
        }
        relay.intervalMs = intervalMs;
        startSource();
    }

    @Override
    public synchronized void removeLocationObserver(GeoLocationObserver observer) {
        Relay relay = relays.remove(observer);
        if (relay == null) {
            return;
        }
        adapter.deleteLocationObserver(relay);
        if (relays.isEmpty()) {
            adapter.stopCommonLocation();
        } else {
            startSource();
        }
    }

    private void startSource() {
        int interval = Integer.MAX_VALUE;
        for (Relay relay : relays.values()) {
            interval = Math.min(interval, relay.intervalMs);
        }
        adapter.startCommonLocation(TencentLocationRequest.create().setInterval(interval), 0);
    }

    private static final class Relay extends TencentGeoLocationObserver {
        private final GeoLocationObserver observer;
        private int intervalMs;

        Relay(GeoLocationObserver observer) {
            this.observer = observer;
        }

        @Override
        public void onGeoLocationChanged(TencentGeoLocation geoLocation) {
            observer.onGeoLocationChanged(geoLocation);
        }
    }
}
