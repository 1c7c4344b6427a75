/*
 * Base navigator for one travel mode. It picks a driving or walking JNI handler, and native
 * events, location fusion and logging all publish through one observer hub. Start requests are
 * posted to the main looper. They pass only while two static flags show no navigation running or
 * starting, so the guard is shared by every instance, and the flags are reset by an internal state
 * observer when the native side reports start, failure or stop. When a simulator exists and is
 * enabled, the start runs as simulated or replayed navigation instead.
 */
package com.tencent.navix.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.gaya.framework.tools.Streams;
import com.tencent.navix.api.Navigator;
import com.tencent.navix.api.config.SimulatorConfig;
import com.tencent.navix.api.layer.NavigatorLayerRoot;
import com.tencent.navix.api.model.NavDayNightMode;
import com.tencent.navix.api.model.NavDayNightStatus;
import com.tencent.navix.api.model.NavNavigationStartFail;
import com.tencent.navix.api.model.NavRerouteReqParam;
import com.tencent.navix.api.model.NavRouteReqParam;
import com.tencent.navix.api.model.NavTTSMode;
import com.tencent.navix.api.observer.BaseNavigatorObserver;
import com.tencent.navix.api.observer.NavigatorDriveObserver;
import com.tencent.navix.api.observer.NavigatorLogObserver;
import com.tencent.navix.api.observer.PublicObserver;
import com.tencent.navix.api.simulate.Simulator;
import com.tencent.navix.api.tts.NavigatorTTSPlayer;
import com.tencent.navix.core.common.NavEnumConverter;
import com.tencent.navix.core.common.jce.navcore.LogEvent;
import com.tencent.navix.core.common.reporter.EventReporter;
import com.tencent.navix.core.jni.DrivingJniHandler;
import com.tencent.navix.core.jni.JniHandlerBase;
import com.tencent.navix.core.jni.NavigatorJNI;
import com.tencent.navix.core.jni.WalkingJniHandler;
import com.tencent.navix.core.location.LocationApi2;
import com.tencent.navix.core.location.LocationApiImpl;
import com.tencent.navix.core.location.LocationFusionObserver;
import com.tencent.navix.core.simulator.SimulatorImpl;
import com.tencent.navix.core.util.NavLogger;
import com.tencent.navix.internal.NavigatorStateObserver;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NavigatorX implements Navigator {

    /**
     * Fixed at construction; it selects the JNI handler and is sent as the mode value with every
     * native call.
     */
    public final NavRouteReqParam.TravelMode travelMode;
    /**
     * The JNI handler and the location observer both publish through this hub, alongside the
     * internal logger and reporter and any caller observers.
     */
    public final ObserverHub2 observerHub = new ObserverHub2();
    /**
     * Static and shared by all instances; it is assigned by the first constructor that finds it
     * null.
     */
    public static NavigatorJNI navigatorJni;

    /**
     * Set by compareAndSet in the start methods and cleared by startStateObserver, so across all
     * instances only one start can be in progress.
     */
    private static final AtomicBoolean startingFlag = new AtomicBoolean(false);
    /**
     * Set true on onDidStartNavigation and false on onDidStopNavigation; while it is true, every
     * start attempt fails.
     */
    private static final AtomicBoolean navigatingFlag = new AtomicBoolean(false);

    /**
     * Stays null until setTTSPlayer is called.
     */
    private NavigatorTTSPlayer ttsPlayer;/*文字语音播报实现*/
    private final LocationFusionObserver locationObserver;
    private SimulatorImpl simulatorImpl;/*模拟导航、GPS回放*/
    private final JniHandlerBase jniHandler;/*Navigator JniHandler, DriveJNI | WalkJNI*/
    private final NavigatorContext navigatorContext; /*Navigator全局上下文，需要提前初始化和授权*/
    /**
     * Begins as DAY and is replaced by dayNightObserver or updateDayNightStatus.
     */
    private NavDayNightStatus dayNightStatus;
    /**
     * Created lazily by locationApi().
     */
    private LocationApi2 locationApiImpl;

    /**
     * Riding and walking share the walking handler, and any other mode throws. The config checks
     * run only after the handler and hub are built, so an uninitialized context or missing privacy
     * consent throws late in the constructor. Field initializers run before this body, so
     * startStateObserver is already set when it is registered at the end.
     */
    public NavigatorX(NavRouteReqParam.TravelMode travelMode) {
        this.dayNightStatus = NavDayNightStatus.DAY;//全局日夜模式
        this.travelMode = travelMode;//NavigatorX(驾车/骑行/步行)
        switch (travelMode) {
            case TravelModeRiding:
            case TravelModeWalking: {
                jniHandler = new WalkingJniHandler(travelMode, observerHub);//步行/骑行JNI处理实现; observers from observerHub
                break;
            }

            case TravelModeDriving: {
                jniHandler = new DrivingJniHandler(observerHub); //驾车JNI处理实现; observers from observerHub
                break;
            }

            default:
                throw new IllegalStateException("Illegal TravelMode =" + travelMode);
        }

        if (navigatorJni == null) { navigatorJni = NavigatorJNI.instance(); }
        // Only driving binds its JNI observer here; walking and riding bind theirs when a start
        // actually runs, and each start rebinds the native observer to this instance's handler.
        if (travelMode == NavRouteReqParam.TravelMode.TravelModeDriving) {
            navigatorJni.setNavigatorJNIObserver(jniHandler.getJniObserver()); // 设置回调接口
        }

        //LocationFusionObserver
        locationObserver = new LocationFusionObserver(observerHub, navigatorJni, travelMode.asValue());
        observerHub.addInternalObserver(NavLogger.getInstance());//观察者ObserverHub注册日志
        observerHub.addInternalObserver(EventReporter.getInstance());//观察者ObserverHub注册事件上报

        //2、Navigator全局Context,需要提前授权
        navigatorContext = NavigatorContext.share();
        if (navigatorContext.getConfig() == null) {
            throw new RuntimeException("Navigator must be initialized first");
        }
        if (!navigatorContext.getConfig().isUserAgreedPrivacy()) {
            throw new RuntimeException("Navigator must be agreed user's privacy first");
        }
        registerObserver(startStateObserver);//注册监听Start/Stop状态
    }

    /**
     * A failed start clears only the starting flag, so a navigation that is already running stays
     * marked as navigating.
     */
    private final NavigatorStateObserver startStateObserver = new NavigatorStateObserver() {

        @Override
        public void onDidStartNavigation() {
            super.onDidStartNavigation();

            getStartingFlag().set(false);
            getNavigatingFlag().set(true);//Navigator状态：已开始导航
        }

        @Override
        public void onDidStartNavigationFail(String routeData, NavNavigationStartFail fail) {
            super.onDidStartNavigationFail(routeData, fail);

            getStartingFlag().set(false);
        }

        @Override
        public void onDidStopNavigation() {
            super.onDidStopNavigation();

            getStartingFlag().set(false);
            getNavigatingFlag().set(false);
        }
    };

    /**
     * Registered by each start method and unregistered by stopNavigation, so native day/night
     * changes are stored and forwarded only while navigation runs.
     */
    private final NavigatorStateObserver dayNightObserver = new NavigatorStateObserver() {

        @Override
        public void onDayNightStatusChange(NavDayNightStatus status) {
            super.onDayNightStatusChange(status);

            dayNightStatus = status;
            navigatorJni.setDayNightMode(travelMode.asValue(), NavEnumConverter.toDayNightValue(status));
        }
    };

    public static AtomicBoolean getStartingFlag() {
        return startingFlag;
    }

    public static AtomicBoolean getNavigatingFlag() {
        return navigatingFlag;
    }

    /**
     * Stores the status on the given instance without telling the native side, and returns the
     * same value.
     */
    public static NavDayNightStatus updateDayNightStatus(NavigatorX navigatorX, NavDayNightStatus navDayNightStatus) {
        navigatorX.dayNightStatus = navDayNightStatus;
        return navDayNightStatus;
    }

    /**
     * The check runs on the main thread when the posted task executes. If two starts are posted
     * back to back, the first one flips startingFlag from false to true and the second gets
     * notifyStartFailed with code 1001. The native observer and the location inputs are set up
     * before startNavi, so the native layer already has its event receiver and a fusion handle
     * when navigation begins.
     */
    private void startNavigationInternal(String routeData) {
        // 验证是否已经开始了导航
        if (!navigatingFlag.get() && startingFlag.compareAndSet(false, true)) {
            navigatorJni.setNavigatorJNIObserver(this.jniHandler.getJniObserver());

            locationApi().addLocationObserver(this.locationObserver, 1000);//LocationApi添加LocationObserver
            registerObserver(this.dayNightObserver);
            startLocationFusion();//启动融合定位

            navigatorJni.startNavi(travelMode.asValue(), routeData);
        } else {
            notifyStartFailed(routeData);
        }
    }

    private void postStartNavigation(final String routeData) {
        // A new main-looper Handler is made on each call, so the start always runs later on the
        // main thread, never inside the caller's stack.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> NavigatorX.this.startNavigationInternal(routeData));
    }

    @Override
    public void bindView(NavigatorLayerRoot rootView) {
        rootView.onViewBound(this);
    }

    //启动融合定位(LocationApi)
    public void startLocationFusion() {
        // Maps the mode to the fusion type; driving is 0, walking 1 and riding 2.
        switch (travelMode) {
            case TravelModeDriving: { this.locationApi().startFusion(0); break; }
            case TravelModeWalking: { this.locationApi().startFusion(1); break; }
            case TravelModeRiding: { this.locationApi().startFusion(2); break; }
        }
        // The fusion handle is sent to the native side after fusion starts, so the handle it gets
        // matches the running fusion.
        navigatorJni.setFusionLocationHandle(travelMode.asValue(), this.locationApi().getFusionHandle());
    }

    public void stopLocationFusion() {
        switch (travelMode) {
            case TravelModeDriving: { this.locationApi().stopFusion(0); break; }
            case TravelModeWalking: { this.locationApi().stopFusion(1); break; }
            case TravelModeRiding: { this.locationApi().stopFusion(2); break; }
        }
        // The handle is sent again after stopping, so the native side gets whatever handle remains
        // after the stop.
        navigatorJni.setFusionLocationHandle(travelMode.asValue(), this.locationApi().getFusionHandle());
    }

    /**
     * Called at the end of stopNavigation.
     */
    public void releaseLocation() {
        this.locationApi().release();
    }

    @Override
    public NavDayNightStatus getNavDayNightStatus() {
        return dayNightStatus;
    }

    @Override
    public NavigatorTTSPlayer getTTSPlayer() {
        return ttsPlayer;
    }

    /**
     * Reports only the navigating flag, so while a start is still pending this returns false; the
     * starting flag is only logged.
     */
    @Override
    public boolean isNavigating() {
        Log.d("navix_dev", "isNavigating " + startingFlag.get() + " | " + navigatingFlag.get());
        return navigatingFlag.get();
    }

    @Override
    public boolean registerObserver(BaseNavigatorObserver baseNavigatorObserver) {
        return observerHub.register(baseNavigatorObserver, null);
    }

    @Override
    public void repeatTTS() {
        navigatorJni.repeatTts(travelMode.asValue());
    }

    @Override
    public void reroute(NavRerouteReqParam navRerouteReqParam) {
        // An invalid parameter is logged and dropped, and observers are not told.
        if (navRerouteReqParam.checkValid()) {
            NavLogger.debug("执行重算", LogEvent.RoutePlanService);
            navigatorJni.reroute(travelMode.asValue(), navRerouteReqParam);
        } else {
            NavLogger.error("重算参数校验失败", LogEvent.RoutePlanService);
        }
    }

    @Override
    public void setDayNightMode(NavDayNightMode navDayNightMode) {
        // Day/night mode goes through the location observer, not straight to the native side.
        locationObserver.setDayNightMode(navDayNightMode);
    }

    private static void notifyTtsModeChange(NavTTSMode navTTSMode, NavigatorDriveObserver navigatorDriveObserver) {
        navigatorDriveObserver.onTtsModeChange(navTTSMode);
    }

    @Override
    public void setTTSMode(NavTTSMode navTTSMode) {
        // The native side is set first, then each NavigatorDriveObserver registered in the hub is
        // told of the new mode.
        navigatorJni.setTtsMode(travelMode.asValue(), NavEnumConverter.toTtsModeValue(navTTSMode));
        observerHub.observers().forEach(NavigatorDriveObserver.class, observer -> notifyTtsModeChange(navTTSMode, observer));
    }

    @Override
    public void setTTSPlayer(NavigatorTTSPlayer navigatorTTSPlayer) {
        // A null player is accepted, passed on to the handler, and reported as an event.
        ttsPlayer = navigatorTTSPlayer;
        jniHandler.setTtsPlayer(navigatorTTSPlayer);
        if (navigatorTTSPlayer == null) {
            EventReporter.event("TTS_PLAYER_NULL", "", "").report();
        }
    }

    @Override
    public Simulator simulator() {
        // The simulator is created lazily, and startNavigation checks whether it exists before
        // looking at its settings.
        if (simulatorImpl == null) {
            simulatorImpl = new SimulatorImpl();
        }
        return simulatorImpl;
    }

    @Override
    public void startNavigation(String routeData) {
        // If simulator() was never called, the start is always a real one.
        if (simulatorImpl == null) {
            postStartNavigation(routeData);
        } else {
            if (simulatorImpl.isSimulateEnabled()) {//is simulating

                if (simulatorImpl.currentConfig().getType() == SimulatorConfig.Type.SIMULATE_LOCATIONS_ALONG_ROUTE) {
                    // Along-route simulation passes true as reversePolizm, while
                    // always-along-main-route passes false; both use the configured speed.
                    this.postSimulateNavigation(routeData, simulatorImpl.currentConfig().getSimulateSpeed(), true);

                } else if (simulatorImpl.currentConfig().getType() == SimulatorConfig.Type.REPLAY_LOCATIONS_FROM_FILE) {
                    this.postReplayNavigation(routeData, simulatorImpl.currentConfig().getReplayFile());

                } else if (simulatorImpl.currentConfig().getType() == SimulatorConfig.Type.SIMULATE_LOCATIONS_ALWAYS_ALONG_MAIN_ROUTE) {
                    this.postSimulateNavigation(routeData, simulatorImpl.currentConfig().getSimulateSpeed(), false);
                }
            } else {
                postStartNavigation(routeData);
            }
        }
    }

    @Override
    public void stopNavigation() {
        // The flags are not changed here; startStateObserver clears them when the native side
        // reports onDidStopNavigation.
        locationApi().removeLocationObserver(this.locationObserver);
        unregisterObserver(this.dayNightObserver);
        navigatorJni.stopNavi(travelMode.asValue());
        releaseLocation();
    }

    @Override
    public void unbindView(NavigatorLayerRoot rootView) {
        rootView.onViewUnBound();
    }

    @Override
    public boolean unregisterObserver(BaseNavigatorObserver baseNavigatorObserver) {
        return observerHub.unregister(baseNavigatorObserver);
    }

    @Override
    public LocationApi2 locationApi() {
        if (locationApiImpl == null) {
            // Built from the context's application context and device id; the constructor has
            // already made sure the config is non-null.
            locationApiImpl = new LocationApiImpl(navigatorContext.getApplicationContext(), navigatorContext.getConfig().getDeviceId());
        }
        return locationApiImpl;
    }

    @Override
    public boolean registerObserver(BaseNavigatorObserver baseNavigatorObserver, Looper looper) {
        // The overload without a looper passes null to the hub.
        return observerHub.register(baseNavigatorObserver, looper);
    }

    @Override
    public boolean unregisterObserver(NavigatorLogObserver navigatorLogObserver) {
        return observerHub.unregister(navigatorLogObserver);
    }

    public void setMapPadding(long mapId, float f, float f2, float f3, float f4) {
        navigatorJni.setMapPadding(this.travelMode.asValue(), mapId, f, f2, f3, f4);
    }

    @Override
    public boolean registerObserver(NavigatorLogObserver navigatorLogObserver, Looper looper) {
        return observerHub.register(navigatorLogObserver, looper);
    }

    /**
     * These private PublicObserver overloads register and remove the internal state observers in
     * the same hub.
     */
    private boolean registerObserver(PublicObserver baseNavigatorObserver) {
        return observerHub.register(baseNavigatorObserver, null);
    }

    private boolean registerObserver(PublicObserver baseNavigatorObserver, Looper looper) {
        return observerHub.register(baseNavigatorObserver, looper);
    }

    private boolean unregisterObserver(PublicObserver baseNavigatorObserver) {
        return observerHub.unregister(baseNavigatorObserver);
    }

    //----------------------------------- 模拟导航、GPS回放 -----------------------------------//
    private void postSimulateNavigation(final String routeData, final int simulateSpeed, final boolean reversePolizm) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> NavigatorX.this.startSimulateNavigation(routeData, simulateSpeed, reversePolizm));
    }

    private void postReplayNavigation(final String str, final File file) {
        // 检查文件是否存在并且是否可以读。如果是，则在主线程开始回放导航。
        if (file != null && file.exists() && file.canRead()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> NavigatorX.this.startReplayNavigation(str, file));
        }
    }

    private void startSimulateNavigation(String routeData, int simulateSpeed, boolean reversePolizm) {
        // This uses the same guard as a real start. The real location observer is removed and
        // fusion is stopped, so only the native simulation drives position updates. The replay
        // path is passed as an empty string.
        if (!navigatingFlag.get() && startingFlag.compareAndSet(false, true)) {
            navigatorJni.setNavigatorJNIObserver(jniHandler.getJniObserver());

            locationApi().removeLocationObserver(locationObserver);
            registerObserver(dayNightObserver);
            stopLocationFusion();

            navigatorJni.startSimulateNavi(travelMode.asValue(), routeData, simulateSpeed, "", reversePolizm);

        } else {
            notifyStartFailed(routeData);
        }
    }

    private void startReplayNavigation(String str, File file) {
        if (!navigatingFlag.get() && startingFlag.compareAndSet(false, true)) {
            navigatorJni.setNavigatorJNIObserver(jniHandler.getJniObserver());

            locationApi().removeLocationObserver(locationObserver);
            registerObserver(dayNightObserver);
            stopLocationFusion();

            // Replay passes speed 0, the file's absolute path and false.
            navigatorJni.startSimulateNavi(travelMode.asValue(), str, 0, file.getAbsolutePath(), false);
        } else {
            notifyStartFailed(str);
        }
    }
    //----------------------------------- 模拟导航、GPS回放 -----------------------------------//

    private void notifyStartFailed(String str) {
        // Failure code 1001 carries the message that navigation is already started or starting,
        // and it is sent to every BaseNavigatorObserver in the hub with the route data of the
        // rejected start.
        NavNavigationStartFail fail = new NavNavigationStartFail(1001, "导航已开启或开启中...");
        observerHub.observers().forEach(BaseNavigatorObserver.class, (Streams.Callback<BaseNavigatorObserver>) baseNavigatorObserver -> baseNavigatorObserver.onDidStartNavigationFail(str, fail));
    }

}
