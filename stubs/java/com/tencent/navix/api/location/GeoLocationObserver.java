// Stand-in for the Tencent navigation SDK: GeoLocationObserver, a receiver of position fixes from a
// LocationApi; callers override onGeoLocationChanged.
package com.tencent.navix.api.location;

import com.tencent.map.fusionlocation.model.TencentGeoLocation;

public abstract class GeoLocationObserver {
    public void onGeoLocationChanged(TencentGeoLocation location) {
    }
}
