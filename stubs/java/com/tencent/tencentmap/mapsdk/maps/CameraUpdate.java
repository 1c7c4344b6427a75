// Stand-in for the Tencent vector map SDK: a camera change, applied by TencentMap.moveCamera and
// animateCamera to the map's current camera position.
package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** Returns the camera after this change; the view size (pixels) is 0 before layout. */
    abstract CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight);
}
