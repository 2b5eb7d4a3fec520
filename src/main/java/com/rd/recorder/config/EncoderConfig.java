/*
 * Holds the four audio encoder settings. Each config converts to and from a four-int array in a
 * fixed order. Equality and hashing use that array, so two configs are equal exactly when all four
 * values match.
 */
package com.rd.recorder.config;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The audio encoder config: sample rate, bits per sample, bitrate and channels.
 */
public class EncoderConfig implements Serializable {
    private int inSamplerate;
    private int bitPerSample;
    private int bitrate;
    private int numChannels;

    /**
     * All four values stay 0 until set, for example through setDefaultAACConfiguration.
     */
    public EncoderConfig() {
    }

    /**
     * Builds a config from the array that {@link #getConfiguration()} gives.
     */
    public EncoderConfig(int[] configuration) {
        // Expects at least four entries, in the order of getConfiguration. Extra entries are
        // ignored, and fewer throw ArrayIndexOutOfBoundsException.
        inSamplerate = configuration[0];
        bitPerSample = configuration[1];
        bitrate = configuration[2];
        numChannels = configuration[3];
    }

    /**
     * AAC defaults: 44100 Hz, 16 bits, 128000 bit/s, two channels.
     */
    public void setDefaultAACConfiguration() {
        inSamplerate = 44100;
        bitPerSample = 16;
        bitrate = 128000;
        numChannels = 2;
    }

    public int[] getConfiguration() {
        // A new array on each call, so callers may change it freely.
        return new int[]{inSamplerate, bitPerSample, bitrate, numChannels};
    }

    public int getInSamplerate() {
        return inSamplerate;
    }

    public void setInSamplerate(int inSamplerate) {
        this.inSamplerate = inSamplerate;
    }

    public int getBitPerSample() {
        return bitPerSample;
    }

    public void setBitPerSample(int bitPerSample) {
        this.bitPerSample = bitPerSample;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getNumChannels() {
        return numChannels;
    }

    public void setNumChannels(int numChannels) {
        this.numChannels = numChannels;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EncoderConfig
                && Arrays.equals(getConfiguration(), ((EncoderConfig) o).getConfiguration());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getConfiguration());
    }
}
