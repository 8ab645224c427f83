package com.jsyn.unitgen;

import com.jsyn.ports.UnitInputPort;

/**
 * Stand-in for JSyn's peaking EQ biquad: multiplies the band around {@code frequency} (width
 * {@code Q}) by {@code gain} (linear, 1.0 leaves the sound unchanged).
 */
public class FilterPeakingEQ extends FilterBiquad {
    public final UnitInputPort Q = addParameter(1.0);
    public final UnitInputPort gain = addParameter(1.0);

    @Override
    protected void design(double cosW, double sinW) {
        double a = amplitude(gain.getValues(0)[0]);
        double alpha = sinW / (2.0 * Math.max(Q.getValues(0)[0], 0.01));
        setCoefficients(1.0 + alpha * a, -2.0 * cosW, 1.0 - alpha * a, 1.0 + alpha / a, -2.0 * cosW, 1.0 - alpha / a);
    }
}
