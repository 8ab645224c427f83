package com.bridalin.microphone.cast.service;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * An OutputStream that puts each written block into a {@link ChunkBuffer} as one byte[] chunk.
 */
final class ChunkOutputStream extends OutputStream {
    private final ChunkBuffer<byte[]> buffer;

    ChunkOutputStream(ChunkBuffer<byte[]> buffer) {
        this.buffer = buffer;
    }

    @Override
    public void write(int value) {
        write(new byte[]{(byte) value}, 0, 1);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) {
        buffer.put(Arrays.copyOfRange(bytes, offset, offset + length));
    }
}
