/* Stand-in for the app's native MP3 encoder library behind LameWrapper: JNI over Debian's libmp3lame. */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>

static lame_t lame;

JNIEXPORT void JNICALL Java_com_quatevio_android_udm_LameWrapper_initEncoder(JNIEnv *env, jclass cls,
        jint channels, jint bitrate, jint mode, jint quality, jint framesize) {
    if (lame) lame_close(lame);
    lame = lame_init();
    lame_set_num_channels(lame, channels);
    lame_set_in_samplerate(lame, 16000); /* the app records 16 kHz PCM */
    lame_set_brate(lame, bitrate);
    lame_set_mode(lame, mode);
    lame_set_quality(lame, quality);
    lame_init_params(lame);
}

JNIEXPORT void JNICALL Java_com_quatevio_android_udm_LameWrapper_destroyEncoder(JNIEnv *env, jclass cls) {
    if (lame) lame_close(lame);
    lame = NULL;
}

/* Encodes a raw 16-bit little-endian PCM file to MP3; returns 0, or -1 when a file can't be opened. */
JNIEXPORT jint JNICALL Java_com_quatevio_android_udm_LameWrapper_encodeFile(JNIEnv *env, jclass cls,
        jstring source, jstring target) {
    if (!lame) Java_com_quatevio_android_udm_LameWrapper_initEncoder(env, cls, 1, 32, MONO, 5, 0);
    const char *in_path = (*env)->GetStringUTFChars(env, source, NULL);
    const char *out_path = (*env)->GetStringUTFChars(env, target, NULL);
    FILE *in = fopen(in_path, "rb"), *out = fopen(out_path, "wb");
    (*env)->ReleaseStringUTFChars(env, source, in_path);
    (*env)->ReleaseStringUTFChars(env, target, out_path);
    if (!in || !out) {
        if (in) fclose(in);
        if (out) fclose(out);
        return -1;
    }
    short pcm[8192];
    unsigned char mp3[8192 * 5 / 4 + 7200];
    size_t n;
    int written;
    while ((n = fread(pcm, sizeof(short), 8192, in)) > 0) {
        written = lame_encode_buffer(lame, pcm, pcm, (int) n, mp3, sizeof(mp3));
        fwrite(mp3, 1, written, out);
    }
    written = lame_encode_flush(lame, mp3, sizeof(mp3));
    fwrite(mp3, 1, written, out);
    fclose(in);
    fclose(out);
    return 0;
}
