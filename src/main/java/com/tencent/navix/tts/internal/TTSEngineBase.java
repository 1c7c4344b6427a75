/*
 * Keeps the Context given at construction for engine subclasses, which read it during setup.
 */
package com.tencent.navix.tts.internal;

import android.content.Context;

public abstract class TTSEngineBase implements TTSEngine {
    public static final String TAG = "tts";
    public Context context;

    public TTSEngineBase(Context context) {
        this.context = context;
    }
}
