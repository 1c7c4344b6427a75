// Stand-in for the Tencent raster map SDK: a camera change, applied by TencentMap.moveCamera to
// the map's current centre and zoom level.
package com.tencent.tencentmap.mapsdk.map;

import com.tencent.mapsdk.raster.model.LatLng;

public final class CameraUpdate {
    /** null keeps the current centre. */
    final LatLng center;
    final float zoom;
    final boolean relativeZoom;

    CameraUpdate(LatLng center, float zoom, boolean relativeZoom) {
        this.center = center;
        this.zoom = zoom;
        this.relativeZoom = relativeZoom;
    }
}
