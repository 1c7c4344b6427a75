// Stand-in for the Tencent raster map SDK: a marker on the map. It starts from the options it was
// added with and its setters change it; set2Top moves it to the end of its map's marker list,
// which is drawn last, i.e. on top.
package com.tencent.mapsdk.raster.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mapMarkers;
    private LatLng position;
    private BitmapDescriptor icon;
    private boolean visible = true;

    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.mapMarkers = mapMarkers;
        this.position = options.position;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** For tests: whether the marker is shown. */
    public boolean isVisible() {
        return visible;
    }

    public void set2Top() {
        if (mapMarkers.remove(this)) {
            mapMarkers.add(this);
        }
    }
}
