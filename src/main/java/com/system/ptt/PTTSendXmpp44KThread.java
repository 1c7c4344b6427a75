/*
 * Captures microphone audio in 60 ms mono 16-bit frames, optionally raises its volume, encodes
 * each frame to Opus or keeps it as raw PCM, and sends it as a Base64 JSON chat message over the
 * shared main XMPP connection to one fixed account. Capture and sending share this single thread,
 * so a slow sendMessage delays the next read, and only the recorder buffer absorbs that delay. The
 * thread waits on recordLock until startRecord sets isRecording, then reads until stopRecord, a
 * 10-second cap or an interrupt ends the burst; stopThread interrupts it. All settings are read
 * from shared preferences when the object is built.
 */
package com.system.ptt;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.system.amap.AmapGpsAndroid8Service;
import com.system.jni.opus.OpusBridge;
import com.system.jni.pcm.PcmRaiseBridge;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import com.system.opus.ZOpusBridge;
import com.melvelin.utils.MyLogger;
import com.melvelin.utils.Util_AES;
import com.melvelin.utils.Util_BinaryString;
import com.melvelin.utils.Util_PcmRaise;
import com.melvelin.utils.Utils_SharedPreferences;

/**
 * PTTSendXmpp >> 通过 Xmpp 协议发送到服务器
 * PTT44K 线程 >> 高音质发送（采样率 48000；PTT16K 以 16000 使用本类）
 * 说明：
 * 发送内容中携带 deviceHeader，内容包括：id-user_carlicense-user_realname-user_taxilicense
 */
public class PTTSendXmpp44KThread extends Thread {
  /**
   * Parsed once; its id, car licence, real name and taxi licence are joined with hyphens to form
   * the content field of every message.
   */
  private final JSONObject beanUser = JSONObject.parseObject(Utils_SharedPreferences.getPreferences().getString("SP_user", ""));
  private final int APK_PTT_OPUS_SEND = Integer.parseInt(Utils_SharedPreferences.getPreferences().getString("APK_PTT_OPUS_SEND", "1"));
  private final String APK_PTT_OPUS_DECRYPT = Utils_SharedPreferences.getPreferences().getString("APK_PTT_OPUS_DECRYPT", "OPUSC");
  private final float APK_PTT_VOLUME = Float.parseFloat(Utils_SharedPreferences.getPreferences().getString("APK_PTT_VOLUME", "1"));
  /**
   * The recipient is XMPP_USERNAME_MAIN@XMPP_DOMAIN_MAIN; both parts are read once, so a
   * preference change only takes effect in a new instance.
   */
  private final String XMPP_DOMAIN_MAIN = Utils_SharedPreferences.getPreferences().getString("XMPP_DOMAIN_MAIN", "");
  private final String XMPP_USERNAME_MAIN = Utils_SharedPreferences.getPreferences().getString("XMPP_USERNAME_MAIN", "");

  // 日志标签，便于筛选
  private final String TAG;
  // 采样率
  private final int SAMPLE_RATE;
  // 帧时长（ms）
  private static final int AUDIO_FRAME_MS = 60;
  // 每帧 PCM 样本点数 = SAMPLE_RATE * 0.060
  private final int RTP_TIMESTAMP_INCREMENT; // 2880 或 960
  // 每帧PCM字节数 = 样本点数 * 每点2字节
  private final int AUDIO_BYTES_PER_FRAME_PCM; // 5760 或 1920
  // 头部长度（业务头）
  private final int HEAD_SIZE = AUDIO_FRAME_MS;

  /**
   * Receives message 3 when the 10-second limit ends a burst.
   */
  private Handler handlerPtt;
  private AudioRecord audioRecord; // 录音器

  // 【Opus】编码与发送相关
  private long opusBridgeEncoder;             // 外部传入的 native 编码器句柄
  /**
   * Created only in OPUSJ mode, and otherwise null.
   */
  private OpusEncoder opusEncoder;            // 本地编码器（可选）
  private final byte[] pcmBytes; // PCM临时缓存
  private String deviceHeader;                // 设备标识字符串
  private final short[] shortBuffer; // 一帧的点数
  /**
   * Sent as the rtp field of each message and wrapped from 65535 back to 0.
   */
  private int rtpSeq = 0;                     // 16bit 持续递增
  private long rtpTimestamp = 0;              // 单调递增 RTP timestamp（样本计数）
  private long startSendTime = 0; // 开始录音的时间，用于控制最大录音时间

  // 录音控制
  private volatile boolean isRecording = false;
  private final Object recordLock = new Object();

  // 构造函数：初始化PTT发送所需的资源
  public PTTSendXmpp44KThread(long opusBridgeEncoder, Handler handlerPtt) {
    this(opusBridgeEncoder, handlerPtt, "PTTSend44K", 48000);
  }

  // The thread of the other rate is this one with its own tag and sample rate
  protected PTTSendXmpp44KThread(long opusBridgeEncoder, Handler handlerPtt, String tag, int sampleRate) {
    super();
    TAG = tag;
    SAMPLE_RATE = sampleRate;
    // Example: 48000 * 60 / 1000 = 2880 samples, or 5760 bytes, per frame; 16000 gives 960 samples
    // and 1920 bytes.
    RTP_TIMESTAMP_INCREMENT = SAMPLE_RATE * AUDIO_FRAME_MS / 1000;
    AUDIO_BYTES_PER_FRAME_PCM = RTP_TIMESTAMP_INCREMENT * 2;
    pcmBytes = new byte[AUDIO_BYTES_PER_FRAME_PCM];
    shortBuffer = new short[RTP_TIMESTAMP_INCREMENT];
    this.handlerPtt = handlerPtt;
    this.opusBridgeEncoder = opusBridgeEncoder;
    MyLogger.log(TAG, "SendThread init: rate=" + SAMPLE_RATE + " frameMs=" + AUDIO_FRAME_MS +
      " bytesPerFrame=" + AUDIO_BYTES_PER_FRAME_PCM + " rtpIncr=" + RTP_TIMESTAMP_INCREMENT);
    if ("OPUSJ".equals(APK_PTT_OPUS_DECRYPT)) {
      try {this.opusEncoder = ZOpusBridge.createEncoder();} catch (OpusException e) {throw new RuntimeException(e);}
    }
    // 【头部】设备标识头（构造后不再变化）：id + carLicense + 司机名 + taxiLicense
    this.deviceHeader = beanUser.getString("id") + "-" + beanUser.getString("user_carlicense") + "-" + beanUser.getString("user_realname") + "-" + beanUser.getString("user_taxilicense");
    // 【录音】初始化AudioRecord
    int audioBufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), pcmBytes.length * 4); // 缓冲区至少为一帧的4倍
    // Buffer = max(minimum, 4 frames), about 240 ms. Sending runs on this
    // thread, so this buffer is what covers time spent in sendMessage.
    this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBufferSize);
    // A recorder that fails to initialize is released and set to null, which makes run return at
    // once.
    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
      MyLogger.log(TAG, "AudioRecord 初始化失败");
      audioRecord.release();
      audioRecord = null;
    }
  }

  @SuppressLint("MissingPermission")
  @Override
  public void run() {
    if (audioRecord == null) return;

    // 设置线程优先级为最高，确保录音流畅
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    final int frameLength = pcmBytes.length; // 一帧 PCM 数据字节数
    while (!isInterrupted()) {
      // 等待下达录音命令
      synchronized (recordLock) {
        // The flag is checked again after every wake-up; an interrupt during wait is restored with
        // interrupt() so the checks below see it.
        while (!isRecording && !isInterrupted()) {
          try {
            recordLock.wait(); // 等待开始录音命令
          } catch (InterruptedException e) {interrupt(); break;}
        }
      }
      if (isInterrupted()) break;
      audioRecord.startRecording(); // 开始录音
      startSendTime = System.currentTimeMillis(); // 记录开始录音的时间

      while (isRecording && !isInterrupted()) {
        int actualLength = audioRecord.read(pcmBytes, 0, frameLength); // 读取1帧完整数据
        // Short reads are dropped, so every message carries exactly one frame.
        if (actualLength != frameLength) { // 读数不足一帧，丢弃
          synchronized (recordLock) {
            // Restarts a recorder that stopped while a burst is still wanted and resets the
            // 10-second clock; holding the lock keeps this consistent with stopRecord.
            if (isRecording && audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
              audioRecord.startRecording();
              startSendTime = System.currentTimeMillis();
            }
          }
          continue;
        }
        // Once more than 10000 ms have passed since the last (re)start, the recorder stops, the
        // flag clears and message 3 is posted, after which the thread waits for the next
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
          if ("OPUSC".equals(APK_PTT_OPUS_DECRYPT)) PcmRaiseBridge.raisePcmByte(pcmBytes, APK_PTT_VOLUME);
          else Util_PcmRaise.raisePcmByte(pcmBytes, APK_PTT_VOLUME);
        }
        try {
          // 编码为 Opus
          if (APK_PTT_OPUS_SEND == 1) {
            byte[] encoded = null;
            // Sample count is bytes / 2.
            if ("OPUSC".equals(APK_PTT_OPUS_DECRYPT)) encoded = OpusBridge.encode(opusBridgeEncoder, pcmBytes, pcmBytes.length / 2);
            else {
              encoded = ZOpusBridge.encode(opusEncoder, pcmBytes);
              if (encoded ==null || encoded.length == 0) encoded = OpusBridge.encode(opusBridgeEncoder, pcmBytes, pcmBytes.length / 2);
            }
            // A skipped frame does not advance rtpSeq, so the next message reuses that number.
            if (encoded == null || encoded.length == 0)  continue; // 编码失败：跳过该帧
            // 编码后的 Opus 数据以 Base64 封装进 JSON，经 XMPP 发送
            JSONObject body = new JSONObject();
            body.put("title", "PUSH_TITLE_PTT_AUDIO");
            body.put("content", deviceHeader);
            body.put("type", "plain");
            // A token is fetched for each message rather than stored.
            body.put("encryptionToken", Util_AES.getHeaderEncryptionToken());
            body.put("rtp", rtpSeq);
            body.put("audio", Util_BinaryString.toBase64String(encoded));
            // A chat object is created for each frame through the static connection; any exception
            // from it is caught below, and only that frame is lost.
            AmapGpsAndroid8Service.connectionMain.getChatManager().createChat(XMPP_USERNAME_MAIN + "@" + XMPP_DOMAIN_MAIN, null)
              .sendMessage(body.toJSONString());
          } else {
            // 发送数据（直接发送原始PCM数据，一帧 5760 或 1920 字节）
            AmapGpsAndroid8Service.connectionMain.getChatManager().createChat(XMPP_USERNAME_MAIN + "@" + XMPP_DOMAIN_MAIN, null)
              .sendMessage(new JSONObject() {
              {
                put("title", "PUSH_TITLE_PTT_AUDIO");
                put("content", deviceHeader);
                put("type", "plain");
                put("encryptionToken", Util_AES.getHeaderEncryptionToken());
                put("rtp", rtpSeq);
                // In raw mode, each message carries one frame in Base64 (4/3 of its bytes).
                put("audio", Util_BinaryString.toBase64String(pcmBytes));
              }
            }.toJSONString());
          }
          // 更新 RTP 头状态
          rtpSeq = (rtpSeq + 1) & 0xFFFF;
          // The counters advance only after a send returns without throwing, so a failed send
          // leaves the same rtp value for the next frame.
          rtpTimestamp += RTP_TIMESTAMP_INCREMENT;
        } catch (Exception e) {
          MyLogger.log(TAG, "发送音频包失败: " + e.getMessage());
        }
      }

      // The flag is still set here only when an interrupt ended the burst; the timeout path and
      // stopRecord have already cleared it.
      if (isRecording) {
        audioRecord.stop();
        synchronized (recordLock) {
          isRecording = false;
        }
      }
    }
    audioRecord.release();
  }

  /**
   * 开始录音
   */
  public void startRecord() {
    // Resetting the local encoder and the counters before raising the flag starts each burst at
    // rtp 0.
    if(opusEncoder!=null) opusEncoder.resetState();
    // 重置RTP序列号和时间戳，使新一轮语音流有干净边界
    rtpSeq = 0;
    rtpTimestamp = 0;

    synchronized (recordLock) {
      isRecording = true;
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
      // Errors are ignored, so stopping an idle or released recorder does not throw.
      if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop();
    } catch (Exception e) {
    }
  }

  /**
   * 停止采集线程
   */
  public void stopThread() {
    // 停止采集线程
    interrupt();
  }
}
