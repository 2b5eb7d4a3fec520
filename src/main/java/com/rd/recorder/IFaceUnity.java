package com.rd.recorder;

/**
 * The face processor: takes each frame's texture on the GL thread and returns the texture to draw.
 */
public interface IFaceUnity {
    /**
     * Runs on the GL thread; the returned texture id is drawn instead.
     */
    int onDrawFrame(int texture, float[] matrix, int flag);
}
