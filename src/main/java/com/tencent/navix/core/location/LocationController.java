/*
 * Owns one process-wide wrapper around the fusion location adapter. Two things keep location
 * running: an explicit start request and the registered GeoLocationObservers. init must run first.
 * Until then the start, stop, route-match and observer methods only log an error and return.
 * Location runs in one numeric type at a time, tracked by locType and locating. A request for a
 * different type stops and restarts the adapter. Stopping while observers remain switches back to
 * type 0 instead of stopping. Adapter updates reach the internal observer, which relays them to
 * the registered observers. Route matching has its own start and destroy cycle.
 */
package com.tencent.navix.core.location;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Pair;

import com.tencent.map.fusionlocation.LocationHttpRequestListener;
import com.tencent.map.fusionlocation.TencentLocationAdapter;
import com.tencent.map.fusionlocation.model.TencentFusionLocHandler;
import com.tencent.map.fusionlocation.model.TencentGeoLocation;
import com.tencent.map.fusionlocation.model.TencentGnssInfo;
import com.tencent.map.fusionlocation.observer.TencentGeoLocationObserver;
import com.tencent.map.geolocation.TencentGeofence;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.geolocation.internal.TencentExtraKeys;
import com.tencent.map.geolocation.routematch.api.PosMatchResultListener;
import com.tencent.map.geolocation.routematch.bean.callback.MatchLocation;
import com.tencent.map.geolocation.routematch.bean.init.LocationConfig;
import com.tencent.map.geolocation.routematch.bean.init.LocationPreference;
import com.tencent.map.geolocation.routematch.bean.init.ResourceConfig;
import com.tencent.navix.api.location.GeoLocationObserver;
import com.tencent.navix.core.common.jce.navcore.LogEvent;
import com.tencent.navix.core.common.observers.ObserverList;
import com.tencent.navix.core.common.reporter.EventReporter;
import com.tencent.navix.core.util.FileHelper;
import com.tencent.navix.core.util.NavLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationController {
    private static final boolean DEBUG = false;
    private Context context;
    private TencentLocationAdapter locationAdapter;
    private TencentFusionLocHandler routeMatchHandler;
    private volatile static LocationController instance;
    private String imei = "unset";
    /**
     * Holds -1 until the first start. After that it keeps the type last passed to doStartLocation
     * and is not reset on stop.
     */
    private int locType = -1;
    /**
     * Flipped once by init through compareAndSet, so only the first init call's context and id
     * take effect.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * True while the adapter is running location. It is set only in doStartLocation and cleared
     * only in doStopLocation.
     */
    private final AtomicBoolean locating = new AtomicBoolean(false);
    /**
     * True between a startLocation and the next stopLocation. unregisterObserver checks it so that
     * removing the last observer does not stop location a caller explicitly asked for.
     */
    private final AtomicBoolean locationRequested = new AtomicBoolean(false);
    private final ObserverList<GeoLocationObserver> observers = new ObserverList<>();
    /**
     * Built once in init and reused by every start, so changing it affects plain location and
     * navigation alike.
     */
    private TencentLocationRequest locationRequest;

    /**
     * Attached to the adapter on each start and detached on each stop. The typed callbacks only
     * log, while update relays the raw Observable notification to the registered
     * GeoLocationObservers.
     */
    private final TencentGeoLocationObserver locationObserver = new TencentGeoLocationObserver() {
        @Override
        public void onGeoLocationChanged(TencentGeoLocation geoLocation) {
            NavLogger.info(LogEvent.Location, "Tencent onGeoLocationChanged:" + geoLocation.getLocation().getLatitude() + ", " + geoLocation.getLocation().getLongitude(), LogEvent.User);
        }

        @Override
        public void onNmeaMsgChanged(String nmea) {
            NavLogger.info(LogEvent.Location, "Tencent onNmeaMsgChanged " + nmea, LogEvent.User);
        }

        @Override
        public void onGNSSInfoChanged(TencentGnssInfo info) {
            NavLogger.info(LogEvent.Location, "Tencent onGNSSInfoChanged " + (info == null ? "" : info.getGnssInfo()), LogEvent.User);
        }

        @Override
        public void update(Observable o, Object arg) {
            // The superclass handling runs first. Then the same Observable and argument are
            // dispatched through the controller's ObserverList.
            super.update(o, arg);

            getObservers(LocationController.this).notifyObservers(
                GeoLocationObserver.class,
                observer -> {
                    notifyObserver(o, arg, observer);
                }
            );
        }

        private static void notifyObserver(Observable o, Object arg, GeoLocationObserver observer) {
            observer.update(o, arg);
        }
    };

    /**
     * Added in startRouteMatch and removed in stopRouteMatch. It only logs match results.
     */
    private final PosMatchResultListener routeMatchListener = new PosMatchResultListener() {
        @Override
        public void onMatchResultUpdate(MatchLocation location) {
            NavLogger.info(LogEvent.Location, "Tencent onMatchResultUpdate " + location, LogEvent.User);
        }
    };

    private LocationController() {
    }

    public static ObserverList<GeoLocationObserver> getObservers(LocationController that) {
        return that.observers;
    }

    /**
     * Double-checked locking. The volatile field makes the constructed instance visible across
     * threads. The instance starts uninitialized, so callers must follow with init.
     */
    public static LocationController getInstance() {
        if (instance == null) {
            synchronized (LocationController.class) {
                if (instance == null) {
                    instance = new LocationController();
                }
            }
        }
        return instance;
    }

    /**
     * Before init there is no adapter, and this returns a new empty list rather than null.
     */
    public List<TencentGeoLocation> getCachedLocations() {
        if (locationAdapter != null) {
            return locationAdapter.getCachedLocation();
        }
        return new ArrayList<>();
    }

    public TencentFusionLocHandler getRouteMatchHandler() {
        return routeMatchHandler;
    }

    /**
     * locationRequested is set even when nothing changes because location already runs in this
     * type.
     */
    public void startLocation(int locType) {
        NavLogger.info(LogEvent.Location, "startLocation:" + locType);
        if (!initialized.get()) {
            NavLogger.error(LogEvent.Location, "Location未初始化 onStart");
            return;
        }
        startOrUpdateLocation(locType);
        locationRequested.set(true);
    }

    /**
     * Clears the explicit request. If observers are still registered, location keeps running in
     * type 0 instead of stopping.
     */
    public void stopLocation() {
        NavLogger.info(LogEvent.Location, "stopLocation:" + this.locType);
        if (!initialized.get()) {
            NavLogger.error(LogEvent.Location, "Location未初始化 onStop");
            return;
        }
        stopLocationIfIdle();
        locationRequested.set(false);
    }

    public void stopRouteMatch() {
        if (!initialized.get()) {
            NavLogger.error(LogEvent.Location, "Location未初始化 onStopRouteMatch");
            return;
        }
        if (locationAdapter == null) {
            return;
        }
        locationAdapter.removeMatchResultListener(routeMatchListener);
        locationAdapter.destroyRouteMatch();
    }

    private boolean isCurrentLocType(int locType) {
        return this.locType == locType;
    }

    /**
     * Only the first call does setup. Later calls return the same instance and ignore their
     * arguments. Setup registers the device id under the qImei key, installs the HTTP status
     * listener, creates the adapter with a debug directory under the external cache, and builds
     * the shared request.
     */
    public LocationController init(Context context, String imei) {
        if (initialized.compareAndSet(false, true)) {
            this.context = context;
            this.imei = imei;

            TencentExtraKeys.setContext(context);

            TencentLocationAdapter.setDeviceId(context, new Pair<>("qImei", imei));

            /*
             *  注册http网络请求监听，上报网络请求的状态信息
             */
            TencentLocationAdapter.setHttpRequestListener(new LocationHttpRequestListener() {
                @Override
                public void onHttpRequestStatusDataChanged(HttpRequestModel statusData) {
                    if (statusData != null) {
                        long startTime = statusData.requestTime;
                        // The end time is start plus consumed time. The result code is 200 for
                        // success and -1 otherwise. For example, requestTime 1000 with consume 250
                        // reports an end of 1250.
                        long endTime = statusData.consume + statusData.requestTime;
                        int resultCode = statusData.isOK ? 200 : -1;
                        EventReporter.report(
                            statusData.uploadsize,
                            statusData.downloadsize,
                            startTime,
                            endTime,
                            resultCode,
                            statusData.urlStr
                        ).send();
                    }
                }
            });

            locationAdapter = TencentLocationAdapter.getInstance(context);
            locationAdapter.setStatusData("enable_yunxi", "false");

            locationAdapter.setDebuggable(
                DEBUG,
                0,
                2,
                context.getExternalCacheDir().getAbsolutePath()
                    + File.separator + "fusion_location",
                (type, key, value) -> LocationController.onAdapterCallback(type, key, value)
            );
            locationRequest = TencentLocationRequest.create()
                .setInterval(1000)
                .setAllowGPS(true)
                .setAllowCache(true)
                .setAllowDeflectGPS(true)
                .setAllowDirection(true)
                .setRequestLevel(3);
        }
        return this;
    }

    /**
     * Attaches the internal observer, then starts indoor and common location. locating and locType
     * change only after those calls, and nothing changes at all when there is no adapter.
     */
    private void doStartLocation(int locType) {
        if (locationAdapter == null) {
            return;
        }

        locationAdapter.addLocationObserver(locationObserver);
        locationAdapter.startIndoorLocation();
        locationAdapter.startCommonLocation(locationRequest, locType);
        locating.set(true);
        setLocType(locType);
        NavLogger.info(LogEvent.Location, "doStartLocation:" + this.locType);
    }

    /**
     * Handles three cases. If location is not running, it starts fresh. If it is running in the
     * same type, nothing happens. If it is running in another type, it is stopped and restarted.
     * For example, locating in type 0 and called with 1 leads to restartLocation(1), and a second
     * call with 1 returns at once.
     */
    private void startOrUpdateLocation(int locType) {
        if (locating.get()) {
            if (isCurrentLocType(locType)) {
                return;
            }
            restartLocation(locType);
        } else {
            doStartLocation(locType);
        }
    }

    /**
     * Stops the adapter only when no observers remain. Otherwise location stays alive for them,
     * restarted in type 0 if another type was active. For example, locating in type 1 with two
     * observers restarts in type 0.
     */
    private void stopLocationIfIdle() {
        if (!locating.get()) {
            return;
        }
        if (observers.size() > 0) {
            if (!isCurrentLocType(0)) {
                restartLocation(0);
            }
            return;
        }
        doStopLocation();
    }

    private void setLocType(int locType) {
        this.locType = locType;
    }

    /**
     * Ignored before init, so a value set then never reaches the adapter.
     */
    public void setStatusData2(String key, String value) {
        if (this.locationAdapter != null) {
            locationAdapter.setStatusData(key, value);
        }
    }

    /**
     * Like the other fence methods, this drops the call without notice when init has not yet
     * created the adapter.
     */
    public void addFence(TencentGeofence geofence, PendingIntent pendingIntent) {
        if (locationAdapter == null) {
            return;
        }
        locationAdapter.addFence(geofence, pendingIntent);
    }

    public void removeFence(TencentGeofence geofence) {
        if (locationAdapter == null) {
            return;
        }
        locationAdapter.removeFence(geofence);
    }

    public void removeFenceById(String fenceId) {
        if (locationAdapter == null) {
            return;
        }
        locationAdapter.removeFence(fenceId);
    }

    /**
     * Stopping first detaches the observer and clears locating, so doStartLocation then runs the
     * full start sequence with the new type.
     */
    private void restartLocation(int locType) {
        doStopLocation();
        doStartLocation(locType);
    }

    private void doStopLocation() {
        if (locationAdapter == null) {
            return;
        }
        locationAdapter.deleteLocationObserver(locationObserver);
        locationAdapter.stopIndoorLocation();
        locationAdapter.stopCommonLocation();
        locating.set(false);
        NavLogger.info(LogEvent.Location, "doStopLocation:" + this.locType);
    }

    /**
     * Each call builds a fresh config, initializes a route-match session and replaces
     * routeMatchHandler with the adapter's result. naviType sets the route mode. Returns null
     * before init or when there is no adapter.
     */
    public TencentFusionLocHandler startRouteMatch(int naviType, int platformId) {
        if (!initialized.get()) {
            NavLogger.error(LogEvent.Location, "Location未初始化 onStartRouteMatch");
            return null;
        }
        if (locationAdapter == null) {
            return null;
        }
        LocationConfig locConfig = buildLocationConfig(context, platformId);
        routeMatchHandler = locationAdapter.initRouteMatch(context, locConfig);
        locationAdapter.addMatchResultListener(routeMatchListener);
        locationAdapter.setRouteMode(naviType);
        locationAdapter.setNaviType(1);
        return routeMatchHandler;
    }

    /**
     * Only platformId varies; the other preference values are fixed. Most paths come from
     * FileHelper directories under fusion_location. The log directory is built under the same
     * external-cache fusion_location directory that init gives the adapter for debug output. The
     * online data path names offline.db inside npd_online_data, and the id from init is passed as
     * the resource imei.
     */
    private LocationConfig buildLocationConfig(Context context, int platformId) {
        LocationConfig locConfig = new LocationConfig();
        LocationPreference preference = new LocationPreference();
        preference.setPlatform(platformId);
        preference.setLocType(0);
        preference.setVisType(2);
        locConfig.setLocationPreference(preference);

        File ver = FileHelper.getDir(context, "fusion_location");
        File configPath = FileHelper.getDir(ver, "loc_config");
        File logDir = new File(context.getExternalCacheDir().getAbsolutePath() + File.separator + "fusion_location", "loc_log");
        File offlineDir = FileHelper.getDir(ver, "offline_data");
        File npdDir = FileHelper.getDir(ver, "npd_online_data");
        File npdDBFile = FileHelper.getFile(npdDir, "offline.db");

        ResourceConfig resConfig = new ResourceConfig();
        resConfig.setLocConfigPath(configPath.getAbsolutePath());
        resConfig.setLogPath(logDir.getAbsolutePath());
        resConfig.setNpdLog(0);
        resConfig.setOfflineDataPath(offlineDir.getAbsolutePath());
        resConfig.setOnlineDataPath(npdDBFile.getAbsolutePath());
        resConfig.setImei(imei);
        locConfig.setResConfig(resConfig);

        return locConfig;
    }

    // 适配器日志回调，不做处理
    private static void onAdapterCallback(int level, String msg, String tag) {
    }

    /**
     * Ignores intervals under 1000 ms and observers that addObserver does not accept, so
     * startObserver runs only on a successful addition. A newly added observer starts location in
     * type 0 only when nothing is running. If location already runs in any type, it is left as is.
     */
    public void registerObserver(GeoLocationObserver observer, int interval) {
        if (!initialized.get()) {
            NavLogger.error(LogEvent.Location, "Location未初始化 registerObserver");
            return;
        }
        if (observer == null) {
            return;
        }
        if (interval >= 1000 && observers.addObserver(observer)) {
            observer.startObserver(interval);
            if (!this.locating.get()) {
                startOrUpdateLocation(0);
            }
        }
    }

    /**
     * Location stops only when the last observer leaves and no explicit startLocation is pending.
     * While a request is active, location continues in its current type.
     */
    public void unregisterObserver(GeoLocationObserver observer) {
        if (!initialized.get()) {
            NavLogger.error(LogEvent.Location, "Location未初始化 unregisterObserver");
            return;
        }
        if (observer == null) {
            return;
        }
        if (observers.removeObserver(observer)) {
            observer.stopObserver();
            if (observers.size() == 0 && !locationRequested.get()) {
                stopLocationIfIdle();
            }
        }
    }
}
