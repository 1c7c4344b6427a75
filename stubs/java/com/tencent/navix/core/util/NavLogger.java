// Stand-in for the Tencent navigation SDK: NavLogger, the SDK's logger; here the Android log.
package com.tencent.navix.core.util;

import android.util.Log;

import com.tencent.navix.core.common.jce.navcore.LogEvent;

public final class NavLogger {
    private NavLogger() {
    }

    public static void debug(String tag, String message, LogEvent event) {
        Log.d(tag, "[" + event + "] " + message);
    }

    public static void info(String tag, String message, LogEvent event) {
        Log.i(tag, "[" + event + "] " + message);
    }

    public static void error(String tag, String message, LogEvent event) {
        Log.e(tag, "[" + event + "] " + message);
    }

    public static void error(String tag, Exception e, LogEvent event) {
        Log.e(tag, "[" + event + "] " + e, e);
    }

    public static void error(String tag, String message, Exception e, LogEvent event) {
        Log.e(tag, "[" + event + "] " + message, e);
    }
}
