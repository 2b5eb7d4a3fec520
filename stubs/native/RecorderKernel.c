/*
 * Stand-in for libRecorderKernel.so, the maker's native renderer behind the native methods of
 * com.rd.recorder.GL2Renderer. It draws nothing: a texture id above 0, a configuration id other
 * than -1, success otherwise.
 */
#include <jni.h>

#define FN(name) Java_com_rd_recorder_GL2Renderer_##name

static void set_handle(JNIEnv *env, jobject obj, jint value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, "m_nNativeHandle", "I"), value);
}

static jint get_handle(JNIEnv *env, jobject obj) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, "m_nNativeHandle", "I"));
}

JNIEXPORT void JNICALL FN(setFacingFrontCamera)(JNIEnv *env, jobject obj, jboolean front, jint orientation) {
}

JNIEXPORT jint JNICALL FN(initilize)(JNIEnv *env, jobject obj) {
    set_handle(env, obj, 1);
    return 1;
}

JNIEXPORT jint JNICALL FN(initilizeConfiguration)(JNIEnv *env, jobject obj, jintArray size, jint orientation) {
    return 1;
}

JNIEXPORT void JNICALL FN(initilizeCustomFrameBmp)(JNIEnv *env, jobject obj, jobject bitmap) {
}

JNIEXPORT jint JNICALL FN(initilizeFilter)(JNIEnv *env, jobject obj, jint type, jbyteArray name) {
    return 0;
}

JNIEXPORT void JNICALL FN(renderFrameFace)(JNIEnv *env, jobject obj, jobject bitmap) {
}

JNIEXPORT void JNICALL FN(renderOSD)(JNIEnv *env, jobject obj, jobject bitmap, jint left, jint top) {
}

JNIEXPORT jint JNICALL FN(renderTexture)(JNIEnv *env, jobject obj, jint textureId, jfloatArray matrix,
                                         jint hasFront, jintArray beautifyFlag, jint level) {
    return textureId;
}

JNIEXPORT jint JNICALL FN(renderPreivewData)(JNIEnv *env, jobject obj, jintArray beautifyFlag,
                                             jfloatArray texMatrix, jint level) {
    return get_handle(env, obj);
}

JNIEXPORT void JNICALL FN(release)(JNIEnv *env, jobject obj) {
    set_handle(env, obj, 0);
}
