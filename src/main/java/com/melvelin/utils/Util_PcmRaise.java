/*
 * Amplifies 16-bit PCM audio in place. The byte version reads little-endian samples, scales them
 * and soft-limits them through a rational tanh approximation, so peaks saturate smoothly toward
 * full scale. The short version scales linearly and hard-clips to the 16-bit range.
 */
package com.melvelin.utils;

public class Util_PcmRaise {
    // PCM 采样范围 (-32768 到 32767)
    private static final int PCM_MAX = Short.MAX_VALUE;  // 32767
    private static final int PCM_MIN = Short.MIN_VALUE;  // -32768

    public static void raisePcmByte(byte[] pcmDataByte, float amplificationFactor) {
        int pcmlen = pcmDataByte.length;
        // A gain of 1 leaves the data untouched; the tanh path would otherwise reshape samples
        // even without any gain.
        if (amplificationFactor == 1.0f) {
            return;  // 增益为1时直接返回
        }

        int startIndex = 0;

        // 预计算缩放系数
        final float threshold = amplificationFactor / 24576.0f;

        int i = startIndex;
        // Reads bytes in pairs, so the array length must be even or the second read of the last
        // pair goes past the end.
        while (i < pcmlen) {
            // 构建16位有符号样本 (小端序)
            short sample = (short) ((pcmDataByte[i] & 0xFF) | (pcmDataByte[i + 1] & 0xFF) << 8);
            // Example: with gain 2, sample 12288 gives 1.0, fastTanh returns 28/36 ≈ 0.778, and
            // the result is round(0.778 × 32767) = 25485.
            float normalized = sample * threshold;


            //快速tanh实现
            float nTanh = fastTanh(normalized);
            int raisedSample =   Math.round(nTanh  * 32767f);


            // 按小端序写回
            byte[] bequipLevel = shortToBytes((short) raisedSample);
            // shortToBytes returns the high byte first, so storing element 1 and then element 0
            // writes the sample back low byte first.
            pcmDataByte[i] = bequipLevel[1];
            pcmDataByte[i + 1] = bequipLevel[0];

            // 索引递增
            i += 2;


        }


    }


    public static void raisePcmShort(short[] pcmDataShort, float amplificationFactor) {
        if (amplificationFactor == 1.0f) {
            return;  // 增益为1时直接返回
        }

        //线性放大并硬截幅
        final int shortLen = pcmDataShort.length;
        int shortIndx=0;
        while (shortIndx< shortLen) {
            // Truncates toward zero after scaling, then clamps; for example, 20000 at gain 2 gives
            // 40000, which is stored as 32767.
            int raisedSample = (int) (pcmDataShort[shortIndx] * amplificationFactor);

            if (raisedSample > PCM_MAX) {
                raisedSample = PCM_MAX;
            } else if (raisedSample < PCM_MIN) {
                raisedSample = PCM_MIN;
            }
            pcmDataShort[shortIndx] = (short) raisedSample;
            // 索引递增
            shortIndx++;


        }


    }

    private static float fastTanh(float x) {
        final float x2 = x * x;

        // 限制范围防止极端值
        if (x > 3f) {
            return 1.0f;
        }
        if (x < -3f) {
            return -1.0f;
        }

        // 有理多项式逼近 (Pade逼近)
        return x * (27 + x2) / (27 + 9 * x2);

    }


    // 16位有符号 PCM 转字节数组 (大端序)
    private static byte[] shortToBytes(short value) {
        return new byte[]{
                (byte) ((value >> 8) & 0xFF),  // MSB (高字节)
                (byte) (value & 0xFF)          // LSB (低字节)
        };
    }


    // 两字节转16位有符号短整型 (大端序)
    private static short bytesToShort(byte[] bytes, int offset) {
        // 大端序：高字节在前
        return (short) ((bytes[offset + 0] & 0xFF) << 8 |   // MSB (高字节)
                (bytes[offset + 1] & 0xFF));            // LSB (低字节)
    }



}
