// Stand-in for the Tencent navigation SDK: NavDriveRoute, one planned driving route, known to the
// engine by its id.
package com.tencent.navix.api.model;

public final class NavDriveRoute {
    private final String routeId;

    public NavDriveRoute(String routeId) {
        this.routeId = routeId;
    }

    public String getRouteId() {
        return routeId;
    }
}
