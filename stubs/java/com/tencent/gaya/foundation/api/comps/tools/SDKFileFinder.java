// Stand-in for the gaya SDK framework: SDKFileFinder, which opens the SDK's own stores. Each named
// key-value store is opened once and shared by everyone who asks for that name.
package com.tencent.gaya.foundation.api.comps.tools;

import android.content.Context;

import com.tencent.gaya.foundation.api.comps.tools.files.FileSharePrefer;

import java.util.HashMap;
import java.util.Map;

public final class SDKFileFinder {
    private final Context context;
    private final Map<String, FileSharePrefer> stores = new HashMap<>();

    public SDKFileFinder(Context context) {
        this.context = context;
    }

    public synchronized FileSharePrefer getFileSharePrefer(String name) {
        FileSharePrefer store = stores.get(name);
        if (store == null) {
            store = new FileSharePrefer(context.getSharedPreferences(name, Context.MODE_PRIVATE));
            stores.put(name, store);
        }
        return store;
    }
}
