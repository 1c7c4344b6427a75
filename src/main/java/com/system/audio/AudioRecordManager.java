/*
 * Runs press-to-talk voice recording through a single shared instance that moves between idle,
 * recording and cancel states. startRecord opens a MediaRecorder on a new AMR file and starts a
 * 150 ms tick on the main-thread handler. Each tick reports the volume or, in the last seconds, a
 * countdown, and ends the recording at the length limit. willCancelRecord and continueRecord only
 * switch between recording and cancel while capture goes on. stopRecord, destroyRecord or the
 * limit end it, and the state, file and elapsed time decide whether the file is discarded or
 * passed to onFinish.
 */
package com.system.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melvelin.utils.MyLogger;

import java.io.File;

/**
 * 按住说话录音管理（单例）。
 * 用 MediaRecorder 录成 AMR 文件，保存在 setAudioSavePath 指定的目录（默认应用 files 目录）。
 * - 少于 1 秒：提示太短，删除文件，不回调 onFinish；
 * - 最后 10 秒显示倒计时，到达最长时长自动结束；
 * - willCancelRecord 后松开：删除文件，不回调 onFinish。
 * 所有方法都应在主线程调用，回调也在主线程发出。
 */
public class AudioRecordManager {
    private static final String TAG = "AudioRecordManager";

    /** 最短有效录音时长（毫秒） */
    private static final int MIN_VOICE_MS = 1000;
    /** 剩余多少秒时开始倒计时提示 */
    private static final int COUNTDOWN_SECONDS = 10;
    /** 太短提示保留的时间（毫秒） */
    private static final int SHORT_TIP_MS = 1000;
    /** 音量与时长的检查间隔（毫秒） */
    private static final int TICK_MS = 150;

    /**
     * IDLE is the only state in which startRecord proceeds. Microphone capture continues in CANCEL
     * as well as in RECORDING.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_CANCEL = 2;

    private static AudioRecordManager instance;

    /**
     * Keeps the application context when one exists, so the shared instance does not hold on to a
     * single screen.
     */
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IAudioRecordListener listener;
    private int maxVoiceDuration = 60; // 秒
    private String audioSavePath;

    private int state = STATE_IDLE;
    private MediaRecorder recorder;
    private File audioFile;
    private long startTime;
    /**
     * A value of -1 means no countdown has been shown yet for this recording; continueRecord uses
     * a positive value to restore the countdown view.
     */
    private int lastCounter = -1;
    /**
     * Lets startRecord close a leftover too-short tip immediately instead of waiting for its
     * timer.
     */
    private boolean shortTipShowing = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    /** 太短提示显示一段时间后关闭提示窗 */
    private final Runnable dismissShortTip = new Runnable() {
        @Override
        public void run() {
            shortTipShowing = false;
            if (listener != null) listener.destroyTipView();
        }
    };

    private AudioRecordManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AudioRecordManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioRecordManager(context);
        }
        return instance;
    }

    public void setAudioRecordListener(IAudioRecordListener listener) {
        this.listener = listener;
    }

    /** 最长录音时长（秒） */
    public void setMaxVoiceDuration(int seconds) {
        this.maxVoiceDuration = seconds;
    }

    public void setAudioSavePath(String path) {
        this.audioSavePath = path;
    }

    public void startRecord() {
        // A second press while recording or cancelling is ignored.
        if (state != STATE_IDLE) {
            return;
        }
        // A short-tip window still showing from the last press is closed before a new one opens.
        if (shortTipShowing) {
            handler.removeCallbacks(dismissShortTip);
            dismissShortTip.run();
        }
        File dir = new File(audioSavePath != null ? audioSavePath : context.getFilesDir().getAbsolutePath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The timestamp in the name keeps each recording in its own file.
        audioFile = new File(dir, "voice_" + System.currentTimeMillis() + ".amr");
        try {
            recorder = new MediaRecorder();
            // MediaRecorder requires this order: source, then format, then encoder and output,
            // then prepare and start. Any step out of order throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioSamplingRate(8000);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // On failure the recorder is released and the half-made file removed. The state stays
            // IDLE and the listener is never called.
            MyLogger.log(TAG, "录音启动失败: " + e);
            releaseRecorder();
            deleteFile();
            return;
        }
        state = STATE_RECORDING;
        // elapsedRealtime is monotonic, so changing the wall clock cannot distort the elapsed
        // time.
        startTime = SystemClock.elapsedRealtime();
        lastCounter = -1;
        if (listener != null) {
            listener.initTipView();
            listener.setRecordingTipView();
            listener.onStartRecord();
        }
        // The first tick runs 150 ms after start; onTick reschedules itself from then on.
        handler.postDelayed(tick, TICK_MS);
    }

    /** 手指移出按钮：松开将取消 */
    public void willCancelRecord() {
        if (state != STATE_RECORDING) {
            return;
        }
        state = STATE_CANCEL;
        // Only the view and state change; recording continues, and onTick stops reporting volume
        // while cancelling.
        if (listener != null) listener.setCancelTipView();
    }

    /** 手指回到按钮：继续录音 */
    public void continueRecord() {
        if (state != STATE_CANCEL) {
            return;
        }
        state = STATE_RECORDING;
        if (listener != null) {
            // If the countdown has already started, its last value is shown again instead of the
            // normal recording view.
            if (lastCounter > 0) listener.setTimeoutTipView(lastCounter);
            else listener.setRecordingTipView();
        }
    }

    /** 松开：结束录音。取消状态下丢弃，过短时提示并丢弃，否则回调 onFinish。 */
    public void stopRecord() {
        if (state == STATE_IDLE) {
            return;
        }
        // Removed first so that no tick can run after the state is reset below.
        handler.removeCallbacks(tick);
        boolean cancel = state == STATE_CANCEL;
        state = STATE_IDLE;
        // Measured before stopping, so the time taken by stop() does not count toward the length.
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        boolean stopped = stopRecorder();
        if (cancel) {
            deleteFile();
            if (listener != null) listener.destroyTipView();
        } else if (elapsed < MIN_VOICE_MS || !stopped) {
            deleteFile();
            if (listener != null) {
                listener.setAudioShortTipView();
                shortTipShowing = true;
                handler.postDelayed(dismissShortTip, SHORT_TIP_MS);
            }
        } else {
            File file = audioFile;
            // Cleared so that a later deleteFile cannot remove the file just passed to onFinish.
            audioFile = null;
            // Rounds to the nearest second and clamps to the range 1 to maxVoiceDuration. Example:
            // 2400 ms gives 2, 2600 ms gives 3, and 60,140 ms with a 60 s limit gives 60.
            int duration = (int) Math.min(Math.max(1, (elapsed + 500) / 1000), maxVoiceDuration);
            if (listener != null) {
                listener.destroyTipView();
                listener.onFinish(Uri.fromFile(file), duration);
            }
        }
    }

    /** 释放录音资源；仍在录音时视为放弃本次录音。 */
    public void destroyRecord() {
        // An in-progress recording is discarded without onFinish and its tip closed. The final
        // release does nothing if stopRecorder already released the recorder.
        handler.removeCallbacks(tick);
        if (state != STATE_IDLE) {
            state = STATE_IDLE;
            stopRecorder();
            deleteFile();
            if (listener != null) listener.destroyTipView();
        }
        releaseRecorder();
    }

    /**
     * Keeps running in the cancel state, so the length limit still applies while the finger is
     * outside the button.
     */
    private void onTick() {
        if (state == STATE_IDLE) {
            return;
        }
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        long maxMs = maxVoiceDuration * 1000L;
        if (elapsed >= maxMs) {
            // Time is up: ends as if released.
            stopRecord();
            return;
        }
        // Rounds the remaining time up to whole seconds. With a 60 s limit, 50,500 ms elapsed
        // gives (9500+999)/1000 = 10 and starts the countdown, while 49,900 ms gives 11 and still
        // reports volume.
        int remaining = (int) ((maxMs - elapsed + 999) / 1000);
        if (remaining <= COUNTDOWN_SECONDS) {
            // lastCounter is updated even while cancelling, so continueRecord can show the current
            // count. The listener is only told about each new second while recording.
            if (remaining != lastCounter) {
                lastCounter = remaining;
                if (state == STATE_RECORDING && listener != null) listener.setTimeoutTipView(remaining);
            }
        } else if (state == STATE_RECORDING && listener != null) {
            listener.onAudioDBChanged(currentDb());
        }
        handler.postDelayed(tick, TICK_MS);
    }

    /**
     * Level in dB above a floor of amplitude 316 (-40 dB full scale): 0 for silence up to about 40
     * at full scale.
     */
    private int currentDb() {
        // getMaxAmplitude returns the peak since its previous call, so each tick reports the
        // loudest moment of the last interval.
        int amplitude = 0;
        try {
            if (recorder != null) amplitude = recorder.getMaxAmplitude();
        } catch (Exception ignored) {
        }
        if (amplitude <= 1) {
            return 0;
        }
        // Example: an amplitude of 1000 gives 60 - 50 = 10, and 32767 gives about 40.
        double db = 20 * Math.log10(amplitude) - 50;
        return db > 0 ? (int) db : 0;
    }

    /** @return false if the recorder had no usable data */
    private boolean stopRecorder() {
        // Always ends with the recorder released and cleared, whether or not stop succeeded.
        boolean ok = true;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                // stop() throws when nothing was captured yet.
                ok = false;
            }
        }
        releaseRecorder();
        return ok;
    }

    private void releaseRecorder() {
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Exception ignored) {
            }
            // Cleared so that later calls do nothing and currentDb reads no amplitude.
            recorder = null;
        }
    }

    /**
     * Also clears the reference, so the same file is never deleted twice.
     */
    private void deleteFile() {
        if (audioFile != null) {
            audioFile.delete();
            audioFile = null;
        }
    }
}
