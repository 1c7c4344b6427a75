// Stand-in for the Tencent raster map SDK: the map object behind a MapView. Nothing is drawn; it
// keeps its markers, circles, centre and zoom level so the app's logic runs and tests can read
// them (getMarkers, getCircles, getMapCenter, getZoomLevel).
package com.tencent.tencentmap.mapsdk.map;

import com.tencent.mapsdk.raster.model.Circle;
import com.tencent.mapsdk.raster.model.CircleOptions;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TencentMap {
    /** Zoom level the map has before the app first moves the camera. */
    private static final float INITIAL_ZOOM = 10f;

    /** In drawing order: set2Top moves a marker to the end. */
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private LatLng center;
    private float zoom = INITIAL_ZOOM;
    private boolean trafficEnabled;

    TencentMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.center != null) {
            center = update.center;
        }
        zoom = update.relativeZoom ? zoom + update.zoom : update.zoom;
    }

    public float getZoomLevel() {
        return zoom;
    }

    public void setTrafficEnabled(boolean enabled) {
        this.trafficEnabled = enabled;
    }

    /** For tests: the point the camera is centred on (null before the first move). */
    public LatLng getMapCenter() {
        return center;
    }

    /** For tests: the markers, in drawing order (the last is on top). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** For tests: the circles, in the order they were added. */
    public List<Circle> getCircles() {
        return Collections.unmodifiableList(circles);
    }
}
