// Stand-in for the Tencent vector map SDK: a marker image, held as a bitmap (from a view) or as a
// drawable resource id; nothing draws it, since there is no map renderer.
package com.tencent.tencentmap.mapsdk.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
