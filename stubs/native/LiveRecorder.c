/*
 * Stand-in for libLiveRecorder.so, the maker's native encoder and pusher behind
 * com.rd.recorder.Recorder. It encodes nothing: a local target gets the raw PCM it is given,
 * an rtmp:/rtsp: target is accepted without a connection, frames are dropped.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FN(name) Java_com_rd_recorder_Recorder_##name
#define MAX_RECS 16

typedef struct {
    FILE *file;              /* NULL for a URL */
} Rec;

/* handle n is recs[n - 1]; one lock for the table and every record */
static Rec *recs[MAX_RECS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Rec *rec_of(jlong handle) {
    return handle >= 1 && handle <= MAX_RECS ? recs[handle - 1] : NULL;
}

static int file_exists(JNIEnv *env, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = access(p, F_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

JNIEXPORT jint JNICALL FN(apiRDVideoEncypt)(JNIEnv *env, jclass cls, jstring path) {
    return file_exists(env, path) ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(apiIsRDEncyptVideo)(JNIEnv *env, jclass cls, jstring path) {
    return file_exists(env, path) ? 0 : -1;
}

/* Returns a handle > 0, -3 when the file can't be opened, -4 with no free slot. */
JNIEXPORT jlong JNICALL FN(start)(JNIEnv *env, jclass cls, jstring target, jint width, jint height,
                                  jint frameRate, jint bitRate, jint audioBitRate, jint sampleRate,
                                  jint channels, jint uploadTimeoutMicros) {
    const char *t = (*env)->GetStringUTFChars(env, target, NULL);
    int url = strncmp(t, "rtmp:", 5) == 0 || strncmp(t, "rtsp:", 5) == 0;
    FILE *f = url ? NULL : fopen(t, "wb");
    (*env)->ReleaseStringUTFChars(env, target, t);
    if (!url && f == NULL)
        return -3;
    jlong handle = -4;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_RECS; i++) {
        if (recs[i] == NULL) {
            recs[i] = calloc(1, sizeof(Rec));
            recs[i]->file = f;
            handle = i + 1;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    if (handle < 0 && f != NULL)
        fclose(f);
    return handle;
}

JNIEXPORT jint JNICALL FN(writeVideo)(JNIEnv *env, jclass cls, jlong handle, jint textureId,
                                      jbyteArray nv21, jlong ptsMillis) {
    int ret = -1;
    pthread_mutex_lock(&lock);
    Rec *r = rec_of(handle);
    if (r != NULL)
        ret = 0;
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL FN(writeAudio)(JNIEnv *env, jclass cls, jlong handle, jbyteArray pcm, jint length) {
    int ret = -1;
    pthread_mutex_lock(&lock);
    Rec *r = rec_of(handle);
    if (r != NULL) {
        ret = 0;
        if (r->file != NULL) {
            jbyte *b = (*env)->GetByteArrayElements(env, pcm, NULL);
            if (fwrite(b, 1, length, r->file) != (size_t) length)
                ret = -2;
            (*env)->ReleaseByteArrayElements(env, pcm, b, JNI_ABORT);
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL FN(stop)(JNIEnv *env, jclass cls, jlong handle) {
    int ret = -1;
    pthread_mutex_lock(&lock);
    Rec *r = rec_of(handle);
    if (r != NULL) {
        if (r->file != NULL)
            fclose(r->file);
        ret = 0;
        free(r);
        recs[handle - 1] = NULL;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}
