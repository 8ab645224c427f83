package com.jsyn.unitgen;

import com.jsyn.ports.UnitInputPort;

/** Stand-in for JSyn's high pass biquad: passes above {@code frequency}, resonance {@code Q}. */
public class FilterHighPass extends FilterBiquad {
    public final UnitInputPort Q = addParameter(1.0);

    @Override
    protected void design(double cosW, double sinW) {
        double alpha = sinW / (2.0 * Math.max(Q.getValues(0)[0], 0.01));
        setCoefficients((1.0 + cosW) / 2.0, -(1.0 + cosW), (1.0 + cosW) / 2.0, 1.0 + alpha, -2.0 * cosW, 1.0 - alpha);
    }
}
