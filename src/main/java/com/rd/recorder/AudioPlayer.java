/*
 * Plays a WAV file while also serving its samples to the recorder for mixing. start reads the
 * whole file into memory with load, opens a streaming AudioTrack and starts a thread that writes
 * the samples to it in blocks of 4096. It then registers with RecorderManager, and the camera
 * view's audio thread pulls the same samples through read. Playback and mixing use separate
 * cursors: a local position in the playback thread, and readPos for read. stop ends playback,
 * waits for the thread and removes the registration only if it still points here.
 */
package com.rd.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.rd.recorder.utils.RecorderLog;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 背景音乐: plays a 16-bit PCM WAV file and lets the recorder's audio thread read the same
 * samples for mixing.
 */
public class AudioPlayer {
    private final String wavPath;
    /**
     * Interleaved 16-bit samples from the data chunk, loaded whole.
     */
    private short[] samples;
    private int channels;
    private int sampleRate;
    /**
     * The mixing cursor, independent of how far playback has got.
     */
    private int readPos;
    /**
     * Written by stop on the caller's thread and read by the playback thread, hence volatile.
     */
    private volatile boolean playing;
    private AudioTrack track;
    private Thread thread;

    public AudioPlayer(String wavPath) {
        this.wavPath = wavPath;
    }

    /**
     * Loads the whole file, starts playback and registers this player with RecorderManager.
     */
    public void start() {
        try {
            load();
            // Any channel count other than 2 is played as mono.
            int config = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            int format = AudioFormat.ENCODING_PCM_16BIT;
            // In MODE_STREAM, write blocks until the track takes the data, so the playback thread
            // runs at playback speed.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, config, format,
                    AudioTrack.getMinBufferSize(sampleRate, config, format), AudioTrack.MODE_STREAM);
            track.play();
        } catch (Exception e) {
            RecorderLog.writeThrowable(e);
            return;
        }
        playing = true;
        thread = new Thread(() -> {
            // For example, 10000 samples are written as 4096, 4096 and 1808.
            for (int pos = 0; playing && pos < samples.length; pos += 4096) {
                track.write(samples, pos, Math.min(4096, samples.length - pos));
            }
            playing = false;
        }, "AudioPlayer");
        thread.start();
        RecorderManager.setAudioPlayer(this);
    }

    /**
     * Reads the RIFF chunks: "fmt " for channels and sample rate, "data" for the samples.
     */
    private void load() throws Exception {
        byte[] data;
        try (RandomAccessFile f = new RandomAccessFile(wavPath, "r")) {
            data = new byte[(int) f.length()];
            f.readFully(data);
        }
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the 12-byte RIFF header ("RIFF", the size, "WAVE") to reach the first chunk.
        b.position(12);
        // Each chunk starts with a 4-byte ASCII id and a 4-byte little-endian size.
        while (b.remaining() >= 8) {
            String id = new String(data, b.position(), 4, "US-ASCII");
            b.position(b.position() + 4);
            int size = b.getInt();
            int start = b.position();
            if (id.equals("fmt ")) {
                // Absolute gets leave the position alone: channels is at offset 2 of "fmt " and
                // the sample rate at offset 4.
                channels = b.getShort(start + 2);
                sampleRate = b.getInt(start + 4);
            } else if (id.equals("data")) {
                // The size is clipped to the bytes left; a size of 1000 with 600 bytes remaining
                // gives 300 samples. asShortBuffer starts at the current position and keeps
                // little-endian order.
                samples = new short[Math.min(size, b.remaining()) / 2];
                b.asShortBuffer().get(samples);
                break;
            }
            // Chunks are padded to even length, so a size of 17 skips 18 bytes.
            b.position(start + size + (size & 1));
        }
        readPos = 0;
    }

    public void stop() {
        playing = false;
        // A null track means start failed or stop already ran; then only the registration is
        // checked.
        if (track != null) {
            track.stop();
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
            track.release();
            track = null;
        }
        // A newer player that has already registered is left in place.
        if (RecorderManager.getAudioPlayer() == this) {
            RecorderManager.setAudioPlayer(null);
        }
    }

    /**
     * The recorder's cursor: copies up to length next samples into buffer, 0 at the end.
     */
    int read(short[] buffer, int length) {
        // Returns min(length, samples left): with 1500 left and a length of 2048 it gives 1500,
        // and 0 once the end is reached, so the caller mixes nothing more.
        int n = Math.min(length, samples.length - readPos);
        System.arraycopy(samples, readPos, buffer, 0, n);
        readPos += n;
        return n;
    }
}
