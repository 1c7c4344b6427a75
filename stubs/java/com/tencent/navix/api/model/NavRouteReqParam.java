// Stand-in for the Tencent navigation SDK: NavRouteReqParam, here only its TravelMode (the app
// plans driving routes only).
package com.tencent.navix.api.model;

public final class NavRouteReqParam {
    private NavRouteReqParam() {
    }

    public enum TravelMode {
        TravelModeDriving
    }
}
