// Stand-in for the gaya SDK framework: FileSharePrefer, a persistent string key-value store. Here it
// is kept in Android SharedPreferences under the store's name.
package com.tencent.gaya.foundation.api.comps.tools.files;

import android.content.SharedPreferences;

public final class FileSharePrefer {
    private final SharedPreferences preferences;

    public FileSharePrefer(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** Null when nothing was saved under the key. */
    public String getShareValue(String key) {
        return preferences.getString(key, null);
    }

    public void saveShareValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
