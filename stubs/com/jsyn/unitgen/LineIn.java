package com.jsyn.unitgen;

import com.jsyn.Synthesizer;
import com.jsyn.ports.UnitOutputPort;

/** Stand-in for JSyn's line input: the synthesizer's input frames, left in part 0 and right in part 1. */
public class LineIn extends UnitGenerator {
    public final UnitOutputPort output = new UnitOutputPort(this, 2);

    @Override
    protected void generate() {
        double[] frames = getSynthesizer().getInputBuffer();
        int channels = frames.length / Synthesizer.FRAMES_PER_BLOCK;
        for (int part = 0; part < 2; part++) {
            double[] out = output.getValues(part);
            int channel = Math.min(part, channels - 1);
            for (int i = 0; i < out.length; i++) {
                out[i] = channel < 0 ? 0.0 : frames[i * channels + channel];
            }
        }
    }
}
