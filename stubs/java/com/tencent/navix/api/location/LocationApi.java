// Stand-in for the Tencent navigation SDK: LocationApi, the SDK's location service: observers get
// each position fix.
package com.tencent.navix.api.location;

public interface LocationApi {
    /** intervalMs: how often the observer wants fixes. */
    void addLocationObserver(GeoLocationObserver observer, int intervalMs);

    void removeLocationObserver(GeoLocationObserver observer);
}
