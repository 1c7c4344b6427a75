package com.system.ptt;

import android.os.Handler;

import java.net.DatagramSocket;

/**
 * PTT44K UDP发送线程
 * 负责：PCM录音 + Opus编码 + RTP打包 + UDP发送，与 PTT16K 相同
 *
 * 帧长：采样率 48000，固定帧长 60ms（2880 点，5760 字节）。
 */
public class PTTSendUdp44KThread extends PTTSendUdp16KThread {
  public PTTSendUdp44KThread(DatagramSocket udpSocket, long opusBridgeEncoder, Handler handlerPtt) {
    super(udpSocket, opusBridgeEncoder, handlerPtt, "PTTSend44K", 48000);
  }
}
