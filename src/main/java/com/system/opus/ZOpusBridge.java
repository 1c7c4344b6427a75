/*
 * Converts between 16-bit little-endian mono PCM bytes and Opus frames using the Concentus codec.
 * The caller creates one encoder or decoder with createEncoder or createDecoder, then passes it to
 * encode or decode for each frame, so codec state carries over from frame to frame. The sample
 * rate is read from preferences once, when the class loads, and both codecs use that rate with one
 * channel. A result of zero or less from the codec is rethrown as an OpusException.
 */
package com.system.opus;

import com.melvelin.utils.Utils_SharedPreferences;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

public class ZOpusBridge {
    // 配置：采样率从偏好设置读取，默认 48000
    private static final int SAMPLE_RATE = Integer.parseInt(Utils_SharedPreferences.getPreferences()
            .getString("APK_PTT_RATE", "48000"));
    /**
     * Mono. Encode and decode both treat each 2-byte pair as one sample, so this value and that
     * byte layout must change together.
     */
    private static final int CHANNELS = 1;
    private static final int FRAME_MS = 60; // 帧长，单位毫秒
    /**
     * This depends on SAMPLE_RATE being initialised first, and the declaration order guarantees
     * it. At 48000 Hz this gives 48000 * 60 / 1000 = 2880 samples, and at 16000 Hz it gives 960.
     */
    private static final int PCM_FRAME_SIZE = SAMPLE_RATE * FRAME_MS / 1000; // 每帧采样数（单声道）

    // ---------------------- 编码器接口 ----------------------
    public static OpusEncoder createEncoder() throws OpusException {
        return new OpusEncoder(SAMPLE_RATE, CHANNELS, OpusApplication.OPUS_APPLICATION_VOIP);
    }

    /**
     * 编码：接收本地 PCM 16-bit 小端字节流，返回 Opus 帧
     */
    public static byte[] encode(OpusEncoder encoder, byte[] pcmBytes) throws OpusException {
        // A trailing odd byte is ignored. For example, 5 bytes become 2 samples.
        int samples = pcmBytes.length / 2; // short 数量
        short[] pcmShort = new short[samples];
        for (int i = 0; i < samples; i++) {
            // The low byte is masked to 0–255 so its sign bit cannot spill into the high half. The
            // high byte keeps its sign, so bytes 0x34, 0xF2 become (short)0xF234, which is a
            // negative sample.
            int lo = pcmBytes[2 * i] & 0xFF;
            int hi = pcmBytes[2 * i + 1];
            pcmShort[i] = (short)((hi << 8) | lo);
        }
        // Opus 编码输出缓冲最大 1276 字节
        byte[] out = new byte[1276];
        // All of the converted samples are passed as one frame. The encoder writes into the
        // 1276-byte buffer and returns how many bytes it used.
        int encodedLen = encoder.encode(pcmShort, 0, samples, out, 0, out.length);
        if (encodedLen <= 0) {
            throw new OpusException("编码失败");
        }
        // The packet is copied into an exactly sized array, so callers can use frame.length as the
        // packet length.
        byte[] frame = new byte[encodedLen];
        System.arraycopy(out, 0, frame, 0, encodedLen);
        return frame;
    }

    // ---------------------- 解码器接口 ----------------------
    public static OpusDecoder createDecoder() throws OpusException {
        return new OpusDecoder(SAMPLE_RATE, CHANNELS);
    }

    /**
     * 解码：接收 Opus 帧，返回 PCM 16-bit 小端字节流
     */
    public static byte[] decode(OpusDecoder decoder, byte[] opusFrame) throws OpusException {
        // The output is capped at one 60 ms frame of PCM_FRAME_SIZE samples. The false argument
        // means the frame is decoded normally, without forward error correction.
        int maxFrames = PCM_FRAME_SIZE;
        byte[] pcmBytes = new byte[maxFrames * 2];
        short[] pcmShort = new short[maxFrames];
        int samplesDecoded = decoder.decode(opusFrame, 0, opusFrame.length, pcmShort, 0, maxFrames, false);
        if (samplesDecoded <= 0) {
            throw new OpusException("解码失败");
        }
        // 将 short[] 转为小端字节流
        for (int i = 0; i < samplesDecoded; i++) {
            short v = pcmShort[i];
            pcmBytes[2 * i] = (byte)(v & 0xFF);
            pcmBytes[2 * i + 1] = (byte)((v >> 8) & 0xFF);
        }
        // Only the bytes for decoded samples are returned. For example, 960 samples give 1920
        // bytes.
        byte[] out = new byte[samplesDecoded * 2];
        System.arraycopy(pcmBytes, 0, out, 0, out.length);
        return out;
    }
}
