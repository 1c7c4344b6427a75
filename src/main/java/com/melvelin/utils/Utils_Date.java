/*
 * Turns epoch milliseconds into fixed numeric date and time strings through one shared helper.
 */
package com.melvelin.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a time in milliseconds in the device's time zone.
 */
public class Utils_Date {

    private static String format(String pattern, long millis) {
        // A new SimpleDateFormat is built on each call because instances are not thread-safe.
        // Every pattern is numeric, so the fixed locale only pins the digits used.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    // e.g. 2026-06-15
    public static String getCurrentDate(long millis) {
        return format("yyyy-MM-dd", millis);
    }

    // e.g. 2026-06-15 08:30:05
    public static String getCurrentDateTime(long millis) {
        return format("yyyy-MM-dd HH:mm:ss", millis);
    }

    // e.g. 06-15 08:30
    public static String getCurrentDateTimeSimple(long millis) {
        return format("MM-dd HH:mm", millis);
    }

    // e.g. 08:30:05
    public static String getCurrentTime(long millis) {
        return format("HH:mm:ss", millis);
    }
}
