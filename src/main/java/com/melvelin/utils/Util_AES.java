package com.melvelin.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Scheme (the server side must use the same):
 * AES-128, "AES/CBC/PKCS5Padding", key = the 16 ASCII bytes of KEY, IV = the 16 ASCII bytes of IV.
 * encode: UTF-8 bytes of the text -> encrypt -> standard Base64 (RFC 4648 alphabet, "=" padding,
 * no line breaks). decode: the reverse.
 * getHeaderEncryptionToken: encode(the current Unix time in seconds, as decimal text).
 */
public class Util_AES {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY = "mv-callcar-aes16";
    private static final String IV = "mv-callcar-iv-16";

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode,
                new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII)));
        return cipher;
    }

    public static String encode(String text) {
        try {
            byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decode(String text) {
        try {
            byte[] bytes = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getHeaderEncryptionToken() {
        return encode(String.valueOf(System.currentTimeMillis() / 1000));
    }
}
