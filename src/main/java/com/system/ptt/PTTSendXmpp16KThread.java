package com.system.ptt;

import android.os.Handler;

/**
 * PTTSendXmpp >> 通过 Xmpp 协议发送到服务器
 * PTT16K 线程 >> 标准音质发送（采样率 16000），与 PTT44K 相同
 */
public class PTTSendXmpp16KThread extends PTTSendXmpp44KThread {
  public PTTSendXmpp16KThread(long opusBridgeEncoder, Handler handlerPtt) {
    super(opusBridgeEncoder, handlerPtt, "PTTSend16K", 16000);
  }
}
