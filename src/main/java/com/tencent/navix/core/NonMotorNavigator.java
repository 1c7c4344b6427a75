/*
 * Base navigator for non-motorized travel modes, with the concrete mode supplied by subclasses
 * through the constructor. Binding a LayerRootHolder attaches the engine to its map handle,
 * passing 0 for the second handle, and unbinding detaches it. Route search checks the stored key
 * flag and converts the plan to the engine's request form. The asynchronous reply is copied into
 * the NavNonMotorRoutePlan, which goes to the callback and then, on success, to observers. Current
 * navigation data is read back from the engine and converted to the API model.
 */
package com.tencent.navix.core;

import com.qq.taf.jce.JceStruct;
import com.tencent.navix.api.layer.NavigatorLayerRoot;
import com.tencent.navix.api.model.NavError;
import com.tencent.navix.api.model.NavNonMotorDataInfo;
import com.tencent.navix.api.model.NavNonMotorRoutePlan;
import com.tencent.navix.api.model.NavRouteReqParam;
import com.tencent.navix.api.observer.BaseNavigatorObserver;
import com.tencent.navix.api.plan.RoutePlanRequestCallback;
import com.tencent.navix.api.plan.RoutePlanRequester;
import com.tencent.navix.core.auth.AuthKeyManager;
import com.tencent.navix.core.auth.RoutePlanAuthChecker;
import com.tencent.navix.core.common.DataConverter;
import com.tencent.navix.core.common.jce.navcore.JCError;
import com.tencent.navix.core.common.jce.navcore.JCNonMotorNavDataInfo;
import com.tencent.navix.core.common.jce.navcore.JCNonMotorRoutePlan;
import com.tencent.navix.core.common.reporter.EventReporter;
import com.tencent.navix.core.view.LayerRootHolder;
import com.tencent.navix.internal.NonMotorNavigatorApi;

/** 算路逻辑委托者，依托于导航引擎. */
abstract class NonMotorNavigator extends NavigatorX implements NonMotorNavigatorApi {

    /**
     * Subclasses choose the travel mode; this class adds no mode-specific state.
     */
    public NonMotorNavigator(NavRouteReqParam.TravelMode travelMode) {
        super(travelMode);
    }

    /**
     * Per-observer action used by notifyObservers on a successful route reply.
     */
    private static void notifyRouteRequestSucceeded(NavNonMotorRoutePlan routePlan, BaseNavigatorObserver observer) {
        observer.onRouteRequestDidSucceed(routePlan);
    }

    @Override
    public void bindView(NavigatorLayerRoot layerRoot) {
        // Only a LayerRootHolder exposes the map handle. Other roots skip the engine attach but
        // still reach the superclass binding.
        if (layerRoot instanceof LayerRootHolder) {
            LayerRootHolder layerRootHolder = (LayerRootHolder) layerRoot;
            // A zero second handle is passed here, unlike the driving navigator. true attaches,
            // and unbindView sends false.
            navigatorJni.setMapHandle(
                    NavigatorHandle.asValue(),
                    layerRootHolder.getTencentMapHandle(), 0,
                    true
            );
        }
        super.bindView(layerRoot);
    }

    @Override
    public void unbindView(NavigatorLayerRoot layerRoot) {
        // Detaches the engine from the same map handle before the superclass unbinding runs.
        if (layerRoot instanceof LayerRootHolder) {
            LayerRootHolder layerRootHolder = (LayerRootHolder) layerRoot;
            navigatorJni.setMapHandle(
                    NavigatorHandle.asValue(),
                    layerRootHolder.getTencentMapHandle(),
                    0, false
            );
        }
        super.unbindView(layerRoot);
    }

    /**
     * Either answers at once with a null plan and AUTHENTICATION_ERROR when the stored key flag is
     * false, or sends the request and answers later from onNonMotorRoutePlanResult.
     */
    @Override
    public void searchRoute(RoutePlanRequester planRequester, final RoutePlanRequestCallback callback) {
        RoutePlanAuthChecker.checkAuth(planRequester);
        if (!AuthKeyManager.isKeyValid()) {
            EventReporter.report("CAR_AUTH_FAIL_2", "", "{\"car\": 0}");
            callback.onResultCallback(null, new NavError(NavError.Code.AUTHENTICATION_ERROR.asValue(), "鉴权失败"));
            return;
        }
        // The requester must produce a NavNonMotorRoutePlan, or the cast throws. The lambda
        // captures this object so the reply can fill it.
        final NavNonMotorRoutePlan nonMotorRoutePlan = (NavNonMotorRoutePlan) planRequester.obtainRoutePlan();
        navigatorJni.requestRoute(
                NavigatorHandle.asValue(), DataConverter.toNonMotorReqParam(nonMotorRoutePlan),
                (resultObj, error) -> onNonMotorRoutePlanResult(callback, nonMotorRoutePlan, resultObj, error)
        );
    }

    @Override
    public NavNonMotorDataInfo getNavRouteDataInfo() {
        // A null engine result means there is no current data and is returned as null; otherwise
        // it is converted to the API model.
        JCNonMotorNavDataInfo ret = (JCNonMotorNavDataInfo) navigatorJni.getCurrentNavDataInfo(NavigatorHandle.asValue());
        if (ret == null) {
            return null;
        }
        return DataConverter.toNonMotorNavDataInfo(ret);
    }

    /**
     * Fills the captured plan when the result is a JCNonMotorRoutePlan, then calls back with the
     * error, if any, wrapped as NavError.
     */
    private void onNonMotorRoutePlanResult(
            RoutePlanRequestCallback callback,
            NavNonMotorRoutePlan routePlan,
            JceStruct resultObj,
            JCError error
    ) {
        // A null callback drops the reply entirely: the plan is not filled and observers are not
        // notified.
        if (callback == null) {
            return;
        }
        // Only the session id and routes are copied. A result of any other type, including null,
        // leaves the plan as it was built.
        if (resultObj instanceof JCNonMotorRoutePlan) {
            JCNonMotorRoutePlan jcRoutePlan = (JCNonMotorRoutePlan) resultObj;
            routePlan.setNavSessionId(jcRoutePlan.session_id_);
            routePlan.setRouteDatas(DataConverter.convertNonMotorRoutes(jcRoutePlan.routes_, null));
        }
        if (error != null) {
            callback.onResultCallback(routePlan, new NavError(error.code_, error.msg_));
        } else {
            callback.onResultCallback(routePlan, null);
        }
        // Observers are notified after the callback only when error is not set.
        if (error == null) {
            observerHub.getObservers().notifyObservers(
                    BaseNavigatorObserver.class, o -> notifyRouteRequestSucceeded(routePlan, o)
            );
        }
    }

}
