// Stand-in for the Tencent vector map SDK: a circle on the map, holding the options it was added
// with. getCenter and getRadius let tests read it.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public double getRadius() {
        return options.radius;
    }
}
