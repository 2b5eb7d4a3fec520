package com.rd.recorder.config;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * The type Record config.
 */
public class RecordConfig implements Serializable {
    private EncoderConfig encoderConfig;
    private PreviewSize previewSize;
    private boolean manual;
    private String outputPath;
    private int timeoutMillis = 3000;

    /**
     * The constructor calls reset, so the encoder config and preview size are never null after
     * construction.
     */
    public RecordConfig() {
        reset();
    }

    private boolean running = true;

    /**
     * Is running boolean.
     *
     * @return the boolean
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Sets running.
     *
     * @param running the running
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    private boolean paused = false;

    /**
     * Gets paused.
     *
     * @return the paused
     */
    public boolean getPaused() {
        return paused;
    }

    /**
     * Sets paused.
     *
     * @param paused the paused
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    private boolean muted = false;

    /**
     * Gets muted.
     *
     * @return the muted
     */
    public boolean getMuted() {
        return muted;
    }

    /**
     * Sets muted.
     *
     * @param muted the muted
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
    }


    private boolean darkMode = true;

    /**
     * Is dark mode boolean.
     *
     * @return the boolean
     */
    public boolean isDarkMode() {
        return darkMode;
    }

    /**
     * Sets dark mode.
     *
     * @param darkMode the dark mode
     */
    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }

    private boolean beautifyEnabled, faceFront, hardCodeAudio, deviceLowBeautify, lowPreview;

    public boolean isBeautifyEnabled() {
        return beautifyEnabled;
    }

    public void setBeautifyEnabled(boolean beautifyEnabled) {
        this.beautifyEnabled = beautifyEnabled;
    }

    public boolean isFaceFront() {
        return faceFront;
    }

    public void setFaceFront(boolean faceFront) {
        this.faceFront = faceFront;
    }

    public boolean isHardCodeAudio() {
        return hardCodeAudio;
    }

    public void setHardCodeAudio(boolean hardCodeAudio) {
        this.hardCodeAudio = hardCodeAudio;
    }

    public boolean isDeviceLowBeautify() {
        return deviceLowBeautify;
    }

    public void setDeviceLowBeautify(boolean deviceLowBeautify) {
        this.deviceLowBeautify = deviceLowBeautify;
    }

    public boolean isLowPreview() {
        return lowPreview;
    }

    public void setLowPreview(boolean lowPreview) {
        this.lowPreview = lowPreview;
    }

    /**
     * Reset.
     */
    public void reset() {
        // Starts from the AAC defaults and then sets 44100 Hz, 16 bits per sample, a bitrate of
        // 65536 and one channel.
        encoderConfig = new EncoderConfig();
        encoderConfig.setDefaultAACConfiguration();
        encoderConfig.setInSamplerate(44100);
        encoderConfig.setBitPerSample(16);
        encoderConfig.setBitrate(65536);
        encoderConfig.setNumChannels(1);

        previewSize = new PreviewSize();
        previewSize.setEnabled(true);
        // Restores the flags to their field defaults, but the timeout and output path keep their
        // current values.
        manual = false;
        running = true;
        paused = false;
        darkMode = true;
        muted = false;
    }

    /**
     * Gets encoder config.
     *
     * @return the encoder config
     */
    public EncoderConfig getEncoderConfig() {
        return encoderConfig;
    }

    /**
     * Gets preview size.
     *
     * @return the preview size
     */
    public PreviewSize getPreviewSize() {
        return previewSize;
    }

    /**
     * Sets preview size.
     *
     * @param previewSize the preview size
     */
    public void setPreviewSize(PreviewSize previewSize) {
        this.previewSize = previewSize;
    }

    /**
     * Is manual boolean.
     *
     * @return the boolean
     */
    public boolean isManual() {
        return manual;
    }

    /**
     * Sets manual.
     *
     * @param manual the manual
     */
    public void setManual(boolean manual) {
        this.manual = manual;
    }

    /**
     * Gets timeout millis.
     *
     * @return the timeout millis
     */
    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Sets timeout millis.
     *
     * @param timeoutMillis the timeout millis
     */
    public void setTimeoutMillis(int timeoutMillis) {
        // Values of zero or less are ignored, so the timeout keeps its previous value and stays
        // positive; it starts at 3000.
        if (timeoutMillis > 0)
            this.timeoutMillis = timeoutMillis;
    }

    /**
     * Gets output path.
     *
     * @return the output path
     */
    public String getOutputPath() {
        // Returns an empty string instead of null when no path has been set.
        return (outputPath == null) ? "" : outputPath;
    }

    /**
     * Sets output path.
     *
     * @param path the path
     */
    public void setOutputPath(String path) {
        // A null or empty path is ignored, so an existing output path can't be cleared through
        // this setter.
        if (!TextUtils.isEmpty(path))
            this.outputPath = path;
    }

    /**
     * Fields whose source value is null or already equal are left as they are; the timeout and
     * output path go through their setters, so an invalid source value leaves the current one
     * unchanged.
     */
    public void copyFrom(RecordConfig pConfig) {
        // The new encoder config is built from the source's configuration rather than sharing the
        // source object.
        if ((pConfig.encoderConfig != null) && !pConfig.encoderConfig.equals(encoderConfig))
            encoderConfig = new EncoderConfig(pConfig.encoderConfig.getConfiguration());

        if ((pConfig.previewSize != null) && (!pConfig.previewSize.isSameAs(previewSize)))
            previewSize = new PreviewSize(pConfig.previewSize.getConfiguration());

        manual = pConfig.isManual();

        setTimeoutMillis(pConfig.timeoutMillis);

        setOutputPath(pConfig.outputPath);

        setRunning(pConfig.isRunning());

        setPaused(pConfig.getPaused());

        setDarkMode(pConfig.isDarkMode());

        setMuted(pConfig.getMuted());

        setBeautifyEnabled(pConfig.isBeautifyEnabled());

        setFaceFront(pConfig.isFaceFront());

        setHardCodeAudio(pConfig.isHardCodeAudio());

        setDeviceLowBeautify(pConfig.isDeviceLowBeautify());

        setLowPreview(pConfig.isLowPreview());
    }
}
