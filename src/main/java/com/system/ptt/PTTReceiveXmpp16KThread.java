/*
 * Receives Opus voice packets tagged with a sequence number and a sender id, and plays the speech
 * of one remote speaker at a time through a 16 kHz mono AudioTrack. The caller pushes packets
 * through feedAudioData; this thread's run loop takes them, shows the sender's name on the UI
 * handler, and lets only the speaker who currently holds the floor into the JitterBuffer. A
 * separate PlaybackThread pulls frames from the JitterBuffer in sequence order, decodes them,
 * fills gaps with silence or a short fade-out, and writes PCM to the shared player. A floor is
 * released 200 ms after that speaker's last packet, which marks the buffer as ending so playback
 * drains and stops. The object's monitor guards the player, while speakerLock guards the floor.
 */
package com.system.ptt;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.system.jni.opus.OpusBridge;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;
import com.system.opus.ZOpusBridge;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Utils_SharedPreferences;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

public class PTTReceiveXmpp16KThread extends Thread {
    private static final String TAG = "PTTReceive16K";
    /**
     * Parsed once at construction from the stored user JSON; run reads its "id" field to recognise
     * the local user's own packets.
     */
    private final JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
    private final int APK_PTT_OPUS_RECEIVE = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_PTT_OPUS_RECEIVE", "1"));
    private final String APK_PTT_OPUS_DECRYPT = Utils_SharedPreferences.getPreferences().getString("APK_PTT_OPUS_DECRYPT", "OPUSC");
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_MS = 60;
    private static final int FRAME_SAMPLES = 960;
    /**
     * 1920 bytes equals 960 samples of 16-bit PCM, which is 60 ms at 16000 Hz; decoded frames must
     * have exactly this length to be played.
     */
    private static final int BYTES_PER_FRAME_PCM = 640 * 3; // 1920

    // 串行抢占控制
    private final Object speakerLock = new Object();
    /**
     * Holds the sender id that currently owns playback, or null when nobody does; it is changed
     * under speakerLock, except by the timeout runnable, which clears it with an atomic getAndSet.
     */
    private final AtomicReference<String> currentSpeakerIdRef = new AtomicReference<>(null);
    private static final int END_PLAYBACK_WAIT_MS = 200;
    private final Handler threadMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper END_PLAYBACK_WAIT_MS after the current speaker's latest packet; each
     * accepted packet reposts it, so it fires only after a 200 ms pause, releasing the floor and
     * letting the buffer drain.
     */
    private final Runnable speakerTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            String timedOutSpeaker = currentSpeakerIdRef.getAndSet(null);
            if (timedOutSpeaker != null) {
                if (jitterBuffer != null) {
                    jitterBuffer.markEnding();
                }
            }
        }
    };

    // UI更新相关
    private Handler handlerPtt;
    private Runnable hideRunnable;
    /**
     * Time of the last name update sent to the UI; only the receive thread reads and writes it.
     */
    private long ui_time = 0;

    private volatile boolean isRunning = true;
    private volatile boolean isPlaybackThreadRunning = true;

    private long opusBridgeDecoder;
    private OpusDecoder opusDecoder;
    private AudioTrack player16k;

    private JitterBuffer jitterBuffer;
    private final int MIN_BUFFER_FRAMES = 3;
    /**
     * 30 packets at 60 ms each is about 1.8 s of buffered speech before put starts dropping the
     * oldest packet.
     */
    private final int JITTER_BUFFER_CAPACITY = MIN_BUFFER_FRAMES * 10;
    private final int MISSING_TIMEOUT_MS = 80;

    private PlaybackThread playbackThread;

    private static class AudioPacket {
        byte[] opusData;
        int seq;
        String senderIdFull;
        AudioPacket(byte[] opusData, int seq, String senderIdFull) {
            this.opusData = opusData;
            this.seq = seq;
            this.senderIdFull = senderIdFull;
        }
    }

    // 构造函数，带UI更新相关参数
    public PTTReceiveXmpp16KThread(long opusBridgeDecoder, Handler handlerPtt, Runnable hideRunnable) {
        this.opusBridgeDecoder = opusBridgeDecoder;
        this.handlerPtt = handlerPtt;
        this.hideRunnable = hideRunnable;

        // The Java decoder is created only for the "OPUSJ" setting; an OpusException here aborts
        // construction as a RuntimeException.
        if ("OPUSJ".equals(APK_PTT_OPUS_DECRYPT)) {
            try {
                this.opusDecoder = ZOpusBridge.createDecoder();
            } catch (OpusException e) {
                throw new RuntimeException(e);
            }
        }
        initAudioTrack();

        this.jitterBuffer = new JitterBuffer(MIN_BUFFER_FRAMES, MISSING_TIMEOUT_MS, JITTER_BUFFER_CAPACITY);
        // The playback thread starts here, while this receive thread starts only when the caller
        // calls start().
        playbackThread = new PlaybackThread();
        playbackThread.start();
    }

    /**
     * Unbounded, so offer never rejects a packet; packets arriving after setRunning(false) are
     * ignored instead.
     */
    private final BlockingQueue<AudioPacket> inputQueue = new java.util.concurrent.LinkedBlockingQueue<>();
    public void feedAudioData(byte[] opusData, int seq, String senderIdFull) {
        if (!isRunning) return;
        inputQueue.offer(new AudioPacket(opusData, seq, senderIdFull));
    }

    private void initAudioTrack() {
        try {
            int minBufferSize = AudioTrack.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
            );
            // Eight 60 ms frames give 15360 bytes (480 ms); the platform minimum is used instead
            // only if it is larger.
            int bufferSize = Math.max(minBufferSize, BYTES_PER_FRAME_PCM * 8);
            AudioTrack tempTrack;
            // API 23 and later use the builder with speech/media attributes; older versions fall
            // back to the stream-type constructor on STREAM_MUSIC.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tempTrack = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(SAMPLE_RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setBufferSizeInBytes(bufferSize)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
            } else {
                tempTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize,
                        AudioTrack.MODE_STREAM
                );
            }
            // Playback is started right away so later writes stream directly; a track that failed
            // to initialise is released and player16k stays null, which the playback loop later
            // handles by calling reInitPlayer.
            if (tempTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                tempTrack.play();
                player16k = tempTrack;
            } else {
                tempTrack.release();
                player16k = null;
            }
        } catch (Exception e) {
            player16k = null;
        }
    }

    private void reInitPlayer() {
        // Holds the same monitor as safeReleasePlayer and the playback write block, so no write
        // can run against a track that is being released; the lock is reentrant when called from
        // inside that block.
        synchronized (this) {
            if (player16k != null) {
                try {
                    player16k.stop();
                    player16k.release();
                } catch (Exception ignored) {
                }
                player16k = null;
            }
            initAudioTrack();
        }
    }

    @Override
    public void run() {
        String currentUserId = beanUser.getString("id");
        while (!isInterrupted() && isRunning) {
            try {
                AudioPacket packet = inputQueue.take();
                byte[] opusData = packet.opusData;
                int seq = packet.seq;
                String senderIdFull = packet.senderIdFull;
                // For an id such as "abc-Name", senderId becomes "abc"; an id with no dash, or one
                // starting with a dash, is used whole.
                int dashIndex = senderIdFull.indexOf('-');
                String senderId = dashIndex > 0 ? senderIdFull.substring(0, dashIndex) : senderIdFull;
                boolean isMySelf = senderId.equals(currentUserId);

                // 发消息到线程让界面UI显示名字
                if (System.currentTimeMillis() - ui_time > 500) {
                    ui_time = System.currentTimeMillis();
                    handlerPtt.post(new Runnable() {
                        @Override
                        public void run() {
                            String[] names = senderIdFull.split("-");
                            handlerPtt.removeCallbacks(hideRunnable);
                            Message message = Message.obtain();
                            message.what = 1;
                            // Shows the part after the first dash ("Name" for "abc-Name"),
                            // prefixed with "* " when the full id contains "管理".
                            message.obj = (senderIdFull.contains("管理") ? "* " : "") + (names.length > 1 ? names[1] : senderIdFull);
                            handlerPtt.sendMessage(message);
                            handlerPtt.postDelayed(hideRunnable, 750);
                        }
                    });
                }

                // The local user's own packets still update the name display but never reach
                // playback.
                if (!isMySelf && opusData != null && opusData.length > 0) {
                    boolean shouldEnqueue = false;
                    boolean newSpeaker = false;
                    synchronized (speakerLock) {
                        String current = currentSpeakerIdRef.get();
                        // An idle floor is taken by this sender; a packet from a different sender
                        // while someone holds the floor matches neither branch and is dropped.
                        if (current == null) {
                            currentSpeakerIdRef.set(senderId);
                            threadMainHandler.removeCallbacks(speakerTimeoutRunnable);
                            threadMainHandler.postDelayed(speakerTimeoutRunnable, END_PLAYBACK_WAIT_MS);
                            shouldEnqueue = true;
                            newSpeaker = true;
                            // The playback thread exits after a speaker ends, so a new one is
                            // started whenever the floor is taken or kept and none is alive.
                            if (playbackThread == null || !playbackThread.isAlive()) {
                                isPlaybackThreadRunning = true;
                                playbackThread = new PlaybackThread();
                                playbackThread.start();
                            }
                        } else if (current.equals(senderId)) {
                            shouldEnqueue = true;
                            newSpeaker = false;
                            threadMainHandler.removeCallbacks(speakerTimeoutRunnable);
                            threadMainHandler.postDelayed(speakerTimeoutRunnable, END_PLAYBACK_WAIT_MS);
                            if (playbackThread == null || !playbackThread.isAlive()) {
                                isPlaybackThreadRunning = true;
                                playbackThread = new PlaybackThread();
                                playbackThread.start();
                            }
                        }
                    }
                    if (shouldEnqueue) {
                        if (newSpeaker) {
                            // A new speaker starts from an empty buffer so leftover frames and
                            // sequence state from the previous speaker are not played.
                            jitterBuffer.clear();
                        }
                        jitterBuffer.put(opusData, seq);
                    }
                }
            } catch (InterruptedException ignored) {
                // Interruption from stopThread wakes inputQueue.take and ends the loop.
                break;
            } catch (Exception e) {
                MyLogger.log(TAG, "接收线程异常: " + e.getMessage());
            }
        }
        // On exit, playback is stopped and joined for at most 500 ms before the player is
        // released, so the write loop is normally finished first.
        isPlaybackThreadRunning = false;
        if (playbackThread != null) {
            playbackThread.interrupt();
            try {
                playbackThread.join(500);
            } catch (InterruptedException ignored) {
            }
        }
        safeReleasePlayer();
    }

    public synchronized void safeReleasePlayer() {
        if (player16k != null) {
            try {
                player16k.stop();
                player16k.release();
            } catch (Exception ignored) {
            }
            player16k = null;
        }
    }

    public void setRunning(boolean running) {
        this.isRunning = running;
    }

    /**
     * Releases the floor only if the holder equals the argument cut to its first 19 characters;
     * the timeout is cancelled too so it cannot later mark the buffer ending.
     */
    public void clearCurrentSpeakerUserId(String expectedSpeakerId) {
        synchronized (speakerLock) {
            String current = currentSpeakerIdRef.get();
            if (current != null && current.equals(expectedSpeakerId.length() > 19 ? expectedSpeakerId.substring(0, 19) : expectedSpeakerId)) {
                threadMainHandler.removeCallbacks(speakerTimeoutRunnable);
                currentSpeakerIdRef.set(null);
            }
        }
    }

    /**
     * Returns true only when some speaker holds the floor and it is not the given name cut to its
     * first 19 characters; with an idle floor it returns false.
     */
    public boolean hasOtherSpeaker(String mySentToName) {
        synchronized (speakerLock) {
            String current = currentSpeakerIdRef.get();
            if (current == null) {
                return false;
            }
            String mySenderId = mySentToName.length() > 19 ? mySentToName.substring(0, 19) : mySentToName;
            return !current.equals(mySenderId);
        }
    }

    /**
     * Reorders packets of one speaker by 16-bit sequence number. It withholds output until
     * minFramesToStart packets are buffered and replaces a frame that stays missing with silence.
     * packetQueue is thread-safe by itself, and its monitor is used only for wait and notify.
     */
    private class JitterBuffer {
        private class RtpPacket {
            int seq;
            byte[] data;
            long receiveTime;
            RtpPacket(int seq, byte[] data) {
                this.seq = seq;
                this.data = data;
                this.receiveTime = System.currentTimeMillis();
            }
        }

        private final BlockingQueue<RtpPacket> packetQueue;
        /**
         * -1 means no sequence is expected yet; otherwise it is a value in 0..65535.
         */
        private volatile int expectedSeq = -1;
        private final int minFramesToStart;
        private final int missingTimeoutMs;
        private volatile boolean started = false;
        private long lastPacketTime = 0;
        private volatile boolean isEnding = false;
        private long endingStartTime = 0;
        private final byte[] silenceFrame;

        JitterBuffer(int minFramesToStart, int missingTimeoutMs, int capacity) {
            this.packetQueue = new LinkedBlockingQueue<>(capacity);
            this.minFramesToStart = minFramesToStart;
            this.missingTimeoutMs = missingTimeoutMs;
            this.silenceFrame = new byte[BYTES_PER_FRAME_PCM];
            Arrays.fill(silenceFrame, (byte) 0);
        }

        public void put(byte[] data, int seq) {
            // A packet arriving while the buffer is ending means speech resumed, so ending is
            // cancelled and buffering restarts from the minimum fill.
            if (isEnding) {
                isEnding = false;
                started = false;
                expectedSeq = -1;
                synchronized (packetQueue) { packetQueue.notifyAll(); }
            }
            RtpPacket pkt = new RtpPacket(seq, data);
            // When all 30 slots are full, the oldest packet is dropped to make room for the
            // newest.
            if (!packetQueue.offer(pkt)) {
                packetQueue.poll();
                packetQueue.offer(pkt);
            }
            lastPacketTime = System.currentTimeMillis();
            // With the minimum of 3, playback starts when the third packet is queued, and the
            // expected number is taken from the packet at the head.
            if (!started && packetQueue.size() >= minFramesToStart) {
                started = true;
                RtpPacket first = packetQueue.peek();
                if (first != null) expectedSeq = first.seq;
                synchronized (packetQueue) { packetQueue.notifyAll(); }
            }
        }

        public void markEnding() {
            this.isEnding = true;
            this.endingStartTime = System.currentTimeMillis();
            synchronized (packetQueue) { packetQueue.notifyAll(); }
        }

        /**
         * Blocks until it can return the next frame in order, a silence frame for a gap, or null
         * when the stream has ended. Waits are short timed waits, so state changes are noticed
         * even without a notify.
         */
        RtpPacket take() throws InterruptedException {
            while (true) {
                // After markEnding, an empty buffer for more than 200 ms resets all state and
                // returns null.
                if (isEnding && packetQueue.isEmpty() && (System.currentTimeMillis() - endingStartTime > END_PLAYBACK_WAIT_MS)) {
                    clear();
                    return null;
                }
                if (!started) {
                    synchronized (packetQueue) { packetQueue.wait(20); }
                    continue;
                }
                RtpPacket head = packetQueue.peek();
                if (head == null) {
                    if (isEnding) {
                        synchronized (packetQueue) { packetQueue.wait(END_PLAYBACK_WAIT_MS); }
                        if (packetQueue.isEmpty()) return null;
                    } else {
                        synchronized (packetQueue) { packetQueue.wait(20); }
                    }
                    continue;
                }
                if (expectedSeq == -1) expectedSeq = head.seq;
                if (head.seq == expectedSeq) {
                    packetQueue.poll();
                    // The mask wraps the counter to 16 bits: after 65535 the expected number
                    // becomes 0.
                    expectedSeq = (expectedSeq + 1) & 0xFFFF;
                    return head;
                }
                // A gap exists because the head is ahead of the expected number. The missing frame
                // is waited for until 80 ms, or 10 ms once ending, after the head arrived. After
                // that the expected number is skipped and a silence frame is returned in its
                // place.
                if (seqNumberGreaterThan(head.seq, expectedSeq)) {
                    long nowTime = System.currentTimeMillis();
                    int dynamicTimeout = isEnding ? 10 : missingTimeoutMs;
                    if (nowTime - head.receiveTime > dynamicTimeout) {
                        expectedSeq = (expectedSeq + 1) & 0xFFFF;
                        // The returned packet carries the shared silenceFrame array, which
                        // PlaybackThread recognises by identity rather than by content.
                        return new RtpPacket(expectedSeq - 1, silenceFrame);
                    }
                    synchronized (packetQueue) { packetQueue.wait(10); }
                    continue;
                }
                // The head is older than expected (a late or duplicate packet), so it is
                // discarded; with expected 10 and head 8, (8-10)&0xFFFF is 65534, which is not
                // below 32768.
                packetQueue.poll();
            }
        }

        /**
         * Besides emptying the queue, this resets start, sequence and ending state and wakes any
         * waiter so it re-checks at once.
         */
        public void clear() {
            packetQueue.clear();
            started = false;
            expectedSeq = -1;
            isEnding = false;
            synchronized (packetQueue) { packetQueue.notifyAll(); }
        }

        boolean isEmpty() { return packetQueue.isEmpty(); }

        /**
         * Compares in 16-bit modular arithmetic: seq1 = 2 and seq2 = 65535 give (2-65535)&0xFFFF =
         * 3, below 32768, so 2 counts as newer across the wrap.
         */
        private boolean seqNumberGreaterThan(int seq1, int seq2) {
            int diff = (seq1 - seq2) & 0xFFFF;
            return diff < 32768;
        }
    }

    /**
     * Consumes the JitterBuffer on its own urgent-audio thread. It decodes each frame to 1920
     * bytes of PCM and writes it to the shared AudioTrack, rebuilding the track when play or write
     * keeps failing.
     */
    private class PlaybackThread extends Thread {
        private final int MAX_CONSECUTIVE_WRITE_FAILURES = 10;
        private int consecutiveWriteFailures = 0;
        private volatile boolean playerReady = false;
        /**
         * Last sample of the latest real audio frame, used as the fade-out starting level.
         */
        private short lastSample = 0;
        private boolean lastFrameWasAudio = false;
        private static final int FADE_OUT_SAMPLES = 16;
        private final byte[] silentPcmFrame;

        PlaybackThread() {
            silentPcmFrame = new byte[BYTES_PER_FRAME_PCM];
            Arrays.fill(silentPcmFrame, (byte) 0);
        }

        /**
         * Waits up to 50 tries of 10 ms (about 500 ms) for a track that is initialised and
         * playing; it returns without error if none appears or if it is interrupted.
         */
        private void ensurePlayerReady() {
            int retry = 0;
            while (!playerReady && retry < 50) {
                AudioTrack localPlayer;
                synchronized (PTTReceiveXmpp16KThread.this) {
                    localPlayer = PTTReceiveXmpp16KThread.this.player16k;
                }
                if (localPlayer != null && localPlayer.getState() == AudioTrack.STATE_INITIALIZED && localPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    playerReady = true;
                    break;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
                retry++;
            }
        }

        /**
         * Only the first 16 samples are non-zero, ramping down linearly from lastSample: with
         * lastSample 1600, sample 0 is 1600, sample 8 is 800 and sample 15 is 100. Samples are
         * stored little-endian, the byte order used for 16-bit PCM on Android.
         */
        private byte[] createFadeOutFrame() {
            byte[] fadeFrame = new byte[BYTES_PER_FRAME_PCM];
            int sampleCount = fadeFrame.length / 2;
            int fadeSamples = Math.min(FADE_OUT_SAMPLES, sampleCount);
            for (int i = 0; i < fadeSamples; i++) {
                float factor = (float) (fadeSamples - i) / fadeSamples;
                short sample = (short)(lastSample * factor);
                int pos = i * 2;
                fadeFrame[pos] = (byte) (sample & 0xFF);
                fadeFrame[pos + 1] = (byte) ((sample >> 8) & 0xFF);
            }
            return fadeFrame;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            ensurePlayerReady();
            while (isPlaybackThreadRunning && !isInterrupted()) {
                try {
                    JitterBuffer.RtpPacket packet = jitterBuffer.take();
                    // If the buffer is still ending and empty after a 50 ms grace period, the
                    // thread exits; the receive loop starts a new one for the next speaker.
                    if (packet == null) {
                        if (jitterBuffer.isEnding) {
                            Thread.sleep(50);
                            if (jitterBuffer.isEnding && jitterBuffer.isEmpty()) {
                                break;
                            }
                        }
                        continue;
                    }
                    if (packet.data == null) {
                        continue;
                    }
                    byte[] pcmData;
                    boolean isSilentPacket = (packet.data == jitterBuffer.silenceFrame);

                    // 解码Opus数据
                    if (isSilentPacket) {
                        pcmData = silentPcmFrame;
                    } else {
                        if (APK_PTT_OPUS_RECEIVE == 1) {
                            if ("OPUSC".equals(APK_PTT_OPUS_DECRYPT)) {
                                // The native decoder uses the handle passed to the constructor and
                                // is given the 960-sample frame size.
                                pcmData = OpusBridge.decode(opusBridgeDecoder, packet.data, FRAME_SAMPLES);
                            } else {
                                pcmData = ZOpusBridge.decode(opusDecoder, packet.data);
                                // 如果解码失败，尝试用C方式解码
                                if (pcmData == null || pcmData.length == 0) {
                                    // When the Java decoder yields nothing, its state is reset and
                                    // the same packet is decoded again with the native decoder.
                                    opusDecoder.resetState();
                                    pcmData = OpusBridge.decode(opusBridgeDecoder, packet.data, FRAME_SAMPLES);
                                }
                            }
                            // 检查解码结果
                            if (pcmData == null || pcmData.length != BYTES_PER_FRAME_PCM) {
                                pcmData = silentPcmFrame;
                                isSilentPacket = true;
                            }
                        } else {
                            // With decoding switched off, packets are taken as raw PCM and must
                            // already be 1920 bytes.
                            pcmData = packet.data;
                            if (pcmData.length != BYTES_PER_FRAME_PCM) {
                                pcmData = silentPcmFrame;  // RAW数据长度错误时使用静音
                                isSilentPacket = true;
                            }
                        }
                    }

                    // 音频处理逻辑
                    if (isSilentPacket && lastFrameWasAudio) {
                        pcmData = createFadeOutFrame();
                        lastFrameWasAudio = false;
                    } else if (!isSilentPacket && pcmData.length >= 2) {
                        // 更新最后一个样本值用于淡出
                        lastSample = (short)((pcmData[pcmData.length-2] & 0xFF) |
                                ((pcmData[pcmData.length-1] & 0xFF) << 8));
                        lastFrameWasAudio = true;
                    }

                    // 空数据不写入
                    if (pcmData == null || pcmData.length == 0) {
                        continue;
                    }

                    byte[] localPcm = pcmData;
                    // Holding the outer monitor keeps safeReleasePlayer and reInitPlayer from
                    // releasing the track during this write.
                    synchronized (PTTReceiveXmpp16KThread.this) {
                        AudioTrack localPlayer = PTTReceiveXmpp16KThread.this.player16k;
                        if (localPlayer != null && localPlayer.getState() == AudioTrack.STATE_INITIALIZED) {
                            if (localPlayer.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                try {
                                    localPlayer.play();
                                } catch (IllegalStateException e) {
                                    // A track that refuses to play is rebuilt; if the rebuild
                                    // fails, this frame is skipped.
                                    reInitPlayer();
                                    localPlayer = PTTReceiveXmpp16KThread.this.player16k;
                                    if (localPlayer == null || localPlayer.getState() != AudioTrack.STATE_INITIALIZED) {
                                        playerReady = false;
                                        continue;
                                    }
                                }
                            }
                            int written = localPlayer.write(localPcm, 0, localPcm.length);
                            // Only negative return codes count as failures; after 10 in a row the
                            // track is rebuilt and the counter reset, while any successful write
                            // resets the counter.
                            if (written < 0) {
                                consecutiveWriteFailures++;
                                if (consecutiveWriteFailures >= MAX_CONSECUTIVE_WRITE_FAILURES) {
                                    MyLogger.log(TAG, "AudioTrack连续写入失败，尝试重建");
                                    reInitPlayer();
                                    consecutiveWriteFailures = 0;
                                    playerReady = false;
                                    ensurePlayerReady();
                                }
                            } else {
                                consecutiveWriteFailures = 0;
                            }
                        } else {
                            // With no usable track, the frame is dropped, and a new track is built
                            // only when none exists at all.
                            playerReady = false;
                            if (PTTReceiveXmpp16KThread.this.player16k == null) {
                                reInitPlayer();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    MyLogger.log(TAG, "播放异常: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Interrupts both threads so their blocking takes end, cancels pending floor timeouts on the
     * main looper, and releases the player at once.
     */
    public void stopThread() {
        interrupt();
        isPlaybackThreadRunning = false;
        if (playbackThread != null) {
            playbackThread.interrupt();
        }
        threadMainHandler.removeCallbacksAndMessages(null);
        safeReleasePlayer();
    }
}
