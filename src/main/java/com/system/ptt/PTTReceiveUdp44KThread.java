/*
 * Receives UDP voice packets laid out as a 12-byte RTP header, then a 60-byte user id field, then
 * a payload. It drops the device's own packets and lets one speaker at a time hold the floor,
 * queuing that speaker's payloads in a jitter buffer ordered by sequence number. A separate
 * playback thread takes frames from the buffer and turns each one into a 60 ms, 48 kHz, mono,
 * 16-bit PCM frame, decoding Opus or passing PCM through. It puts silence in place of gaps and bad
 * frames and writes the result to a streaming AudioTrack. Speaker state is guarded by speakerLock
 * and released by a main-looper timer. The AudioTrack field is guarded by the outer instance's
 * monitor. The constructor starts playback; when run() leaves its loop, it stops playback and
 * releases the track.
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

/**
 * Meant to run on its own thread; the receive loop in run() is the only producer for the jitter
 * buffer, and the PlaybackThread is its only consumer.
 */
public class PTTReceiveUdp44KThread extends Thread {
    private static final String TAG = "PTTReceive44K";

    /* ================= PCM 参数（48kHz） ================= */
    private static final int SAMPLE_RATE = 48000;
    private static final int FRAME_MS = 60;                      // 帧时长（ms）
    /**
     * Every decoded or passed-through frame must be exactly this size (5760 bytes); any other size
     * is replaced by silence during playback.
     */
    private static final int FRAME_SAMPLES = SAMPLE_RATE * FRAME_MS / 1000; // 2880 samples
    private static final int BYTES_PER_FRAME_PCM = FRAME_SAMPLES * 2;      // 5760 bytes

    /* ================= 接收缓冲（按负载大小设计） ================= */
    // OPUS 编码帧负载通常远小于 PCM，2KB 足够容纳 60ms 的 48k Opus（含 RTP 头）
    private final byte[] receiveBuffer = new byte[2048];

    /* ================= 成员变量 ================= */
    private volatile boolean isRunning = true;
    /**
     * Parsed once at construction; run() reads its "id" field to recognise and skip the device's
     * own packets.
     */
    private final JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
    /**
     * Length of the user id field that follows the RTP header, not of the whole header; together
     * with the RTP header, any packet must be at least 72 bytes.
     */
    private final int HEAD_SIZE = 60;
    private final int RTP_HEAD_SIZE = 12;
    private volatile boolean isPlaybackThreadRunning = true;
    private PlaybackThread playbackThread;
    private DatagramSocket udpSocket;
    private long ui_time = 0;
    private Handler handlerPtt;
    private Runnable hideRunnable;
    private final Object speakerLock = new Object();
    /**
     * Trimmed id (at most 19 characters) of the speaker whose audio is played, or null when nobody
     * holds the floor; it is changed under speakerLock, and the timer clears it with getAndSet.
     */
    private final AtomicReference<String> currentSpeakerIdRef = new AtomicReference<>(null);
    /**
     * Runs speakerTimeoutRunnable on the main looper, so the end of a talk spurt is detected there
     * and not on the receive thread.
     */
    private final Handler threadMainHandler = new Handler(Looper.getMainLooper());
    private JitterBuffer jitterBuffer;
    private AudioTrack player44k;
    /**
     * A value of 1 selects Opus decoding, and any other value selects raw PCM frames; a
     * non-numeric preference makes parseInt throw during construction.
     */
    private final int APK_PTT_OPUS_RECEIVE = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_PTT_OPUS_RECEIVE", "1"));
    /**
     * "OPUSC" decodes with the native handle passed in; "OPUSJ" makes the constructor create a
     * Java decoder, which playback tries first and falls back from.
     */
    private final String APK_PTT_OPUS_DECRYPT = Utils_SharedPreferences.getPreferences().getString("APK_PTT_OPUS_DECRYPT", "OPUSC");
    private long opusBridgeDecoder;
    private OpusDecoder opusDecoder;

    // Jitter Buffer 参数
    private final int MIN_BUFFER_FRAMES = 3;           // 缓冲3帧（~180ms@60ms/帧）
    private final int JITTER_BUFFER_CAPACITY = 30;     // 队列容量
    private final int MISSING_TIMEOUT_MS = 80;         // 超时补静音帧

    /**
     * Opens the AudioTrack, builds the jitter buffer and starts playback before run() begins, so
     * the playback thread waits on the empty buffer until packets arrive. handlerPtt receives
     * what=1 display messages, and hideRunnable is the callback reposted to hide them.
     */
    public PTTReceiveUdp44KThread(DatagramSocket socket, long opusBridgeDecoder, Handler handlerPtt, Runnable hideRunnable) {
        this.udpSocket = socket;
        this.opusBridgeDecoder = opusBridgeDecoder;
        this.handlerPtt = handlerPtt;
        this.hideRunnable = hideRunnable;

        MyLogger.log(TAG, "ReceiveThread init: rate=" + SAMPLE_RATE + " frameMs=" + FRAME_MS + " bytesPerFrame=" + BYTES_PER_FRAME_PCM);
        if ("OPUSJ".equals(APK_PTT_OPUS_DECRYPT)) {
            try {
                this.opusDecoder = ZOpusBridge.createDecoder();
            } catch (OpusException e) {
                // A decoder that cannot be created makes construction fail instead of leaving
                // opusDecoder null.
                throw new RuntimeException(e);
            }
        }

        initAudioTrack();
        jitterBuffer = new JitterBuffer(MIN_BUFFER_FRAMES, MISSING_TIMEOUT_MS, JITTER_BUFFER_CAPACITY);
        playbackThread = new PlaybackThread();
        playbackThread.start();
    }

    /** 发言结束延迟常量 空闲时间 */
    private static final int END_PLAYBACK_WAIT_MS = 200;

    /**
     * The buffer is the larger of the platform minimum and eight frames (5760 × 8 = 46080 bytes).
     * A working track is started at once and stored. On failure player44k stays null, which the
     * playback loop treats as a reason to rebuild.
     */
    private void initAudioTrack() {
        try {
            int playerBuffer = Math.max(
                    AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                    BYTES_PER_FRAME_PCM * 8 // 至少缓冲8帧
            );
            AudioTrack track;
            // API 23 and later build the track with media usage and speech content type; older
            // versions use the stream-type constructor with the same format.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(SAMPLE_RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setBufferSizeInBytes(playerBuffer)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
            } else {
                track = new AudioTrack(
                        AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        playerBuffer, AudioTrack.MODE_STREAM
                );
            }
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                track.play();
                player44k = track;
            } else {
                track.release();
                player44k = null;
            }
        } catch (Exception e) {
            player44k = null;
        }
    }

    /**
     * Locks the outer instance, the same monitor that the playback write block holds, so the track
     * is not replaced in the middle of a write; calls from inside that block re-enter the lock.
     */
    private void reInitPlayer() {
        synchronized (this) {
            if (player44k != null) {
                try {
                    player44k.stop();
                    player44k.release();
                } catch (Exception ignored) {
                }
                player44k = null;
            }
            initAudioTrack();
        }
    }

    @Override
    public void run() {
        // Own id as UTF-8 bytes, compared byte by byte against each packet's id field.
        byte[] targetUserId = beanUser.getString("id").getBytes(StandardCharsets.UTF_8);
        byte[] rtpHeaderBuffer = new byte[RTP_HEAD_SIZE];
        byte[] userIdBytes = new byte[HEAD_SIZE];

        try {
            DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            // The flags are checked only between packets, so a blocked receive() ends this loop
            // only when a packet arrives or receive() throws, which goes to the finally block.
            while (!isInterrupted() && isRunning) {
                udpSocket.receive(packet);
                int packetLength = packet.getLength();
                // Shorter packets cannot hold both headers (12 + 60 = 72 bytes) and are skipped
                // without changing any state.
                if (packetLength < HEAD_SIZE + RTP_HEAD_SIZE) {
                    continue;
                }

                System.arraycopy(packet.getData(), 0, rtpHeaderBuffer, 0, RTP_HEAD_SIZE);
                // The RTP version sits in the top two bits of byte 0; only version 2 passes. The
                // sequence number is bytes 2–3 read big-endian, from 0 to 65535.
                int version = (rtpHeaderBuffer[0] >> 6) & 0x03;
                if (version != 2) continue;
                int seq = ((rtpHeaderBuffer[2] & 0xFF) << 8) | (rtpHeaderBuffer[3] & 0xFF);

                System.arraycopy(packet.getData(), RTP_HEAD_SIZE, userIdBytes, 0, HEAD_SIZE);
                boolean matches = true;
                // Self-detection compares up to 19 bytes of the own id. A shorter own id must be
                // followed by '*' padding up to byte 19. Example: own id "1234" matches only if
                // bytes 0–3 are "1234" and bytes 4–18 are all '*'. For ids of 19 bytes or more,
                // only the first 19 bytes are compared.
                for (int i = 0; i < Math.min(targetUserId.length, 19); i++) {
                    if (userIdBytes[i] != targetUserId[i]) {
                        matches = false;
                        break;
                    }
                }
                if (matches && targetUserId.length < 19) {
                    for (int i = targetUserId.length; i < 19; i++) {
                        if (userIdBytes[i] != '*') {
                            matches = false;
                            break;
                        }
                    }
                }

                // id is the whole 60-byte field, trimmed and used for display. userId is the first
                // 19 bytes cut at the first '*' and trimmed, for example "1234*****…" becomes
                // "1234". userId is the speaker key, which matches the 19-character cut in
                // clearCurrentSpeakerUserId and hasOtherSpeaker.
                String id = new String(userIdBytes, 0, HEAD_SIZE, StandardCharsets.UTF_8).trim();
                String getId = id.length() >= 19 ? id.substring(0, 19) : id;
                String userId = new String(userIdBytes, 0, 19, StandardCharsets.UTF_8);
                // 找到第一个 '*' 截取，没有 '*' 则用整个字符串
                int starIndex = userId.indexOf('*');
                if (starIndex < 0) starIndex = userId.length();
                userId = userId.substring(0, starIndex).trim();

                long nowTime = System.currentTimeMillis();
                // Limits display updates to one every 500 ms. This runs before the self check, so
                // the device's own packets also refresh the display; ui_time is used only on this
                // thread.
                if (nowTime - ui_time > 500) {
                    ui_time = System.currentTimeMillis();
                    String finalGetId = getId;
                    handlerPtt.post(new Runnable() {
                        @Override
                        public void run() {
                            // Shows the part after the first '-' when there is one (for example
                            // "12-abc" shows "abc"), otherwise the first 19 characters. An id that
                            // contains the literal in the check gets a "* " prefix. Re-arming
                            // hideRunnable 750 ms later keeps the display up only while refreshes
                            // keep coming.
                            String[] receiveName = id.split("-");
                            //根据自己实际情况需要设置不同的UI显示
                            handlerPtt.removeCallbacks(hideRunnable);
                            Message message = Message.obtain();
                            message.what = 1;
                            message.obj = (id.contains("管理") ? "* " : "") + (receiveName.length > 1 ? receiveName[1] : finalGetId);
                            handlerPtt.sendMessage(message);
                            handlerPtt.postDelayed(hideRunnable, 750);
                        }
                    });
                }

                // Own packets stop here, after the display update but before any speaker or buffer
                // state changes.
                if (matches) continue;
                // packetLength is at least 72 here, so payloadLen is 0 only for a bare 72-byte
                // packet, which is skipped.
                int payloadLen = packetLength - RTP_HEAD_SIZE - HEAD_SIZE; // Opus or PCM
                if (payloadLen <= 0) continue;

                // 仅按真实负载大小投递，Jitter/解码对齐真实分帧
                byte[] payload = new byte[payloadLen];
                // A fresh copy is needed because receiveBuffer is overwritten by the next
                // receive() while the jitter buffer still holds this reference.
                System.arraycopy(packet.getData(), RTP_HEAD_SIZE + HEAD_SIZE, payload, 0, payloadLen);

                boolean shouldProcess = false;
                boolean isNewSpeaker = false;

                // The floor goes to whoever sends first. Every accepted packet moves the timer to
                // 200 ms after itself, so the floor is freed 200 ms after the holder's last
                // packet. Packets from anyone else are dropped until then.
                synchronized (speakerLock) {
                    String currentSpeaker = currentSpeakerIdRef.get();
                    if (currentSpeaker == null) {
                        // 当前无人说话，该用户成为当前说话人
                        currentSpeakerIdRef.set(userId);
                        shouldProcess = true;
                        isNewSpeaker = true;

                        // 立即启动定时器
                        threadMainHandler.removeCallbacks(speakerTimeoutRunnable);
                        threadMainHandler.postDelayed(speakerTimeoutRunnable, END_PLAYBACK_WAIT_MS);

                        // 启动播放线程
                        if (playbackThread == null || !playbackThread.isAlive()) {
                            isPlaybackThreadRunning = true;
                            playbackThread = new PlaybackThread();
                            playbackThread.start();
                        }

                    } else if (currentSpeaker.equals(userId)) {
                        // 当前说话人继续说话，延长播放时间
                        shouldProcess = true;
                        // 延长定时器
                        threadMainHandler.removeCallbacks(speakerTimeoutRunnable);
                        threadMainHandler.postDelayed(speakerTimeoutRunnable, END_PLAYBACK_WAIT_MS);

                        // 确保播放线程运行
                        if (playbackThread == null || !playbackThread.isAlive()) {
                            isPlaybackThreadRunning = true;
                            playbackThread = new PlaybackThread();
                            playbackThread.start();
                        }
                    } else {
                        // 其他用户说话，忽略
                        shouldProcess = false;
                    }
                }

                if (shouldProcess) {
                    // A new speaker starts from an empty buffer, so no leftover frames or sequence
                    // anchor from the previous speaker are carried over; this runs outside
                    // speakerLock.
                    if (isNewSpeaker) {
                        jitterBuffer.clear();
                    }
                    jitterBuffer.put(payload, seq);
                }
            }
        } catch (Exception e) {
            MyLogger.log(TAG, "接收线程异常: " + e.getMessage());
        } finally {
            // Stops playback, waits up to 500 ms for it to finish, then releases the track; the
            // socket is left open.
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
    }

    /**
     * Idempotent, because player44k is set to null after release; errors from stop or release are
     * swallowed so that shutdown continues.
     */
    public synchronized void safeReleasePlayer() {
        if (player44k != null) {
            try {
                player44k.stop();
                player44k.release();
            } catch (Exception ignored) {
            }
            player44k = null;
        }
    }

    // 定时器任务
    private final Runnable speakerTimeoutRunnable = new Runnable() {
        // Runs on the main looper once no packet has been accepted for 200 ms. It clears the
        // speaker atomically, so the next packet from any user takes the floor. The buffer is
        // marked as ending rather than cleared, so frames already queued still play.
        @Override
        public void run() {
            // 空闲 END_PLAYBACK_WAIT_MS 后切换发言人
            String oldSpeaker = currentSpeakerIdRef.getAndSet(null);
            if (oldSpeaker != null && jitterBuffer != null) {
                // 不做全局清空，只标记结束；take() 会在结束条件下返回 null
                jitterBuffer.markEnding();
            }
        }
    };

    /**
     * Checked only between received packets, so the loop notices a change after the next packet or
     * receive error.
     */
    public void setRunning(boolean running) {
        this.isRunning = running;
    }

    /**
     * Frees the floor early only when the first 19 characters of the given id equal the current
     * speaker. It cancels the pending timer and leaves the jitter buffer and playback as they are.
     */
    public void clearCurrentSpeakerUserId(String userId) {
        synchronized (speakerLock) {
            String currentSpeaker = currentSpeakerIdRef.get();
            String targetUserId = userId.length() > 19 ? userId.substring(0, 19) : userId;
            if (currentSpeaker != null && currentSpeaker.equals(targetUserId)) {
                threadMainHandler.removeCallbacks(speakerTimeoutRunnable);
                currentSpeakerIdRef.set(null);
            }
        }
    }

    /**
     * Returns false when nobody holds the floor. Otherwise it returns true when the holder differs
     * from the first 19 characters of the given id.
     */
    public boolean hasOtherSpeaker(String myStartSpeakUserId) {
        synchronized (speakerLock) {
            String currentSpeaker = currentSpeakerIdRef.get();
            if (currentSpeaker == null) return false;
            String myUserId = myStartSpeakUserId.length() > 19 ? myStartSpeakUserId.substring(0, 19) : myStartSpeakUserId;
            return !currentSpeaker.equals(myUserId);
        }
    }

    /**
     * Stops playback and releases the track directly, without waiting for the receive loop; the
     * run() finally block may then release again, which does nothing.
     */
    public void stopThread() {
        this.interrupt();
        isPlaybackThreadRunning = false;

        if (playbackThread != null) {
            playbackThread.interrupt();
        }

        // The null token removes every pending callback on this handler, including a scheduled
        // speakerTimeoutRunnable.
        threadMainHandler.removeCallbacksAndMessages(null);
        safeReleasePlayer();
    }

    /* ================= Jitter Buffer（按真实负载大小投递） ================= */
    private class JitterBuffer {
        /**
         * receiveTime is recorded but not read by the buffer logic shown.
         */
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

        /**
         * Also serves as the monitor for the short wait/notify wakeups in take(); ordering by
         * sequence number comes from take(), not from the queue, which keeps arrival order.
         */
        private final BlockingQueue<RtpPacket> packetQueue;
        private final int minFramesToStart; // 例如 3 帧
        private final int missingTimeoutMs; // 例如 80ms
        private final byte[] silenceFrame;  // 静音帧

        /**
         * -1 means no sequence anchor yet; take() and put() set it from the head packet.
         */
        private volatile int expectedSeq = -1;
        private volatile boolean started = false;
        private long lastPacketTime = 0;
        private long gapWaitStart = 0;

        // 结束控制
        private volatile boolean isEnding = false;
        private long endingStartTime = 0;

        /**
         * silenceFrame is used as an identity marker: playback compares the reference, not the
         * contents, to recognise gap fills.
         */
        JitterBuffer(int minFramesToStart, int missingTimeoutMs, int capacity) {
            this.packetQueue = new LinkedBlockingQueue<>(capacity);
            this.minFramesToStart = minFramesToStart;
            this.missingTimeoutMs = missingTimeoutMs;
            this.silenceFrame = new byte[BYTES_PER_FRAME_PCM];
            Arrays.fill(silenceFrame, (byte) 0);
        }

        /**
         * A packet that arrives during the ending state resets the buffer to unstarted, so
         * playback buffers up again before continuing. When all 30 slots are full, the oldest
         * packet is dropped so the newest one is kept.
         */
        public void put(byte[] data, int seq) {
            if (isEnding) {
                isEnding = false;
                started = false;
                expectedSeq = -1;
                synchronized (packetQueue) {
                    packetQueue.notifyAll();
                }
            }

            RtpPacket packet = new RtpPacket(seq, data);
            if (!packetQueue.offer(packet)) {
                packetQueue.poll();
                packetQueue.offer(packet);
            }
            lastPacketTime = System.currentTimeMillis();

            // Example: packets 100, 101 and 102 arrive; the third put sets started and anchors
            // expectedSeq at 100, the head packet.
            if (!started && packetQueue.size() >= minFramesToStart) {
                started = true;
                RtpPacket first = packetQueue.peek();
                if (first != null) {
                    expectedSeq = first.seq;
                }
                synchronized (packetQueue) {
                    packetQueue.notifyAll();
                }
            }
        }

        /**
         * Wakes any waiting take() so it re-checks the ending state without waiting out its
         * timeout.
         */
        public void markEnding() {
            isEnding = true;
            endingStartTime = System.currentTimeMillis();
            synchronized (packetQueue) {
                packetQueue.notifyAll();
            }
        }

        // take() 返回：
        // - null：结束态（队列已空）
        // - 非 null：正常帧或补静音帧（静音数据统一使用 silenceFrame）
        RtpPacket take() throws InterruptedException {
            // Loops until it can return an in-order packet, a silence fill, or null for a finished
            // ending. It waits in short slices of 10–200 ms so that state changes from put(),
            // markEnding() and clear() are seen.
            while (true) {
                // 结束态判断
                if (isEnding && packetQueue.isEmpty()) {
                    // Once the queue is empty and 200 ms have passed since markEnding(), the
                    // buffer is reset and null is returned, which tells playback the talk spurt is
                    // over.
                    if (System.currentTimeMillis() - endingStartTime > END_PLAYBACK_WAIT_MS) {
                        clear();
                        return null;
                    }
                }

                // Until three frames are queued, it checks every 20 ms and returns nothing.
                if (!started) {
                    synchronized (packetQueue) {
                        packetQueue.wait(20);
                    }
                    continue;
                }

                RtpPacket packet = packetQueue.peek();
                if (packet == null) {
                    // During ending, an empty queue gets one 200 ms wait for late frames before
                    // take() returns null.
                    if (isEnding) {
                        synchronized (packetQueue) {
                            packetQueue.wait(200);
                        }
                        if (packetQueue.isEmpty()) {
                            return null;
                        }
                        continue;
                    }
                    synchronized (packetQueue) {
                        packetQueue.wait(20);
                    }
                    continue;
                }

                // Anchors again after clear() or an ending reset, using whichever packet is now at
                // the head.
                if (expectedSeq == -1) {
                    expectedSeq = packet.seq;
                }

                // In-order packet: removed and returned, and expectedSeq advances with 16-bit
                // wraparound, so 65535 is followed by 0.
                if (packet.seq == expectedSeq) {
                    gapWaitStart = 0;
                    packetQueue.poll();
                    expectedSeq = (expectedSeq + 1) & 0xFFFF;
                    return packet;
                }

                // The head packet is ahead of the expected number, so frames are missing. Wait up
                // to missingTimeoutMs (10 ms once ending), counted from when the gap was first seen. Then
                // emit one silence frame for the missing number and advance, so a gap of 3 yields
                // 3 silence frames.
                if (seqNumberGreaterThan(packet.seq, expectedSeq)) {
                    // gapWaitStart is reset only when an in-order packet is returned, so the first
                    // fill after a timeout starts the next missing number's fill right away.
                    if (gapWaitStart == 0) gapWaitStart = System.currentTimeMillis();
                    long waitTime = System.currentTimeMillis() - gapWaitStart;
                    int timeout = isEnding ? 10 : missingTimeoutMs;

                    if (waitTime > timeout) {
                        RtpPacket data = new RtpPacket(expectedSeq, silenceFrame);
                        expectedSeq = (expectedSeq + 1) & 0xFFFF;
                        return data;
                    } else {
                        synchronized (packetQueue) {
                            packetQueue.wait(10);
                        }
                        continue;
                    }
                }

                // The head packet is behind expectedSeq (late or duplicate) and is discarded.
                // Example: expected 10, head 8, (8−10)&0xFFFF = 65534, which is not below 32768.
                packetQueue.poll();
            }
        }

        /**
         * Returns to the unstarted, unanchored state and wakes waiters; it is called for a new
         * speaker and when an ending finishes.
         */
        public void clear() {
            packetQueue.clear();
            started = false;
            expectedSeq = -1;
            isEnding = false;
            synchronized (packetQueue) {
                packetQueue.notifyAll();
            }
        }

        boolean isEmpty() {
            return packetQueue.isEmpty();
        }

        /**
         * True when seq1 equals seq2 or is less than half the 16-bit range ahead of it. Example:
         * seq1 = 2, seq2 = 65534 gives (2−65534)&0xFFFF = 4, so a wrapped number still counts as
         * ahead.
         */
        private boolean seqNumberGreaterThan(int seq1, int seq2) {
            return ((seq1 - seq2) & 0xFFFF) < 32768;
        }
    }

    /* ================= 播放线程（Opus 解码→PCM；PCM 直通） ================= */
    private class PlaybackThread extends Thread {
        /**
         * 48 samples at 48 kHz is 1 ms.
         */
        private static final int FADE_OUT_SAMPLES = 48; // 淡出采样数（约1ms）
        private static final int MAX_CONSECUTIVE_WRITE_FAILURES = 10;
        private int consecutiveWriteFailures = 0;
        private volatile boolean playerReady = false;
        private short lastSample = 0;
        private boolean lastFrameWasAudio = false;

        private final byte[] silentPcmFrame = new byte[BYTES_PER_FRAME_PCM];

        PlaybackThread() {
            Arrays.fill(silentPcmFrame, (byte) 0);
        }

        /**
         * Polls up to 50 times at 10 ms intervals (about 500 ms) for a playing track. Playback
         * goes on whatever the result, and an interrupt ends the wait early.
         */
        private void ensurePlayerReady() {
            int retry = 0;
            while (!playerReady && retry < 50) {
                AudioTrack track;
                synchronized (PTTReceiveUdp44KThread.this) {
                    track = player44k;
                }
                if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED
                        && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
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
         * Ramps linearly from lastSample to zero over the first 48 samples and leaves the rest of
         * the frame zero, writing little-endian. Example: lastSample 1000 at i = 24 gives factor
         * 0.5, so the sample is 500.
         */
        private byte[] createFadeOutFrame() {
            byte[] fadeFrame = new byte[BYTES_PER_FRAME_PCM];
            int fadeSamples = Math.min(FADE_OUT_SAMPLES, FRAME_SAMPLES);
            for (int i = 0; i < fadeSamples; i++) {
                float factor = (float) (fadeSamples - i) / fadeSamples;
                short sample = (short) (lastSample * factor);
                fadeFrame[i * 2] = (byte) (sample & 0xFF);
                fadeFrame[i * 2 + 1] = (byte) ((sample >> 8) & 0xFF);
            }
            return fadeFrame;
        }

        @Override
        public void run() {
            // Urgent-audio priority lowers the chance that writes fall behind during decoding.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            ensurePlayerReady();

            while (isPlaybackThreadRunning && !isInterrupted()) {
                try {
                    JitterBuffer.RtpPacket packet = jitterBuffer.take();

                    // 结束态：短暂等待后仍无新数据则退出线程
                    if (packet == null) {
                        if (!jitterBuffer.isEnding) {
                            continue;
                        }
                        Thread.sleep(50);
                        if (jitterBuffer.isEnding && jitterBuffer.isEmpty()) {
                            break;
                        }
                        continue;
                    }
                    if (packet.data == null) {
                        continue;
                    }

                    byte[] pcm = null;
                    // Reference comparison separates the buffer's gap fills from real payloads,
                    // which are always separate arrays.
                    boolean isSilence = (packet.data == jitterBuffer.silenceFrame);

                    if (isSilence) {
                        pcm = silentPcmFrame;
                    } else {
                        // Opus mode: the native decoder is asked for 2880 samples. In "OPUSJ"
                        // mode, an empty or null result from the Java decoder resets its state and
                        // the same payload is decoded again with the native handle.
                        if (APK_PTT_OPUS_RECEIVE == 1) {
                            // Opus 负载 → PCM
                            if ("OPUSC".equals(APK_PTT_OPUS_DECRYPT)) {
                                pcm = OpusBridge.decode(opusBridgeDecoder, packet.data, FRAME_SAMPLES);
                            } else {
                                pcm = ZOpusBridge.decode(opusDecoder, packet.data);
                                if (pcm == null || pcm.length == 0) {
                                    // 解码失败时重置并改用另一解码器
                                    opusDecoder.resetState();
                                    pcm = OpusBridge.decode(opusBridgeDecoder, packet.data, FRAME_SAMPLES);
                                }
                            }
                            // 校验解码输出是否为 60ms@48k
                            if (pcm == null || pcm.length != BYTES_PER_FRAME_PCM) {
                                // Output that is not exactly 5760 bytes is treated as silence, so
                                // every write to the track is one whole 60 ms frame.
                                pcm = silentPcmFrame;
                                isSilence = true;
                            }
                        } else {
                            // PCM 直通（负载必须是 BYTES_PER_FRAME_PCM）
                            if (packet.data.length == BYTES_PER_FRAME_PCM) {
                                // The PCM payload is written as is only when it is exactly one
                                // frame; any other length becomes silence.
                                pcm = packet.data;
                            } else {
                                pcm = silentPcmFrame;
                                isSilence = true;
                            }
                        }
                    }

                    // 静音与淡出处理（首次静音时淡出当前音频）
                    if (isSilence && lastFrameWasAudio) {
                        // The first silent frame after audio is replaced by a fade from the last
                        // sample, which avoids a step to zero; later silent frames stay plain
                        // zeros.
                        pcm = createFadeOutFrame();
                        lastFrameWasAudio = false;
                    } else if (!isSilence && pcm != null && pcm.length >= 2) {
                        int idx = pcm.length - 2;
                        // Stores the frame's final sample, read little-endian from its last two
                        // bytes, as the starting point for a later fade.
                        lastSample = (short) ((pcm[idx] & 0xFF) | ((pcm[idx + 1] & 0xFF) << 8));
                        lastFrameWasAudio = true;
                    }

                    if (pcm != null && pcm.length > 0) {
                        // Holds the outer monitor for the whole check-and-write, so
                        // safeReleasePlayer and reInitPlayer cannot release the track during a
                        // write.
                        synchronized (PTTReceiveUdp44KThread.this) {
                            AudioTrack track = player44k;
                            if (track == null || track.getState() != AudioTrack.STATE_INITIALIZED) {
                                playerReady = false;
                                // The frame is dropped. A rebuild is tried only when the track is
                                // null and playback is still meant to run; a track that exists but
                                // is not initialized is left alone.
                                if (player44k == null && isPlaybackThreadRunning) reInitPlayer();
                                continue;
                            }

                            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                try {
                                    track.play();
                                } catch (IllegalStateException e) {
                                    // If play() is rejected, the track is rebuilt; the frame is
                                    // written to the new track only if it initialized.
                                    reInitPlayer();
                                    track = player44k;
                                    if (track == null || track.getState() != AudioTrack.STATE_INITIALIZED) {
                                        playerReady = false;
                                        continue;
                                    }
                                }
                            }

                            // A stream-mode write of 5760 bytes blocks until buffer space is free.
                            // Negative results are counted, and after 10 failures in a row the
                            // track is rebuilt and the loop waits up to about 500 ms for it to
                            // play.
                            int written = track.write(pcm, 0, pcm.length);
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
                        }
                    }

                } catch (InterruptedException e) {
                    // An interrupt from stopThread or run()'s finally block, raised during take()
                    // or sleep, ends the thread.
                    break;
                } catch (Exception e) {
                    // Any other error is logged and only the current frame is lost; the loop goes
                    // on to the next take().
                    MyLogger.log(TAG, "播放异常: " + e.getMessage());
                }
            }
        }
    }
}
