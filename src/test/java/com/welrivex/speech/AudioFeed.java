/*
 * Builds and feeds sample arrays for Robolectric runs. play() installs a source that serves one
 * array in order and sleeps as long as each slice would take to record. The shared position lets
 * tests see how far recording got. The remaining helpers make arrays from tones, concatenation,
 * WAV files and raw PCM files, and waitFor polls a condition on the test thread while recorder
 * threads run.
 */
package com.welrivex.speech;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone for runs under Robolectric: feeds ShadowAudioRecord with samples at the pace a
 * real microphone gives them, then gives no more. Used by the start, the example and the tests.
 */
public final class AudioFeed {

    /**
     * Shared by every AudioRecord that the provider serves, so a second recorder continues where
     * the first stopped. Only play() resets it.
     */
    private static final AtomicInteger position = new AtomicInteger();

    private AudioFeed() {
    }

    /**
     * Every recorder opened from now on reads on from where the last one stopped.
     */
    public static void play(short[] samples) {
        position.set(0);
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
                    boolean isBlocking) {
                int from = position.get();
                // Clamped to what remains, so an exhausted feed returns 0 rather than failing. For
                // example, with 19200 samples, position 19000 and a request of 640, 200 samples
                // are returned.
                int count = Math.max(0, Math.min(sizeInShorts, samples.length - from));
                System.arraycopy(samples, from, audioData, offsetInShorts, count);
                position.addAndGet(count);
                // count / 16 ms at 16 samples per millisecond: a 640-sample read sleeps 40 ms, so
                // the audio arrives at speaking pace.
                sleep(count / 16);
                return count;
            }
        });
    }

    /**
     * How many samples the recorders have read.
     */
    public static int position() {
        return position.get();
    }

    /**
     * A 16 kHz mono 16-bit WAV file's samples.
     */
    public static short[] readWav(File wav) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(wav))) {
            // Skips the 12-byte RIFF header, then walks the chunks until the data chunk. Chunks
            // other than fmt and data are read and dropped, and a file with no data chunk ends in
            // an EOFException.
            byte[] header = new byte[12];
            in.readFully(header);
            while (true) {
                String chunk = new String(new byte[] {in.readByte(), in.readByte(), in.readByte(), in.readByte()}, "US-ASCII");
                // Chunk sizes are little-endian while DataInputStream reads big-endian, hence the
                // byte reversal.
                int size = Integer.reverseBytes(in.readInt());
                byte[] body = new byte[size];
                in.readFully(body);
                ByteBuffer buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                if (chunk.equals("fmt ")) {
                    // Offsets in the fmt body are the format tag (1 for PCM), channel count,
                    // sample rate and bits per sample.
                    assertTrue(wav + " is not 16 kHz mono 16-bit PCM", buffer.getShort(0) == 1
                            && buffer.getShort(2) == 1 && buffer.getInt(4) == 16000 && buffer.getShort(14) == 16);
                } else if (chunk.equals("data")) {
                    short[] samples = new short[size / 2];
                    buffer.asShortBuffer().get(samples);
                    return samples;
                }
            }
        }
    }

    /**
     * A 440 Hz tone of the given length and amplitude.
     */
    public static short[] tone(int ms, int amplitude) {
        // 16 samples per millisecond, so tone(600, 8000) gives 9600 samples swinging between -8000
        // and 8000.
        short[] samples = new short[ms * 16];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000));
        }
        return samples;
    }

    public static short[] concat(short[]... parts) {
        // Grows the array once per part, and a call with no parts returns an empty array.
        short[] all = new short[0];
        for (short[] part : parts) {
            int from = all.length;
            all = Arrays.copyOf(all, from + part.length);
            System.arraycopy(part, 0, all, from, part.length);
        }
        return all;
    }

    public static short[] samplesOf(File pcm) throws IOException {
        // Halving the byte length drops an odd trailing byte.
        short[] samples = new short[(int) (pcm.length() / 2)];
        ByteBuffer.wrap(Files.readAllBytes(pcm.toPath())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Waits at most 20 seconds, polling every 20 ms. On timeout the assertion fails with the
        // name of what was awaited.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it, so the calling thread can
            // still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
