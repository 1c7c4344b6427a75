// Stand-in for the Tencent navigation SDK: NavigatorLayerRootDrive, the driving navigation view that
// holds the layer views. The real one draws the navigation map with a native renderer and passes the
// host's lifecycle on to it; this one is a plain FrameLayout with no map, so the lifecycle calls have
// nothing to pass on.
package com.tencent.navix.api.layer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class NavigatorLayerRootDrive extends FrameLayout implements NavigatorLayerRoot {

    public NavigatorLayerRootDrive(Context context) {
        super(context);
    }

    /** Each layer fills the root, stacked over the ones added before. */
    public void addViewLayer(View layer) {
        addView(layer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
