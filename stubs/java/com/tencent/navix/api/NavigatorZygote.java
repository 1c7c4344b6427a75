// Stand-in for the Tencent navigation SDK: NavigatorZygote, the SDK's entry point. with(context)
// gives the SDK for the context's application (a new application, as in each Robolectric test,
// gets a fresh one); init(config) sets the SDK up (NavigatorContext) and, once the user has agreed
// to privacy, starts the SDK's key check: AuthKeyManager asks the licence server
// (ServiceConfig.getAuthenticationUrl, system property "navix.auth.url") and stores its verdict,
// which every route search then goes through. navigator(NavigatorDrive.class) and locationApi()
// hand out one driving navigator and one location service per application.
package com.tencent.navix.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.navix.api.location.LocationApi;
import com.tencent.navix.api.navigator.NavigatorDrive;
import com.tencent.navix.core.DriveNavigatorStandIn;
import com.tencent.navix.core.NavigatorContext;
import com.tencent.navix.core.auth.AuthKeyManager;
import com.tencent.navix.core.location.LocationApiStandIn;

public final class NavigatorZygote {
    private static final String TAG = "navix";
    /** The manifest meta-data that holds the app's developer key. */
    private static final String KEY_META_DATA = "TencentMapSDK";

    public static Context applicationContext;
    private static NavigatorZygote current;

    private final Context appContext;
    private NavigatorDrive driveNavigator;
    private LocationApi locationApi;

    private NavigatorZygote(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized NavigatorZygote with(Context context) {
        Context appContext = context.getApplicationContext();
        if (current == null || current.appContext != appContext) {
            current = new NavigatorZygote(appContext);
            applicationContext = appContext;
        }
        return current;
    }

    public void init(NavigatorConfig config) {
        config.developerKey = readDeveloperKey();
        NavigatorContext.share().setup(appContext, config);
        if (config.isUserAgreedPrivacy()) {
            new AuthKeyManager().authenticate();
        }
    }

    public NavigatorContext context() {
        return NavigatorContext.share();
    }

    public synchronized <T extends Navigator> T navigator(Class<T> type) {
        if (type != NavigatorDrive.class) {
            throw new IllegalArgumentException("no navigator of type " + type.getName());
        }
        if (driveNavigator == null) {
            driveNavigator = new DriveNavigatorStandIn(locationApi());
        }
        return type.cast(driveNavigator);
    }

    public synchronized LocationApi locationApi() {
        if (locationApi == null) {
            locationApi = new LocationApiStandIn(appContext);
        }
        return locationApi;
    }

    private String readDeveloperKey() {
        try {
            ApplicationInfo info = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(KEY_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no package info for the developer key", e);
            return null;
        }
    }
}
