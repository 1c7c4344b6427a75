/*
 * Converts byte arrays to and from standard Base64 text and two-digit hexadecimal text. Every
 * method passes a null input straight through as null and reports malformed text as an
 * IllegalArgumentException.
 */
package com.melvelin.utils;

import java.util.Base64;

/**
 * 二进制字符串转换工具类
 * 支持 Base64 和十六进制字符串与字节数组之间的转换
 */
public final class Util_BinaryString {

    // 私有构造函数，禁止实例化
    private Util_BinaryString() {}

    /**
     * 将字节数组转换为 Base64 字符串 (标准编码)
     * @param bytes 字节数组
     * @return Base64字符串，若输入为null则返回null
     */
    public static String toBase64String(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Uses the basic java.util.Base64 alphabet with padding and no line breaks, so the text
        // round-trips through fromBase64String.
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * 将 Base64 字符串转换为字节数组
     * @param base64Str Base64字符串
     * @return 字节数组，若输入为null则返回null
     * @throws IllegalArgumentException 若字符串不是有效的Base64格式
     */
    public static byte[] fromBase64String(String base64Str) {
        if (base64Str == null) {
            return null;
        }
        try {
            return Base64.getDecoder().decode(base64Str);
        } catch (IllegalArgumentException e) {
            // Rewraps the decoder's exception so callers see one message, while the original cause
            // stays attached.
            throw new IllegalArgumentException("无效的 Base64 字符串", e);
        }
    }

    /**
     * 将字节数组转换为十六进制字符串
     * @param bytes 字节数组
     * @return 小写十六进制字符串，若输入为null则返回null
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Each byte gives exactly two characters, so the builder is presized to the final length.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // 转为无符号整数，再转为两位小写十六进制
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 将十六进制字符串转换为字节数组
     * @param hexStr 十六进制字符串
     * @return 字节数组，若输入为null则返回null
     * @throws IllegalArgumentException 若字符串不是有效的十六进制格式
     */
    public static byte[] fromHexString(String hexStr) {
        if (hexStr == null) {
            return null;
        }
        int len = hexStr.length();
        // An odd length would leave half a byte at the end, so "abc" is rejected before any
        // parsing starts.
        if ((len & 0x1) != 0) {
            throw new IllegalArgumentException("十六进制字符串长度必须是偶数");
        }

        byte[] result = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            String hex = hexStr.substring(i, i + 2);
            try {
                // Each pair parses to 0..255 and the cast keeps the low eight bits, so "ff" is
                // stored as the signed byte -1.
                result[i / 2] = (byte) Integer.parseInt(hex, 16);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("十六进制字符串包含非法字符: " + hex, e);
            }
        }
        return result;
    }
}
