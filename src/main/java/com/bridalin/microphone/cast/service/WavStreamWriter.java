package com.bridalin.microphone.cast.service;

import com.jsyn.io.AudioOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The audio output stream the stream thread writes to: before the first samples it writes a WAV
 * header for an endless stream, then each sample, clipped to -1.0..1.0, as little-endian PCM of the
 * set bit depth, flushed after every write so the reader sees it at once.
 */
public final class WavStreamWriter implements AudioOutputStream {
    /** The largest size a WAV header can state: the stream has no known end. */
    private static final long STREAM_SIZE = 0xFFFFFFFFL;

    private final OutputStream outputStream;
    private int frameRate = 44100;
    private int channels = 2;
    private int bitsPerSample = 16;
    private boolean headerWritten;

    public WavStreamWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }

    /** Frames handed over per write. */
    public int getBufferSize() {
        return 1024;
    }

    @Override
    public void write(double[] buffer, int start, int count) throws IOException {
        if (!headerWritten) {
            outputStream.write(WavHeaderWriter.createWavBytes(frameRate, channels, (byte) bitsPerSample, STREAM_SIZE));
            headerWritten = true;
        }
        int bytesPerSample = bitsPerSample / 8;
        long fullScale = (1L << (bitsPerSample - 1)) - 1;
        byte[] bytes = new byte[count * bytesPerSample];
        for (int i = 0; i < count; i++) {
            long value = Math.round(Math.max(-1.0, Math.min(1.0, buffer[start + i])) * fullScale);
            if (bytesPerSample == 1) {
                value += 128; // 8-bit WAV samples are unsigned
            }
            for (int b = 0; b < bytesPerSample; b++) {
                bytes[i * bytesPerSample + b] = (byte) (value >> (8 * b));
            }
        }
        outputStream.write(bytes);
        outputStream.flush();
    }

    public void close() throws IOException {
        outputStream.close();
    }
}
