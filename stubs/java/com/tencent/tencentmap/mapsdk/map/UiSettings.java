// Stand-in for the Tencent raster map SDK: the map's control settings, kept as set (no gesture
// handling reads them here).
package com.tencent.tencentmap.mapsdk.map;

public final class UiSettings {
    private boolean zoomGesturesEnabled;

    UiSettings() {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        this.zoomGesturesEnabled = enabled;
    }
}
