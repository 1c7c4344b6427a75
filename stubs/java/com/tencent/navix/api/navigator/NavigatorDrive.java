// Stand-in for the Tencent navigation SDK: NavigatorDrive, the driving navigator, which also plans
// routes.
package com.tencent.navix.api.navigator;

import com.tencent.navix.api.Navigator;
import com.tencent.navix.api.plan.DriveRoutePlanRequestCallback;
import com.tencent.navix.api.plan.RoutePlanRequester;

public interface NavigatorDrive extends Navigator {
    void searchRoute(RoutePlanRequester requester, DriveRoutePlanRequestCallback callback);
}
