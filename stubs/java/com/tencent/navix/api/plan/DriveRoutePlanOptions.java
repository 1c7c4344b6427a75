// Stand-in for the Tencent navigation SDK: DriveRoutePlanOptions, options of a driving route
// search; the licence check reads the truck size from them. No caller sets options (see
// NavRoutePlan.getOptions), so none are ever made.
package com.tencent.navix.api.plan;

public final class DriveRoutePlanOptions {
    private final TruckOptions truckOptions;

    private DriveRoutePlanOptions(TruckOptions truckOptions) {
        this.truckOptions = truckOptions;
    }

    public TruckOptions getTruckOptions() {
        return truckOptions;
    }

    public static final class TruckOptions {
        private final float width;

        private TruckOptions(float width) {
            this.width = width;
        }

        /** Metres. */
        public float getWidth() {
            return width;
        }
    }
}
