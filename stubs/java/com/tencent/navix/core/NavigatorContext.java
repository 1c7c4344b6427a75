// Stand-in for the Tencent navigation SDK: NavigatorContext, the SDK-wide state that
// NavigatorZygote.init fills: the application, the config, and the gaya SDKContext holding the
// SDK's stores. The SDKContext is made once per process, so every reader of a store (AuthKeyManager
// keeps its store in a static) shares one.
package com.tencent.navix.core;

import android.content.Context;

import com.tencent.gaya.framework.SDKContext;
import com.tencent.navix.api.NavigatorConfig;

public final class NavigatorContext {
    private static final NavigatorContext SHARED = new NavigatorContext();

    private NavigatorConfig config;
    private SDKContext bizContext;

    private NavigatorContext() {
    }

    public static NavigatorContext share() {
        return SHARED;
    }

    /** Called by NavigatorZygote.init; a later init replaces the config. */
    public synchronized void setup(Context applicationContext, NavigatorConfig config) {
        this.config = config;
        if (bizContext == null) {
            bizContext = new SDKContext(applicationContext);
        }
    }

    /** Null until NavigatorZygote.init. */
    public NavigatorConfig getConfig() {
        return config;
    }

    public SDKContext getBizContext() {
        return bizContext;
    }

    public String getVersion() {
        return BuildInfo.VERSION_NAME;
    }
}
