// Stand-in for the Tencent raster map SDK: the map view. The real one draws map tiles through the
// SDK's renderer; this is a plain FrameLayout (so layouts can inflate it) that owns one TencentMap
// and the UI settings. The lifecycle calls have no renderer to pass on to.
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final TencentMap map = new TencentMap();
    private final UiSettings uiSettings = new UiSettings();
    private int logoPosition;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TencentMap getMap() {
        return map;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setLogoPosition(int position) {
        this.logoPosition = position;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
