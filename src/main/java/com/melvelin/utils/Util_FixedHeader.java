package com.melvelin.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Util_FixedHeader {
    /**
     * 生成固定长度的字节数组头部
     * @param content 输入字符串
     * @param length 固定长度
     * @return 长度为指定值的byte[]
     */
    public static byte[] getFixedHeader(String content, int length) {
        // 1. 将字符串转为字节数组
        byte[] stringBytes = content.getBytes(StandardCharsets.UTF_8);

        // 2. 检查字符串长度
        if (stringBytes.length >= length) {
            return Arrays.copyOf(stringBytes, length);
        }

        // 3. 创建固定长度数组
        byte[] result = Arrays.copyOf(stringBytes, length);

        // 4. 填充空余空间（使用 '*' 字符）
        Arrays.fill(result, stringBytes.length, length, (byte) 0x2A);

        return result;
    }

}
