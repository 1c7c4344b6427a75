package com.system.audio;

import android.net.Uri;

/**
 * AudioRecordManager 的回调，全部在主线程调用。
 */
public interface IAudioRecordListener {
    /** 按下开始录音，显示提示窗 */
    void initTipView();

    /** 接近最长时长时的倒计时，counter 为剩余秒数 */
    void setTimeoutTipView(int counter);

    /** 正常录音中 */
    void setRecordingTipView();

    /** 录音时间太短 */
    void setAudioShortTipView();

    /** 手指移出，松开即取消 */
    void setCancelTipView();

    /** 关闭提示窗 */
    void destroyTipView();

    /** 录音已开始 */
    void onStartRecord();

    /** 录音完成：文件 Uri 与时长（秒） */
    void onFinish(Uri audioPath, int duration);

    /** 音量变化 */
    void onAudioDBChanged(int db);
}
