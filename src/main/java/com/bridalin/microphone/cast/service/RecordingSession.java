package com.bridalin.microphone.cast.service;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Microphone capture over {@link AudioRecord}: the microphone at 44100 Hz mono, in the first of
 * the given {@link AudioFormat} encodings that the device accepts.
 */
public final class RecordingSession {
    private static final int SAMPLE_RATE = 44100;
    private final AudioRecord source;
    private final int encoding;

    /** Tries each encoding in order; throws IllegalStateException when the device takes none. */
    public RecordingSession(int... encodings) {
        for (int encoding : encodings) {
            int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, encoding);
            if (size > 0) {
                AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, encoding, size * 2);
                if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                    source = record;
                    this.encoding = encoding;
                    return;
                }
                record.release();
            }
        }
        throw new IllegalStateException("No microphone encoding accepted");
    }

    /** The AudioFormat encoding in use. */
    public int getEncoding() {
        return encoding;
    }

    public int getState() {
        return source.getState();
    }

    public int getSampleRate() {
        return source.getSampleRate();
    }

    public int getAudioFormat() {
        return source.getAudioFormat();
    }

    public int getChannelCount() {
        return source.getChannelCount();
    }

    public AudioRecord getSource() {
        return source;
    }

    public void start() {
        source.startRecording();
    }

    public void stop() {
        source.stop();
    }

    public void release() {
        source.release();
    }
}
