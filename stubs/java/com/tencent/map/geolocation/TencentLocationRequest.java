// Stand-in for the Tencent location SDK: the settings for a location request; the interval (ms)
// is handed on as the minimum time between Android location updates.
package com.tencent.map.geolocation;

public final class TencentLocationRequest {
    private long interval;

    private TencentLocationRequest() {
    }

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
