// Stand-in for the Tencent navigation SDK: NavigatorViewStub, a layout placeholder that, like
// android.view.ViewStub, takes no room until inflate() puts the navigation view for its travel mode
// in its place (same parent, position and layout params).
package com.tencent.navix.api.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.navix.api.model.NavRouteReqParam;

public class NavigatorViewStub extends View {
    private NavRouteReqParam.TravelMode travelMode;
    private View navigatorView;

    public NavigatorViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        setWillNotDraw(true);
    }

    public void setTravelMode(NavRouteReqParam.TravelMode travelMode) {
        this.travelMode = travelMode;
    }

    /** Driving is the only travel mode, so the view is a NavigatorLayerRootDrive. */
    public View inflate() {
        if (travelMode == null) {
            throw new IllegalStateException("setTravelMode must come before inflate");
        }
        ViewGroup parent = (ViewGroup) getParent();
        navigatorView = new NavigatorLayerRootDrive(getContext());
        int index = parent.indexOfChild(this);
        parent.removeViewInLayout(this);
        parent.addView(navigatorView, index, getLayoutParams());
        return navigatorView;
    }

    /** Null before inflate. */
    public View getNavigatorView() {
        return navigatorView;
    }
}
