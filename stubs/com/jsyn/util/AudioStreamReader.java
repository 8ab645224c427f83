package com.jsyn.util;

import com.jsyn.Synthesizer;
import com.jsyn.io.AudioInputStream;
import com.jsyn.ports.UnitInputPort;
import com.jsyn.unitgen.UnitGenerator;

/**
 * Stand-in for JSyn's stream reader: a unit added to the synthesizer keeps what reaches its input
 * (one part per channel) as interleaved frames in a bounded buffer, which {@link #read} hands out.
 * While the buffer is full the engine waits for the reader, so the engine runs no faster than the
 * stream is read.
 */
public class AudioStreamReader implements AudioInputStream {
    private static final int BUFFER_FRAMES = 8192;
    private static final long READ_WAIT_MS = 50;

    private final Synthesizer synth;
    private final Sink sink;
    private final double[] buffer;
    private int readIndex;
    private int available;
    private boolean closed;

    public AudioStreamReader(Synthesizer synth, int samplesPerFrame) {
        this.synth = synth;
        buffer = new double[BUFFER_FRAMES * samplesPerFrame];
        sink = new Sink(samplesPerFrame);
        synth.add(sink);
    }

    public UnitInputPort getInput() {
        return sink.input;
    }

    /**
     * Waits up to 50 ms for samples, then returns up to {@code count} of them (0 if none came or the wait was
     * interrupted), or -1
     * once closed and empty.
     */
    @Override
    public synchronized int read(double[] target, int start, int count) {
        if (available == 0 && !closed) {
            try {
                wait(READ_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (available == 0) {
            return closed ? -1 : 0;
        }
        int n = Math.min(count, available);
        for (int i = 0; i < n; i++) {
            target[start + i] = buffer[(readIndex + i) % buffer.length];
        }
        readIndex = (readIndex + n) % buffer.length;
        available -= n;
        notifyAll();
        return n;
    }

    /** Takes the reader out of the synthesizer; reads return what is left, then -1. */
    public void close() {
        synth.remove(sink);
        synchronized (this) {
            closed = true;
            notifyAll();
        }
    }

    private synchronized void write(UnitInputPort input, int frames) {
        int channels = input.getNumParts();
        while (buffer.length - available < frames * channels && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (closed) {
            return;
        }
        int writeIndex = (readIndex + available) % buffer.length;
        for (int i = 0; i < frames; i++) {
            for (int part = 0; part < channels; part++) {
                buffer[writeIndex] = input.getValues(part)[i];
                writeIndex = (writeIndex + 1) % buffer.length;
            }
        }
        available += frames * channels;
        notifyAll();
    }

    private final class Sink extends UnitGenerator {
        final UnitInputPort input;

        Sink(int samplesPerFrame) {
            input = addInput(new UnitInputPort(samplesPerFrame, 0.0));
        }

        @Override
        protected void generate() {
            write(input, Synthesizer.FRAMES_PER_BLOCK);
        }
    }
}
