package com.jsyn.unitgen;

import com.jsyn.ports.UnitInputPort;

/** Stand-in for JSyn's band pass biquad: unity gain at {@code frequency}, width set by {@code Q}. */
public class FilterBandPass extends FilterBiquad {
    public final UnitInputPort Q = addParameter(1.0);

    @Override
    protected void design(double cosW, double sinW) {
        double alpha = sinW / (2.0 * Math.max(Q.getValues(0)[0], 0.01));
        setCoefficients(alpha, 0.0, -alpha, 1.0 + alpha, -2.0 * cosW, 1.0 - alpha);
    }
}
