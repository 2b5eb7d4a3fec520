/*
 * Holds the camera preview size, the encoded output size, the surface size, the facing and the
 * video and audio rates. All of these round-trip through an eleven-int array, which isSameAs
 * compares entry by entry. toArray gives the five values for the native renderer. Defaults are a
 * 640x480 preview with a 480x640 output.
 */
package com.rd.recorder.config;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The camera preview size, the output (encoded) size, the surface size and the video rates.
 */
public class PreviewSize implements Serializable {
    private boolean enabled;
    private int previewWidth = 640, previewHeight = 480;
    private int outWidth = 480, outHeight = 640;
    /**
     * The surface size is 0x0 until setSurfaceSize is called.
     */
    private int surfaceWidth, surfaceHeight;
    private boolean facingFront;
    private int frameRate = 25;
    private int bitRate = 800000;
    private int audioBitRate = 64000;

    public PreviewSize() {
    }

    /**
     * Builds a preview size from the array that {@link #getConfiguration()} gives.
     */
    public PreviewSize(int[] c) {
        // Needs at least eleven entries in getConfiguration's order; any non-zero value reads as
        // true.
        enabled = c[0] != 0;
        setPreviewSize(c[1], c[2]);
        setOutSize(c[3], c[4]);
        setSurfaceSize(c[5], c[6]);
        facingFront = c[7] != 0;
        frameRate = c[8];
        bitRate = c[9];
        audioBitRate = c[10];
    }

    public int[] getConfiguration() {
        // Order: enabled, preview w/h, out w/h, surface w/h, facing, frame rate, bitrate, audio
        // bitrate.
        return new int[]{enabled ? 1 : 0, previewWidth, previewHeight, outWidth, outHeight,
                surfaceWidth, surfaceHeight, facingFront ? 1 : 0, frameRate, bitRate, audioBitRate};
    }

    public boolean isSameAs(PreviewSize other) {
        // False for null, and false when any field differs. For example, two sizes that differ
        // only in frame rate are not the same.
        return other != null && Arrays.equals(getConfiguration(), other.getConfiguration());
    }

    /**
     * The sizes handed to the native renderer: preview, then surface, then the facing flag.
     */
    public int[] toArray() {
        // Leaves out the output size, the rates and the enabled flag.
        return new int[]{previewWidth, previewHeight, surfaceWidth, surfaceHeight, facingFront ? 1 : 0};
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void setOutSize(int width, int height) {
        outWidth = width;
        outHeight = height;
    }

    public int getOutWidth() {
        return outWidth;
    }

    public int getOutHeight() {
        return outHeight;
    }

    public void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public void setFacingFront(boolean facingFront) {
        this.facingFront = facingFront;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public int getAudioBitRate() {
        return audioBitRate;
    }

    public void setAudioBitRate(int audioBitRate) {
        this.audioBitRate = audioBitRate;
    }
}
