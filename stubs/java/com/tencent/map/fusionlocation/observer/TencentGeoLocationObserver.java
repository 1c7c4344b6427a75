// Stand-in for the Tencent fusion location SDK: receives fixes from a TencentLocationAdapter,
// which notifies its observers with each TencentGeoLocation; update passes those on to
// onGeoLocationChanged.
package com.tencent.map.fusionlocation.observer;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;

import java.util.Observable;
import java.util.Observer;

public abstract class TencentGeoLocationObserver implements Observer {
    public abstract void onGeoLocationChanged(TencentGeoLocation geoLocation);

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof TencentGeoLocation) {
            onGeoLocationChanged((TencentGeoLocation) arg);
        }
    }
}
