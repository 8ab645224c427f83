package com.bridalin.microphone.cast.service;

import java.io.IOException;
import java.io.OutputStream;

public final class AudioPipeline {
    private final e.c.b synth;
    private final e.c.h.e_2 buffer;
    private e.c.h.a generator;
    private e.c.h.c_2 worker;
    private WavStreamWriter writer;
    private double volume;

    /**
     * The writer gets its frame rate, channel count and bit depth here, before any worker starts.
     */
    public AudioPipeline (e.c.b synth, OutputStream outputStream, int channels, int bits) {
        this.synth = synth;
        buffer = new e.c.h.e_2();
        generator = new e.c.h.a(synth, channels);
        writer = new WavStreamWriter(outputStream);
        WavStreamWriter bitsWriter = writer;
        if (bitsWriter != null) bitsWriter.setFrameRate(synth.c());
        WavStreamWriter channelWriter = writer;
        if (channelWriter != null) channelWriter.setChannels(channels);
        WavStreamWriter bitsWriter2 = writer;
        if (bitsWriter2 != null) bitsWriter2.setBitsPerSample(bits);
    }

    private void applyVolume () {
        e.c.h.c_2 worker2 = worker;
        if (worker2 != null) worker2.c((long) (volume * synth.c()));
    }

    /**
     * The worker is stopped first so nothing writes after the writer is closed. Writer and
     * generator are then set to null, so a second stop does nothing.
     */
    public final void stop () throws IOException {
        stopWorker();

        var writer2 = writer;
        if (writer2 != null) {
            WavStreamWriter writer2b = this.writer;
            if (writer2b != null) writer2b.close();
            writer = null;
        }

        e.c.h.a gen2 = generator;
        if (gen2 != null) {
            e.c.h.a gen2b = generator;
            if (gen2b != null) gen2b.d();

            var genOut = (generator == null ? null : generator.e());
            int size = (genOut == null) ? 0 : genOut.j();
            for (int i = 0; i < size; i++) {
                var gen3 = generator;
                if (gen3 != null) {
                    var out2 = gen3.e();
                    if (out2 != null) out2.g(i);
                }
            }
            generator = null;
        }
    }

    public final e.c.f.e_2 getOutput () {
        var gen = generator;
        return gen == null ? null : gen.e();
    }

    /**
     * Any running worker is stopped first, so at most one worker runs at a time.
     */
    public final void start () {
        stopWorker();
        worker = new e.c.h.c_2(generator, writer);

        e.c.h.c_2 nextWorker = worker;
        if (nextWorker != null) nextWorker.e(buffer);

        var next = writer;
        var nextWorker2 = worker;
        if (next != null && nextWorker2 != null) {
            nextWorker2.d(next.getBufferSize());
        }

        applyVolume();
        var th = worker;
        if (th != null) th.start();
   }

    public final void stopWorker () {
        if (worker != null) {
            e.c.h.c_2 worker2 = worker;
            if (worker2 != null) worker2.b();
            try {
                Thread th = worker;
                // Waits at most 500 ms. A thread still running after that, or an interrupted wait,
                // is dropped all the same.
                if (th != null)  th.join(500);
            } catch (InterruptedException ignore) {
                // ignore
            }
            worker = null;
        }
    }

}
