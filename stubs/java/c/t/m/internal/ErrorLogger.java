// Stand-in for the Tencent location SDK's internal error logger: writes to Android's log.
package c.t.m.internal;

import android.util.Log;

public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void log(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }
}
