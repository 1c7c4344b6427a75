package com.melvelin.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvelin.application.MyApplication;

/**
 * Every stored setting of the app lives in the one preferences file "config"
 * (CommonUtils.setLocalParam edits the same file directly).
 */
public class Utils_SharedPreferences {

    private static final String NAME = "config";

    public static SharedPreferences getPreferences() {
        return getPreferences(MyApplication.getApplication());
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putItem(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void clearOneKey(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }

    // Removes every stored key; the login screen then starts with empty preferences.
    public static void clearAllKey(Context context) {
        getPreferences(context).edit().clear().apply();
    }
}
