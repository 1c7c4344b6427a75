// Stand-in for the Tencent raster map SDK: a marker image, held as a bitmap; nothing draws it,
// since there is no map renderer.
package com.tencent.mapsdk.raster.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
