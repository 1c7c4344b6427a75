// Stand-in for the Tencent navigation SDK: NavigatorLayerViewDrive, the driving guidance layer
// (turn panel, lanes, buttons) over the navigation map. Those panels show only while guidance runs,
// which needs a planned route; this is a plain, empty FrameLayout.
package com.tencent.navix.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class NavigatorLayerViewDrive extends FrameLayout {

    public NavigatorLayerViewDrive(Context context) {
        super(context);
    }
}
