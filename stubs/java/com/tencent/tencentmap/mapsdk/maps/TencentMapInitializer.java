// Stand-in for the Tencent vector map SDK: records whether the user has agreed to the map SDK's
// privacy terms (there is no engine to start).
package com.tencent.tencentmap.mapsdk.maps;

import android.content.Context;

public final class TencentMapInitializer {
    private static volatile boolean agreePrivacy;

    private TencentMapInitializer() {
    }

    public static void setAgreePrivacy(Context context, boolean agree) {
        agreePrivacy = agree;
    }

    /** For tests: the last value given to setAgreePrivacy. */
    public static boolean getAgreePrivacy() {
        return agreePrivacy;
    }
}
