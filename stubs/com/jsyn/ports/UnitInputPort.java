package com.jsyn.ports;

import com.jsyn.Synthesizer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for JSyn's input port. Each part holds a set value, or, while output parts are
 * connected to it, the sum of their blocks.
 */
public final class UnitInputPort {
    private final double[] setValues;
    private final double[][] values;
    private final List<List<Source>> sources = new CopyOnWriteArrayList<>();

    public UnitInputPort(int numParts, double defaultValue) {
        setValues = new double[numParts];
        Arrays.fill(setValues, defaultValue);
        values = new double[numParts][Synthesizer.FRAMES_PER_BLOCK];
        for (int part = 0; part < numParts; part++) {
            sources.add(new CopyOnWriteArrayList<>());
        }
    }

    /** Adds part {@code otherPart} of {@code other} to the sum of part {@code thisPart}. */
    public void connect(int thisPart, UnitOutputPort other, int otherPart) {
        sources.get(thisPart).add(new Source(other, otherPart));
    }

    public void disconnectAll(int part) {
        sources.get(part).clear();
    }

    public int getNumParts() {
        return setValues.length;
    }

    public void set(double value) {
        setValues[0] = value;
    }

    public double get() {
        return setValues[0];
    }

    /** Fills every part's block for engine tick {@code tick}, pulling the connected units first. */
    public void pull(long tick) {
        for (int part = 0; part < values.length; part++) {
            double[] sum = values[part];
            List<Source> partSources = sources.get(part);
            Arrays.fill(sum, partSources.isEmpty() ? setValues[part] : 0.0);
            for (Source source : partSources) {
                source.port.getUnit().pull(tick);
                double[] block = source.port.getValues(source.part);
                for (int i = 0; i < sum.length; i++) {
                    sum[i] += block[i];
                }
            }
        }
    }

    public double[] getValues(int part) {
        return values[part];
    }

    private static final class Source {
        final UnitOutputPort port;
        final int part;

        Source(UnitOutputPort port, int part) {
            this.port = port;
            this.part = part;
        }
    }
}
