/*
 * Decides whether a route request is permitted, using the stored auth flags. It fails when the key
 * flag is false, or when drive options carry truck options with a width above zero while truck use
 * is disabled. Each failure reports its own event.
 */
package com.tencent.navix.core.auth;

import com.tencent.navix.api.model.NavRoutePlan;
import com.tencent.navix.api.plan.DriveRoutePlanOptions;
import com.tencent.navix.api.plan.RoutePlanRequester;
import com.tencent.navix.core.common.reporter.EventReporter;

/** 产生路线规划时进行鉴权检测. */
public class RoutePlanAuthChecker {
    /**
     * Returns true in every other case. For example, truck options with width 0 pass even when
     * truck use is disabled.
     */
    public static boolean checkAuth(RoutePlanRequester requester) {
        boolean carEnabled = AuthKeyManager.isKeyValid();

        if (!carEnabled) {
            String data = "{\"car\": 0}";
            EventReporter.report("CAR_AUTH_FAIL", "", data);
            // 汽车key不可用
            return false;
        }

        // 设置了大车参数，但大车不可用
        NavRoutePlan routePlan = requester.obtainRoutePlan();
        // A null plan, null options or non-drive options skip the truck check and pass.
        if (routePlan != null && routePlan.getOptions() != null && routePlan.getOptions() instanceof DriveRoutePlanOptions) {
            DriveRoutePlanOptions planOptions = (DriveRoutePlanOptions) routePlan.getOptions();
            if (planOptions.getTruckOptions() != null && planOptions.getTruckOptions().getWidth() > 0) {
                // 不支持大车导航，但设置了车宽
                if (!AuthKeyManager.isTruckEnabled()) {
                    String data = "{\"car\": 1, \"truck\": 0}";
                    EventReporter.report("TRUCK_AUTH_FAIL", "", data);
                    return false;
                }
            }
        }
        return true;
    }
}
