package com.jsyn.ports;

import com.jsyn.Synthesizer;
import com.jsyn.unitgen.UnitGenerator;
import com.jsyn.unitgen.UnitSink;

/** Stand-in for JSyn's output port: one block of samples per part, computed by its unit. */
public final class UnitOutputPort {
    private final UnitGenerator unit;
    private final double[][] values;

    public UnitOutputPort(UnitGenerator unit, int numParts) {
        this.unit = unit;
        values = new double[numParts][Synthesizer.FRAMES_PER_BLOCK];
    }

    /** Feeds part {@code thisPart} into part {@code otherPart} of {@code other}. */
    public void connect(int thisPart, UnitInputPort other, int otherPart) {
        other.connect(otherPart, this, thisPart);
    }

    /** Feeds part 0 into the first part of the unit's input. */
    public void connect(UnitSink sink) {
        connect(0, sink.getInput(), 0);
    }

    public UnitGenerator getUnit() {
        return unit;
    }

    public double[] getValues(int part) {
        return values[part];
    }
}
