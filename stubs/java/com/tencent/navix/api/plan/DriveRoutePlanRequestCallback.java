// Stand-in for the Tencent navigation SDK: DriveRoutePlanRequestCallback, the answer to a driving
// route search.
package com.tencent.navix.api.plan;

import com.tencent.navix.api.model.NavDriveRoutePlan;

public interface DriveRoutePlanRequestCallback extends RoutePlanRequestCallback<NavDriveRoutePlan> {
}
