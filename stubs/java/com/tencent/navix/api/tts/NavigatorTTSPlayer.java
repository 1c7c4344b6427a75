// Stand-in for the Tencent navigation SDK: NavigatorTTSPlayer, the speech player a navigator hands
// its spoken guidance to. broadcast returns false when the player cannot take the text now.
package com.tencent.navix.api.tts;

import com.tencent.navix.api.model.NavTTSInfo;

public interface NavigatorTTSPlayer {
    boolean broadcast(NavTTSInfo info);
}
