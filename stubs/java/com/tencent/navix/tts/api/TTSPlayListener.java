// Stand-in for the Tencent navigation SDK: TTSPlayListener, told when a spoken text begins and ends
// (isInterrupt when it was stopped early).
package com.tencent.navix.tts.api;

public interface TTSPlayListener {
    void onBegin(int id, String text);

    void onEnd(int id, String text, boolean isInterrupt);
}
