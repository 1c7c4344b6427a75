/*
 * Driving-mode navigator that forwards configuration, route requests and route management to the
 * native engine through navigatorJni, always passing NavigatorHandle.asValue() as the engine
 * handle. A route search first checks the stored key flag and then converts the plan to the
 * engine's request form. When the engine replies asynchronously, its result fields are copied into
 * the same NavDriveRoutePlan object, which goes to the caller's callback and then, on success, to
 * registered observers. A junction enlarged-view manager is registered as an observer at
 * construction. It is attached to or detached from the map view together with the engine's map
 * handles whenever a NavigatorMapView is bound or unbound.
 */
package com.tencent.navix.core;

import android.os.Looper;
import android.text.TextUtils;

import com.qq.taf.jce.JceStruct;
import com.tencent.navix.api.config.DestArriveConfig;
import com.tencent.navix.api.config.MultiRouteConfig;
import com.tencent.navix.api.layer.NavigatorLayerRoot;
import com.tencent.navix.api.model.NavDriveDataInfoEx;
import com.tencent.navix.api.model.NavDriveRoutePlan;
import com.tencent.navix.api.model.NavError;
import com.tencent.navix.api.model.NavRouteReqParam;
import com.tencent.navix.api.model.NavWaypointArriveMode;
import com.tencent.navix.api.navigator.NavigatorDrive;
import com.tencent.navix.api.observer.BaseNavigatorObserver;
import com.tencent.navix.api.plan.RoutePlanRequestCallback;
import com.tencent.navix.api.plan.RoutePlanRequester;
import com.tencent.navix.core.auth.AuthKeyManager;
import com.tencent.navix.core.auth.RoutePlanAuthChecker;
import com.tencent.navix.core.common.DataConverter;
import com.tencent.navix.core.common.jce.navcore.JCDriveNavDataInfoEx;
import com.tencent.navix.core.common.jce.navcore.JCDriverRoutePlan;
import com.tencent.navix.core.common.jce.navcore.JCError;
import com.tencent.navix.core.common.reporter.EventReporter;
import com.tencent.navix.core.enlarged.EnlargedViewManager;

/** 算路逻辑委托者，依托于导航引擎 */
public final class DriveNavigator extends NavigatorX implements NavigatorDrive {

    /**
     * Enabled enlarged-view manager with a resource path. It sits in the observer hub for this
     * navigator's whole life, but it is bound to a map view only while a NavigatorMapView is
     * attached.
     */
    private final EnlargedViewManager junctionManager = new EnlargedViewManager(
            EnlargedViewManager.EnlargedConfig.newBuilder()
                    .setEnable(true)
                    .setPath("com/tencent/navix/junction")
                    .build()
    );

    /**
     * Travel mode is fixed to driving. Registering the junction manager here puts it in the
     * observer hub before any route request can notify observers.
     */
    public DriveNavigator() {
        super(NavRouteReqParam.TravelMode.TravelModeDriving);
        observerHub.register(junctionManager);
    }

    /**
     * Per-observer action for notifyObservers, so each BaseNavigatorObserver gets the same filled
     * plan.
     */
    private static void notifyRouteRequestSucceeded(NavDriveRoutePlan routePlan, BaseNavigatorObserver observer) {
        observer.onRouteRequestDidSucceed(routePlan);
    }

    @Override
    public void bindView(NavigatorLayerRoot layerRoot) {
        // Only a NavigatorMapView supplies the map and business handles the engine needs. Any
        // other layer root skips the native attach and goes straight to the superclass binding.
        if (layerRoot instanceof NavigatorMapView) {
            final NavigatorMapView navigatorMapView = (NavigatorMapView) layerRoot;
            junctionManager.bind(navigatorMapView.getMapView(), Looper.getMainLooper());
            // The trailing true attaches the engine to these handles. unbindView passes the same
            // handles with false.
            navigatorJni.setMapHandle(
                    NavigatorHandle.asValue(),
                    navigatorMapView.getTencentMapHandle(),
                    navigatorMapView.getMapBizHandle(), true
            );

        }
        // Superclass binding runs after the native attach, for every layer root type.
        super.bindView(layerRoot);
    }

    /**
     * Mirror of bindView: it unbinds the junction manager and detaches the engine from the same
     * handles before the superclass unbinding runs.
     */
    @Override
    public void unbindView(NavigatorLayerRoot layerRoot) {
        if (layerRoot instanceof NavigatorMapView) {
            final NavigatorMapView navigatorMapView = (NavigatorMapView) layerRoot;
            junctionManager.unbind(navigatorMapView.getMapView());
            navigatorJni.setMapHandle(
                    NavigatorHandle.asValue(),
                    navigatorMapView.getTencentMapHandle(),
                    navigatorMapView.getMapBizHandle(), false
            );
        }
        super.unbindView(layerRoot);
    }

    /**
     * The enum is sent as its numeric value, so a null mode throws NullPointerException here.
     */
    @Override
    public void setWaypointArriveMode(NavWaypointArriveMode mode) {
        navigatorJni.setWaypointArriveMode(NavigatorHandle.asValue(), mode.asValue());
    }

    /**
     * Forwards the destination arrival radius and the destination off-route radius, in that order.
     */
    @Override
    public void setDestArriveConfig(DestArriveConfig config) {
        navigatorJni.setDestArriveOffRouteRadius(
                NavigatorHandle.asValue(),
                config.getRadiusOfDestArrive(),
                config.getRadiusOfDestOffRoute()
        );
    }

    /**
     * Sends two flags: whether multi-route is enabled, and whether the alternatives are shown when
     * navigation starts.
     */
    @Override
    public void setMultiRouteConfig(MultiRouteConfig config) {
        navigatorJni.setMultiRoute(
                NavigatorHandle.asValue(),
                config.isMultiRouteEnable(),
                config.isShowMultiRouteOnNavStart()
        );
    }

    /**
     * The result is delivered through the callback. It comes immediately, with a null plan and
     * AUTHENTICATION_ERROR, when the stored key flag is false. Otherwise it comes later from the
     * engine's reply via onRoutePlanResult.
     */
    @Override
    public void searchRoute(RoutePlanRequester planRequester, final RoutePlanRequestCallback callback) {
        RoutePlanAuthChecker.checkAuth(planRequester);
        // With the key flag false, no engine request is made and the caller is answered
        // synchronously.
        if (!AuthKeyManager.isKeyValid()) {
            EventReporter.report("CAR_AUTH_FAIL_2", "", "{\"car\": 0}");
            callback.onResultCallback(null, new NavError(NavError.Code.AUTHENTICATION_ERROR.asValue(), "鉴权失败"));
            return;
        }
        // The requester must produce a NavDriveRoutePlan, or the cast throws ClassCastException.
        // This object is captured by the reply lambda and later filled with the engine's results.
        final NavDriveRoutePlan driveRoutePlan = (NavDriveRoutePlan) planRequester.obtainRoutePlan();
        // The engine answers with a JCE result struct and a JCError. The lambda forwards both,
        // together with the captured callback and plan.
        navigatorJni.requestRoute(
                NavigatorHandle.asValue(), DataConverter.toDriveReqParam(driveRoutePlan),
                (resultObj, error) -> onRoutePlanResult(callback, driveRoutePlan, resultObj, error)
        );
    }

    /**
     * Fills the request's plan from the engine result, hands it to the callback with any error
     * wrapped as NavError, and notifies observers only on success.
     */
    private void onRoutePlanResult(
            RoutePlanRequestCallback callback,
            NavDriveRoutePlan driveRoutePlan,
            JceStruct resultObj,
            JCError error
    ) {
        // With a null callback the plan is not filled and observers are not notified, even on
        // success.
        if (callback == null) {
            return;
        }
        // Fields are copied only for a JCDriverRoutePlan. For any other result, such as null on
        // failure, the callback gets the plan as it was built plus the error.
        if (resultObj instanceof JCDriverRoutePlan) {
            JCDriverRoutePlan jcDriveRoutePlan = (JCDriverRoutePlan) resultObj;
            driveRoutePlan.setHitEndAdsorbExtStrategy(jcDriveRoutePlan.end_adsorb_ext_len_);
            driveRoutePlan.setIsSearchByRouteIDWorking(jcDriveRoutePlan.is_chengkexuanlu_working);
            driveRoutePlan.setNavSessionId(jcDriveRoutePlan.session_id_);
            // Route data is converted with null as the second argument.
            driveRoutePlan.setRouteDatas(DataConverter.convertDriveRoutes(jcDriveRoutePlan.drive_routes_, null));
            driveRoutePlan.setCustomRouteReason(
                    DataConverter.convertCustomRouteReason(jcDriveRoutePlan.custom_route_reason_)
            );
        }

        // The engine's code and message become a NavError. A null error is treated as success.
        if (error != null) {
            callback.onResultCallback(driveRoutePlan, new NavError(error.code_, error.msg_));
        } else {
            callback.onResultCallback(driveRoutePlan, null);
        }
        // Runs after the callback, only when there is no error.
        if (error == null) {
            // Observers receive the same plan object that the callback just got.
            observerHub.getObservers().notifyObservers(
                    BaseNavigatorObserver.class, o -> notifyRouteRequestSucceeded(driveRoutePlan, o)
            );
        }
    }

    @Override
    public void setMainRoute(String routePlanID) {
        navigatorJni.setMainRoute(NavigatorHandle.asValue(), routePlanID);
    }

    @Override
    public int deleteBackupRoute(String routePlanID) {
        // TextUtils.isEmpty covers both null and "". Either one returns -1 without calling the
        // engine, while a non-empty id returns the engine's own result.
        if (!TextUtils.isEmpty(routePlanID)) {
            return navigatorJni.deleteFollowRoute(NavigatorHandle.asValue(), routePlanID);
        }
        return -1;
    }

    @Override
    public void deleteAllBackupRoutes() {
        navigatorJni.deleteAllFollowRoutes(NavigatorHandle.asValue());
    }

    @Override
    public NavDriveDataInfoEx getNavRouteDataInfo() {
        // The engine returns a generic struct, which is cast to the driving data type. A null
        // result means there is no current data and is passed on as null.
        JCDriveNavDataInfoEx ret = (JCDriveNavDataInfoEx)
                navigatorJni.getCurrentNavDataInfo(NavigatorHandle.asValue());
        if (ret == null) {
            return null;
        }
        return DataConverter.toDriveNavDataInfo(ret);
    }

    @Override
    public void setRoutePlanCacheSize(int size) {
        // The size is forwarded to the engine unchecked.
        navigatorJni.setRoutePlanCacheSize(NavigatorHandle.asValue(), size);
    }

}
