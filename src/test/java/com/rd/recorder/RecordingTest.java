/*
 * Records through the shadow AudioRecord to raw PCM files and checks the samples, progress
 * reports, pause and resume rules, mute, a bad path, a restored live push and mixing with a WAV
 * player. progress and record wait on the listener calls gathered by RecorderHost.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.Arrays;

public class RecordingTest extends RecorderHost {

    /** The microphone gives samples of 1000. */
    private static void microphone() {
        // Each read fills the whole requested span with 1000 and reports all of it as read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, (short) 1000);
                return size;
            }
        });
    }

    /**
     * Mixing state is static; the factor is set back to 50 with mixing on, since it is not taken
     * while mixing is off, and then mixing is switched off for the next test.
     */
    @After
    public void restoreMixing() {
        RecorderManager.enableMixAudio(true);
        RecorderManager.setMixFactor(50);
        RecorderManager.enableMixAudio(false);
    }

    /**
     * The highest first argument of any onGetRecordStatus call, or 0 when there is none.
     */
    private int progress() {
        synchronized (calls) {
            return calls.stream().filter(c -> c.startsWith("onGetRecordStatus"))
                    .mapToInt(c -> Integer.parseInt(c.split(" ")[1])).max().orElse(0);
        }
    }

    /** Records a moment to a local file and gives the samples that the engine wrote. */
    private short[] record() throws Exception {
        File file = new File(tmp.getRoot(), "a.pcm");
        RecorderManager.startLocalRecord(file.getPath());
        await("onRecordBegin 1");
        // Waits for progress above 150 so that the file has audio before stopping.
        waitFor(() -> progress() > 150);
        RecorderManager.stopRecord();
        await("onRecordEnd");
        // The file holds 16-bit little-endian PCM, read back as shorts; at least 1024 samples must
        // be there.
        ShortBuffer samples = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] result = new short[samples.remaining()];
        samples.get(result);
        assertTrue(result.length >= 1024);
        return result;
    }

    @Test
    public void aLocalRecordingReportsProgressAndEnds() throws Exception {
        microphone();
        prepare();
        short[] samples = record();
        assertEquals(1000, samples[0]);
        String status = await("onGetRecordStatus");
        // The first status ends in 0 as its last argument, and later statuses report more
        // progress.
        assertTrue(status.endsWith(" 0"));
        assertTrue(progress() > Integer.parseInt(status.split(" ")[1]));
    }

    @Test
    public void pauseAndResumeAreRefusedOutOfTurn() throws Exception {
        // Pause before any recording, resume while running and a second pause each return -1;
        // while paused, progress holds over 200 ms, and after resume it moves on.
        assertEquals(-1, RecorderManager.onPasueLocal());
        prepare();
        RecorderManager.startLocalRecord(new File(tmp.getRoot(), "a.pcm").getPath());
        await("onRecordBegin 1");
        assertEquals(-1, RecorderManager.onContinueLocal());
        assertNotEquals(-1, RecorderManager.onPasueLocal());
        assertEquals(-1, RecorderManager.onPasueLocal());
        Thread.sleep(100);
        idle();
        int paused = progress();
        Thread.sleep(200);
        idle();
        assertEquals(paused, progress());
        assertNotEquals(-1, RecorderManager.onContinueLocal());
        waitFor(() -> progress() > paused);
    }

    @Test
    public void mutedAudioIsWrittenSilent() throws Exception {
        microphone();
        prepare();
        RecorderManager.setMute(true);
        assertTrue(RecorderManager.isMute());
        // With mute on, every written sample is 0 though the microphone gives 1000.
        for (short sample : record())
            assertEquals(0, sample);
    }

    @Test
    public void aPathThatCannotBeWrittenGivesANegativeBegin() {
        prepare();
        // The folder none does not exist, so begin reports a negative code and nothing is living.
        RecorderManager.startLocalRecord(new File(tmp.getRoot(), "none/a.pcm").getPath());
        assertTrue(await("onRecordBegin").startsWith("onRecordBegin -"));
        assertFalse(RecorderManager.isLiving());
    }

    @Test
    public void aRestoredLivePushesAndPauses() {
        prepare();
        restoreLive("rtmp://localhost/live/a");
        // Restoring the saved push reports reconnection code 3 and keeps the id and the URL.
        assertEquals("onReconnection 3 重连成功!", await("onReconnection 3"));
        assertEquals("live-1", RecorderManager.getLiveId());
        assertEquals("rtmp://localhost/live/a", RecorderManager.getLivingRtmp());
        assertTrue(RecorderManager.isLiving());

        // Pausing stops living but keeps the id; saving then marks the live as paused until
        // onClearData.
        RecorderManager.pauseRecord();
        assertFalse(RecorderManager.isLiving());
        assertEquals("live-1", RecorderManager.getLiveId());
        RecorderManager.onSaveInstanceState(app);
        assertTrue(RecorderManager.isLivePausing(app));
        RecorderManager.onClearData(app);
        assertFalse(RecorderManager.isLivePausing(app));
    }

    @Test
    public void mixingBlendsThePlayersSamplesAtTheFactor() throws Exception {
        File wav = tmp.newFile("music.wav");
        ByteBuffer data = ByteBuffer.allocate(44 + 8192).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte mono WAV header: 16-bit PCM at 44100 Hz, byte rate 44100 * 2 = 88200, block
        // align 2, and 8192 data bytes, which is 4096 samples.
        data.put("RIFF".getBytes()).putInt(36 + 8192).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(8192);
        // Every data sample is 2000.
        while (data.hasRemaining())
            data.putShort((short) 2000);
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(data.array());
        }
        microphone();
        prepare();
        // With mixing off, the factor stays at 50.
        RecorderManager.setMixFactor(10);
        assertEquals(50, RecorderManager.getMixFactor());
        RecorderManager.enableMixAudio(true);
        new AudioPlayer(wav.getPath()).start();
        // At factor 50 the first sample is 1500, halfway between the microphone's 1000 and the
        // file's 2000; at factor 0 only the microphone's 1000 is left.
        assertEquals(1500, record()[0]);

        RecorderManager.setMixFactor(0);
        new AudioPlayer(wav.getPath()).start();
        // Cleared so that await finds the second recording's begin and end, not the first's.
        calls.clear();
        assertEquals(1000, record()[0]);
    }
}
