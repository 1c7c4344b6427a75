/*
 * Puts the shared TTSPlayQueue behind both player interfaces and adds a mute flag and a busy-retry
 * counter. Navigation prompts go through broadcast, which returns false as a busy signal. Free
 * text goes through play with a priority. Both drop input while muted and otherwise enqueue on the
 * queue, whose own thread does the speaking.
 */
package com.tencent.navix.tts;

import com.tencent.navix.api.NavigatorZygote;
import com.tencent.navix.api.model.NavTTSInfo;
import com.tencent.navix.api.tts.NavigatorTTSPlayer;
import com.tencent.navix.tts.api.TTSPlayListener;
import com.tencent.navix.tts.api.TTSPlayer;
import com.tencent.navix.tts.internal.TTSPlayQueue;

/**
 * 默认的TTS播放器
 */
public class DefaultTTSPlayer implements NavigatorTTSPlayer, TTSPlayer {

    private final TTSPlayQueue ttsHelper;
    private boolean muted = false;
    private int failCount = 0;

    public DefaultTTSPlayer(){
        // getInstance returns one process-wide queue, so every instance of this class shares the
        // same queue, engine and listeners.
        ttsHelper = TTSPlayQueue.getInstance(NavigatorZygote.applicationContext);
    }

    @Override
    public void addTTSPlayListener(TTSPlayListener listener) {
        ttsHelper.addPlayListener(listener);
    }

    @Override
    public boolean broadcast(NavTTSInfo navTTSInfo) {
        // Returns true while muted, even though nothing is queued.
        if (muted) {
            return true;
        }
        // Busy calls are rejected up to 20 times in a row. Counts 0 to 19 return false and climb
        // to 20, so the 21st busy call falls through, resets the count and is enqueued anyway.
        if(ttsHelper.isPlaying() && failCount < 20){
            failCount += 1;
            return false;
        }
        failCount = 0;
        ttsHelper.enqueue(navTTSInfo, false);
        return true;
    }

    @Override
    public boolean isPlaying() {
        return ttsHelper.isPlaying();
    }

    @Override
    public void play(String text, int priority) {
        if (muted) {
            return;
        }
        // When idle, any priority is appended, even one at or below LOW.
        if(!ttsHelper.isPlaying()){
            ttsHelper.enqueue(new NavTTSInfo(0, text), false);
            return;
        }
        if(priority <= TTSPlayer.PLAY_PRIORITY_LOW){
            return;
        }
        // While playing, priority up to MEDIUM appends and waits, while above MEDIUM up to HIGH
        // passes insertFront, which stops current speech and clears the queue first. For example,
        // 15 waits and 25 interrupts. A value above HIGH matches no branch and is dropped.
        if(priority <= TTSPlayer.PLAY_PRIORITY_MEDIUM){
            ttsHelper.enqueue(new NavTTSInfo(0, text), false);
        } else if(priority <= TTSPlayer.PLAY_PRIORITY_HIGH){
            ttsHelper.enqueue(new NavTTSInfo(0, text), true);
        }
    }
    
    @Override
    public void removeTTSPlayListener(TTSPlayListener listener) {
        ttsHelper.removePlayListener(listener);
    }

    @Override
    public void setMuted(boolean muted) {
        // Stops and empties the queue whenever speech is playing, on unmute as well as mute.
        if(ttsHelper.isPlaying()){
            ttsHelper.stopPlayback();
        }
        this.muted = muted;
    }

    @Override
    public void setVolume(float v) {
        ttsHelper.setVolume(v);
    }

    @Override
    public void stop() {
        ttsHelper.stopPlayback();
    }
}
