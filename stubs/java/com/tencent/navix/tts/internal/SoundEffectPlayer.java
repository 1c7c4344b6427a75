// Stand-in for the Tencent navigation SDK: SoundEffectPlayer, which plays short sounds (such as the
// beep before a prompt) from the app's assets with MediaPlayer. A sound that is not in the assets
// is skipped with a log line.
package com.tencent.navix.tts.internal;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

public final class SoundEffectPlayer {
    private static final String TAG = "tts";

    private final Context context;
    private MediaPlayer current;

    public SoundEffectPlayer(Context context) {
        this.context = context;
    }

    /** Stops any sound still playing, then plays the asset at the given volume (0..1). */
    public synchronized void play(String assetName, float volume) {
        release();
        MediaPlayer player = new MediaPlayer();
        try (AssetFileDescriptor fd = context.getAssets().openFd(assetName)) {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.setVolume(volume, volume);
            player.prepare();
            player.start();
            current = player;
        } catch (Exception e) {
            Log.w(TAG, "sound " + assetName + " not played: " + e);
            player.release();
        }
    }

    public synchronized void release() {
        if (current != null) {
            current.release();
            current = null;
        }
    }
}
