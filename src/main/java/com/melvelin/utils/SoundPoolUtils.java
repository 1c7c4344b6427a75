package com.melvelin.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.melvelin.callcar.R;

/**
 * Short prompt sounds from res/raw, by number:
 * 1 new order, 2 joined, 3 order won, 5 order voice missing, 6 playback error, 7 order cancelled,
 * 8 shared order, 9 push-to-talk beep.
 * A sound is loaded on its first use and played once the load completes; later uses play at once.
 */
public class SoundPoolUtils {

    private static SoundPool soundPool;
    private static final SparseIntArray soundIds = new SparseIntArray();

    private static int rawOf(int index) {
        switch (index) {
            case 1: return R.raw.order_new;
            case 2: return R.raw.order_join;
            case 3: return R.raw.order_success;
            case 5: return R.raw.voice_missing;
            case 6: return R.raw.voice_error;
            case 7: return R.raw.order_cancel;
            case 8: return R.raw.order_share;
            case 9: return R.raw.ptt_beep;
            default: return 0;
        }
    }

    public static synchronized void playSoundPool(Context context, int index) {
        int raw = rawOf(index);
        if (raw == 0) {
            return;
        }
        if (soundPool == null) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(4)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    if (status == 0) {
                        pool.play(sampleId, 1, 1, 1, 0, 1);
                    }
                }
            });
        }
        int soundId = soundIds.get(index);
        if (soundId == 0) {
            soundIds.put(index, soundPool.load(context.getApplicationContext(), raw, 1));
        } else {
            soundPool.play(soundId, 1, 1, 1, 0, 1);
        }
    }
}
