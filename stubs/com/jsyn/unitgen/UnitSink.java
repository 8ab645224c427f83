package com.jsyn.unitgen;

import com.jsyn.ports.UnitInputPort;

/** Stand-in for JSyn's unit with a main input, the target of {@code UnitOutputPort.connect(unit)}. */
public interface UnitSink {
    UnitInputPort getInput();
}
