/* AudioEncoder's native side: ffmpeg's encoders behind init, encode and close. */
#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include "com_galdalio_broadcaster_AudioEncoder.h"

typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVPacket *packet;
    int held; /* samples of a partial frame kept for the next call */
} Encoder;

static jfieldID privDataField(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "privData", "J");
}

static void freeEncoder(Encoder *e) {
    avcodec_free_context(&e->ctx);
    av_frame_free(&e->frame);
    av_packet_free(&e->packet);
    av_free(e);
}

JNIEXPORT void JNICALL Java_com_galdalio_broadcaster_AudioEncoder_init(JNIEnv *env, jobject self,
        jint inputFormat, jint sampleRate) {
    const AVCodec *codec = inputFormat == com_galdalio_broadcaster_AudioEncoder_Nellymoser
        ? avcodec_find_encoder(AV_CODEC_ID_NELLYMOSER) : NULL;
    if (codec == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
            "unknown codec");
        return;
    }
    Encoder *e = av_mallocz(sizeof(Encoder));
    e->ctx = avcodec_alloc_context3(codec);
    e->ctx->sample_fmt = AV_SAMPLE_FMT_FLT;
    e->ctx->sample_rate = sampleRate;
    av_channel_layout_default(&e->ctx->ch_layout, 1);
    if (avcodec_open2(e->ctx, codec, NULL) < 0) {
        freeEncoder(e);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
            "the encoder refuses this sample rate");
        return;
    }
    e->frame = av_frame_alloc();
    e->frame->format = e->ctx->sample_fmt;
    e->frame->nb_samples = e->ctx->frame_size;
    av_channel_layout_copy(&e->frame->ch_layout, &e->ctx->ch_layout);
    av_frame_get_buffer(e->frame, 0);
    e->packet = av_packet_alloc();
    (*env)->SetLongField(env, self, privDataField(env, self), (jlong) (intptr_t) e);
}

JNIEXPORT jint JNICALL Java_com_galdalio_broadcaster_AudioEncoder_encode(JNIEnv *env, jobject self,
        jbyteArray pcm, jint byteOffset, jint length, jbyteArray ans) {
    Encoder *e = (Encoder *) (intptr_t) (*env)->GetLongField(env, self, privDataField(env, self));
    if (e == NULL) {
        return 0;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, pcm, NULL);
    jsize capacity = (*env)->GetArrayLength(env, ans);
    const int16_t *samples = (const int16_t *) (in + byteOffset);
    int written = 0;
    for (int i = 0; i < length / 2; i++) {
        if (e->held == 0) {
            av_frame_make_writable(e->frame); /* the encoder may still hold the last frame */
        }
        ((float *) e->frame->data[0])[e->held++] = samples[i] / 32768.0f;
        if (e->held < e->ctx->frame_size) {
            continue;
        }
        e->held = 0;
        if (avcodec_send_frame(e->ctx, e->frame) < 0) {
            break;
        }
        while (avcodec_receive_packet(e->ctx, e->packet) == 0) {
            if (written + e->packet->size <= capacity) {
                (*env)->SetByteArrayRegion(env, ans, written, e->packet->size,
                    (const jbyte *) e->packet->data);
                written += e->packet->size;
            }
            av_packet_unref(e->packet);
        }
    }
    (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
    return written;
}

JNIEXPORT void JNICALL Java_com_galdalio_broadcaster_AudioEncoder_close(JNIEnv *env, jobject self) {
    jfieldID field = privDataField(env, self);
    Encoder *e = (Encoder *) (intptr_t) (*env)->GetLongField(env, self, field);
    if (e != NULL) {
        freeEncoder(e);
        (*env)->SetLongField(env, self, field, 0);
    }
}
