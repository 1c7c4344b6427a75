/*
 * native-lib: stand-in for the RNNoise denoiser behind com.system.jni.rnn.RNNoise. RNNoise itself
 * is not available here, so this is a plain pass-through: nativeProcessShort copies the input
 * frame to the output unchanged. It keeps the JNI symbols and the handle rules (non-zero on
 * create, freed on destroy).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    int unused;
} PassThrough;

JNIEXPORT jlong JNICALL
Java_com_system_jni_rnn_RNNoise_nativeCreate(JNIEnv *env, jclass clazz) {
    (void) env;
    (void) clazz;
    return (jlong) (intptr_t) calloc(1, sizeof(PassThrough));
}

JNIEXPORT void JNICALL
Java_com_system_jni_rnn_RNNoise_nativeDestroy(JNIEnv *env, jclass clazz, jlong handle) {
    (void) env;
    (void) clazz;
    free((void *) (intptr_t) handle);
}

JNIEXPORT void JNICALL
Java_com_system_jni_rnn_RNNoise_nativeProcessShort(JNIEnv *env, jclass clazz, jlong handle,
                                                   jshortArray input, jshortArray output,
                                                   jint frame_samples) {
    jsize n = frame_samples;
    jshort *samples;
    (void) clazz;
    if (handle == 0 || input == NULL || output == NULL || n <= 0) {
        return;
    }
    if ((*env)->GetArrayLength(env, input) < n) {
        n = (*env)->GetArrayLength(env, input);
    }
    if ((*env)->GetArrayLength(env, output) < n) {
        n = (*env)->GetArrayLength(env, output);
    }
    samples = (*env)->GetShortArrayElements(env, input, NULL);
    if (samples == NULL) {
        return;
    }
    (*env)->SetShortArrayRegion(env, output, 0, n, samples);
    (*env)->ReleaseShortArrayElements(env, input, samples, JNI_ABORT);
}
