/*
 * Plays incoming push-to-talk voice packets from one remote speaker at a time through a 48 kHz
 * mono AudioTrack. Callers hand packets to feedAudioData, which queues them; once the outer thread
 * is started, run() drains that queue, posts throttled display updates to handlerPtt, drops the
 * local user's packets and any packet from someone other than the locked speaker, and puts the
 * rest into JitterBuffer. PlaybackThread, started by the constructor, takes ordered frames from
 * the buffer, decodes them or passes raw PCM through, fades into silence, and writes to the
 * player. A main-looper timeout fires 200 ms after the last accepted packet, frees the speaker
 * slot and marks the buffer as ending so playback can drain and stop. Speaker state is guarded by
 * speakerLock; player44k is guarded by this object's monitor.
 */
package com.system.ptt;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.system.jni.opus.OpusBridge;
import io.github.jaredmdobson.concentus.OpusDecoder;
import com.system.opus.ZOpusBridge;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Utils_SharedPreferences;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * PTT音频接收线程 - 48KHz单声道版本
 * <p>
 * 音频规格：
 * - Opus解码输出：48000Hz单声道
 * - AudioTrack播放器：48000Hz单声道
 * - PCM帧大小：5760字节
 * <p>
 * 核心功能：
 * 1. 单线程独占机制，确保同一时间只有一个用户声音播出
 * 2. JitterBuffer处理网络抖动和丢包，保证音频连续性
 */
public class PTTReceiveXmpp44KThread extends Thread {
    private static final String TAG = "PTTReceive44K";

    // =================== 核心配置参数 ===================
    private static final int SAMPLE_RATE = 48000;                      // 48KHz采样率
    private static final int FRAME_MS = 60;                            // 帧长度60毫秒
    /**
     * 48000 * 60 / 1000 = 2880 samples in one 60 ms frame.
     */
    private static final int FRAME_SAMPLES = SAMPLE_RATE * FRAME_MS / 1000;  // 2880采样点
    /**
     * 2880 samples * 2 bytes = 5760 bytes; decoded or pass-through frames of any other length are
     * replaced by silence before playback.
     */
    private static final int BYTES_PER_FRAME_PCM = FRAME_SAMPLES * 2;        // 5760字节 (单声道16位)

    // 发言者无新包200ms后视为停止发言，同时作为结束时的等待时长
    private static final int END_PLAYBACK_WAIT_MS = 200;

    // =================== JitterBuffer参数 ===================
    private final int MIN_BUFFER_FRAMES = 3;        // 缓冲区最少启动帧数
    /**
     * 30 frames * 60 ms = 1.8 s of audio; when the queue is full, put() evicts the oldest packet
     * instead of rejecting the new one.
     */
    private final int JITTER_BUFFER_CAPACITY = 30;  // JitterBuffer队列容量(1.8秒)
    /**
     * How long take() waits for a missing sequence number before it emits a silence frame in its
     * place.
     */
    private final int MISSING_TIMEOUT_MS = 80;      // 丢包超时80ms

    // =================== UI节流 ===================
    private long ui_time = 0;                              // 上次更新UI的时间戳

    // =================== 从SharedPreferences读取的配置 ===================
    private final JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
    /**
     * A value of 1 sends payloads through an Opus decoder in PlaybackThread; any other number
     * treats payloads as ready 16-bit PCM. The stored string is parsed with Integer.parseInt, so a
     * non-numeric value makes construction throw.
     */
    private final int APK_PTT_OPUS_RECEIVE = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_PTT_OPUS_RECEIVE", "1"));
    /**
     * "OPUSC" decodes with the native handle passed to the constructor; "OPUSJ" creates the Java
     * decoder in the constructor and uses the native handle only as a fallback.
     */
    private final String APK_PTT_OPUS_DECRYPT = Utils_SharedPreferences.getPreferences().getString("APK_PTT_OPUS_DECRYPT", "OPUSC");

    // =================== 核心组件 ===================
    private final Object speakerLock = new Object();
    /**
     * Holds the sender prefix (the text before the first dash) of the speaker allowed to play;
     * null means the slot is free. It is read and set under speakerLock, except in
     * speakerTimeoutRunnable, which clears it with getAndSet.
     */
    private final AtomicReference<String> currentSpeakerIdRef = new AtomicReference<>(null);  // 当前唯一发言者
    /**
     * Runs speakerTimeoutRunnable on the main looper; every accepted packet removes the pending
     * post and re-posts it, so it fires only after a silence from the speaker.
     */
    private final android.os.Handler threadMainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    // =================== 核心参数 ===================
    private long opusBridgeDecoder;                                // Opus解码器指针
    /**
     * Only created when APK_PTT_OPUS_DECRYPT is "OPUSJ"; otherwise it stays null.
     */
    private OpusDecoder opusDecoder;                               // 软件解码器（OPUSJ模式）
    // =================== 线程控制 ===================
    private volatile boolean isRunning = true;           // 主线程运行标志
    /**
     * Cleared when the outer loop ends or stopThread runs, and set back to true whenever run()
     * starts a replacement PlaybackThread.
     */
    private volatile boolean isPlaybackThreadRunning = true;  // 播放线程运行标志
    private Handler handlerPtt;                          // UI更新Handler
    private Runnable hideRunnable;                       // UI隐藏任务
    /**
     * Accesses after construction go through this instance's monitor: reInitPlayer,
     * safeReleasePlayer, and the playback write path all lock on it.
     */
    private AudioTrack player44k;                        // 48KHz单声道播放器
    private JitterBuffer jitterBuffer;                         // RTP包抖动缓冲区
    private PlaybackThread playbackThread;                     // 专门的播放线程

    // =================== 音频包数据类 ===================
    private static class AudioPacket {
        /**
         * One packet as passed to feedAudioData; the array reference is stored as is.
         */
        byte[] opusData;
        int seq;
        String senderIdFull;

        AudioPacket(byte[] opusData, int seq, String senderIdFull) {
            this.opusData = opusData;
            this.seq = seq;
            this.senderIdFull = senderIdFull;
        }
    }

    // 接收队列：无界阻塞队列，方便线程协调
    private final BlockingQueue<AudioPacket> inputQueue = new LinkedBlockingQueue<>();

    /**
     * 构造函数
     *
     * @param opusBridgeDecoder Opus解码器指针
     * @param handlerPtt        UI更新Handler
     * @param hideRunnable      UI隐藏任务
     */
    public PTTReceiveXmpp44KThread(long opusBridgeDecoder, Handler handlerPtt, Runnable hideRunnable) {
        // The order below matters: player44k must be set before PlaybackThread starts, because
        // that thread first polls the player for its playing state.
        this.opusBridgeDecoder = opusBridgeDecoder;
        this.handlerPtt = handlerPtt;
        this.hideRunnable = hideRunnable;
        // 1. 初始化软件解码器（如果需要）
        if ("OPUSJ".equals(APK_PTT_OPUS_DECRYPT)) {
            try {
                // The checked OpusException from decoder creation is rethrown unchecked, so
                // construction fails if the Java decoder cannot be built.
                opusDecoder = com.system.opus.ZOpusBridge.createDecoder();
            } catch (io.github.jaredmdobson.concentus.OpusException e) {
                throw new RuntimeException(e);
            }
        }
        // 2. 初始化AudioTrack播放器
        initAudioTrack();
        // 3. 初始化抖动缓冲区
        jitterBuffer = new JitterBuffer(MIN_BUFFER_FRAMES, MISSING_TIMEOUT_MS, JITTER_BUFFER_CAPACITY);
        // 4. 启动专门的播放线程
        playbackThread = new PlaybackThread();
        // The playback thread runs from here on, before the outer thread is started, and just
        // waits inside jitterBuffer.take() until enough frames are buffered.
        playbackThread.start();
    }

    /**
     * 投递音频包
     *
     * @param opusData    OPUS编码数据
     * @param seq         RTP包序号
     * @param senderIdFull 发言者ID（含-UI和管理标记）
     */
    public void feedAudioData(byte[] opusData, int seq, String senderIdFull) {
        // Once setRunning(false) has been called, packets are dropped here; null or empty payloads
        // are still queued but run() skips them for playback.
        if (!isRunning) return;

        // 直接入队处理，简化逻辑
        inputQueue.offer(new AudioPacket(opusData, seq, senderIdFull));
    }

    /**
     * 初始化AudioTrack播放器（48KHz单声道）
     */
    private void initAudioTrack() {
        try {

            int channelConfig = AudioFormat.CHANNEL_OUT_MONO;  // 单声道
            // Takes the larger of the platform minimum and 8 frames (8 * 5760 = 46080 bytes).
            int bufferSize = Math.max(
                    AudioTrack.getMinBufferSize(SAMPLE_RATE, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
                    BYTES_PER_FRAME_PCM * 8  // 至少8帧缓冲
            );
            AudioTrack audioTrack;
            // API 23 and newer use the builder with media usage and speech content type; older
            // versions fall back to the stream-type constructor with the same format.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioTrack = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(SAMPLE_RATE)
                                .setChannelMask(channelConfig)
                                .build())
                        .setBufferSizeInBytes(bufferSize)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
            } else {
                audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        SAMPLE_RATE,
                        channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize,
                        AudioTrack.MODE_STREAM);
            }

            // 检查并启动播放器
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                // The track is started at once so that stream writes play as soon as they arrive;
                // if initialization fails, player44k stays null and the playback loop later calls
                // reInitPlayer to try again.
                audioTrack.play();
                player44k = audioTrack;
            } else {
                audioTrack.release();
                player44k = null;
            }
        } catch (Exception e) {
            // Any exception while building the track leaves the receiver without a player rather
            // than failing construction.
            player44k = null;
        }
    }

    /**
     * 重置播放器
     */
    private void reInitPlayer() {
        // The monitor is reentrant, so the playback thread can call this while it already holds
        // the lock during a write.
        synchronized (this) {
            if (player44k != null) {
                try {
                    player44k.stop();
                    player44k.release();
                } catch (Exception e) {
                    // 忽略释放异常
                }
                player44k = null;
            }
            initAudioTrack();
        }
    }

    /**
     * 主线程运行方法（解码和调度）
     * <p>
     * 工作流程：
     * 1. 从inputQueue取出RTP包
     * 2. 更新UI显示
     * 3. 检查是否可以发声（独占机制）
     * 4. 将音频数据放入JitterBuffer
     */
    @Override
    public void run() {
        String selfId = beanUser.getString("id");

        while (!this.isInterrupted() && isRunning) {
            AudioPacket packet;
            try {
                // Blocks until a packet is queued; the interrupt from stopThread ends the wait
                // through the InterruptedException catch below.
                packet = inputQueue.take();

                byte[] opusData = packet.opusData;
                int seq = packet.seq;
                String senderIdFull = packet.senderIdFull;

                // 从senderIdFull提取senderId：取第一个'-'之前的部分
                String senderId = senderIdFull;
                // Example: "12345-Alice" gives senderId "12345"; with no dash, or a dash at index
                // 0, the full string is kept.
                int dashIndex = senderIdFull.indexOf('-');
                if (dashIndex > 0) {
                    senderId = senderIdFull.substring(0, dashIndex);  // 提取userid部分
                }

                // Packets from the local user still update the display but never reach the jitter
                // buffer.
                boolean isSelf = senderId.equals(selfId);

                // 1. UI节流更新（每500ms最多更新一次）
                if (System.currentTimeMillis() - ui_time > 500) {
                    // The throttle is shared across all senders, so at most one display update is
                    // posted every 500 ms, whoever is talking.
                    ui_time = System.currentTimeMillis();
                    handlerPtt.post(new Runnable() {
                        @Override
                        public void run() {
                            // Example: "12345-Alice" shows "Alice"; a full ID containing "管理" gets
                            // a "* " prefix; with no dash the whole ID is shown.
                            String[] userActors = senderIdFull.split("-");
                            // 移除之前的隐藏任务
                            handlerPtt.removeCallbacks(hideRunnable);
                            Message message = Message.obtain();
                            // The receiving handler reads what == 1 as "show this speaker name"
                            // with the name in obj.
                            message.what = 1;
                            message.obj = (senderIdFull.contains("管理") ? "* " : "") + (userActors.length > 1 ? userActors[1] : senderIdFull);
                            // After the update, hideRunnable is rescheduled 750 ms out, so the
                            // indicator hides unless another update arrives and removes it first.
                            handlerPtt.sendMessage(message);
                            // 延迟750毫秒后执行隐藏
                            handlerPtt.postDelayed(hideRunnable, 750);
                        }
                    });
                }

                // PTT播放逻辑：独占机制
                if (!isSelf && opusData != null && opusData.length > 0) {
                    boolean canPlay = false;
                    boolean isNewSpeaker = false;

                    // The check and claim of the speaker slot happen together under the lock, so
                    // two senders cannot both see it as free.
                    synchronized (speakerLock) {
                        String currentSpeaker = currentSpeakerIdRef.get();

                        if (currentSpeaker == null) {
                            // 当前无发言者，使用CAS锁定为当前用户发言
                            if (currentSpeakerIdRef.compareAndSet(null, senderId)) {
                                // 成功锁定，启动无音频超时检测
                                threadMainHandler.removeCallbacks(speakerTimeoutRunnable);
                                // Each accepted packet pushes the 200 ms timeout back, so it fires
                                // only once the speaker has sent nothing accepted for 200 ms.
                                threadMainHandler.postDelayed(speakerTimeoutRunnable, END_PLAYBACK_WAIT_MS);
                                canPlay = true;
                                isNewSpeaker = true;
                                // 确保播放线程在运行
                                if (playbackThread == null || !playbackThread.isAlive()) {
                                    // PlaybackThread exits after an ending drains, so the next
                                    // accepted packet must start a fresh one.
                                    isPlaybackThreadRunning = true;
                                    playbackThread = new PlaybackThread();
                                    playbackThread.start();
                                }  // 注意：新发言者进入时不重置播放器
                            }
                        } else if (currentSpeaker.equals(senderId)) {
                            // 同一个人继续发言，刷新超时定时器
                            threadMainHandler.removeCallbacks(speakerTimeoutRunnable);
                            // Same rescheduling as for a new speaker; a steady stream keeps the
                            // timeout from ever firing.
                            threadMainHandler.postDelayed(speakerTimeoutRunnable, END_PLAYBACK_WAIT_MS);
                            canPlay = true;
                            isNewSpeaker = false;
                            // 确保播放线程在运行
                            if (playbackThread == null || !playbackThread.isAlive()) {
                                isPlaybackThreadRunning = true;
                                playbackThread = new PlaybackThread();
                                playbackThread.start();
                            }
                        }
                        // 其他人的声音被丢弃（独占机制）
                    }

                    // Packets from a third party leave canPlay false and are dropped without
                    // touching the buffer.
                    if (canPlay) {
                        // 新发言者：清空并重置JitterBuffer，准备重新缓冲
                        if (isNewSpeaker) {
                            // Clearing drops frames left from the previous speaker and resets
                            // expectedSeq to -1, so the new speaker's sequence numbers start
                            // fresh.
                            jitterBuffer.clear();
                        }
                        // 交给专用播放线程处理（播放线程会自己控制播放器启动时机）
                        jitterBuffer.put(opusData, seq);
                    }
                }
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                // Other failures are logged and the loop goes on to the next packet.
                MyLogger.log(TAG, "接收线程异常: " + e.getMessage());
            }
        }

        // 清理资源
        isPlaybackThreadRunning = false;
        // The playback thread gets up to 500 ms to finish its current frame before the player is
        // released under the monitor.
        if (playbackThread != null) {
            playbackThread.interrupt();
            try {
                playbackThread.join(500);
            } catch (InterruptedException e) {
                // 忽略
            }
        }
        safeReleasePlayer();
    }

    /**
     * 专门的播放线程：从JitterBuffer取出有序的数据并播放
     * 核心设计：这个线程不依赖网络包的到达时机，专注于按序播放
     */
    private class PlaybackThread extends Thread {
        /**
         * After 10 negative write results in a row, the player is rebuilt; any successful write
         * resets the count.
         */
        private final int MAX_CONSECUTIVE_WRITE_FAILURES = 10;
        private int consecutiveWriteFailures = 0;
        private volatile boolean playerReady = false;  // 播放器就绪标志

        // 用于软件PLC的静音帧数据
        private final byte[] silentPcmFrame = new byte[5760]; // 60ms静音 (2880*2)
        // 静音帧的淡出比例
        private static final int FADE_OUT_SAMPLES = 48; // 淡出样本数，平滑过渡
        /**
         * Last 16-bit sample of the most recent audible frame; createFadeOutFrame ramps down from
         * this value.
         */
        private short lastSample = 0; // 记录上一个播放的样本值

        /**
         * Makes sure only the first silent frame after audio is faded; later silent frames stay
         * pure zeros.
         */
        private boolean lastFrameWasAudio = false; // 记录上一帧是否有声音


        /**
         * Java already zeroes new arrays; the fill only makes the all-silent content explicit.
         */
        PlaybackThread() {
            // 初始化静音帧为0
            Arrays.fill(silentPcmFrame, (byte) 0);
        }

        /**
         * 等待播放器就绪
         * JitterBuffer已经在发现新发言者时清空，这里只管等待播放器状态就绪
         */
        private void ensurePlayerReady() {
            // Polls up to 50 times at 10 ms intervals (about 500 ms). It returns without setting
            // playerReady on timeout or interrupt, and the main loop runs anyway because the write
            // path checks the player itself.
            int attempts = 0;
            while (!playerReady && attempts < 50) {
                // Reads player44k under the same monitor as reInitPlayer, so it never sees a track
                // halfway through being rebuilt.
                synchronized (PTTReceiveXmpp44KThread.this) {
                    AudioTrack player = player44k;
                    if (player != null && player.getState() == AudioTrack.STATE_INITIALIZED) {
                        if (player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            playerReady = true;
                            break;
                        }
                    }
                }

                try {
                    Thread.sleep(10);  // 缩短检查间隔，提高响应性
                    attempts++;
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        /**
         * 创建平滑过渡的静音帧
         * 从上一个样本值逐渐过渡到0，避免音频突变产生的"啪啪"声
         */
        private byte[] createFadeOutFrame() {
            // Only the first 48 samples (1 ms) carry the ramp; the other 2832 samples stay zero.
            byte[] fadeFrame = new byte[5760];
            int fadeSamples = Math.min(FADE_OUT_SAMPLES, FRAME_SAMPLES);

            for (int i = 0; i < fadeSamples; i++) {
                // 计算淡出系数：从1.0渐变到0.0
                float factor = (float)(fadeSamples - i) / (float)fadeSamples;
                // Example with lastSample = 1000: i = 0 gives 1000, i = 1 gives (short)(1000 * 47
                // / 48) = 979, i = 47 gives 20, and then zeros follow.
                short sample = (short)(lastSample * factor);

                // 单声道16位小端写入
                int offset = i * 2;
                // Low byte first, matching the little-endian 16-bit PCM the AudioTrack expects.
                fadeFrame[offset + 0] = (byte)(sample & 0xFF);
                fadeFrame[offset + 1] = (byte)((sample >> 8) & 0xFF);
            }

            return fadeFrame;
        }


        /**
         * Loops on take(), turns each frame into 5760 bytes of PCM, applies the fade, and writes
         * to the player. It leaves the loop only on interrupt, when isPlaybackThreadRunning goes
         * false, or after an ending has fully drained.
         */
        @Override
        public void run() {
            // 提升线程优先级，降低音频延迟
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // 初始化时检查一次播放器状态
            ensurePlayerReady();

            while (isPlaybackThreadRunning && !this.isInterrupted()) {
                try {
                    // 从JitterBuffer取出有序的数据包（这里可能阻塞，等待数据）
                    JitterBuffer.RtpPacket packet = jitterBuffer.take();

                    // 结束信号：队列为空且已标记ending
                    if (packet == null) {
                        // take() returns null in two cases. After its timed drain it has already
                        // called clear(), so isEnding is false here and the loop just continues.
                        // After its 200 ms wait it leaves isEnding true, which leads to the final
                        // check below.
                        if (jitterBuffer.isEnding) {
                            // 额外等待一段时间，确保真的没有新数据了
                            Thread.sleep(50);  // 再等50ms
                            // If nothing arrived during the extra 50 ms, the thread ends; run()
                            // starts a new one for the next accepted speaker.
                            if (jitterBuffer.isEnding && jitterBuffer.isEmpty()) {
                                break;  // 真正结束
                            }
                            // 如果在等待期间又有新数据来了，jitterBuffer会清除ending标志
                            // isEnding 会变成false，循环会正常继续
                        }
                        continue;
                    }

                    // 无数据的包直接跳过
                    if (packet.data == null) {
                        // Packets queued with a null payload produce nothing.
                        continue;
                    }

                    // 正常数据处理
                    byte[] pcmData;
                    // Gap fills are recognized by identity with the buffer's shared silence array,
                    // not by their content.
                    boolean isSilent = (packet.data == jitterBuffer.silenceFrame);  // 是丢包补齐的静音

                    // 只在非静音帧时才解码
                    if (isSilent) {
                        // 丢包补齐的静音帧，直接用静音数据
                        pcmData = silentPcmFrame;
                    } else {
                        // 正常数据，进行解码或透传
                        if (APK_PTT_OPUS_RECEIVE == 1) {
                            // OPUS硬件解码 - 48KHz单声道
                            if ("OPUSC".equals(APK_PTT_OPUS_DECRYPT)) {
                                // The native decoder gets the 2880-sample frame size; its result
                                // must still pass the 5760-byte check below.
                                pcmData = OpusBridge.decode(opusBridgeDecoder, packet.data, FRAME_SAMPLES);
                            } else {
                                // OPUSJ软件解码，失败则用硬件解码兜底
                                pcmData = ZOpusBridge.decode(opusDecoder, packet.data);
                                if (pcmData == null || pcmData.length == 0) {
                                    // OPUSJ解码失败，用OPUSC硬件解码兜底
                                    opusDecoder.resetState(); // 重置解码器状态
                                    pcmData = OpusBridge.decode(opusBridgeDecoder, packet.data, FRAME_SAMPLES);
                                }
                            }

                            // 检查解码结果
                            if (pcmData == null || pcmData.length != BYTES_PER_FRAME_PCM) {
                                // Any output length other than 5760 bytes, or null, is played as
                                // silence and counts as silence for fading.
                                pcmData = silentPcmFrame;  // 解码失败，改用静音
                                isSilent = true;  // 标记为静音帧
                            }
                        } else {
                            // 透传模式（音频已经是PCM格式）
                            pcmData = packet.data;
                            // Pass-through payloads must already be exactly one 60 ms mono 16-bit
                            // frame.
                            if (pcmData.length != BYTES_PER_FRAME_PCM) {
                                pcmData = silentPcmFrame;
                                isSilent = true;  // 格式错误，改用静音
                            }
                        }
                    }

                    // === 平滑处理：避免音频突变 ===

                    if (isSilent && lastFrameWasAudio) {
                        // 刚从有声变成静音，创建淡出帧来平滑过渡
                        pcmData = createFadeOutFrame();
                        // Only the first silent frame after audio is replaced by the fade;
                        // repeated silence keeps the zero frame.
                        lastFrameWasAudio = false;
                    } else if (!isSilent && pcmData.length >= 2) {
                        // 正常有声数据，记录最后一个样本值（只需最后一个样本用于淡出）
                        int offset = pcmData.length - 2;
                        // Little-endian decode of the final sample; for example, bytes 0xE8, 0x03
                        // give 1000.
                        lastSample = (short)((pcmData[offset] & 0xFF) | ((pcmData[offset + 1] & 0xFF) << 8));
                        lastFrameWasAudio = true;
                    }

                    // 写入AudioTrack播放器（确保有数据才写）
                    if (pcmData != null && pcmData.length > 0) {
                        // The monitor is held through the write, so safeReleasePlayer and
                        // stopThread on other threads wait until the current frame is handed over.
                        synchronized (PTTReceiveXmpp44KThread.this) {
                            AudioTrack player = player44k;
                            if (player != null && player.getState() == AudioTrack.STATE_INITIALIZED) {
                                // 确保播放器一直在播放状态，防止间断
                                int playState = player.getPlayState();
                                // A track left stopped or paused is restarted before writing, so
                                // audio resumes without a gap in state.
                                if (playState != AudioTrack.PLAYSTATE_PLAYING) {
                                    try {
                                        player.play();
                                    } catch (IllegalStateException e) {
                                        // 播放器状态异常，尝试重新初始化
                                        reInitPlayer();
                                        // Re-reads the rebuilt track; if it is still unusable,
                                        // this frame is skipped and the loop moves to the next
                                        // one.
                                        player = player44k;
                                        if (player == null || player.getState() != AudioTrack.STATE_INITIALIZED) {
                                            playerReady = false;
                                            continue;
                                        }
                                    }
                                }

                                // In stream mode this write can block until buffer space frees up;
                                // a negative result is an error code.
                                int written = player.write(pcmData, 0, pcmData.length);
                                if (written < 0) {
                                    // 写入失败，记录并尝试重建播放器
                                    consecutiveWriteFailures++;
                                    if (consecutiveWriteFailures >= MAX_CONSECUTIVE_WRITE_FAILURES) {
                                        MyLogger.log(TAG, "AudioTrack连续写入失败，尝试重建");
                                        reInitPlayer();
                                        consecutiveWriteFailures = 0;
                                        playerReady = false;  // 重建后需要重新等待就绪
                                        // 再次确保播放器就绪
                                        ensurePlayerReady();
                                    }
                                } else {
                                    // A successful write, even a partial one, resets the failure
                                    // streak.
                                    consecutiveWriteFailures = 0;
                                }
                            } else {
                                // 播放器不可用，标记为未就绪
                                playerReady = false;
                                // Only a missing player is rebuilt here; a non-null track in a bad
                                // state is left as is and the frame is dropped.
                                if (player44k == null) {
                                    reInitPlayer();
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    // Other failures are logged and playback moves on to the next frame.
                    MyLogger.log(TAG, "播放异常: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 抖动缓冲区（JitterBuffer）- 48KHz版本
     * <p>
     * 核心功能：
     * 1. 缓冲乱序包，保证语音顺序性
     * 2. 补齐丢失的包（输出PCM格式的静音帧）
     * 3. 队列满时丢弃最老的包
     * 4. 支持优雅关闭（markEnding机制）
     */
    private class JitterBuffer {
        /**
         * Bounded to the capacity from the constructor (30), which keeps put() from blocking.
         */
        private final BlockingQueue<RtpPacket> packetQueue;
        private final int minFramesToStart;
        private final int missingTimeoutMs;
        /**
         * Next 16-bit sequence number to release; -1 means the next queue head sets it.
         */
        private volatile int expectedSeq = -1;          // 期望的序号
        private volatile boolean started = false;        // 是否已启动
        private long lastPacketTime = 0;                // 上次收包时间
        private volatile boolean isEnding = false;       // 是否正在结束
        /**
         * The start time of the drain set by markEnding; take() ends the drain once 200 ms have
         * passed with the queue empty.
         */
        private long endingStartTime = 0;               // 开始结束的时间
        /**
         * One shared zero array handed out for every filled gap; PlaybackThread recognizes gaps by
         * this reference.
         */
        private final byte[] silenceFrame;  // 静音帧缓存

        /**
         * 构造抖动缓冲区
         *
         * @param minFramesToStart 启动所需的最少帧数
         * @param missingTimeoutMs 丢包超时时间
         * @param capacity         队列容量
         */
        JitterBuffer(int minFramesToStart, int missingTimeoutMs, int capacity) {
            this.packetQueue = new LinkedBlockingQueue<>(capacity);
            this.minFramesToStart = minFramesToStart;
            this.missingTimeoutMs = missingTimeoutMs;
            // Same size as a PCM frame, so a gap fill can be played directly without decoding.
            this.silenceFrame = new byte[5760];  // 48KHz单声道: 2880*2
            Arrays.fill(silenceFrame, (byte) 0);
        }

        /**
         * 放入数据包
         *
         * @param data 音频数据
         * @param seq  序号
         */
        public void put(byte[] data, int seq) {
            // 如果之前标记了结束，重置状态开始新的发言
            if (isEnding) {
                // A packet arriving during an ending starts a new burst: buffering restarts and
                // output waits again for minFramesToStart frames.
                isEnding = false;
                started = false;
                expectedSeq = -1;
                // 通知等待线程
                synchronized (packetQueue) {
                    packetQueue.notifyAll();
                }
            }

            // The receive time is stamped here and drives the gap timeout in take().
            RtpPacket newPkt = new RtpPacket(seq, data);

            // 队列满时丢弃最老的包（避免积压导致延迟）
            if (!packetQueue.offer(newPkt)) {
                // Eviction example: with 30 packets queued, the oldest is removed and the new one
                // takes its place, so the delay never grows past 1.8 s.
                packetQueue.poll();
                packetQueue.offer(newPkt);
            }

            lastPacketTime = System.currentTimeMillis();

            // 检查是否达到启动条件
            if (!started && packetQueue.size() >= minFramesToStart) {
                // With 3 frames queued (about 180 ms), output starts at the queue head's sequence
                // number, which is the oldest arrival and not always the lowest number.
                started = true;
                // 以队列头部包的序号作为起始点
                RtpPacket firstPacket = packetQueue.peek();
                if (firstPacket != null) {
                    expectedSeq = firstPacket.seq;
                }

                // 通知等待的消费者
                synchronized (packetQueue) {
                    packetQueue.notifyAll();
                }
            }
        }

        /**
         * 标记发言结束，允许消费者安全清理
         * 在发言者超时（用户已停止发言）时调用
         */
        public void markEnding() {
            // Only flags the drain; frames already queued are still handed out by take() until the
            // queue is empty.
            isEnding = true;
            endingStartTime = System.currentTimeMillis();

            // 通知等待线程，触发排空逻辑
            synchronized (packetQueue) {
                packetQueue.notifyAll();
            }
        }

        /**
         * 取出数据包（带丢包自动补齐和优雅结束）
         *
         * @return RTP包，如果应该结束则返回null
         */
        RtpPacket take() throws InterruptedException {
            while (true) {
                // 检查结束条件：正在结束 + 队列为空 + 已等待超过200ms（确保所有包已处理）
                if (isEnding && packetQueue.isEmpty()) {
                    // This check runs before the started check, so an ending still finishes even
                    // when fewer than 3 frames were ever buffered.
                    long endingDuration = System.currentTimeMillis() - endingStartTime;
                    // 等待200ms，确保最后的音频包有足够时间被播放
                    if (endingDuration > END_PLAYBACK_WAIT_MS) {
                        // clear() also resets isEnding to false before the null return.
                        clear();  // 清空状态，准备迎接下一个发言者
                        return null;
                    }
                }

                // Before start, nothing is released, even if frames are queued; it just waits in
                // 20 ms slices.
                if (!started) {
                    // 缓冲阶段
                    synchronized (packetQueue) {
                        packetQueue.wait(20);
                    }
                    continue;
                }

                RtpPacket pkt = packetQueue.peek();
                if (pkt == null) {
                    // 没有数据包
                    if (isEnding) {
                        // 正在结束，等待剩余数据处理完成
                        // 不要立即返回null，让消费者继续处理队列中的数据
                        synchronized (packetQueue) {
                            // Waits up to 200 ms for a late packet; put() calls notifyAll when it
                            // cancels the ending, which wakes this wait early.
                            packetQueue.wait(END_PLAYBACK_WAIT_MS);  // 最多等待结束等待时长
                        }
                        // 再次检查，如果队列确实空了才真正退出
                        if (packetQueue.isEmpty()) {
                            // This null path leaves isEnding set, unlike the timed path above.
                            return null;
                        }
                        continue;
                    }
                    // 非结束状态，等待新包
                    synchronized (packetQueue) {
                        packetQueue.wait(20);
                    }
                    continue;
                }

                int packetSeq = pkt.seq;

                // 首次初始化期望序号
                if (expectedSeq == -1) {
                    // Set when clear() or put() has reset the sequence but start was already
                    // reached.
                    expectedSeq = packetSeq;
                }

                if (packetSeq == expectedSeq) {
                    // 正常顺序包
                    packetQueue.poll();
                    // Wraps in 16 bits, for example 65535 becomes 0.
                    expectedSeq = (expectedSeq + 1) & 0xFFFF;  // 处理16位序号回绕
                    return pkt;
                } else if (seqNumberGreaterThan(packetSeq, expectedSeq)) {
                    // 检测到丢包：期望序号还未到达
                    long currentTime = System.currentTimeMillis();
                    // 如果正在结束，使用更短的丢包超时
                    int timeout = isEnding ? 10 : missingTimeoutMs;  // 结束时10ms超时
                    // The gap timeout runs from the arrival of the packet waiting at the head of
                    // the queue. A missing frame is filled 80 ms after that arrival, or 10 ms once
                    // ending.
                    if (currentTime - pkt.receiveTime > timeout) {
                        // 等待超时，补齐丢包返回静音帧
                        expectedSeq = (expectedSeq + 1) & 0xFFFF;
                        // The queue head stays in place for the next call. Example: expectedSeq is
                        // 10 and the head is 12, received at time t; at t + 81 ms silence for 10
                        // is returned and expectedSeq becomes 11. Because the deadline is still
                        // measured from 12's arrival, 11 is filled on the very next call.
                        return new RtpPacket(expectedSeq - 1, silenceFrame);
                    }
                    // 继续等待缺失的包
                    synchronized (packetQueue) {
                        // A short wait lets a late packet land before the next check; put() does
                        // not notify here unless it is starting or cancelling an ending.
                        packetQueue.wait(10);
                    }
                } else {
                    // 收到旧包（重复或过期），丢弃
                    packetQueue.poll();
                }
            }
        }

        /**
         * 清空缓冲区
         * 确保队列中的所有数据都被清理干净
         */
        public void clear() {
            // Resets both the queue and the sequencing state, so the next put() has to buffer
            // minFramesToStart frames again.
            packetQueue.clear();
            started = false;
            // 重置期望序号为-1，让下一个包的序号成为新的起点
            expectedSeq = -1;
            // Clearing also cancels any pending ending, so a new speaker is not cut off by an
            // ending left over from the previous one.
            isEnding = false;

            synchronized (packetQueue) {
                packetQueue.notifyAll();
            }
        }

        /**
         * 检查队列是否为空
         */
        boolean isEmpty() {
            return packetQueue.isEmpty();
        }

        /**
         * RTP数据包（内部类）
         */
        private class RtpPacket {
            int seq;              // RTP序号
            byte[] data;          // PCM/OPUS数据
            long receiveTime;     // 接收时间

            RtpPacket(int seq, byte[] data) {
                this.seq = seq;
                this.data = data;
                // Gap-fill packets get a timestamp too, but only queued packets use it for the
                // timeout.
                this.receiveTime = System.currentTimeMillis();
            }
        }

        /**
         * 判断序号大小关系（处理16位序号回绕）
         *
         * @param seq1 序号1
         * @param seq2 序号2
         * @return seq1是否大于或等于seq2
         */
        private boolean seqNumberGreaterThan(int seq1, int seq2) {
            // Compares in 16-bit serial arithmetic: seq1 = 2 and seq2 = 65534 gives (2 - 65534) &
            // 0xFFFF = 4, which is below 32768, so 2 counts as ahead. Equal values give 0 and also
            // return true.
            return ((seq1 - seq2) & 0xFFFF) < 32768;
        }
    }

    // =================== 公共方法 ===================

    /**
     * 安全释放播放器
     */
    public synchronized void safeReleasePlayer() {
        // Shares the monitor with the playback write path, so the track is not released during a
        // write.
        if (player44k != null) {
            try {
                player44k.stop();
                player44k.release();
            } catch (Exception e) {
                // 忽略释放异常
            }
            player44k = null;
        }
    }

    /**
     * 设置运行状态
     */
    public void setRunning(boolean running) {
        // Stops intake at once; the outer loop checks the flag only after its queue wait returns,
        // so a thread blocked in take() stays blocked until another packet arrives or it is
        // interrupted.
        this.isRunning = running;
    }

    /**
     * 用户发言结束时调用，清除对应的发言者标识
     * 这允许新用户获得发言权
     *
     * @param userId 要清除的发言者ID（可能含-UI和管理标记，会被截取前19字符）
     */
    public void clearCurrentSpeakerUserId(String userId) {
        synchronized (speakerLock) {
            String currentSpeaker = currentSpeakerIdRef.get();
            // Only the first 19 characters of the given ID are compared with the stored sender
            // prefix.
            String userId19 = userId.length() > 19 ? userId.substring(0, 19) : userId;
            if (currentSpeaker != null && currentSpeaker.equals(userId19)) {
                // On a match, the slot is freed without marking the buffer as ending, so frames
                // already queued keep playing and the next speaker's first packet clears them.
                threadMainHandler.removeCallbacks(speakerTimeoutRunnable);
                currentSpeakerIdRef.set(null);
            }
        }
    }

    /**
     * 发言者200ms无音频超时后的清理任务
     * 由threadMainHandler在主线程执行
     */
    private final Runnable speakerTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // 只有在没有新音频包时才执行清理
            String speaker = currentSpeakerIdRef.getAndSet(null);
            // Marks the ending only if a speaker was actually set, so a second firing with the
            // slot already cleared does nothing.
            if (speaker != null && jitterBuffer != null) {
                // 标记ending，让take()安全清空JitterBuffer
                jitterBuffer.markEnding();
            }
        }
    };

    /**
     * 检查是否有其他人在发言
     */
    public boolean hasOtherSpeaker(String userId) {
        // Returns false when no one holds the slot.
        synchronized (speakerLock) {
            String currentSpeakerId = currentSpeakerIdRef.get();

            if (currentSpeakerId == null) {
                return false;
            }

            // Same 19-character truncation as clearCurrentSpeakerUserId, so both methods compare
            // IDs the same way.
            String userId19 = userId.length() > 19 ? userId.substring(0, 19) : userId;
            return !currentSpeakerId.equals(userId19);
        }
    }

    /**
     * 停止线程（外部主动停止）
     */
    public void stopThread() {
        // Interrupting the outer thread wakes its inputQueue wait, so run() takes its own cleanup
        // path as well.
        this.interrupt();
        isPlaybackThreadRunning = false;
        if (playbackThread != null) {
            playbackThread.interrupt();
        }
        // Passing null removes every pending post on this handler, including the speaker timeout.
        threadMainHandler.removeCallbacksAndMessages(null);
        safeReleasePlayer();
    }
}
