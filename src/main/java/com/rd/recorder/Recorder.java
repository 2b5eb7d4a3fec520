package com.rd.recorder;

/**
 * JNI bridge to the native encoder and pusher (libLiveRecorder), loaded by
 * {@link RecorderManager#initilize}.
 */
final class Recorder {
    static native int apiRDVideoEncypt(String videoPath);

    static native int apiIsRDEncyptVideo(String videoPath);

    /**
     * Starts encoding to a local path or pushing to an rtmp:/rtsp: URL.
     *
     * @return a handle above 0, or the engine's negative error code
     */
    static native long start(String target, int width, int height, int frameRate, int bitRate,
                             int audioBitRate, int sampleRate, int channels, int uploadTimeoutMicros);

    /**
     * ptsMillis is the frame's timestamp in milliseconds.
     */
    static native int writeVideo(long handle, int textureId, byte[] nv21, long ptsMillis);

    static native int writeAudio(long handle, byte[] pcm, int length);

    /**
     * Takes the handle that start returned.
     */
    static native int stop(long handle);
}
