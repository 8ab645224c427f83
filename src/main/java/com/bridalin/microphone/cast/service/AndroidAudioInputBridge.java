package com.bridalin.microphone.cast.service;

import android.media.AudioRecord;

import com.jsyn.devices.AudioDeviceManager;
import com.jsyn.io.AudioInputStream;

/**
 * The synthesizer's audio device: its input reads the recording session's float samples, blocking
 * until a whole block is recorded, and spreads a mono recording over every synthesizer channel.
 * The session stays the caller's to start, stop and release; once it stops delivering, reads end.
 */
public final class AndroidAudioInputBridge implements AudioDeviceManager {
    private final RecordingSession session;

    public AndroidAudioInputBridge(RecordingSession session) {
        this.session = session;
    }

    @Override
    public AudioInputStream createInputStream(int deviceID, int frameRate, final int numInputChannels) {
        return new AudioInputStream() {
            @Override
            public int read(double[] buffer, int start, int count) {
                return AndroidAudioInputBridge.this.read(buffer, start, count, numInputChannels);
            }
        };
    }

    private int read(double[] buffer, int start, int count, int channels) {
        AudioRecord source = session.getSource();
        if (source == null) {
            return -1;
        }
        int sourceChannels = Math.max(1, session.getChannelCount());
        int frames = count / channels;
        float[] samples = new float[frames * sourceChannels];
        for (int done = 0; done < samples.length; ) {
            int n = source.read(samples, done, samples.length - done, AudioRecord.READ_BLOCKING);
            if (n <= 0) {
                return -1;
            }
            done += n;
        }
        for (int frame = 0; frame < frames; frame++) {
            for (int c = 0; c < channels; c++) {
                buffer[start + frame * channels + c] = samples[frame * sourceChannels + Math.min(c, sourceChannels - 1)];
            }
        }
        return frames * channels;
    }
}
