package com.bridalin.microphone.cast.service;

/**
 * Two-channel filter section: channel 0 runs through firstStage and then
 * firstResonant, channel 1 through secondStage and then secondResonant.
 */
public final class HighCutFilter {
    private final e.c.g.g_2 firstStage;
    private final e.c.g.g_2 secondStage;
    private final e.c.g.f_2 firstResonant;
    private final e.c.g.f_2 secondResonant;

    public HighCutFilter(e.c.b synth, double defaultCutoffHz) {
        firstStage = new e.c.g.g_2();
        firstStage.i.q(defaultCutoffHz);
        secondStage = new e.c.g.g_2();
        secondStage.i.q(defaultCutoffHz);
        firstResonant = new e.c.g.f_2();
        firstResonant.i.q(defaultCutoffHz);
        firstResonant.x.q(0.7071);
        secondResonant = new e.c.g.f_2();
        secondResonant.i.q(defaultCutoffHz);
        secondResonant.x.q(0.7071);

        synth.a(firstStage);
        synth.a(secondStage);
        synth.a(firstResonant);
        synth.a(secondResonant);

        firstStage.h.p(firstResonant);
        secondStage.h.p(secondResonant);
    }

    /** Connects the output of both channels to {@code input}. */
    public final void connectInput(e.c.f.e_2 input) {
        input.o(0, firstResonant.h, 0);
        input.o(1, secondResonant.h, 0);
    }

    /** Feeds {@code output} into the first stage of both channels. */
    public final void connectOutput(e.c.f.f_2 output) {
        output.o(0, firstStage.g, 0);
        output.o(1, secondStage.g, 0);
    }

    public final double getCutoffHz() {
        return firstStage.x.h();
    }

    /** Applied to the first stage of both channels to keep them in sync. */
    public final void setCutoffHz(double hz) {
        firstStage.x.q(hz);
        secondStage.x.q(hz);
    }
}
