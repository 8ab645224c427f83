package com.jsyn;

import com.jsyn.devices.AudioDeviceManager;
import com.jsyn.io.AudioInputStream;
import com.jsyn.unitgen.UnitGenerator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for JSyn's synthesizer. {@link #start} runs an engine thread that reads one block of
 * input frames from the audio device, then pulls every added unit that is not stopped; a unit pulls
 * the units feeding its inputs first and computes each block once. The engine is paced by the
 * device's blocking reads and ends when the device stops delivering or {@link #stop} is called.
 * There is no output device: the app takes its sound through a stream reader unit.
 */
public final class Synthesizer {
    /** Frames computed by every unit per engine tick. */
    public static final int FRAMES_PER_BLOCK = 256;

    private final AudioDeviceManager deviceManager;
    private final List<UnitGenerator> units = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private Thread engine;
    private int frameRate;
    private double[] inputBuffer = new double[0];

    Synthesizer(AudioDeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public void add(UnitGenerator unit) {
        unit.setSynthesizer(this);
        units.add(unit);
    }

    public void remove(UnitGenerator unit) {
        units.remove(unit);
    }

    /** The output device and channels are accepted for JSyn's signature; nothing is played. */
    public void start(int frameRate, int inputDeviceID, int numInputChannels, int outputDeviceID, int numOutputChannels) {
        this.frameRate = frameRate;
        AudioInputStream input = deviceManager.createInputStream(inputDeviceID, frameRate, numInputChannels);
        inputBuffer = new double[FRAMES_PER_BLOCK * numInputChannels];
        running = true;
        engine = new Thread(() -> run(input), "Synthesizer");
        engine.setDaemon(true);
        engine.start();
    }

    private void run(AudioInputStream input) {
        long tick = 0;
        while (running && input.read(inputBuffer, 0, inputBuffer.length) >= 0) {
            tick++;
            for (UnitGenerator unit : units) {
                if (unit.isEnabled()) {
                    unit.pull(tick);
                }
            }
        }
    }

    public int getFrameRate() {
        return frameRate;
    }

    /** The interleaved input frames of the block being computed. */
    public double[] getInputBuffer() {
        return inputBuffer;
    }

    /** Ends the engine thread, waiting for it at most one second. */
    public void stop() {
        running = false;
        Thread thread = engine;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
