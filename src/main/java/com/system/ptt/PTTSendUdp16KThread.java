/*
 * Captures microphone audio in fixed 60 ms mono 16-bit frames, optionally raises its volume,
 * encodes each frame to Opus or keeps it as raw PCM, and sends it to the configured PTT server as
 * a UDP packet laid out as a 12-byte RTP header, a 60-byte device header and the payload. Capture
 * runs on this thread and sending on a second thread started in the constructor, and the two share
 * only the bounded sendQueue. The capture loop idles on recordLock until startRecord sets
 * isRecording, then reads frames until stopRecord, a 10-second cap or an interrupt clears it;
 * stopThread ends both threads. All settings are read from shared preferences once, when the
 * object is built.
 */
package com.system.ptt;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.system.jni.opus.OpusBridge;
import com.system.jni.pcm.PcmRaiseBridge;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import com.system.opus.ZOpusBridge;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Util_FixedHeader;
import com.melvelin.utils.Util_PcmRaise;
import com.melvelin.utils.Utils_SharedPreferences;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PTT16K UDP发送线程
 * 负责：PCM录音 + Opus编码 + RTP打包 + UDP发送
 *
 * 采集线程和发送线程分离。
 *
 * 帧长：采样率 16000 或 48000（PTT44K），固定帧长 60ms（960 或 2880 点，1920 或 5760 字节）。
 */
public class PTTSendUdp16KThread extends Thread {
  /**
   * Parsed once at construction; its id, car licence, real name and taxi licence fields are joined
   * with hyphens to build the device header.
   */
  private final JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
  private final String APK_PTT_URL = Utils_SharedPreferences.getPreferences().getString("APK_PTT_URL", "");
  /**
   * The port defaults to 0 when unset; a non-numeric value makes Integer.parseInt throw
   * NumberFormatException, so construction fails.
   */
  private final int APK_PTT_PORT = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_PTT_PORT", "0"));
  /**
   * A value of 1 selects Opus encoding; any other value sends raw PCM frames.
   */
  private final int APK_PTT_OPUS_SEND = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_PTT_OPUS_SEND", "1"));
  /**
   * OPUSC uses the native OpusBridge encoder and native gain; every other value tries ZOpusBridge
   * first and uses Util_PcmRaise for gain, and only OPUSJ creates the local encoder.
   */
  private final String APK_PTT_OPUS_DECRYPT = Utils_SharedPreferences.getPreferences().getString("APK_PTT_OPUS_DECRYPT", "OPUSC");
  /**
   * Only a factor above 1 amplifies, so 1 or less leaves the samples untouched.
   */
  private final float APK_PTT_VOLUME = Float.parseFloat(Utils_SharedPreferences.getPreferences().getString("APK_PTT_VOLUME", "1"));

  // 日志标签，便于筛选
  private final String TAG;
  // 采样率
  private final int SAMPLE_RATE;
  // 帧时长（ms）
  private static final int AUDIO_FRAME_MS = 60;
  // 每帧 PCM 样本点数 = SAMPLE_RATE * 0.060
  private final int RTP_TIMESTAMP_INCREMENT; // 960 或 2880
  // 每帧PCM字节数 = 样本点数 * 每点2字节
  private final int AUDIO_BYTES_PER_FRAME_PCM; // 1920 或 5760
  // 头部长度（业务头）
  private final int HEAD_SIZE = AUDIO_FRAME_MS;
  // RTP头部长度（固定12字节）
  private final int RTP_HEAD_SIZE = 12;

  /**
   * Supplied by the caller; only the send thread writes to it.
   */
  private DatagramSocket udpSocket;
  private Handler handlerPtt;

  private AudioRecord audioRecord; // 录音器

  // 【Opus】编码与发送相关
  private long opusBridgeEncoder;             // 外部传入的 native 编码器句柄
  /**
   * Created only in OPUSJ mode, and otherwise null, which is why startRecord checks it before
   * resetting.
   */
  private OpusEncoder opusEncoder;            // 本地编码器（可选）
  private final byte[] pcmBytes; // PCM临时缓存
  private byte[] deviceHeader;                // 设备标识头，取 HEAD_SIZE 字节
  private final short[] shortBuffer; // 一帧的点数
  private int rtpSeq = 0;                     // 16bit 持续递增
  private long rtpTimestamp = 0;              // 单调递增 RTP timestamp（样本计数）
  /**
   * Chosen once per instance and written to RTP bytes 8 to 11; the double lies in the 32-bit
   * unsigned range, so values above Integer.MAX_VALUE become negative ints with the same bit
   * pattern.
   */
  private final int rtpSsrc = (int) (long) (Math.random() * 4294967295L); // 随机SSRC
  private long startSendTime = 0; // 开始录音的时间，用于控制最大录音时间

  // 【UDP发送】独立的UDP发送线程，避免阻塞录音线程
  private Thread sendThread;                   // UDP发送线程
  /**
   * 500 packets is about 30 seconds of 60 ms frames; when the queue is full, the capture thread
   * drops the oldest entry instead of blocking.
   */
  private final BlockingQueue<SendTask> sendQueue = new ArrayBlockingQueue<>(500); // 发送任务队列（500包）
  private final AtomicBoolean sendThreadRunning = new AtomicBoolean(false);        // 发送线程运行标志
  /**
   * Resolved once in the constructor; if it is null, run returns at once and no audio is captured.
   */
  private InetAddress serverIp;                // 缓存的服务器IP地址

  // 录音控制
  private volatile boolean isRecording = false;
  /**
   * Guards changes to isRecording and the wait/notify hand-off between startRecord and the idle
   * capture loop.
   */
  private final Object recordLock = new Object();

  // 构造函数：初始化PTT发送所需的资源
  public PTTSendUdp16KThread(DatagramSocket udpSocket, long opusBridgeEncoder, Handler handlerPtt) {
    this(udpSocket, opusBridgeEncoder, handlerPtt, "PTTSend16K", 16000);
  }

  // The thread of the other rate is this one with its own tag and sample rate
  protected PTTSendUdp16KThread(DatagramSocket udpSocket, long opusBridgeEncoder, Handler handlerPtt, String tag, int sampleRate) {
    super();
    TAG = tag;
    SAMPLE_RATE = sampleRate;
    // Example: 16000 * 60 / 1000 = 960 samples, or 1920 bytes, per frame; 48000 gives 2880 samples
    // and 5760 bytes.
    RTP_TIMESTAMP_INCREMENT = SAMPLE_RATE * AUDIO_FRAME_MS / 1000;
    AUDIO_BYTES_PER_FRAME_PCM = RTP_TIMESTAMP_INCREMENT * 2;
    pcmBytes = new byte[AUDIO_BYTES_PER_FRAME_PCM];
    shortBuffer = new short[RTP_TIMESTAMP_INCREMENT];
    this.udpSocket = udpSocket;
    this.handlerPtt = handlerPtt;
    this.opusBridgeEncoder = opusBridgeEncoder;
    MyLogger.log(TAG, "SendThread init: rate=" + SAMPLE_RATE + " frameMs=" + AUDIO_FRAME_MS +
      " bytesPerFrame=" + AUDIO_BYTES_PER_FRAME_PCM + " rtpIncr=" + RTP_TIMESTAMP_INCREMENT);
    // Any OpusException while creating the local encoder is rethrown unchecked and aborts
    // construction.
    if ("OPUSJ".equals(APK_PTT_OPUS_DECRYPT)) {
      try {this.opusEncoder = ZOpusBridge.createEncoder();} catch (OpusException e) {throw new RuntimeException(e);}
    }
    // 【网络】解析服务器IP（只做一次）
    try {
      // The host name is resolved here, on the constructing thread, and every packet reuses this
      // address.
      this.serverIp = InetAddress.getByName(APK_PTT_URL);
    } catch (UnknownHostException e) {
      this.serverIp = null;
    }
    // 【头部】设备标识头（构造后不再变化）：id + carLicense + 司机名 + taxiLicense
    deviceHeader = Util_FixedHeader.getFixedHeader(beanUser.getString("id") + "-" + beanUser.getString("user_carlicense") + "-" + beanUser.getString("user_realname") + "-" + beanUser.getString("user_taxilicense"), HEAD_SIZE);
    // 【录音】初始化AudioRecord
    int audioBufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), pcmBytes.length * 4); // 缓冲区至少为一帧的4倍
    // The buffer is the larger of the platform minimum and four frames (7680 or 23040 bytes),
    // about 240 ms of audio.
    this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBufferSize);
    // A recorder that cannot initialize is released and set to null, and run then exits without
    // capturing; the send thread below still starts.
    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
      MyLogger.log(TAG, "AudioRecord 初始化失败");
      audioRecord.release();
      audioRecord = null;
    }
    // 【UDP发送】启动独立发送线程
    sendThreadRunning.set(true);
    // The sender is started here rather than in run, so it runs even before start is called; only
    // stopThread ends it.
    sendThread = new Thread(this::sendLoop);
    sendThread.start();
  }

  @SuppressLint("MissingPermission")
  @Override
  public void run() {
    // 如果服务器IP解析失败，直接返回
    if (serverIp == null) return;
    if (audioRecord == null) return;

    // 设置线程优先级为最高，确保录音流畅
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    final int frameLength = pcmBytes.length; // 一帧 PCM 数据字节数
    while (!isInterrupted()) {
      // 等待下达录音命令
      synchronized (recordLock) {
        // The loop checks isRecording again after every wake-up, so a spurious wake-up does not
        // start capture; catching the InterruptedException clears the interrupt flag, so
        // interrupt() sets it again for the checks that follow.
        while (!isRecording && !isInterrupted()) {
          try {
            recordLock.wait(); // 等待开始录音命令
          } catch (InterruptedException e) {interrupt(); break;}
        }
      }
      if (isInterrupted()) break;
      // The start time set here is the base of the 10-second limit.
      audioRecord.startRecording(); // 开始录音
      startSendTime = System.currentTimeMillis(); // 记录开始录音的时间

      while (isRecording && !isInterrupted()) {
        // A blocking read of exactly one frame into pcmBytes; AudioRecord returns fewer bytes, or
        // a negative error code, when it cannot fill the frame.
        int actualLength = audioRecord.read(pcmBytes, 0, frameLength); // 读取1帧完整数据
        // Short or error reads are dropped whole, so every packet carries exactly one frame.
        if (actualLength != frameLength) { // 读数不足一帧，丢弃
          synchronized (recordLock) {
            // A recorder that stopped while a burst is still wanted is restarted and the 10-second
            // clock is reset; holding recordLock keeps this check consistent with stopRecord,
            // which clears the flag under the same lock.
            if (isRecording && audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
              audioRecord.startRecording();
              startSendTime = System.currentTimeMillis();
            }
          }
          continue;
        }
        // Once more than 10000 ms have passed since the last (re)start, the recorder stops, the
        // flag clears and message 3 goes to the handler; the outer loop then waits for the next
        // startRecord.
        if ((System.currentTimeMillis() - startSendTime) > 1000*10)  { // 录音超时，停止录音
          MyLogger.log(TAG, "发送超时10秒，自动停止");
          audioRecord.stop();
          synchronized (recordLock) {
            isRecording = false;
          }
          handlerPtt.sendEmptyMessage(3); // 发送停止录音消息
          break;
        }
        // 音频放大
        if (APK_PTT_VOLUME>1) {
          // Both helpers receive pcmBytes and no result is assigned, so the code that follows
          // reads the amplified samples from that same array.
          if ("OPUSC".equals(APK_PTT_OPUS_DECRYPT)) PcmRaiseBridge.raisePcmByte(pcmBytes, APK_PTT_VOLUME);
          else Util_PcmRaise.raisePcmByte(pcmBytes, APK_PTT_VOLUME);
        }

        try {
          // 编码为 Opus
          if (APK_PTT_OPUS_SEND == 1) {
            byte[] encoded = null;
            // The native encoder takes a sample count: bytes / 2.
            if ("OPUSC".equals(APK_PTT_OPUS_DECRYPT)) encoded = OpusBridge.encode(opusBridgeEncoder, pcmBytes, pcmBytes.length / 2);
            else {
              // Modes other than OPUSC try the local encoder first and fall back to the native
              // handle when it returns nothing.
              encoded = ZOpusBridge.encode(opusEncoder, pcmBytes);
              if (encoded ==null || encoded.length == 0) encoded = OpusBridge.encode(opusBridgeEncoder, pcmBytes, pcmBytes.length / 2);
            }
            // A skipped frame advances neither the sequence number nor the timestamp, so the next
            // packet carries the numbers this frame would have had.
            if (encoded == null || encoded.length == 0)  continue; // 编码失败：跳过该帧
            // 直接构建 RTP+业务头+Opus 数据包
            int totalSize = RTP_HEAD_SIZE + HEAD_SIZE + encoded.length;
            // Example: a 120-byte Opus frame gives 12 + 60 + 120 = 192 bytes.
            byte[] packetData = new byte[totalSize];
            // 填充 RTP 头
            fillRtpHeader(packetData, 0);
            // 填充 业务头
            System.arraycopy(deviceHeader, 0, packetData, RTP_HEAD_SIZE, HEAD_SIZE);
            // 填充 Opus 数据
            System.arraycopy(encoded, 0, packetData, RTP_HEAD_SIZE + HEAD_SIZE, encoded.length);
            // 推入发送队列（非阻塞，队列满时丢弃最旧的包）
            if (!sendQueue.offer(new SendTask(packetData, totalSize, serverIp, APK_PTT_PORT))) {
            // Removing the head frees one slot, so the newest audio is kept over the oldest.
            sendQueue.poll(); // 丢弃最旧的包
            sendQueue.offer(new SendTask(packetData, totalSize, serverIp, APK_PTT_PORT)); // 重新入队
            }
            // 更新 RTP 头状态
            rtpSeq = (rtpSeq + 1) & 0xFFFF;
            // The timestamp steps by the samples in one frame. The sequence number wraps from
            // 65535 to 0.
            rtpTimestamp += RTP_TIMESTAMP_INCREMENT;
          } else {
            // In raw mode each packet is 12 + 60 + one frame of PCM bytes.
            byte[] packetData = new byte[RTP_HEAD_SIZE + HEAD_SIZE + pcmBytes.length];
            // 填充 RTP 头
            fillRtpHeader(packetData, 0);
            // 填充 业务头
            System.arraycopy(deviceHeader, 0, packetData, RTP_HEAD_SIZE, HEAD_SIZE);
            // 填充 完整数据（原始PCM）
            System.arraycopy(pcmBytes, 0, packetData, RTP_HEAD_SIZE + HEAD_SIZE, pcmBytes.length);
            // 推入发送队列（非阻塞，队列满时丢弃最旧的包）
            int totalSize = packetData.length;
            // Raw packets are 12 + 60 + 1920 = 1992 bytes at 16 kHz, or 5832 bytes at 48 kHz, and
            // follow the same drop-oldest rule.
            if (!sendQueue.offer(new SendTask(packetData, totalSize, serverIp, APK_PTT_PORT))) {
              sendQueue.poll(); // 丢弃最旧的包
              sendQueue.offer(new SendTask(packetData, totalSize, serverIp, APK_PTT_PORT)); // 重新入队
            }
            // 更新 RTP 头状态
            rtpSeq = (rtpSeq + 1) & 0xFFFF;
            rtpTimestamp += RTP_TIMESTAMP_INCREMENT;
          }
        } catch (Exception e) {
          // A failure loses only the current frame, and the loop goes on with the next read.
          MyLogger.log(TAG, "编码或入队失败: " + e.getMessage());
        }
      }

      // The flag is still set here only when an interrupt ended the inner loop; the timeout path
      // and stopRecord have already cleared it.
      if (isRecording) {
        audioRecord.stop();
        synchronized (recordLock) {
          isRecording = false;
        }
      }
    }
    // Reached only when the outer loop ends through an interrupt.
    audioRecord.release();
  }

  /**
   * 开始录音
   */
  public void startRecord() {
    // Resetting the local encoder and the RTP counters before setting the flag starts each talk
    // burst at sequence 0 and timestamp 0.
    if(opusEncoder!=null) opusEncoder.resetState();
    // 重置RTP序列号和时间戳，使新一轮语音流有干净边界
    rtpSeq = 0;
    rtpTimestamp = 0;

    synchronized (recordLock) {
      isRecording = true;
      // Wakes the capture thread blocked in recordLock.wait.
      recordLock.notifyAll();
    }
  }

  /**
   * 是否正在录音
   */
  public boolean isRecording() {
    return isRecording;
  }

  /**
   * 停止录音
   */
  public void stopRecord() {
    synchronized (recordLock) {
      isRecording = false;
    }
    try {
      // Exceptions are ignored, so calling this while the recorder is idle or released does not
      // throw.
      if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop();
    } catch (Exception e) {
    }
  }

  /**
   * 完全停止线程（包括发送线程）
   */
  public void stopThread() {
    // 停止采集线程
    interrupt();
    // 停止发送线程
    sendThreadRunning.set(false);
    if (sendThread != null) {
      // The interrupt wakes the sender's timed poll, and join waits at most 500 ms; packets still
      // queued when the sender exits are not sent.
      sendThread.interrupt();
      try {
        sendThread.join(500); // 最多等待500ms
      } catch (InterruptedException ignored) {}
    }
  }

  /**
   * 【UDP发送】独立的UDP发送循环
   * 从发送队列取出数据包并发送，避免阻塞录音线程
   */
  private void sendLoop() {
    // 设置发送线程优先级（与录音线程相同）
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

    // isInterrupted here checks the capture thread, not the sender, so interrupting the capture
    // thread also ends this loop at its next check.
    while (sendThreadRunning.get() && !isInterrupted()) {
      try {
        // 从队列取出待发送的包（带超时，避免永久阻塞）
        SendTask task = sendQueue.poll(100, TimeUnit.MILLISECONDS);
        // The 100 ms timeout lets the loop re-check its flags even when no audio is queued.
        if (task == null) continue;

        // 发送UDP包
        DatagramPacket packet = new DatagramPacket(task.data, task.length, task.targetIp, task.targetPort);
        udpSocket.send(packet);

      } catch (InterruptedException e) {
        break;
      } catch (Exception e) {
        // A failed send is logged and the packet is dropped, and the loop keeps running.
        MyLogger.log(TAG, "发送线程异常: " + e.getMessage());
      }
    }
  }

  /**
   * 填充RTP头部到指定buffer的offset位置
   * @param buffer 目标buffer
   * @param offset 起始偏移
   */
  private void fillRtpHeader(byte[] buffer, int offset) {
    // 0x80 sets RTP version 2 with no padding, extension or CSRCs; 0x61 leaves the marker bit
    // clear and gives payload type 97.
    buffer[offset + 0] = (byte) 0x80;
    buffer[offset + 1] = (byte) 0x61;
    buffer[offset + 2] = (byte) (rtpSeq >> 8);
    buffer[offset + 3] = (byte) (rtpSeq & 0xFF);
    // The low 32 bits of the timestamp are written big-endian, then the SSRC in the same order;
    // for example, timestamp 1920 gives bytes 00 00 07 80.
    buffer[offset + 4] = (byte) (rtpTimestamp >> 24);
    buffer[offset + 5] = (byte) (rtpTimestamp >> 16);
    buffer[offset + 6] = (byte) (rtpTimestamp >> 8);
    buffer[offset + 7] = (byte) (rtpTimestamp);
    buffer[offset + 8] = (byte) (rtpSsrc >> 24);
    buffer[offset + 9] = (byte) (rtpSsrc >> 16);
    buffer[offset + 10] = (byte) (rtpSsrc >> 8);
    buffer[offset + 11] = (byte) (rtpSsrc);
  }

  /**
   * 【UDP发送】发送任务类
   */
  private static class SendTask {
    /**
     * The capture thread builds a new array for each packet, so the sender never reads a buffer
     * that the next frame overwrites.
     */
    final byte[] data;
    final int length;
    final InetAddress targetIp;
    final int targetPort;

    SendTask(byte[] data, int length, InetAddress targetIp, int targetPort) {
      this.data = data;
      this.length = length;
      this.targetIp = targetIp;
      this.targetPort = targetPort;
    }
  }
}
