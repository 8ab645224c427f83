package com.jsyn;

import com.jsyn.devices.AudioDeviceManager;

/** Stand-in for JSyn's entry point: makes a synthesizer that reads its input from the given audio device. */
public final class JSyn {
    private JSyn() {
    }

    public static Synthesizer createSynthesizer(AudioDeviceManager deviceManager) {
        return new Synthesizer(deviceManager);
    }
}
