/*
 * Contract for a speech engine that returns an id per synthesis request and reports begin and end,
 * interrupted or not, for those ids.
 */
package com.tencent.navix.tts.internal;

public interface TTSEngine {
    boolean isPlaying();
    void release();
    void setVolume(float v);
    void stop();
    void init();
    int synthesize2(String text);
    void setListener(TTSEngineListener listener);
    interface TTSEngineListener {
        void onBegin(int id, String text);
        void onEnd(int id, String text, boolean isInterrupt);
    }
}
