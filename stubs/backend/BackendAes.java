// Stand-in for the dispatch backend's cipher: the server side of the app's com.melvelin.utils.Util_AES.
// Same scheme as the app: AES-128 "AES/CBC/PKCS5Padding", key = the 16 ASCII bytes "mv-callcar-aes16",
// IV = the 16 ASCII bytes "mv-callcar-iv-16"; text is UTF-8, cipher text is standard Base64 with "=" padding
// and no line breaks. The header/message token encryptionToken is encode(Unix time in seconds).

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class BackendAes {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY = "mv-callcar-aes16";
    private static final String IV = "mv-callcar-iv-16";

    private BackendAes() {
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode,
                new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII)));
        return cipher;
    }

    static String encode(String text) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns null when the text is not a cipher text of this scheme. */
    static String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
