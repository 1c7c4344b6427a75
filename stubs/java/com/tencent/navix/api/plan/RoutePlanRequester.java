// Stand-in for the Tencent navigation SDK: RoutePlanRequester, one route search request, built
// through RoutePlanRequester.Companion.newBuilder(mode).start(..).end(..).build(). It holds one plan,
// into which the answer is written.
package com.tencent.navix.api.plan;

import com.tencent.navix.api.model.NavDriveRoutePlan;
import com.tencent.navix.api.model.NavRouteReqParam;
import com.tencent.navix.api.model.NavRoutePlan;
import com.tencent.navix.api.model.NavSearchPoint;

public final class RoutePlanRequester {
    public static final Companion Companion = new Companion();

    private final NavRoutePlan routePlan;

    private RoutePlanRequester(NavRoutePlan routePlan) {
        this.routePlan = routePlan;
    }

    public NavRoutePlan obtainRoutePlan() {
        return routePlan;
    }

    public static final class Companion {
        private Companion() {
        }

        public Builder newBuilder(NavRouteReqParam.TravelMode travelMode) {
            return new Builder();
        }
    }

    /** Driving is the only travel mode, so the plan is a driving plan. */
    public static final class Builder {
        private NavSearchPoint start;
        private NavSearchPoint end;

        private Builder() {
        }

        public Builder start(NavSearchPoint start) {
            this.start = start;
            return this;
        }

        public Builder end(NavSearchPoint end) {
            this.end = end;
            return this;
        }

        public RoutePlanRequester build() {
            return new RoutePlanRequester(new NavDriveRoutePlan(start, end));
        }
    }
}
