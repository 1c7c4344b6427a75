/*
 * Wraps one native RNNoise state behind a handle. The constructor creates the state and throws if
 * the native side returns zero. process sends one frame of exactly frameSamples shorts and returns
 * a new output array, and destroy frees the state once.
 */
package com.system.jni.rnn;

/**
 * RNNoise Android wrapper for short[] PCM
 */
public class RNNoise {
    static {
        System.loadLibrary("native-lib");
    }

    private long nativeHandle;
    private final int frameSamples;

    public RNNoise(int frameSamples) {
        this.frameSamples = frameSamples;
        nativeHandle = nativeCreate();
        if (nativeHandle == 0) throw new RuntimeException("Failed to create RNNoise instance");
    }

    /**
     * 处理一帧音频
     *
     * @param input PCM short[] 数据，长度必须与初始化时的 frame_samples 一致
     * @return 降噪后的 PCM short[] 数据
     */
    public short[] process(short[] input) {
        // The length is checked before the native call, so the native side only ever gets frames
        // of the configured size.
        if (input.length != frameSamples)
            throw new IllegalArgumentException("Input length must be " + frameSamples);

        short[] output = new short[frameSamples];
        // The handle must still be live; once destroy has set it to zero, process would pass zero
        // to the native side.
        nativeProcessShort(nativeHandle, input, output, frameSamples);
        return output;
    }

    /**
     * 释放 native 资源
     */
    public void destroy() {
        if (nativeHandle != 0) {
            nativeDestroy(nativeHandle);
            // Zeroing the handle makes a second destroy call do nothing.
            nativeHandle = 0;
        }
    }

    // ====== JNI 方法 ======
    private static native long nativeCreate();

    private static native void nativeDestroy(long handle);

    private static native void nativeProcessShort(long handle, short[] input, short[] output, int frame_samples);
}
