package com.rd.recorder;

/**
 * Handed each drawn frame's texture.
 */
public interface IRecorderTextureCallBack {
    /**
     * Called on the render thread, with its GL context current.
     */
    void onDrawFrame(int textureId, int width, int height);
}
