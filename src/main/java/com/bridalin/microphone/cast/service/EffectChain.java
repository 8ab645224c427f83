package com.bridalin.microphone.cast.service;

import com.jsyn.Synthesizer;
import com.jsyn.ports.UnitInputPort;
import com.jsyn.ports.UnitOutputPort;
import com.jsyn.unitgen.FilterBandPass;
import com.jsyn.unitgen.FilterPeakingEQ;

/**
 * Input channels 0 and 1 feed the left and right gains. Outputs 0 and 1 are taken from the left
 * and right filters.
 */
public final class EffectChain {

    private final FilterPeakingEQ leftFilter;
    private final FilterPeakingEQ rightFilter;
    private final FilterBandPass leftGain;
    private final FilterBandPass rightGain;

    // ***************************************************************************************** //
    //                                          Constructor                                      //
    // ***************************************************************************************** //

    public EffectChain (Synthesizer synth, double volume) {
        leftFilter = new FilterPeakingEQ();
        leftFilter.frequency.set(volume);

        rightFilter = new FilterPeakingEQ();
        rightFilter.frequency.set(volume);

        leftGain = new FilterBandPass();
        leftGain.frequency.set(volume);

        rightGain = new FilterBandPass();
        rightGain.frequency.set(volume);

        // Register all nodes with the synthesizer.
        synth.add(leftFilter);
        synth.add(rightFilter);
        synth.add(leftGain);
        synth.add(rightGain);

        // Chain each filter into its gain.
        leftFilter.output.connect(leftGain);
        rightFilter.output.connect(rightGain);
    }

    public final void bindInput (UnitInputPort input) {
        input.connect(0, leftGain.output, 0);
        input.connect(1, rightGain.output, 0);
    }

    public final void bindOutput (UnitOutputPort output) {
        output.connect(0, leftFilter.input, 0);
        output.connect(1, rightFilter.input, 0);
    }

    /**
     * Only the left filter is read. setVolume writes the same value to both filters, so this
     * stands for both channels.
     */
    public final double getVolume () {
        return leftFilter.gain.get();
    }

    public final void setVolume (double volume) {
        leftFilter.gain.set(volume);
        rightFilter.gain.set(volume);
    }
}
