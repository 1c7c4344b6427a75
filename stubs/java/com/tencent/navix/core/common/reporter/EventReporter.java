// Stand-in for the Tencent navigation SDK: EventReporter, the SDK's usage and error statistics. The
// real one uploads events to the maker's servers; here each event goes to the Android log.
package com.tencent.navix.core.common.reporter;

import android.util.Log;

public final class EventReporter {
    private static final String TAG = "navix_event";

    private EventReporter() {
    }

    /** One licence check: attempts, failures, server error, HTTP status, cost (ms), nav and truck flags. */
    public static Event buildAuthEvent(int attemptCount, int failCount, int errorCode, int statusCode,
                                       long requestCost, String extra, int navEnable, int truckEnable) {
        return new Event("AUTH", "attempt=" + attemptCount + " fail=" + failCount + " error=" + errorCode
                + " status=" + statusCode + " cost=" + requestCost + "ms nav=" + navEnable + " truck=" + truckEnable
                + (extra.isEmpty() ? "" : " " + extra));
    }

    public static void report(String name, String extra, String data) {
        new Event(name, data + (extra.isEmpty() ? "" : " " + extra)).send();
    }

    public static final class Event {
        private final String name;
        private final String data;

        Event(String name, String data) {
            this.name = name;
            this.data = data;
        }

        public void send() {
            Log.i(TAG, name + " " + data);
        }
    }
}
