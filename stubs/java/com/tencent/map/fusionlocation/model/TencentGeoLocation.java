// Stand-in for the Tencent fusion location SDK: a fused position, here exactly one Android fix.
package com.tencent.map.fusionlocation.model;

import com.tencent.map.geolocation.TencentLocation;

public final class TencentGeoLocation {
    private final TencentLocation location;

    public TencentGeoLocation(TencentLocation location) {
        this.location = location;
    }

    public TencentLocation getLocation() {
        return location;
    }
}
