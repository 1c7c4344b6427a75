// Stand-in for the Tencent location SDK's internal logger: writes to Android's log.
package c.t.m.internal;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
