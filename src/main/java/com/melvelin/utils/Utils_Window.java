/*
 * Reads screen metrics and converts between dp and pixels using the display density of the given
 * context.
 */
package com.melvelin.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.HashMap;

public class Utils_Window {

    // Screen size in pixels under the keys "width" and "height".
    public static HashMap<String, Integer> getScreenWidthHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put("width", metrics.widthPixels);
        map.put("height", metrics.heightPixels);
        return map;
    }

    public static int dp2px(Context context, float dp) {
        // Adds 0.5 and truncates, which rounds to the nearest pixel for positive values. Example:
        // 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, int px) {
        // Same rounding in reverse. Example: 100 px at density 3 gives 33.33 + 0.5, which
        // truncates to 33 dp.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
