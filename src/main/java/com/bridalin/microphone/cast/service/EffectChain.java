package com.bridalin.microphone.cast.service;

/**
 * Input channels 0 and 1 feed the left and right gains. Outputs 0 and 1 are taken from the left
 * and right filters.
 */
public final class EffectChain {

    private final e.c.g.j_2 leftFilter;
    private final e.c.g.j_2 rightFilter;
    private final e.c.g.b leftGain;
    private final e.c.g.b rightGain;

    // ***************************************************************************************** //
    //                                          Constructor                                      //
    // ***************************************************************************************** //

    public EffectChain (e.c.b synth, double volume) {
        leftFilter = new e.c.g.j_2();
        leftFilter.i.q(volume);

        rightFilter = new e.c.g.j_2();
        rightFilter.i.q(volume);

        leftGain = new e.c.g.b();
        leftGain.i.q(volume);

        rightGain = new e.c.g.b();
        rightGain.i.q(volume);

        // Register all nodes with the synthesizer.
        synth.a(leftFilter);
        synth.a(rightFilter);
        synth.a(leftGain);
        synth.a(rightGain);

        // Chain each filter into its gain.
        leftFilter.h.p(leftGain);
        rightFilter.h.p(rightGain);
    }

    public final void bindInput (e.c.f.e_2 input) {
        input.o(0, leftGain.h, 0);
        input.o(1, rightGain.h, 0);
    }

    public final void bindOutput (e.c.f.f_2 output) {
        output.o(0, leftFilter.g, 0);
        output.o(1, rightFilter.g, 0);
    }

    /**
     * Only the left filter is read. setVolume writes the same value to both filters, so this
     * stands for both channels.
     */
    public final double getVolume () {
        return leftFilter.A.h();
    }

    public final void setVolume (double volume) {
        leftFilter.A.q(volume);
        rightFilter.A.q(volume);
    }
}
