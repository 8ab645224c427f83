package com.bridalin.microphone.cast.service;

import com.jsyn.Synthesizer;
import com.jsyn.ports.UnitInputPort;
import com.jsyn.ports.UnitOutputPort;
import com.jsyn.unitgen.FilterLowPass;
import com.jsyn.unitgen.FilterLowShelf;

/**
 * Two-channel filter section: channel 0 runs through firstStage and then
 * firstResonant, channel 1 through secondStage and then secondResonant.
 */
public final class BassFilter {
    private final FilterLowShelf firstStage;
    private final FilterLowShelf secondStage;
    private final FilterLowPass firstResonant;
    private final FilterLowPass secondResonant;

    public BassFilter(Synthesizer synth, double defaultCutoffHz) {
        firstStage = new FilterLowShelf();
        firstStage.frequency.set(defaultCutoffHz);
        secondStage = new FilterLowShelf();
        secondStage.frequency.set(defaultCutoffHz);
        firstResonant = new FilterLowPass();
        firstResonant.frequency.set(defaultCutoffHz);
        firstResonant.Q.set(0.7071);
        secondResonant = new FilterLowPass();
        secondResonant.frequency.set(defaultCutoffHz);
        secondResonant.Q.set(0.7071);

        synth.add(firstStage);
        synth.add(secondStage);
        synth.add(firstResonant);
        synth.add(secondResonant);

        firstStage.output.connect(firstResonant);
        secondStage.output.connect(secondResonant);

        firstStage.stop();
    }

    /** Connects the output of both channels to {@code input}. */
    public final void connectInput(UnitInputPort input) {
        input.connect(0, firstResonant.output, 0);
        input.connect(1, secondResonant.output, 0);
    }

    /** Feeds {@code output} into the first stage of both channels. */
    public final void connectOutput(UnitOutputPort output) {
        output.connect(0, firstStage.input, 0);
        output.connect(1, secondStage.input, 0);
    }

    public final double getGain() {
        return firstStage.gain.get();
    }

    /** Applied to the first stage of both channels to keep them in sync. */
    public final void setGain(double gain) {
        firstStage.gain.set(gain);
        secondStage.gain.set(gain);
    }
}
