/*
 * Plain holder for the encoder settings the app passes in. Values are stored unchecked. The
 * defaults are 480x640 at 25 fps, 800000 bit/s video and 64000 bit/s audio, the same output size
 * and rates that PreviewSize starts with.
 */
package com.rd.recorder;

/**
 * The app's encoder settings for {@link RecorderManager#setEncoderConfig(LiveConfig)}.
 */
public class LiveConfig {
    private int videoWidth = 480;
    private int videoHeight = 640;
    private int frameRate = 25;
    private int bitRate = 800000;
    private int audioBitRate = 64000;
    /**
     * Both flags start false: back camera, no beautify.
     */
    private boolean front;
    private boolean enableBeautify;

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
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

    public boolean isFront() {
        return front;
    }

    public void setFront(boolean front) {
        this.front = front;
    }

    public boolean isEnableBeautify() {
        return enableBeautify;
    }

    public void setEnableBeautify(boolean enableBeautify) {
        this.enableBeautify = enableBeautify;
    }
}
