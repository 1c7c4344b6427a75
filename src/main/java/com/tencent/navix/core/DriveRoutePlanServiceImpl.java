/*
 * Plans driving routes for a caller. It runs the authorization checks, turns the requester's drive
 * plan into a native request parameter, and asks the shared native navigator for a driving route.
 * When the native layer answers, the same plan object taken from the requester is filled in place
 * and handed to the caller's callback together with any error, so that object is shared between
 * the request and the response.
 */
package com.tencent.navix.core;

import com.qq.taf.jce.JceStruct;
import com.tencent.navix.api.model.NavDriveRoute;
import com.tencent.navix.api.model.NavDriveRoutePlan;
import com.tencent.navix.api.model.NavError;
import com.tencent.navix.api.model.NavRouteReqParam;
import com.tencent.navix.api.plan.DriveRoutePlanService;
import com.tencent.navix.api.plan.RoutePlanRequestCallback;
import com.tencent.navix.api.plan.RoutePlanRequester;
import com.tencent.navix.core.auth.AuthKeyManager;
import com.tencent.navix.core.auth.RoutePlanAuthChecker;
import com.tencent.navix.core.common.DataConverter;
import com.tencent.navix.core.common.jce.navcore.JCDriveRoute;
import com.tencent.navix.core.common.jce.navcore.JCDriverRoutePlan;
import com.tencent.navix.core.common.jce.navcore.JCDriverRouteReqParam;
import com.tencent.navix.core.common.jce.navcore.JCError;
import com.tencent.navix.core.common.reporter.EventReporter;
import com.tencent.navix.core.jni.NavigatorJNI;

import java.util.List;

public class DriveRoutePlanServiceImpl implements DriveRoutePlanService {

    private final NavigatorJNI navigatorJni = NavigatorJNI.instance();

    @Override
    public void searchRoute(RoutePlanRequester requester, RoutePlanRequestCallback<NavDriveRoute> callback) {
        // The requester check runs before the null guard below, so it happens even when no result
        // can be delivered.
        RoutePlanAuthChecker.checkAuth(requester);

        // With no callback or no native instance the method returns quietly, and the caller gets
        // neither a result nor an error.
        if (callback == null || navigatorJni == null) {
            return;
        }

        // An invalid key reports an event and delivers a null plan with AUTHENTICATION_ERROR, and
        // no native request is made.
        if (!AuthKeyManager.isKeyValid()) {
            EventReporter.event("CAR_AUTH_FAIL_2", "", "{\"car\": 0}");
            callback.onResultCallback(null, new NavError(NavError.Code.AUTHENTICATION_ERROR.asValue(), "鉴权失败"));
            return;
        }

        // The cast expects the requester to supply a NavDriveRoutePlan; any other plan type throws
        // ClassCastException here.
        NavDriveRoutePlan navDriveRoutePlan = (NavDriveRoutePlan) requester.obtainRoutePlan();
        JCDriverRouteReqParam reqParam = DataConverter.toReqParam(navDriveRoutePlan);//data convert
        navigatorJni.requestRoute(NavRouteReqParam.TravelMode.TravelModeDriving.asValue(), reqParam, (jceStruct, error) -> {
            fillRoutePlan(navDriveRoutePlan, callback, jceStruct, error);
        });
    }

    /**
     * Plan fields are overwritten only when the native result is a JCDriverRoutePlan; otherwise
     * the plan goes back as the requester built it. The error is mapped separately, so a filled
     * plan and an error can arrive together, and a null error means success.
     */
    private static void fillRoutePlan(NavDriveRoutePlan navDriveRoutePlan, RoutePlanRequestCallback routePlanRequestCallback, JceStruct jceStruct, JCError jceError) {
        if (jceStruct instanceof JCDriverRoutePlan) {
            JCDriverRoutePlan jCDriverRoutePlan = (JCDriverRoutePlan) jceStruct;
            navDriveRoutePlan.setHitEndAdsorbExtStrategy(jCDriverRoutePlan.end_adsorb_ext_len_);
            navDriveRoutePlan.setIsSearchByRouteIDWorking(jCDriverRoutePlan.is_chengkexuanlu_working);
            navDriveRoutePlan.setNavSessionId(jCDriverRoutePlan.session_id_);
            navDriveRoutePlan.setRouteDatas(DataConverter.toRouteDatas((List) jCDriverRoutePlan.drive_routes_, (JCDriveRoute) null));
            navDriveRoutePlan.setCustomRouteReason(DataConverter.toCustomRouteReason(jCDriverRoutePlan.custom_route_reason_));
        }
        if (jceError != null) {
            routePlanRequestCallback.onResultCallback(navDriveRoutePlan, new NavError(jceError.code_, jceError.msg_));
        } else {
            routePlanRequestCallback.onResultCallback(navDriveRoutePlan, null);
        }
    }

}
