// Stand-in for the Tencent navigation SDK: SynthesizerKeyProvider, the key the speech engine is
// started with: the app's developer key (manifest meta-data "TencentMapSDK", see NavigatorConfig).
// Null before NavigatorZygote.init or when the manifest names no key, and then the engine is not
// started.
package com.tencent.navix.tts.internal;

import android.content.Context;

import com.tencent.navix.api.NavigatorConfig;
import com.tencent.navix.core.NavigatorContext;

public final class SynthesizerKeyProvider {
    private SynthesizerKeyProvider() {
    }

    public static String getKey(Context context) {
        NavigatorConfig config = NavigatorContext.share().getConfig();
        return config == null ? null : config.getDeveloperKey();
    }
}
