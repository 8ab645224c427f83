package com.bridalin.microphone.cast.service;

import com.jsyn.Synthesizer;
import com.jsyn.ports.UnitInputPort;
import com.jsyn.ports.UnitOutputPort;

/**
 * Five-band equalizer (bass, low-mid, mid, high-mid, treble) built from the
 * synthesiser filter units. Every band is fed from the same source and feeds
 * the same destination.
 */
public final class ToneEqualizer {
    private final BassFilter bass;
    private final EffectChain lowMid;
    private final EffectChain mid;
    private final EffectChain highMid;
    private final HighCutFilter treble;

    public ToneEqualizer(Synthesizer synth) {
        bass = new BassFilter(synth, 100.0);
        lowMid = new EffectChain(synth, 400.0);
        mid = new EffectChain(synth, 1000.0);
        highMid = new EffectChain(synth, 4000.0);
        treble = new HighCutFilter(synth, 12000.0);
    }

    /** Connects the output of every band to {@code input}. */
    public final void connectInput(UnitInputPort input) {
        bass.connectInput(input);
        lowMid.bindInput(input);
        mid.bindInput(input);
        highMid.bindInput(input);
        treble.connectInput(input);
    }

    /** Feeds {@code output} into every band. */
    public final void connectOutput(UnitOutputPort output) {
        bass.connectOutput(output);
        lowMid.bindOutput(output);
        mid.bindOutput(output);
        highMid.bindOutput(output);
        treble.connectOutput(output);
    }

    public final EffectChain getLowMid() {
        return lowMid;
    }

    public final EffectChain getHighMid() {
        return highMid;
    }

    public final EffectChain getMid() {
        return mid;
    }

    public final HighCutFilter getTreble() {
        return treble;
    }

    public final BassFilter getBass() {
        return bass;
    }
}
