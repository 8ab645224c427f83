package com.jsyn.util;

import com.jsyn.io.AudioInputStream;
import com.jsyn.io.AudioOutputStream;

import java.io.IOException;

/**
 * Stand-in for JSyn's streaming thread: moves stereo frames from a stream reader to an output
 * stream, up to a buffer of frames per write, until {@link #requestStop}, the end of the input, a
 * failing or interrupted output or the frame limit (0 or less: none).
 */
public class StreamingThread extends Thread {
    private static final int SAMPLES_PER_FRAME = 2;

    private final AudioInputStream inputStream;
    private final AudioOutputStream outputStream;
    private volatile boolean go = true;
    private int framesPerBuffer = 1024;
    private long maxFrames;

    public StreamingThread(AudioInputStream inputStream, AudioOutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    /** Accepted as JSyn does; nothing here follows the position. */
    public void setTransportModel(TransportModel transportModel) {
    }

    public void setFramesPerBuffer(int framesPerBuffer) {
        this.framesPerBuffer = framesPerBuffer;
    }

    public void setMaxFrames(long maxFrames) {
        this.maxFrames = maxFrames;
    }

    /** Ends the thread, interrupting a wait in the reader or in a blocked output stream. */
    public void requestStop() {
        go = false;
        interrupt();
    }

    @Override
    public void run() {
        double[] buffer = new double[framesPerBuffer * SAMPLES_PER_FRAME];
        long samples = 0;
        try {
            while (go) {
                long count = buffer.length;
                if (maxFrames > 0) {
                    count = Math.min(count, maxFrames * SAMPLES_PER_FRAME - samples);
                    if (count <= 0) {
                        break;
                    }
                }
                int n = inputStream.read(buffer, 0, (int) count);
                if (n < 0) {
                    break;
                }
                if (n > 0) {
                    outputStream.write(buffer, 0, n);
                    samples += n;
                }
            }
        } catch (IOException e) {
            // The output is gone: streaming ends.
        }
    }
}
