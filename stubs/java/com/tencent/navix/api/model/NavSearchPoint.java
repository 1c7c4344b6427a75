// Stand-in for the Tencent navigation SDK: NavSearchPoint, a route start or end (latitude,
// longitude).
package com.tencent.navix.api.model;

public final class NavSearchPoint {
    private final double latitude;
    private final double longitude;

    public NavSearchPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
