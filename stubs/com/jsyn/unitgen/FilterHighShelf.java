package com.jsyn.unitgen;

import com.jsyn.ports.UnitInputPort;

/**
 * Stand-in for JSyn's high shelf biquad (slope 1): multiplies what lies above {@code frequency} by
 * {@code gain} (linear, 1.0 leaves the sound unchanged).
 */
public class FilterHighShelf extends FilterBiquad {
    public final UnitInputPort gain = addParameter(1.0);

    @Override
    protected void design(double cosW, double sinW) {
        double a = amplitude(gain.getValues(0)[0]);
        double s = 2.0 * Math.sqrt(a) * sinW / Math.sqrt(2.0);
        setCoefficients(a * ((a + 1) + (a - 1) * cosW + s), -2 * a * ((a - 1) + (a + 1) * cosW), a * ((a + 1) + (a - 1) * cosW - s),
                (a + 1) - (a - 1) * cosW + s, 2 * ((a - 1) - (a + 1) * cosW), (a + 1) - (a - 1) * cosW - s);
    }
}
