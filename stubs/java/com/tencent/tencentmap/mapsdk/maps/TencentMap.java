// Stand-in for the Tencent vector map SDK: the map object behind a MapView. Nothing is drawn;
// it keeps its markers, circles, camera position and settings so the app's logic runs and tests
// can read them (getMarkers, getCircles, getCameraPosition, getOnMarkerClickListener).
package com.tencent.tencentmap.mapsdk.maps;

import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.Circle;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TencentMap {
    /** Zoom level the camera has before the app first moves it. */
    private static final float INITIAL_ZOOM = 10f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(null, INITIAL_ZOOM);
    private OnMarkerClickListener onMarkerClickListener;
    private boolean trafficEnabled;
    private boolean building3dEffectEnabled;
    private int mapStyle;

    TencentMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public void clearAllOverlays() {
        markers.clear();
        circles.clear();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(cameraPosition, view.getWidth(), view.getHeight());
    }

    /** Applied at once: there are no animation frames to show. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setTrafficEnabled(boolean enabled) {
        this.trafficEnabled = enabled;
    }

    public void setBuilding3dEffectEnable(boolean enabled) {
        this.building3dEffectEnabled = enabled;
    }

    public void setMapStyle(int style) {
        this.mapStyle = style;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    /** For tests: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** For tests: the circles on the map, in the order they were added. */
    public List<Circle> getCircles() {
        return Collections.unmodifiableList(circles);
    }

    /** For tests: the listener a tap on a marker goes to. */
    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }
}
