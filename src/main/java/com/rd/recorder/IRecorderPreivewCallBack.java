package com.rd.recorder;

/**
 * Handed each camera preview frame.
 */
public interface IRecorderPreivewCallBack {
    /**
     * NV21 holds width * height * 3 / 2 bytes, e.g. 460800 for 640 x 480.
     */
    void onPreviewFrame(byte[] nv21, int width, int height);
}
