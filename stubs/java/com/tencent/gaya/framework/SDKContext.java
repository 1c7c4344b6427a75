// Stand-in for the gaya SDK framework: SDKContext, the per-SDK container that hands out shared
// components by type. The only component asked for here is the SDKFileFinder.
package com.tencent.gaya.framework;

import android.content.Context;

import com.tencent.gaya.foundation.api.comps.tools.SDKFileFinder;

import java.util.HashMap;
import java.util.Map;

public final class SDKContext {
    private final Map<Class<?>, Object> components = new HashMap<>();

    public SDKContext(Context context) {
        components.put(SDKFileFinder.class, new SDKFileFinder(context.getApplicationContext()));
    }

    public <T> T getComponent(Class<T> type) {
        return type.cast(components.get(type));
    }
}
