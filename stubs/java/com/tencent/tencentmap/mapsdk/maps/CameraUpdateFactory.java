// Stand-in for the Tencent vector map SDK: builds camera changes. zoomIn/zoomOut step the zoom
// level by 1; newLatLngBounds centres on the bounds and, once the map view has a size, picks the
// largest zoom at which the bounds fit inside it less the padding (256-pixel Mercator tiles).
package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final double TILE_SIZE = 256;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return new CameraPosition(target, zoom);
            }
        };
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    private static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return new CameraPosition(current.target, current.zoom + amount);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                LatLng sw = bounds.southwest;
                LatLng ne = bounds.northeast;
                LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
                double width = viewWidth - 2.0 * padding;
                double height = viewHeight - 2.0 * padding;
                double lngSpan = (ne.longitude - sw.longitude) / 360;
                double latSpan = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
                double zoom = Math.min(fitZoom(width, lngSpan), fitZoom(height, latSpan));
                if (width <= 0 || height <= 0 || Double.isInfinite(zoom)) {
                    return new CameraPosition(centre, current.zoom);
                }
                return new CameraPosition(centre, (float) zoom);
            }
        };
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    /** The zoom at which a span (as a fraction of the world) fills the given pixels. */
    private static double fitZoom(double pixels, double worldFraction) {
        if (worldFraction <= 0) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.log(pixels / (TILE_SIZE * worldFraction)) / Math.log(2);
    }
}
