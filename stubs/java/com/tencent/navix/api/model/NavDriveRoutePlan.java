// Stand-in for the Tencent navigation SDK: NavDriveRoutePlan, a driving route search and the routes
// the engine found for it.
package com.tencent.navix.api.model;

import java.util.ArrayList;
import java.util.List;

public final class NavDriveRoutePlan extends NavRoutePlan {
    private final List<NavDriveRoute> routeDatas = new ArrayList<>();

    public NavDriveRoutePlan(NavSearchPoint start, NavSearchPoint end) {
        super(start, end);
    }

    /** Empty until an engine plans routes. */
    public List<NavDriveRoute> getRouteDatas() {
        return routeDatas;
    }
}
