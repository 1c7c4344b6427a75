/*
 * Streams 16 kHz mono 16-bit PCM chunks into one AudioTrack and keeps a playing flag that follows
 * the first and last chunk written rather than the sound actually heard.
 */
package com.tencent.navix.tts.internal;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class TtsAudioPlayer {

    private static final int streamType = AudioManager.STREAM_MUSIC;
    private final AudioTrack audioTrack;
    private volatile boolean playing = false;
    private static final int sampleRate = 16000;

    public TtsAudioPlayer() {
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate*2,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        audioTrack = new AudioTrack(streamType,
                sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM);
    }

    /**
     * In stream mode, data written before play is buffered, so the first chunk is queued and then
     * playback starts. The flag clears as soon as the last chunk is written, while that audio may
     * still be sounding.
     */
    public void writeAudio(byte[] audioData, boolean isFirst, boolean isLast) {
        audioTrack.write(audioData, 0, audioData.length);
        if (isFirst) {
            audioTrack.play();
            playing = true;
        }

        if (isLast) {
            playing = false;
        }
    }

    public void stopPlayback() {
        // AudioTrack only flushes while paused or stopped, so the flush after pause is the one
        // that discards queued audio.
        audioTrack.flush();
        audioTrack.pause();
        audioTrack.flush();
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setVolume(float v) {
        audioTrack.setStereoVolume(v, v);
    }
}
