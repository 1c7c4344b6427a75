/*
 * native-lib: JNI side of com.system.jni.opus.OpusBridge, on libopus.
 *
 * A handle is the address of a struct holding the libopus state and its channel count; 0 means
 * "no handle". PCM on the Java side is 16-bit little-endian bytes.
 *
 * The service may destroy a decoder while its playback thread is still decoding, so every call
 * takes one lock and checks the handle against the list of live handles before using it.
 */
#include <jni.h>
#include <opus/opus.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>

#define MAX_PACKET_BYTES 4000

typedef struct OpusHandle {
    OpusEncoder *enc;
    OpusDecoder *dec;
    int channels;
    struct OpusHandle *next;
} OpusHandle;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static OpusHandle *g_live = NULL;

/* Caller holds g_lock. Returns the handle if it is live, else NULL. */
static OpusHandle *find_live(jlong handle) {
    OpusHandle *h;
    for (h = g_live; h != NULL; h = h->next) {
        if ((jlong) (intptr_t) h == handle) {
            return h;
        }
    }
    return NULL;
}

static jlong add_live(OpusEncoder *enc, OpusDecoder *dec, int channels) {
    OpusHandle *h = (OpusHandle *) calloc(1, sizeof(OpusHandle));
    if (h == NULL) {
        return 0;
    }
    h->enc = enc;
    h->dec = dec;
    h->channels = channels;
    pthread_mutex_lock(&g_lock);
    h->next = g_live;
    g_live = h;
    pthread_mutex_unlock(&g_lock);
    return (jlong) (intptr_t) h;
}

/* Unlinks the handle and returns it, or NULL if it is not live. */
static OpusHandle *remove_live(jlong handle) {
    OpusHandle **link;
    OpusHandle *h = NULL;
    pthread_mutex_lock(&g_lock);
    for (link = &g_live; *link != NULL; link = &(*link)->next) {
        if ((jlong) (intptr_t) *link == handle) {
            h = *link;
            *link = h->next;
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return h;
}

JNIEXPORT jlong JNICALL
Java_com_system_jni_opus_OpusBridge_nativeCreateEncoder(JNIEnv *env, jclass clazz,
                                                        jint sampleRate, jint channels, jint application) {
    int err = OPUS_OK;
    OpusEncoder *enc = opus_encoder_create(sampleRate, channels, application, &err);
    jlong handle;
    (void) env;
    (void) clazz;
    if (err != OPUS_OK || enc == NULL) {
        return 0;
    }
    handle = add_live(enc, NULL, channels);
    if (handle == 0) {
        opus_encoder_destroy(enc);
    }
    return handle;
}

JNIEXPORT jbyteArray JNICALL
Java_com_system_jni_opus_OpusBridge_nativeEncode(JNIEnv *env, jclass clazz,
                                                 jlong handle, jbyteArray pcmData, jint frameSize) {
    OpusHandle *h;
    jbyteArray result = NULL;
    jsize len;
    jbyte *bytes;
    opus_int16 *pcm;
    unsigned char packet[MAX_PACKET_BYTES];
    int samples, i, n;
    (void) clazz;

    if (pcmData == NULL || frameSize <= 0) {
        return NULL;
    }
    pthread_mutex_lock(&g_lock);
    h = find_live(handle);
    if (h == NULL || h->enc == NULL) {
        pthread_mutex_unlock(&g_lock);
        return NULL;
    }
    samples = frameSize * h->channels;
    len = (*env)->GetArrayLength(env, pcmData);
    if (len < samples * 2) {
        pthread_mutex_unlock(&g_lock);
        return NULL;
    }
    pcm = (opus_int16 *) malloc(sizeof(opus_int16) * samples);
    bytes = (*env)->GetByteArrayElements(env, pcmData, NULL);
    if (pcm == NULL || bytes == NULL) {
        free(pcm);
        if (bytes != NULL) {
            (*env)->ReleaseByteArrayElements(env, pcmData, bytes, JNI_ABORT);
        }
        pthread_mutex_unlock(&g_lock);
        return NULL;
    }
    for (i = 0; i < samples; i++) {
        pcm[i] = (opus_int16) (((uint8_t) bytes[2 * i]) | (((uint8_t) bytes[2 * i + 1]) << 8));
    }
    (*env)->ReleaseByteArrayElements(env, pcmData, bytes, JNI_ABORT);

    n = opus_encode(h->enc, pcm, frameSize, packet, MAX_PACKET_BYTES);
    pthread_mutex_unlock(&g_lock);
    free(pcm);
    if (n > 0) {
        result = (*env)->NewByteArray(env, n);
        if (result != NULL) {
            (*env)->SetByteArrayRegion(env, result, 0, n, (const jbyte *) packet);
        }
    }
    return result;
}

JNIEXPORT void JNICALL
Java_com_system_jni_opus_OpusBridge_nativeDestroyEncoder(JNIEnv *env, jclass clazz, jlong handle) {
    OpusHandle *h = remove_live(handle);
    (void) env;
    (void) clazz;
    if (h != NULL) {
        if (h->enc != NULL) {
            opus_encoder_destroy(h->enc);
        }
        free(h);
    }
}

JNIEXPORT jlong JNICALL
Java_com_system_jni_opus_OpusBridge_nativeCreateDecoder(JNIEnv *env, jclass clazz,
                                                        jint sampleRate, jint channels) {
    int err = OPUS_OK;
    OpusDecoder *dec = opus_decoder_create(sampleRate, channels, &err);
    jlong handle;
    (void) env;
    (void) clazz;
    if (err != OPUS_OK || dec == NULL) {
        return 0;
    }
    handle = add_live(NULL, dec, channels);
    if (handle == 0) {
        opus_decoder_destroy(dec);
    }
    return handle;
}

JNIEXPORT jbyteArray JNICALL
Java_com_system_jni_opus_OpusBridge_nativeDecode(JNIEnv *env, jclass clazz,
                                                 jlong handle, jbyteArray opusData, jint frameSize) {
    OpusHandle *h;
    jbyteArray result = NULL;
    jsize len;
    jbyte *packet;
    opus_int16 *pcm;
    jbyte *out;
    int n, total, i;
    (void) clazz;

    if (opusData == NULL || frameSize <= 0) {
        return NULL;
    }
    len = (*env)->GetArrayLength(env, opusData);
    if (len <= 0) {
        return NULL;
    }
    pthread_mutex_lock(&g_lock);
    h = find_live(handle);
    if (h == NULL || h->dec == NULL) {
        pthread_mutex_unlock(&g_lock);
        return NULL;
    }
    pcm = (opus_int16 *) malloc(sizeof(opus_int16) * frameSize * h->channels);
    packet = (*env)->GetByteArrayElements(env, opusData, NULL);
    if (pcm == NULL || packet == NULL) {
        free(pcm);
        if (packet != NULL) {
            (*env)->ReleaseByteArrayElements(env, opusData, packet, JNI_ABORT);
        }
        pthread_mutex_unlock(&g_lock);
        return NULL;
    }
    n = opus_decode(h->dec, (const unsigned char *) packet, len, pcm, frameSize, 0);
    total = n > 0 ? n * h->channels : 0;
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseByteArrayElements(env, opusData, packet, JNI_ABORT);

    if (total > 0) {
        out = (jbyte *) malloc((size_t) total * 2);
        if (out != NULL) {
            for (i = 0; i < total; i++) {
                out[2 * i] = (jbyte) (pcm[i] & 0xFF);
                out[2 * i + 1] = (jbyte) ((pcm[i] >> 8) & 0xFF);
            }
            result = (*env)->NewByteArray(env, total * 2);
            if (result != NULL) {
                (*env)->SetByteArrayRegion(env, result, 0, total * 2, out);
            }
            free(out);
        }
    }
    free(pcm);
    return result;
}

JNIEXPORT void JNICALL
Java_com_system_jni_opus_OpusBridge_nativeDestroyDecoder(JNIEnv *env, jclass clazz, jlong handle) {
    OpusHandle *h = remove_live(handle);
    (void) env;
    (void) clazz;
    if (h != NULL) {
        if (h->dec != NULL) {
            opus_decoder_destroy(h->dec);
        }
        free(h);
    }
}
