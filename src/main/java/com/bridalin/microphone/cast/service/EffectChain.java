package com.bridalin.microphone.cast.service;

import com.jsyn.Synthesizer;
import com.jsyn.ports.UnitInputPort;
import com.jsyn.ports.UnitOutputPort;
import com.jsyn.unitgen.FilterBandPass;
import com.jsyn.unitgen.FilterPeakingEQ;

/**
 * Input channels 0 and 1 feed the left and right band passes. Outputs 0 and 1 are taken from the left
 * and right filters.
 */
public final class EffectChain {

    private final FilterPeakingEQ leftFilter;
    private final FilterPeakingEQ rightFilter;
    private final FilterBandPass leftBandPass;
    private final FilterBandPass rightBandPass;

    // ***************************************************************************************** //
    //                                          Constructor                                      //
    // ***************************************************************************************** //

    public EffectChain (Synthesizer synth, double centerHz) {
        leftFilter = new FilterPeakingEQ();
        leftFilter.frequency.set(centerHz);

        rightFilter = new FilterPeakingEQ();
        rightFilter.frequency.set(centerHz);

        leftBandPass = new FilterBandPass();
        leftBandPass.frequency.set(centerHz);

        rightBandPass = new FilterBandPass();
        rightBandPass.frequency.set(centerHz);

        // Register all nodes with the synthesizer.
        synth.add(leftFilter);
        synth.add(rightFilter);
        synth.add(leftBandPass);
        synth.add(rightBandPass);

        // Chain each filter into its band pass.
        leftFilter.output.connect(leftBandPass);
        rightFilter.output.connect(rightBandPass);
    }

    public final void bindInput (UnitInputPort input) {
        input.connect(0, leftBandPass.output, 0);
        input.connect(1, rightBandPass.output, 0);
    }

    public final void bindOutput (UnitOutputPort output) {
        output.connect(0, leftFilter.input, 0);
        output.connect(1, rightFilter.input, 0);
    }

    /**
     * Only the left filter is read. setGain writes the same value to both filters, so this
     * stands for both channels.
     */
    public final double getGain () {
        return leftFilter.gain.get();
    }

    public final void setGain (double gain) {
        leftFilter.gain.set(gain);
        rightFilter.gain.set(gain);
    }
}
