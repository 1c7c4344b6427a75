/*
 * Player contract with three ascending priority thresholds, which DefaultTTSPlayer.play treats as
 * upper bounds.
 */
package com.tencent.navix.tts.api;

public interface TTSPlayer {
    int PLAY_PRIORITY_LOW = 10;
    int PLAY_PRIORITY_MEDIUM = 20;
    int PLAY_PRIORITY_HIGH = 30;

    boolean isPlaying();
    void addTTSPlayListener(TTSPlayListener ttsPlayListener);
    void removeTTSPlayListener(TTSPlayListener ttsPlayListener);
    void setMuted(boolean z);
    void setVolume(float v);
    void play(String text, int priority);
    void stop();
}
