/*
 * Receives push-to-talk voice packets over UDP as RTP, drops the local user's own packets and
 * packets from anyone but the current speaker, and plays the rest as 16 kHz mono PCM. The receive
 * loop in run parses a 12-byte RTP header and a 60-byte sender header, posts a throttled label
 * update through handlerPtt, and puts accepted payloads with their sequence numbers into
 * JitterBuffer. PlaybackThread takes frames from JitterBuffer in sequence order, decodes Opus or
 * passes raw PCM through, and writes them to the AudioTrack; the track is only touched under the
 * outer instance lock. A main-looper timer is re-armed by each accepted packet and marks the turn
 * as ending 200 ms after the last one, which lets the buffer drain. The constructor already starts
 * the playback thread, so start() only adds the network side.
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

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

public class PTTReceiveUdp16KThread extends Thread {
    private static final String TAG = "PTTReceive16K";
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_MS = 60;
    private static final int FRAME_SAMPLES = SAMPLE_RATE * FRAME_MS / 1000; // 960
    /**
     * 960 samples × 2 bytes = 1920 bytes; decoded frames of any other length are replaced by
     * silence during playback.
     */
    private static final int BYTES_PER_FRAME_PCM = FRAME_SAMPLES * 2;       // S16LE mono
    /**
     * Used both as the speaker inactivity timeout, re-armed on every accepted packet, and as the
     * empty-queue grace period in JitterBuffer.take once a turn is ending.
     */
    private static final int END_PLAYBACK_WAIT_MS = 200;                    // 结束后等待窗口

    /**
     * Read once at construction; run() takes its "id" field as the local user id for the self
     * filter.
     */
    private final JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
    /**
     * Integer.parseInt throws at construction if the stored value is not an integer; 1 selects
     * Opus decoding, and any other value treats payloads as raw PCM.
     */
    private final int APK_PTT_OPUS_RECEIVE = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_PTT_OPUS_RECEIVE", "1"));
    /**
     * "OPUSC" selects the native OpusBridge decoder during playback; "OPUSJ" also creates a
     * Concentus decoder in the constructor.
     */
    private final String APK_PTT_OPUS_DECRYPT = Utils_SharedPreferences.getPreferences().getString("APK_PTT_OPUS_DECRYPT", "OPUSC");

    private DatagramSocket udpSocket;
    private final Handler threadMainHandler;
    /**
     * Holds the user key of the sender allowed to play, or null when the channel is free; run,
     * clearCurrentSpeakerUserId and hasOtherSpeaker use it under speakerLock, while the timeout
     * runnable clears it with getAndSet.
     */
    private final AtomicReference<String> currentSpeakerIdRef = new AtomicReference<>(null);
    private final Object speakerLock = new Object();

    private AudioTrack player16k;
    private OpusDecoder opusDecoder;
    /**
     * Native decoder handle passed in by the caller; this class neither creates nor frees it.
     */
    private long opusBridgeDecoder;
    private volatile boolean isRunning = true;
    /**
     * Reused by every receive, so run copies the payload out before the next receive overwrites
     * it.
     */
    private final byte[] receiveBuffer = new byte[2048];

    /**
     * Sender header after the RTP header: its first 19 bytes are the user id padded with '*', and
     * all 60 bytes decoded form the display remark.
     */
    private final int HEAD_SIZE=60;
    private final int RTP_HEAD_SIZE=12;

    // buffer for jitter/backfill
    private JitterBuffer jitterBuffer;
    private PlaybackThread playbackThread;
    private volatile boolean isPlaybackThreadRunning = true;

    // playback tuning
    private final int MIN_BUFFER_FRAMES = 3;   // >= 3frames (~180ms)
    /**
     * Queue bound; when full, put evicts the oldest packet, so at most 30 frames (1.8 s of audio)
     * are held.
     */
    private final int JITTER_BUFFER_CAPACITY = 30;
    /**
     * How long a later-numbered packet may sit at the queue head before the missing sequence
     * number is filled with silence.
     */
    private final int MISSING_TIMEOUT_MS = 80;

    /**
     * Time of the last label update, limiting updates to one per 500 ms.
     */
    private long ui_time = 0L;

    private Handler handlerPtt;
    private Runnable hideRunnable;

    /**
     * Creates the decoder, the AudioTrack and the jitter buffer before starting PlaybackThread,
     * because that thread uses all three as soon as it runs.
     */
    public PTTReceiveUdp16KThread(  DatagramSocket udpSocket, long opusBridgeDecoder, Handler handlerPtt,Runnable hideRunnable) {
        this.udpSocket = udpSocket;
        this.threadMainHandler = new Handler(Looper.getMainLooper());
        this.opusBridgeDecoder = opusBridgeDecoder;


        this.handlerPtt=handlerPtt;
        this.hideRunnable=hideRunnable;

        MyLogger.log(TAG, "ReceiveThread init: rate=" + SAMPLE_RATE + " frameMs=" + FRAME_MS + " bytesPerFrame=" + BYTES_PER_FRAME_PCM);
        // Only "OPUSJ" creates the Concentus decoder; a creation failure is rethrown unchecked, so
        // construction fails.
        if ("OPUSJ".equals(APK_PTT_OPUS_DECRYPT)) {
            try {
                opusDecoder = ZOpusBridge.createDecoder();
            } catch (OpusException e) {
                throw new RuntimeException(e);
            }
        }

        initAudioTrack();
        jitterBuffer = new JitterBuffer(MIN_BUFFER_FRAMES, MISSING_TIMEOUT_MS, JITTER_BUFFER_CAPACITY);

        playbackThread = new PlaybackThread();
        playbackThread.start();
    }

    /**
     * Builds a streaming 16 kHz mono 16-bit track, starts it and stores it in player16k; on any
     * failure player16k stays null, and the playback loop later rebuilds it through reInitPlayer.
     */
    private void initAudioTrack() {
        try {
            int minBuf = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // 确保缓冲区足够大（60ms帧大小的8倍）
            int bufferSize = Math.max(minBuf, BYTES_PER_FRAME_PCM * 8);  // 60ms帧大小*8 = 15360字节

            AudioTrack track;
            // API 23 and later use the builder with media usage and speech content type; older
            // releases use the constructor on STREAM_MUSIC.
            if (Build.VERSION.SDK_INT >= 23) {
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setAudioFormat(new android.media.AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(16000)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setBufferSizeInBytes(bufferSize)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
            } else {
                track = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        16000,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize,
                        AudioTrack.MODE_STREAM);
            }
            // Construction can yield an uninitialized track instead of throwing, so it is released
            // here and treated as a failure.
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track.release();
                player16k = null;
                return;
            }
            track.play();
            player16k = track;
        } catch (Exception e) {
            player16k = null;
        }
    }

    /**
     * Runs under the instance lock that PlaybackThread holds while writing and that
     * safeReleasePlayer holds, so a rebuild never overlaps a write or a release.
     */
    private void reInitPlayer() {
        synchronized (this) {
            if (player16k != null) {
                try { player16k.stop(); player16k.release(); } catch (Exception ignored) {}
                player16k = null;
            }
            initAudioTrack();
        }
    }

    @Override
    public void run() {
        // Bytes of the local id, compared byte for byte with the first 19 header bytes of every
        // packet.
        byte[] id = beanUser.getString("id").getBytes(StandardCharsets.UTF_8);
        byte[] rtpHead = new byte[RTP_HEAD_SIZE];
        byte[] head = new byte[HEAD_SIZE];

        try {
            DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            // receive blocks, so setRunning(false) or an interrupt takes effect only after the
            // next packet arrives or receive throws, for example when the socket is closed.
            while (!isInterrupted() && isRunning) {
                udpSocket.receive(packet);
                int packetSize = packet.getLength();
                // Anything shorter than 72 bytes cannot hold both headers and is skipped.
                if (packetSize < RTP_HEAD_SIZE + HEAD_SIZE) continue;

                System.arraycopy(packet.getData(), 0, rtpHead, 0, RTP_HEAD_SIZE);
                // The RTP version sits in the top two bits of the first byte; for example 0x80
                // gives 2.
                int version = (rtpHead[0] >> 6) & 0x03;
                if (version != 2) continue; // 非法RTP，丢弃

                // Sequence number is big-endian in bytes 2–3; for example 0x01, 0x2C gives 300.
                int seq = ((rtpHead[2] & 0xFF) << 8) | (rtpHead[3] & 0xFF);

                System.arraycopy(packet.getData(), RTP_HEAD_SIZE, head, 0, HEAD_SIZE);


                // 检查是否是自己
                boolean isSelf = true;
                // Own packets match the id on its first min(id length, 19) bytes and, for a
                // shorter id, have '*' in the rest of the 19; for id "12345" the header must start
                // with "12345" followed by 14 '*'.
                int maxCompare = Math.min(id.length, 19);
                for (int i = 0; i < maxCompare; i++) {
                    if (head[i] != id[i]) {
                        isSelf = false;
                        break;
                    }
                }
                if (isSelf && id.length < 19) {
                    for (int i = id.length; i < 19; i++) {
                        if (head[i] != ((byte) '*')) { isSelf = false; break; }
                    }
                }

                // remark keeps all 60 header bytes trimmed for display; remark19 keeps its first
                // 19 characters as a fallback label.
                String remark = new String(head, 0, HEAD_SIZE, java.nio.charset.StandardCharsets.UTF_8).trim();//发送者
                String remark19 = remark.length() >= 19 ? remark.substring(0, 19) : remark;

                // 解析userIdKey
                String s = new String(head, 0, 19, StandardCharsets.UTF_8);
                // userIdKey is the first 19 characters cut at the first '*', so "12345**…" gives
                // "12345"; with no '*' all 19 are kept, trimmed. It must match the 19-character
                // truncation in clearCurrentSpeakerUserId and hasOtherSpeaker.
                int starIndex = s.indexOf('*');
                if (starIndex < 0) starIndex = s.length();
                String userIdKey = s.substring(0, starIndex).trim();

                long now = System.currentTimeMillis();
                // This runs before the self check, so the label also updates for the local user's
                // own packets.
                if(now-ui_time>500) {
                    ui_time=System.currentTimeMillis();
                    String finalRemark = remark;
                    String finalremark = remark19;
                    handlerPtt.post(new Runnable() {
                        @Override
                        public void run() {
                            // The label is the second '-'-separated field of the remark, or
                            // remark19 when there is none, prefixed with "* " when the remark
                            // contains the marker string; hideRunnable is pushed 750 ms ahead, so
                            // the label stays up while updates keep coming at least every 500 ms.
                            String[] parts = finalRemark.split("-");

                            handlerPtt.removeCallbacks(hideRunnable);

                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = (finalRemark.contains("管理") ? "* " : "") + (parts.length > 1 ? parts[1] : finalremark);
                            handlerPtt.sendMessage(msg);

                            handlerPtt.postDelayed(hideRunnable, 750);
                        }
                    });
                }

                if (isSelf) continue;

                // 直接传PayLoad数组
                int len=(packetSize-RTP_HEAD_SIZE-HEAD_SIZE);
                // A packet of exactly 72 bytes has no payload and is skipped.
                if (len<=0) continue;
                // Copied out because receiveBuffer is overwritten by the next receive.
                byte[] audioPayload = new byte[len];
                System.arraycopy(packet.getData(), RTP_HEAD_SIZE + HEAD_SIZE, audioPayload, 0, audioPayload.length);

                // 아래 로직으로 바로 speaker 등록 및 버퍼링 시작
                boolean isNewSrc = false;
                boolean allowAccept = false;
                // A free channel is claimed by this sender, the current speaker refreshes the 200
                // ms timeout, and any other sender's packet is dropped until the timeout or
                // clearCurrentSpeakerUserId frees the channel.
                synchronized (speakerLock) {
                    String libr = currentSpeakerIdRef.get();
                    if (libr == null) {
                        // 第一次收到任何带remark的包，立即当作发言开始
                        currentSpeakerIdRef.set(userIdKey);
                        threadMainHandler.removeCallbacks(speakerTimeoutRunnable);
                        threadMainHandler.postDelayed(speakerTimeoutRunnable, END_PLAYBACK_WAIT_MS);
                        allowAccept = true;
                        isNewSrc = true;
                        // The playback thread can exit after a turn has drained, so a new one is
                        // started when the next turn begins.
                        if (playbackThread == null || !playbackThread.isAlive()) {
                            isPlaybackThreadRunning = true;
                            playbackThread = new PlaybackThread();
                            playbackThread.start();
                        }
                    } else if (libr.equals(userIdKey)) {
                        // 只要是同一人，就刷新超时
                        threadMainHandler.removeCallbacks(speakerTimeoutRunnable);
                        threadMainHandler.postDelayed(speakerTimeoutRunnable, END_PLAYBACK_WAIT_MS);
                        allowAccept = true;
                        if (playbackThread == null || !playbackThread.isAlive()) {
                            isPlaybackThreadRunning = true;
                            playbackThread = new PlaybackThread();
                            playbackThread.start();
                        }
                    } else {
                        // 其他人正在发言，丢弃该包
                        allowAccept = false;
                    }
                }

                if (allowAccept) {
                    // A new speaker starts from an empty buffer, so no frames or sequence state
                    // are left over from the previous turn.
                    if (isNewSrc) jitterBuffer.clear();
                    jitterBuffer.put(audioPayload, seq);
                }
            }
        } catch (Exception e) {
            MyLogger.log(TAG, "接收线程异常: " + e.getMessage());
        } finally {
            // Stops the playback thread, waits up to 500 ms for it, then releases the track.
            isPlaybackThreadRunning = false;
            if (playbackThread != null) {
                playbackThread.interrupt();
                try { playbackThread.join(500); } catch (InterruptedException ignored) {}
            }
            safeReleasePlayer();
        }
    }

    // 安全地释放播放器资源
    public synchronized void safeReleasePlayer() {
        if (player16k != null) {
            try {
                player16k.stop();
                player16k.release();
            } catch (Exception e) {
                // 忽略
            }
            player16k = null;
        }
    }

    /**
     * Read only at the top of the receive loop, so a blocked receive is not woken.
     */
    public void setRunning(boolean running) { this.isRunning = running; }

    /**
     * Frees the channel only if the 19-character prefix of userId is the current speaker; unlike
     * the timeout it does not call markEnding, so buffered frames keep playing normally.
     */
    public void clearCurrentSpeakerUserId(String userId) {
        synchronized (speakerLock) {
            String cur = currentSpeakerIdRef.get();
            String uid = userId.length() > 19 ? userId.substring(0, 19) : userId;
            if (cur != null && cur.equals(uid)) {
                threadMainHandler.removeCallbacks(speakerTimeoutRunnable);
                currentSpeakerIdRef.set(null);
            }
        }
    }

    /**
     * Returns false when the channel is free, and true when it is held by someone whose key
     * differs from the 19-character prefix of userId.
     */
    public boolean hasOtherSpeaker(String userId) {
        synchronized (speakerLock) {
            String cur = currentSpeakerIdRef.get();
            if (cur == null) return false;
            String uid = userId.length() > 19 ? userId.substring(0, 19) : userId;
            return !cur.equals(uid);
        }
    }

    /**
     * interrupt does not unblock a pending receive; removing all main-looper callbacks also
     * cancels a pending speaker timeout.
     */
    public void stopThread() {
        this.interrupt();
        isPlaybackThreadRunning = false;
        if (playbackThread != null) playbackThread.interrupt();
        threadMainHandler.removeCallbacksAndMessages(null); // 清理所有回调/消息
        safeReleasePlayer();
    }

    /**
     * Runs on the main thread 200 ms after the last accepted packet; getAndSet ensures markEnding
     * is called at most once per turn.
     */
    private final Runnable speakerTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            String ended = currentSpeakerIdRef.getAndSet(null);
            if (ended != null && jitterBuffer != null) {
                jitterBuffer.markEnding();
            }
        }
    };

    /**********************************/
    /***********播放/抖动缓冲***********/
    /**********************************/
    private class PlaybackThread extends Thread {
        /**
         * After 10 negative write results in a row the track is rebuilt.
         */
        private final int MAX_CONSECUTIVE_WRITE_FAILURES = 10;
        private int consecutiveWriteFailures = 0;
        /**
         * Set by ensurePlayerReady once the track is playing; cleared whenever the track is
         * missing or has just been rebuilt.
         */
        private volatile boolean playerReady = false;
        private final byte[] silentPcmFrame = new byte[BYTES_PER_FRAME_PCM];

        PlaybackThread() {
            Arrays.fill(silentPcmFrame, (byte)0);
        }

        /**
         * Polls every 10 ms, up to 50 times (about 500 ms), for an initialized, playing track; on
         * timeout or interrupt it simply returns and playback proceeds anyway.
         */
        private void ensurePlayerReady() {
            int attempts = 0;
            while (!playerReady && attempts < 50 ) { // 最多等待500ms
                AudioTrack track;
                synchronized (PTTReceiveUdp16KThread.this) {
                    track = player16k;
                }

                if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
                    if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        playerReady = true;
                        break;
                    }
                }

                try {
                    Thread.sleep(10);
                    attempts++;
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        /**
         * Last sample of the most recent audio frame, the starting level for the fade-out.
         */
        private short lastSample = 0;
        private boolean lastFrameWasAudio = false;
        private final int FADE_OUT_SAMPLES = 16; // 淡出样本数量

        /**
         * Builds a 1920-byte frame whose first 16 samples ramp linearly from lastSample toward
         * zero, little-endian, with the rest silent; for lastSample 1600, sample 0 is 1600, sample
         * 8 is 800 and sample 15 is 100.
         */
        private byte[] createFadeOutFrame() {
            byte[] frame = new byte[BYTES_PER_FRAME_PCM];
            int fadeSamples = Math.min(FADE_OUT_SAMPLES, FRAME_SAMPLES);

            for (int i = 0; i < fadeSamples; i++) {
                float fadeFactor = (float)(fadeSamples - i) / fadeSamples;
                short fadedSample = (short)(lastSample * fadeFactor);

                int byteIndex = i * 2;
                frame[byteIndex] = (byte)(fadedSample & 0xFF);
                frame[byteIndex + 1] = (byte)((fadedSample >> 8) & 0xFF);
            }

            return frame;
        }

        @Override
        public void run() {
            // Urgent-audio priority reduces scheduling delays that would starve the track.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            ensurePlayerReady();

            while (isPlaybackThreadRunning && !Thread.currentThread().isInterrupted()) {
                try {
                    // take returns null only while the buffer is in its ending state.
                    JitterBuffer.RtpPacket packet = jitterBuffer.take();
                    if (packet == null) {
                        // 队列暂空：若已结束发言且持续一段时间空，则退出播放线程
                        if (jitterBuffer.isEnding) {
                            Thread.sleep(50);
                            if (jitterBuffer.isEnding && jitterBuffer.isEmpty()) {
                                break;
                            }
                        }
                        continue;
                    }

                    if (packet.data == null) continue;

                    byte[] pcm;
                    // Identity check: gap fills from take carry the buffer's own silenceFrame
                    // array.
                    boolean isSilenceFrame = (packet.data == jitterBuffer.silenceFrame);

                    if (isSilenceFrame) {
                        pcm = silentPcmFrame;
                    } else if (APK_PTT_OPUS_RECEIVE == 1) {
                        if ("OPUSC".equals(APK_PTT_OPUS_DECRYPT)) {
                            // The native decoder is asked for 960 samples, so a good frame is 1920
                            // bytes.
                            pcm = OpusBridge.decode(opusBridgeDecoder, packet.data, FRAME_SAMPLES);
                        } else {
                            // Concentus is tried first; a null or empty result resets its state
                            // and the same packet is decoded with the native decoder instead.
                            pcm = ZOpusBridge.decode(opusDecoder, packet.data);
                            if (pcm == null || pcm.length == 0) {
                                opusDecoder.resetState();
                                pcm = OpusBridge.decode(opusBridgeDecoder, packet.data, FRAME_SAMPLES);
                            }
                        }

                        // Any decode result that is not exactly one 1920-byte frame is played as
                        // silence.
                        if (pcm == null || pcm.length != BYTES_PER_FRAME_PCM) {
                            pcm = silentPcmFrame;
                            isSilenceFrame = true;
                        }
                    } else {
                        // In raw mode the payload must already be a 1920-byte PCM frame.
                        pcm = packet.data;
                        if (pcm.length != BYTES_PER_FRAME_PCM) {
                            pcm = silentPcmFrame;
                            isSilenceFrame = true;
                        }
                    }

                    // 平滑处理：如果是静音帧，但前一帧是音频帧，则渐变到静音
                    if (isSilenceFrame && lastFrameWasAudio) {
                        // 从最后一帧的音量渐变到静音
                        pcm = createFadeOutFrame();
                        // Only the first silent frame after audio is faded; later silent frames
                        // stay all zero.
                        lastFrameWasAudio = false;
                    } else if (!isSilenceFrame && pcm.length >= 2) {
                        // 记录最后一个样本用于平滑过渡
                        lastSample = (short)((pcm[pcm.length - 2] & 0xFF) | ((pcm[pcm.length - 1] & 0xFF) << 8));
                        // Little-endian read of the final two bytes; for example 0x40, 0x06 gives
                        // 1600.
                        lastFrameWasAudio = true;
                    }

                    if (pcm == null || pcm.length <= 0) continue;

                    // The check, restart and write all happen under the outer lock, so
                    // reInitPlayer and safeReleasePlayer from other threads wait for the write to
                    // finish.
                    synchronized (PTTReceiveUdp16KThread.this) {
                        AudioTrack track = player16k;
                        if (track == null || track.getState() != AudioTrack.STATE_INITIALIZED) {
                            playerReady = false;
                            // The current frame is dropped; the track is rebuilt only when it is
                            // null and playback is still meant to run.
                            if (player16k == null && isPlaybackThreadRunning) reInitPlayer();
                            continue;
                        }

                        // 确保播放状态
                        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                            try {
                                track.play();
                            } catch (IllegalStateException e) {
                                // If play() throws, the track is rebuilt and the same frame is
                                // written to the new track when it initialized.
                                reInitPlayer();
                                track = player16k;
                                if (track == null || track.getState() != AudioTrack.STATE_INITIALIZED) {
                                    playerReady = false;
                                    continue;
                                }
                            }
                        }

                        // 写入数据
                        int written = track.write(pcm, 0, pcm.length);
                        // A negative result from write is an error code; successful writes reset
                        // the failure count.
                        if (written < 0) {
                            consecutiveWriteFailures++;
                            if (consecutiveWriteFailures >= MAX_CONSECUTIVE_WRITE_FAILURES) {
                                MyLogger.log(TAG, "AudioTrack连续写入失败，尝试重建");
                                reInitPlayer();
                                consecutiveWriteFailures = 0;
                                playerReady = false;
                                // Waits up to about 500 ms for the new track while the outer lock
                                // is still held.
                                ensurePlayerReady();
                            }
                        } else {
                            consecutiveWriteFailures = 0;
                        }
                    }

                } catch (InterruptedException e) {
                    // An interrupt from stopThread or from the receive loop's cleanup ends
                    // playback.
                    break;
                } catch (Exception e) {
                    // Other exceptions are logged and the loop goes on with the next frame.
                    MyLogger.log(TAG, "播放异常: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Orders payloads by RTP sequence number, waits for a minimum number of frames before
     * releasing any, fills gaps with silence after a timeout and drains at the end of a turn. The
     * receive thread calls put, clear and markEnding, the playback thread calls take, and each
     * wakes the other through short waits and notifyAll on the queue's monitor.
     */
    private class JitterBuffer {
        private final BlockingQueue<RtpPacket> packetQueue;
        private final int minFramesToStart;
        private final int missingTimeoutMs;
        /**
         * -1 means unset; otherwise the next sequence number to play, kept in 0–65535.
         */
        private volatile int expectedSeq = -1;
        /**
         * False until minFramesToStart packets are queued; until then take only waits.
         */
        private volatile boolean started = false;
        private long lastPacketTime = 0;
        // 小工具：序号比较（16位循环）
        private boolean seqNumberGreaterThan(int a, int b) {
            // 计算差值（模2^16）
            int diff = (a - b) & 0xFFFF;
            // Wraparound example: a = 2, b = 65534 gives diff 4, so 2 counts as later; a = 65534,
            // b = 2 gives 65532, so it counts as earlier.
            return diff < 0x8000; // 差值小于32768认为是正向
        }
        /**
         * One shared all-zero frame; PlaybackThread recognises gap fills by comparing against this
         * exact array.
         */
        private final byte[] silenceFrame;

        JitterBuffer(int minFramesToStart, int missingTimeoutMs, int capacity) {
            // Bounded queue, so offer fails instead of blocking when full.
            this.packetQueue = new LinkedBlockingQueue<>(capacity);
            this.minFramesToStart = minFramesToStart;
            this.missingTimeoutMs = missingTimeoutMs;
            this.silenceFrame = new byte[BYTES_PER_FRAME_PCM]; // 静音帧
            Arrays.fill(silenceFrame, (byte)0);
        }

        /**
         * A packet arriving during the ending state starts a new turn by resetting the start gate
         * and the expected sequence.
         */
        public void put(byte[] pcmData, int seq) {
            if (isEnding) {
                // 新一轮发言，重置状态
                isEnding = false;
                started = false;
                expectedSeq = -1;
                synchronized (packetQueue) { packetQueue.notifyAll(); }
            }
            RtpPacket p = new RtpPacket(seq, pcmData);
            // When full, the oldest packet is dropped to make room; with 30 queued, the 31st
            // evicts the head.
            if (!packetQueue.offer(p)) {
                packetQueue.poll();
                packetQueue.offer(p);
            }
            lastPacketTime = System.currentTimeMillis();

            // With minFramesToStart 3, the third queued packet opens the gate and expectedSeq
            // becomes the sequence of the head, the earliest arrival.
            if (!started && packetQueue.size() >= minFramesToStart) {
                started = true;
                RtpPacket firstPacket = packetQueue.peek();
                if (firstPacket != null) expectedSeq = firstPacket.seq;
                synchronized (packetQueue) { packetQueue.notifyAll(); }
            }
        }

        private volatile boolean isEnding = false;
        /**
         * Time markEnding was called, used by take to time the 200 ms drain.
         */
        private long endingStartTime = 0;

        /**
         * Called from the speaker timeout on the main thread; notifyAll wakes a waiting take so it
         * notices the ending state promptly.
         */
        public void markEnding() {
            isEnding = true;
            endingStartTime = System.currentTimeMillis();
            synchronized (packetQueue) { packetQueue.notifyAll(); }
        }


        /**
         * 返回要播放的RtpPacket
         * - 正常序列包直接返回
         * - 检测到丢包超时，返回静音填充包
         * - 结束态且队列已空，返回null
         */
        RtpPacket take() throws InterruptedException {
            // Loops until it can return the next in-order packet, a silence packet for a gap, or
            // null once an ending turn has drained.
            while (true) {
                // 结束态：如果队列空超过一定时间则返回null
                if (isEnding && packetQueue.isEmpty()) {
                    // For example, ending marked at time t with the queue empty at t + 250 ms
                    // clears all state and returns null.
                    if (System.currentTimeMillis() - endingStartTime > END_PLAYBACK_WAIT_MS) {
                        clear();
                        return null;
                    }
                }

                // Until the start gate opens, take only waits in 20 ms steps.
                if (!started) {
                    synchronized (packetQueue) { packetQueue.wait(20); }
                    continue;
                }

                RtpPacket packet = packetQueue.peek(); // 先看而不取
                if (packet == null) {
                    if(isEnding){
                        // 结束态：稍作阻塞等待
                        synchronized (packetQueue) {packetQueue.wait(200);}
                        if(packetQueue.isEmpty()){
                            return null;
                        }
                        continue;
                    }else {
                        synchronized (packetQueue) { packetQueue.wait(20); } // 无包，等包
                        continue;
                    }
                }

                // 初始化期望序号
                if (expectedSeq == -1) {
                    expectedSeq = packet.seq;
                }

                // 正常情况：包按顺序到达
                if (packet.seq == expectedSeq) {
                    // Removes the head and advances with 16-bit wrap, so 65535 is followed by 0.
                    packetQueue.poll(); // 取出包
                    expectedSeq = (expectedSeq + 1) & 0xFFFF;
                    return packet;
                }

                // 包序号大于预期（可能丢包）
                if (seqNumberGreaterThan(packet.seq, expectedSeq)) {
                    long nowTime = System.currentTimeMillis();
                    // A gap is filled 80 ms (10 ms once ending) after the head packet arrived.
                    // One silence frame is returned per call. For example, with expected
                    // 100 and head 102, two calls return silence for 100 and 101, and the next
                    // returns 102.
                    int timeout = isEnding ? 10 : missingTimeoutMs; // 结束态快速填充
                    if (nowTime - packet.receiveTime > timeout) {
                        // 填补丢包：只填一帧，下一次循环仍校验
                        RtpPacket silencePacket = new RtpPacket(expectedSeq, silenceFrame);
                        expectedSeq = (expectedSeq + 1) & 0xFFFF;
                        return silencePacket;
                    } else {
                        // 未超时：继续等
                        synchronized (packetQueue) { packetQueue.wait(10); }
                        continue;
                    }
                }

                // 到这里说明 packet.seq < expectedSeq （旧包）
                packetQueue.poll(); // 丢旧包
                // 继续while循环，peek下一包
                continue;
            }
        }

        /**
         * Empties the queue and returns to the pre-start state, ending flag included; used for a
         * new speaker and after a drained turn.
         */
        public void clear() {
            packetQueue.clear();
            started = false;
            expectedSeq = -1;
            isEnding = false;
            synchronized (packetQueue) { packetQueue.notifyAll(); }
        }

        boolean isEmpty() { return packetQueue.isEmpty(); }

        private class RtpPacket {
            int seq;
            byte[] data;
            /**
             * Stamped at construction; take compares it against the gap timeout for the packet at
             * the head.
             */
            long receiveTime;
            RtpPacket(int seq, byte[] data) {
                this.seq = seq;
                this.data = data;
                this.receiveTime = System.currentTimeMillis();
            }
        }
    }
}
