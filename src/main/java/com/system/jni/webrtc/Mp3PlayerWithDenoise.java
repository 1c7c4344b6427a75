/*
 * Plays audio from a local file path or a URL through one MediaPlayer and reports the outcome to
 * an optional listener. Both play methods turn their input into a Uri and post the real work to
 * the main thread, so player setup, player callbacks and release all run on that thread. Each play
 * first releases any current player and replaces the single mediaPlayer field. Completion releases
 * the player and calls onPlaybackFinished. A data-source exception or a player error releases it
 * and calls onUnSupport. The listener is read once per callback.
 */
package com.system.jni.webrtc;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.melvelin.utils.MyLogger;

/**
 * 播放本地文件或网络地址的语音。
 * 播放结束回调 onPlaybackFinished；无法播放（数据源无效、准备或播放出错）回调 onUnSupport，由调用方改用其他播放方式。
 * 回调都在主线程发出，因此在 play*() 之后才 setListener 也能收到。
 */
public class Mp3PlayerWithDenoise {
    private static final String TAG = "Mp3PlayerWithDenoise";

    public interface PlaybackListener {
        void onPlaybackFinished();

        void onUnSupport();
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because setListener may run on any thread while callbacks read it on the main
     * thread.
     */
    private volatile PlaybackListener listener;
    private MediaPlayer mediaPlayer;

    public Mp3PlayerWithDenoise(Context context) {
        // Keeps the application context when there is one, so the player does not hold a screen's
        // context for the lifetime of this object.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void playFromFile(String path) {
        play(Uri.fromFile(new java.io.File(path)));
    }

    public void playFromUrl(String url) {
        play(Uri.parse(url));
    }

    private void play(final Uri uri) {
        // Everything touching the player runs on the main thread, as do its callbacks.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A second play call stops and frees the previous player before starting the new
                // one, so at most one player is held here.
                release();
                MediaPlayer player = new MediaPlayer();
                // Stored before the try, so the catch's unSupport → release also frees this
                // half-built player.
                mediaPlayer = player;
                try {
                    player.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Playback starts only once the asynchronous prepare finishes, which
                            // keeps network loading off the main thread.
                            mp.start();
                        }
                    });
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // The player is freed before the listener runs.
                            release();
                            PlaybackListener l = listener;
                            if (l != null) l.onPlaybackFinished();
                        }
                    });
                    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            MyLogger.log(TAG, "播放出错 what=" + what + " extra=" + extra);
                            unSupport();
                            // Handled: no completion callback follows.
                            return true;
                        }
                    });
                    // Throws for a bad path or URL; the catch turns that into onUnSupport rather
                    // than a crash.
                    player.setDataSource(context, uri);
                    player.prepareAsync();
                } catch (Exception e) {
                    MyLogger.log(TAG, "无法播放 " + uri + ": " + e);
                    unSupport();
                }
            }
        });
    }

    /**
     * Shared by the catch path and onError: frees the player, then notifies the listener if one is
     * set.
     */
    private void unSupport() {
        release();
        PlaybackListener l = listener;
        if (l != null) l.onUnSupport();
    }

    /**
     * Nulls the field after freeing, so a repeated release is a no-op; exceptions from reset or
     * release are ignored so cleanup cannot throw into a callback.
     */
    private void release() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (Exception ignored) {
            }
            mediaPlayer = null;
        }
    }
}
