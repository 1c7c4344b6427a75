/*
 * Declares native methods that take a short or byte PCM array and a float gain; native-lib loads
 * on class initialisation.
 */
package com.system.jni.pcm;

public class PcmRaiseBridge {

    static {
        System.loadLibrary("native-lib");
    }

    public static native void raisePcmShort(short[] data, float gain);
    public static native void raisePcmByte(byte[] data, float gain);
}
