/*
 * Drives the Synthesizer library as a TTSEngine. Each synthesize2 call gets a new numeric request
 * id and its text is remembered under that id, while audio chunks from the observer stream into a
 * TtsAudioPlayer. The observer turns first and last chunks into onBegin and onEnd and errors into
 * interrupted onEnd, while stop cancels every outstanding id. lastFinishedId is the shared
 * watermark that keeps an id from being ended twice.
 */
package com.tencent.navix.tts.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.LruCache;

import com.tencent.btts.api.Synthesizer;
import com.tencent.btts.api.SynthesizerObserver;

import java.util.concurrent.atomic.AtomicBoolean;

public class BttsTTSEngine extends TTSEngineBase {

    /**
     * Last id handed out; ids start at 1 and rise by one per synthesize2 call.
     */
    private int requestCount = 0;
    private int playingIndex = 0;
    private int lastFinishedId = 0;
    private AtomicBoolean initialized = new AtomicBoolean(false);

    private TTSEngineListener listener = null;
    /**
     * Maps request id strings to their text and holds only 16 entries, so older ids can look up
     * null text in listener callbacks.
     */
    private LruCache<String, String> textCache = new LruCache<>(16);

    private final TtsAudioPlayer player;
    private final SynthesizerObserver observer;

    public BttsTTSEngine(Context context) {
        super(context);

        player = new TtsAudioPlayer();
        observer = new SynthesizerCallback();
    }

    @Override
    public boolean isPlaying() {
        return this.player.isPlaying();
    }

    @Override
    public void setVolume(float v) {
        player.setVolume(v);
    }

    @Override
    public void stop() {
        // Cancels every id after the last finished one up to the newest, inclusive, and
        // reports each to the listener as interrupted.
        for (int id = lastFinishedId + 1; id < requestCount + 1; ++id) {
            Synthesizer.getInstance().cancel(String.valueOf(id));
            if(listener != null){
                listener.onEnd(id, textCache.get(String.valueOf(id)), true);
            }
        }
        // Raising the watermark makes onErrorRet ignore late errors for the cancelled requests.
        // For example, with requestCount 5 and lastFinishedId 3, ids 4 and 5 are ended as
        // interrupted and the watermark becomes 5.
        lastFinishedId = requestCount;
        player.stopPlayback();
    }

    @Override
    public void release() {
        Synthesizer.getInstance().destroy();
        Synthesizer.getInstance().unRegisterObserver(observer);
    }

    @Override
    public int synthesize2(String text) {
        requestCount += 1;
        String reqtext = String.valueOf(requestCount);

        textCache.put(reqtext, text);

        int speed = 50;
        // The request id string is the key the observer callbacks report back.
        Synthesizer.getInstance().synthesize(text, 0, "mapfemale", speed, 100, reqtext);
        return requestCount;
    }

    @Override
    public void setListener(TTSEngineListener listener) {
        this.listener = listener;
    }

    private class SynthesizerCallback implements SynthesizerObserver {
        @Override
        public void onInfomationRet(int code, String s, String s1) {
        }

        @Override
        public void onErrorRet(int errorCode, String ssml, String requestId) {
            int id = Integer.parseInt(requestId);
            // Ids at or below the watermark already ended normally or were cancelled by stop, so
            // no second onEnd is sent.
            if (id <= lastFinishedId) {
                return;
            }
            if (listener != null) {
                listener.onEnd(id, textCache.get(requestId), true);
            }
            lastFinishedId = id;
        }
        @Override
        public void onDataRet(byte[] audioData, boolean isFirst, boolean isLast, String requestId) {
            BttsTTSEngine.this.player.writeAudio(audioData, isFirst, isLast);
            int id = Integer.parseInt(requestId);
            String text = BttsTTSEngine.this.textCache.get(requestId);

            playingIndex = id;

            if(isFirst && listener != null) {
                listener.onBegin(id, text);
            }

            if(isLast) {
                if(listener != null) {
                    listener.onEnd(id, text, false);
                }

                lastFinishedId = id;
            }
        }

        @Override
        public void onLogCallback(int level, String s) {
        }
    }

    @Override
    public void init() {
        // compareAndSet lets only one caller run the setup at a time.
        if (initialized.compareAndSet(false, true)) {
            int ret = -1;
            String key = SynthesizerKeyProvider.getKey(this.context);
            if (!TextUtils.isEmpty(key)) {
                ret = Synthesizer.getInstance().initialize(key);
                Synthesizer.getInstance().setParams(1, 1);
                Synthesizer.getInstance().registerObserver(observer);
            }

            // An empty key leaves ret at -1, so a missing key and a nonzero initialize result both
            // clear the flag and a later init retries.
            if (ret != 0) {
                initialized.set(false);
            }
        }
    }
}
