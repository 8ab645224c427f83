package com.bridalin.microphone.cast.service;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The chunks of a {@link ChunkBuffer} as a sequence of streams for {@link java.io.SequenceInputStream};
 * it waits for each chunk and ends when the buffer is cleared or the wait is interrupted.
 */
final class ChunkInputStream implements Enumeration<InputStream> {
    private final ChunkBuffer<byte[]> buffer;
    private final int generation;
    private byte[] next;

    ChunkInputStream(ChunkBuffer<byte[]> buffer) {
        this.buffer = buffer;
        generation = buffer.getGeneration();
    }

    @Override
    public boolean hasMoreElements() {
        if (next == null) {
            try {
                next = buffer.take(generation);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return next != null;
    }

    @Override
    public InputStream nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        byte[] chunk = next;
        next = null;
        return new ByteArrayInputStream(chunk);
    }
}
