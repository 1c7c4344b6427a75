/*
 * Plays a single voice file with a short-lived SoundPool and tells the listener when it is done.
 * Each call builds its own one-stream pool. The load-complete listener starts playback and
 * schedules a shared finish step, which releases the pool and then notifies the caller.
 */
package com.melvelin.utils;

import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Plays one order voice file. SoundPool reports no end of playback, so the listener is called
 * voiceLength ms after playback starts (at once when the file cannot be loaded).
 */
public class SoundVoiceUtils {

    public interface OnCompletionListener {
        void onCompletion(File file);
    }

    /**
     * Example: with a voiceLength of 5000, the listener fires about 5 s after loading finishes and
     * playback starts.
     */
    public static void playSoundPool(final File file, final long voiceLength, final OnCompletionListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // A new pool for every call means separate playbacks never share a stream; each pool is
        // released in finish.
        final SoundPool soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .build();
        // Releasing first means the pool is already gone when the listener runs, so the listener
        // must not use it.
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                soundPool.release();
                if (listener != null) {
                    listener.onCompletion(file);
                }
            }
        };
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                long delay = 0;
                // play returns 0 when it cannot start, so a failed load or play gives a delay of 0
                // and the listener is called right away.
                if (status == 0 && pool.play(sampleId, 1, 1, 1, 0, 1) != 0) {
                    delay = voiceLength;
                }
                handler.postDelayed(finish, delay);
            }
        });
        // load returns 0 when the file cannot be queued at all. No load-complete event will
        // follow, so finish is posted directly.
        if (soundPool.load(file.getAbsolutePath(), 1) == 0) {
            handler.post(finish);
        }
    }
}
