package com.jsyn.unitgen;

import com.jsyn.ports.UnitInputPort;
import com.jsyn.ports.UnitOutputPort;

/** Stand-in for JSyn's one-input, one-output unit. */
public abstract class UnitFilter extends UnitGenerator implements UnitSink {
    public final UnitInputPort input = addInput(new UnitInputPort(1, 0.0));
    public final UnitOutputPort output = new UnitOutputPort(this, 1);

    @Override
    public UnitInputPort getInput() {
        return input;
    }
}
