/*
 * Reports whether the running device's Android API level is 26 or above, read from
 * Build.VERSION.SDK_INT.
 */
package com.melvelin.utils;

import android.os.Build;

public class Util_Device {
    private static final String TAG_Util_Device = "TAG_Util_Device";

    public static boolean isAndroid8UP() {
        if (Build.VERSION.SDK_INT >= 26) {
            return true;
        }
        return false;
    }
}
