// Stand-in for the btts speech synthesizer SDK: the callbacks an observer registered with
// Synthesizer receives (information, errors, audio data, engine log lines).
package com.tencent.btts.api;

public interface SynthesizerObserver {
    void onInfomationRet(int code, String info, String requestId);

    void onErrorRet(int errorCode, String text, String requestId);

    void onDataRet(byte[] audioData, boolean isFirst, boolean isLast, String requestId);

    void onLogCallback(int level, String message);
}
