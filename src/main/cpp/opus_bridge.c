/*
 * native-lib: JNI side of com.system.jni.opus.OpusBridge, on libopus.
 *
 * A handle is the address of a struct holding the libopus state and its channel count; 0 means
 * "no handle". PCM on the Java side is 16-bit little-endian bytes.
 */
#include <jni.h>
#include <opus/opus.h>
#include <stdint.h>
#include <stdlib.h>

#define MAX_PACKET_BYTES 4000

typedef struct {
    OpusEncoder *enc;
    OpusDecoder *dec;
    int channels;
} OpusHandle;

static jlong new_handle(OpusEncoder *enc, OpusDecoder *dec, int channels) {
    OpusHandle *h = (OpusHandle *) calloc(1, sizeof(OpusHandle));
    if (h == NULL) {
        return 0;
    }
    h->enc = enc;
    h->dec = dec;
    h->channels = channels;
    return (jlong) (intptr_t) h;
}

JNIEXPORT jlong JNICALL
Java_com_system_jni_opus_OpusBridge_nativeCreateEncoder(JNIEnv *env, jclass clazz,
                                                        jint sampleRate, jint channels, jint application) {
    int err = OPUS_OK;
    OpusEncoder *enc = opus_encoder_create(sampleRate, channels, application, &err);
    (void) env;
    (void) clazz;
    return err == OPUS_OK && enc != NULL ? new_handle(enc, NULL, channels) : 0;
}

JNIEXPORT jbyteArray JNICALL
Java_com_system_jni_opus_OpusBridge_nativeEncode(JNIEnv *env, jclass clazz,
                                                 jlong handle, jbyteArray pcmData, jint frameSize) {
    OpusHandle *h = (OpusHandle *) (intptr_t) handle;
    jbyteArray result = NULL;
    unsigned char packet[MAX_PACKET_BYTES];
    opus_int16 *pcm;
    jbyte *bytes;
    int samples, i, n;
    (void) clazz;

    if (h == NULL || h->enc == NULL || pcmData == NULL || frameSize <= 0) {
        return NULL;
    }
    samples = frameSize * h->channels;
    if ((*env)->GetArrayLength(env, pcmData) < samples * 2) {
        return NULL;
    }
    pcm = (opus_int16 *) malloc(sizeof(opus_int16) * samples);
    bytes = (*env)->GetByteArrayElements(env, pcmData, NULL);
    for (i = 0; i < samples; i++) {
        pcm[i] = (opus_int16) (((uint8_t) bytes[2 * i]) | (((uint8_t) bytes[2 * i + 1]) << 8));
    }
    (*env)->ReleaseByteArrayElements(env, pcmData, bytes, JNI_ABORT);
    n = opus_encode(h->enc, pcm, frameSize, packet, MAX_PACKET_BYTES);
    free(pcm);
    if (n > 0) {
        result = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, result, 0, n, (const jbyte *) packet);
    }
    return result;
}

JNIEXPORT void JNICALL
Java_com_system_jni_opus_OpusBridge_nativeDestroyEncoder(JNIEnv *env, jclass clazz, jlong handle) {
    OpusHandle *h = (OpusHandle *) (intptr_t) handle;
    (void) env;
    (void) clazz;
    if (h != NULL) {
        opus_encoder_destroy(h->enc);
        free(h);
    }
}

JNIEXPORT jlong JNICALL
Java_com_system_jni_opus_OpusBridge_nativeCreateDecoder(JNIEnv *env, jclass clazz,
                                                        jint sampleRate, jint channels) {
    int err = OPUS_OK;
    OpusDecoder *dec = opus_decoder_create(sampleRate, channels, &err);
    (void) env;
    (void) clazz;
    return err == OPUS_OK && dec != NULL ? new_handle(NULL, dec, channels) : 0;
}

JNIEXPORT jbyteArray JNICALL
Java_com_system_jni_opus_OpusBridge_nativeDecode(JNIEnv *env, jclass clazz,
                                                 jlong handle, jbyteArray opusData, jint frameSize) {
    OpusHandle *h = (OpusHandle *) (intptr_t) handle;
    jbyteArray result = NULL;
    opus_int16 *pcm;
    jbyte *packet, *out;
    jsize len;
    int n, total, i;
    (void) clazz;

    if (h == NULL || h->dec == NULL || opusData == NULL || frameSize <= 0) {
        return NULL;
    }
    len = (*env)->GetArrayLength(env, opusData);
    pcm = (opus_int16 *) malloc(sizeof(opus_int16) * frameSize * h->channels);
    packet = (*env)->GetByteArrayElements(env, opusData, NULL);
    n = opus_decode(h->dec, (const unsigned char *) packet, len, pcm, frameSize, 0);
    (*env)->ReleaseByteArrayElements(env, opusData, packet, JNI_ABORT);
    total = n > 0 ? n * h->channels : 0;
    if (total > 0) {
        out = (jbyte *) malloc((size_t) total * 2);
        for (i = 0; i < total; i++) {
            out[2 * i] = (jbyte) (pcm[i] & 0xFF);
            out[2 * i + 1] = (jbyte) ((pcm[i] >> 8) & 0xFF);
        }
        result = (*env)->NewByteArray(env, total * 2);
        (*env)->SetByteArrayRegion(env, result, 0, total * 2, out);
        free(out);
    }
    free(pcm);
    return result;
}

JNIEXPORT void JNICALL
Java_com_system_jni_opus_OpusBridge_nativeDestroyDecoder(JNIEnv *env, jclass clazz, jlong handle) {
    OpusHandle *h = (OpusHandle *) (intptr_t) handle;
    (void) env;
    (void) clazz;
    if (h != NULL) {
        opus_decoder_destroy(h->dec);
        free(h);
    }
}
