/*
 * Checks how setEncoderConfig maps a LiveConfig onto the shared RecordConfig, including
 * orientation swaps, the frame-rate cap and null input. Also checks how RecordConfig's setters
 * ignore bad values, and how copyFrom and reset behave.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rd.recorder.config.PreviewSize;
import com.rd.recorder.config.RecordConfig;

import org.junit.Test;

public class TypesTest extends RecorderHost {

    /**
     * Bit rates, front camera and beautify stay fixed, so only size and frame rate vary between
     * calls.
     */
    private static LiveConfig liveConfig(int width, int height, int frameRate) {
        LiveConfig config = new LiveConfig();
        config.setVideoWidth(width);
        config.setVideoHeight(height);
        config.setFrameRate(frameRate);
        config.setBitRate(1500000);
        config.setAudioBitRate(64000);
        config.setFront(true);
        config.setEnableBeautify(true);
        return config;
    }

    @Test
    public void setEncoderConfigFillsTheRecordConfig() {
        RecorderManager.setEncoderConfig(liveConfig(720, 1280, 20));
        RecordConfig config = RecorderManager.getRecordConfig();
        PreviewSize size = config.getPreviewSize();
        // For a 720x1280 live at 20 fps, the preview is 1280x720 (width and height swapped), the
        // output keeps 720x1280, and both rates pass through unchanged.
        assertArrayEquals(new int[]{1280, 720, 720, 1280, 20, 1500000, 64000}, new int[]{size.getPreviewWidth(),
                size.getPreviewHeight(), size.getOutWidth(), size.getOutHeight(), size.getFrameRate(),
                size.getBitRate(), size.getAudioBitRate()});
        assertTrue(config.isFaceFront() && config.isBeautifyEnabled() && config.isHardCodeAudio());

        // A square 480x480 request at 60 fps gives a 640x480 preview and a frame rate capped at
        // 30; config is the same object, now updated in place.
        RecorderManager.setEncoderConfig(liveConfig(480, 480, 60));
        assertArrayEquals(new int[]{640, 480, 30}, new int[]{config.getPreviewSize().getPreviewWidth(),
                config.getPreviewSize().getPreviewHeight(), config.getPreviewSize().getFrameRate()});

        PreviewSize before = config.getPreviewSize();
        // Null leaves the PreviewSize object unchanged, and getConfig then reports 480 by 640, the
        // portrait form of the preview rather than the square asked for.
        RecorderManager.setEncoderConfig(null);
        assertSame(before, RecorderManager.getRecordConfig().getPreviewSize());
        assertEquals(480, RecorderManager.getConfig().getVideoWidth());
        assertEquals(640, RecorderManager.getConfig().getVideoHeight());
    }

    @Test
    public void recordConfigRules() {
        RecordConfig config = new RecordConfig();
        config.setTimeoutMillis(0);
        // Zero and negative timeouts are both ignored, leaving 3000.
        config.setTimeoutMillis(-5);
        assertEquals(3000, config.getTimeoutMillis());
        config.setOutputPath("/a.mp4");
        // An empty path is ignored and the earlier one is kept.
        config.setOutputPath("");
        assertEquals("/a.mp4", config.getOutputPath());

        RecordConfig source = new RecordConfig();
        source.getEncoderConfig().setBitrate(1000);
        source.getPreviewSize().setPreviewSize(320, 240);
        source.setTimeoutMillis(-1);
        source.setMuted(true);
        // copyFrom gives the target fresh encoder and preview objects with the source's values. It
        // skips the source's -1 timeout and does not overwrite the target's output path.
        config.copyFrom(source);
        assertNotSame(source.getEncoderConfig(), config.getEncoderConfig());
        assertNotSame(source.getPreviewSize(), config.getPreviewSize());
        assertEquals(1000, config.getEncoderConfig().getBitrate());
        assertEquals(320, config.getPreviewSize().getPreviewWidth());
        assertEquals(3000, config.getTimeoutMillis());
        assertEquals("/a.mp4", config.getOutputPath());
        assertTrue(config.getMuted());

        config.reset();
        // reset puts the encoder configuration back to 44100, 16, 65536, 1.
        assertArrayEquals(new int[]{44100, 16, 65536, 1}, config.getEncoderConfig().getConfiguration());
    }
}
