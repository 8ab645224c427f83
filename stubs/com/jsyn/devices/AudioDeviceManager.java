package com.jsyn.devices;

import com.jsyn.io.AudioInputStream;

/** Stand-in for JSyn's audio device: the synthesizer's source of input frames. */
public interface AudioDeviceManager {
    /**
     * Opens the input. Its reads fill whole interleaved frames of {@code numInputChannels}, blocking
     * until they are recorded, and return a negative number once the device stops delivering.
     */
    AudioInputStream createInputStream(int deviceID, int frameRate, int numInputChannels);
}
