// Stand-in for the Tencent navigation SDK: the driving navigator NavigatorZygote hands out. The real
// one drives a native guidance engine; this one has no engine. What it does keep:
// - observers are registered and kept; stopNavigation reports onDidStopNavigation to them (posted to
//   the main looper, as an engine callback would be), also when no guidance ran, so a screen waiting
//   for the stop can close;
// - the view from bindView and the speech player from setTTSPlayer are kept; guidance would be
//   spoken through that player, but without a planned route there is no guidance to speak;
// - searchRoute goes through the SDK's key check (RoutePlanAuthChecker / AuthKeyManager), whose
//   verdict comes from the licence server asked by NavigatorZygote.init. Until that answer is stored
//   the search waits for it; a refused key ends the search with AUTHENTICATION_ERROR. Were a key
//   ever accepted, there is still no engine to plan with, and the search ends with
//   ROUTE_ENGINE_UNAVAILABLE. So no route is ever planned and guidance never starts.
package com.tencent.navix.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.gaya.foundation.api.comps.tools.SDKFileFinder;
import com.tencent.navix.api.layer.NavigatorLayerRoot;
import com.tencent.navix.api.location.LocationApi;
import com.tencent.navix.api.model.NavDriveRoutePlan;
import com.tencent.navix.api.model.NavError;
import com.tencent.navix.api.navigator.NavigatorDrive;
import com.tencent.navix.api.observer.BaseNavigatorObserver;
import com.tencent.navix.api.plan.DriveRoutePlanRequestCallback;
import com.tencent.navix.api.plan.RoutePlanRequester;
import com.tencent.navix.api.tts.NavigatorTTSPlayer;
import com.tencent.navix.core.auth.RoutePlanAuthChecker;

import java.util.concurrent.CopyOnWriteArrayList;

public final class DriveNavigatorStandIn implements NavigatorDrive {
    private static final String TAG = "navix_drive";
    /** The store and key where AuthKeyManager keeps the licence server's verdict. */
    private static final String AUTH_STORE = "kv_nav_auth";
    private static final String AUTH_VERDICT_KEY = "IsKeyValid";
    private static final long VERDICT_POLL_MS = 200;

    private final CopyOnWriteArrayList<BaseNavigatorObserver> observers = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LocationApi locationApi;
    private NavigatorLayerRoot layerRoot;
    private NavigatorTTSPlayer ttsPlayer;

    /** NavigatorZygote.init must have run with the user's privacy consent. */
    public DriveNavigatorStandIn(LocationApi locationApi) {
        if (NavigatorContext.share().getConfig() == null) {
            throw new RuntimeException("Navigator must be initialized first");
        }
        if (!NavigatorContext.share().getConfig().isUserAgreedPrivacy()) {
            throw new RuntimeException("Navigator must be agreed user's privacy first");
        }
        this.locationApi = locationApi;
    }

    @Override
    public void bindView(NavigatorLayerRoot layerRoot) {
        this.layerRoot = layerRoot;
    }

    @Override
    public boolean registerObserver(BaseNavigatorObserver observer) {
        return observers.addIfAbsent(observer);
    }

    @Override
    public void searchRoute(RoutePlanRequester requester, DriveRoutePlanRequestCallback callback) {
        if (verdictPending()) {
            mainHandler.postDelayed(() -> searchRoute(requester, callback), VERDICT_POLL_MS);
            return;
        }
        if (!RoutePlanAuthChecker.checkAuth(requester)) {
            Log.w(TAG, "search refused by the key check: " + requester.obtainRoutePlan());
            callback.onResultCallback(null, new NavError(NavError.Code.AUTHENTICATION_ERROR.asValue(), "鉴权失败"));
            return;
        }
        callback.onResultCallback((NavDriveRoutePlan) requester.obtainRoutePlan(),
                new NavError(NavError.Code.ROUTE_ENGINE_UNAVAILABLE.asValue(), "no route engine"));
    }

    private static boolean verdictPending() {
        return NavigatorContext.share().getBizContext().getComponent(SDKFileFinder.class)
                .getFileSharePrefer(AUTH_STORE).getShareValue(AUTH_VERDICT_KEY) == null;
    }

    /** Only routes this navigator planned can be followed, and it plans none. */
    @Override
    public void startNavigation(String routeId) {
        Log.w(TAG, "no planned route " + routeId + ", guidance not started");
    }

    @Override
    public void stopNavigation() {
        mainHandler.post(() -> {
            for (BaseNavigatorObserver observer : observers) {
                observer.onDidStopNavigation();
            }
        });
    }

    @Override
    public void setTTSPlayer(NavigatorTTSPlayer player) {
        this.ttsPlayer = player;
    }

    @Override
    public LocationApi locationApi() {
        return locationApi;
    }
}
