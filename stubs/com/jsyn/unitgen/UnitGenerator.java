package com.jsyn.unitgen;

import com.jsyn.Synthesizer;
import com.jsyn.ports.UnitInputPort;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for JSyn's unit generator. Once per engine tick it fills its inputs (pulling the units
 * that feed them) and computes one block. A stopped unit is no longer run by the engine by itself,
 * but still computes when a unit downstream pulls it.
 */
public abstract class UnitGenerator {
    private final List<UnitInputPort> inputs = new ArrayList<>();
    private Synthesizer synthesizer;
    private long lastTick = -1;
    private volatile boolean enabled = true;

    protected final UnitInputPort addInput(UnitInputPort port) {
        inputs.add(port);
        return port;
    }

    public void setSynthesizer(Synthesizer synthesizer) {
        this.synthesizer = synthesizer;
    }

    public Synthesizer getSynthesizer() {
        return synthesizer;
    }

    public void stop() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Computes the block of engine tick {@code tick}, once however often it is pulled. */
    public void pull(long tick) {
        if (lastTick == tick) {
            return;
        }
        lastTick = tick;
        for (UnitInputPort input : inputs) {
            input.pull(tick);
        }
        generate();
    }

    /** Computes {@link Synthesizer#FRAMES_PER_BLOCK} frames from the filled inputs. */
    protected abstract void generate();
}
