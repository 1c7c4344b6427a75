package com.melvelin.utils;

public class ButtonUtils {

    private static final long DEFAULT_DIFF = 1000;
    private static long lastClickTime;
    private static int lastButtonId = -1;

    public static boolean isFastDoubleClick(int buttonId) {
        return isFastDoubleClick(buttonId, DEFAULT_DIFF);
    }

    // True when the same button was pressed less than diff ms before. Every press restarts the
    // interval, so a burst of taps counts once.
    public static synchronized boolean isFastDoubleClick(int buttonId, long diff) {
        long time = System.currentTimeMillis();
        boolean fast = lastButtonId == buttonId && time - lastClickTime < diff;
        lastClickTime = time;
        lastButtonId = buttonId;
        return fast;
    }
}
