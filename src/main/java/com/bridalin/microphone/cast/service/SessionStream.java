package com.bridalin.microphone.cast.service;

import android.media.AudioRecord;

import java.io.InputStream;

/**
 * The PCM bytes an {@link AudioRecord} captures, as an InputStream; it ends when the record
 * reports an error (stopped or released) or the stream is closed.
 */
final class SessionStream extends InputStream {
    private final AudioRecord source;
    private volatile boolean closed;

    SessionStream(AudioRecord source) {
        this.source = source;
    }

    @Override
    public int read() {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) {
        if (length == 0) {
            return 0;
        }
        int count = closed ? -1 : source.read(bytes, offset, length);
        return count > 0 ? count : -1;
    }

    @Override
    public void close() {
        closed = true;
    }
}
