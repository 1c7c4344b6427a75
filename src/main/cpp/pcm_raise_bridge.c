/*
 * native-lib: JNI side of com.system.jni.pcm.PcmRaiseBridge. Raises the volume of 16-bit PCM in
 * place, by the same rules as com.melvelin.utils.Util_PcmRaise:
 *  - raisePcmByte: little-endian bytes, soft clip y = tanh(s * gain / 24576) * 32767, with tanh
 *    taken from the Pade form x(27 + x^2) / (27 + 9x^2), which reaches 1 at |x| = 3 and is held
 *    at +-1 beyond that;
 *  - raisePcmShort: linear gain, truncated toward zero, hard-clipped to the 16-bit range.
 * A gain of exactly 1 leaves the data untouched.
 */
#include <jni.h>
#include <math.h>

static float pade_tanh(float x) {
    float x2 = x * x;
    if (x >= 3.0f) {
        return 1.0f;
    }
    if (x <= -3.0f) {
        return -1.0f;
    }
    return x * (27 + x2) / (27 + 9 * x2);
}

static int clamp16(int v) {
    if (v > 32767) {
        return 32767;
    }
    if (v < -32768) {
        return -32768;
    }
    return v;
}

JNIEXPORT void JNICALL
Java_com_system_jni_pcm_PcmRaiseBridge_raisePcmShort(JNIEnv *env, jclass clazz,
                                                     jshortArray data, jfloat gain) {
    jsize len, i;
    jshort *samples;
    (void) clazz;
    if (data == NULL || gain == 1.0f) {
        return;
    }
    len = (*env)->GetArrayLength(env, data);
    samples = (*env)->GetShortArrayElements(env, data, NULL);
    if (samples == NULL) {
        return;
    }
    for (i = 0; i < len; i++) {
        float v = samples[i] * gain;
        int raised;
        if (v >= 32767.0f) {
            raised = 32767;
        } else if (v <= -32768.0f) {
            raised = -32768;
        } else {
            raised = (int) v;
        }
        samples[i] = (jshort) raised;
    }
    (*env)->ReleaseShortArrayElements(env, data, samples, 0);
}

JNIEXPORT void JNICALL
Java_com_system_jni_pcm_PcmRaiseBridge_raisePcmByte(JNIEnv *env, jclass clazz,
                                                    jbyteArray data, jfloat gain) {
    jsize len, i;
    jbyte *bytes;
    float scale;
    (void) clazz;
    if (data == NULL || gain == 1.0f) {
        return;
    }
    len = (*env)->GetArrayLength(env, data) & ~1;
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) {
        return;
    }
    scale = gain / 24576.0f;
    for (i = 0; i < len; i += 2) {
        short s = (short) (((unsigned char) bytes[i]) | (((unsigned char) bytes[i + 1]) << 8));
        float y = pade_tanh(s * scale);
        int raised = clamp16((int) floorf(y * 32767.0f + 0.5f));
        bytes[i] = (jbyte) (raised & 0xFF);
        bytes[i + 1] = (jbyte) ((raised >> 8) & 0xFF);
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, 0);
}
