/*
 * Renders a JSyn synthesizer's audio into a WAV byte stream. An AudioStreamReader gathers whatever
 * is connected to the port getInput returns, and start launches a StreamingThread that pulls
 * frames from that reader and hands them to a WavStreamWriter wrapping the caller's OutputStream.
 * stop ends the worker before closing the writer and reader, then drops both, so getInput returns
 * null afterwards.
 */
package com.bridalin.microphone.cast.service;

import com.jsyn.Synthesizer;
import com.jsyn.ports.UnitInputPort;
import com.jsyn.util.AudioStreamReader;
import com.jsyn.util.StreamingThread;
import com.jsyn.util.TransportModel;

import java.io.IOException;
import java.io.OutputStream;

public final class AudioPipeline {
    private final Synthesizer synth;
    private final TransportModel transportModel;
    private AudioStreamReader generator;
    private StreamingThread worker;
    private WavStreamWriter writer;
    private double maxSeconds;

    public AudioPipeline (Synthesizer synth, OutputStream outputStream, int channels, int bits) {
        this.synth = synth;
        transportModel = new TransportModel();
        generator = new AudioStreamReader(synth, channels);
        writer = new WavStreamWriter(outputStream);
        // The header's frame rate is taken from the synthesizer, so the WAV rate matches the rate
        // the reader is fed at.
        writer.setFrameRate(synth.getFrameRate());
        writer.setChannels(channels);
        writer.setBitsPerSample(bits);
    }

    private void applyMaxSeconds () {
        // Converts seconds to a frame cap, truncating: 2.5 s at 44100 frames/s gives 110250. Does
        // nothing until start has created a worker.
        if (worker != null) worker.setMaxFrames((long) (maxSeconds * synth.getFrameRate()));
    }

    public final void stop () throws IOException {
        // The worker is stopped first so it is not writing while the writer closes.
        stopWorker();

        var writer2 = writer;
        if (writer2 != null) {
            WavStreamWriter writer2b = this.writer;
            if (writer2b != null) writer2b.close();
            writer = null;
        }

        AudioStreamReader gen2 = generator;
        if (gen2 != null) {
            gen2.close();

            var genOut = (generator == null ? null : generator.getInput());
            int size = (genOut == null) ? 0 : genOut.getNumParts();
            // Disconnects every part of the reader's input, so sources linked through getInput are
            // detached.
            for (int i = 0; i < size; i++) {
                var gen3 = generator;
                if (gen3 != null) {
                    var out2 = gen3.getInput();
                    if (out2 != null) out2.disconnectAll(i);
                }
            }
            generator = null;
        }
    }

    public final UnitInputPort getInput () {
        var gen = generator;
        return gen == null ? null : gen.getInput();
    }

    public final void start () {
        stopWorker();
        worker = new StreamingThread(generator, writer);

        worker.setTransportModel(transportModel);

        var next = writer;
        var nextWorker2 = worker;
        if (next != null && nextWorker2 != null) {
            nextWorker2.setFramesPerBuffer(next.getBufferSize());
        }

        // Must follow worker creation, since applyMaxSeconds skips a null worker.
        applyMaxSeconds();
        var th = worker;
        if (th != null) th.start();
   }

    public final void stopWorker () {
        if (worker != null) {
            worker.requestStop();
            try {
                Thread th = worker;
                // Waits at most 500 ms; the reference is dropped even if the thread has not ended
                // yet.
                if (th != null)  th.join(500);
            } catch (InterruptedException ignore) {
                // ignore
            }
            worker = null;
        }
    }

}
