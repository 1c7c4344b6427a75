/*
 * Static wrappers over native Opus encode and decode functions in native-lib, which loads when the
 * class initialises. A caller creates a handle with createEncoder or createDecoder, passes it to
 * encode or decode for each frame, and finally hands it to the matching destroy method. The create
 * methods turn a zero handle from the native side into an exception.
 */
package com.system.jni.opus;

public class OpusBridge {
    private long nativeEncoderHandle = 0L;
    private long nativeDecoderHandle = 0L;

    static {
        System.loadLibrary("native-lib");
    }

    private static native long nativeCreateEncoder(int sampleRate, int channels, int application);

    private static native byte[] nativeEncode(long handle, byte[] pcmData, int frameSize);

    private static native void nativeDestroyEncoder(long handle);

    private static native long nativeCreateDecoder(int sampleRate, int channels);

    private static native byte[] nativeDecode(long handle, byte[] opusData, int frameSize);

    private static native void nativeDestroyDecoder(long handle);


    /**
     * 创建 Opus 编码器
     */
    public static long createEncoder(int sampleRate) throws Exception {
        int channels = 1;
        // The application value goes to the native call unchanged, and channels is fixed at one,
        // so every encoder made here is mono.
        int application = 2048;
        long handle = nativeCreateEncoder(sampleRate, channels, application);
        // Zero is the native side's failure result; throwing here keeps a zero handle from ever
        // reaching encode.
        if (handle == 0) {
            throw new Exception("Failed to create Opus encoder");
        }
        return handle;
    }

    /**
     * 销毁编码器
     */
    public static void destroyEncoder(long encoderHandle) {
        // Nothing here tracks or clears the handle, so the caller must not use it after this call.
        nativeDestroyEncoder(encoderHandle);
    }


    /**
     * Opus 编码
     */
    public static byte[] encode(long encoderHandle, byte[] pcmData, int frameSize) {
        return nativeEncode(encoderHandle, pcmData, frameSize);
    }

    /**
     * 创建 Opus 解码器
     */
    public static long createDecoder(int sampleRate) throws Exception {
        // The decoder is always mono, matching the single channel the encoder is created with.
        long handle = nativeCreateDecoder(sampleRate, 1);
        if (handle == 0) {
            throw new Exception("Failed to create Opus decoder");
        }
        return handle;
    }

    /**
     * 销毁解码器
     */
    public static void destroyDecoder(long decoderHandle) {
        nativeDestroyDecoder(decoderHandle);
    }

    /**
     * Opus 解码
     */
    public static byte[] decode(long decoderHandle, byte[] opusData, int frameSize) {
        return nativeDecode(decoderHandle, opusData, frameSize);
    }
}
