package com.bridalin.microphone.cast.service;

import java.util.ArrayDeque;

/**
 * Bounded hand-over of chunks from one writer to its readers: the writer never waits (a full
 * buffer drops the new chunk, so the first, holding the stream's header, is kept), a reader waits
 * for the next chunk. {@link #clear()} drops what is queued and ends the readers that started
 * before it.
 */
final class ChunkBuffer<T> {
    private final ArrayDeque<T> chunks = new ArrayDeque<>();
    private final int capacity;
    private int generation;

    ChunkBuffer(int capacity) {
        this.capacity = capacity;
    }

    synchronized void put(T chunk) {
        if (chunks.size() < capacity) {
            chunks.add(chunk);
            notifyAll();
        }
    }

    /** Counts the calls to {@link #clear()}; a reader passes the count it started with to take. */
    synchronized int getGeneration() {
        return generation;
    }

    /** Waits for the next chunk; null once clear() has run since {@code since}. */
    synchronized T take(int since) throws InterruptedException {
        while (chunks.isEmpty() && generation == since) {
            wait();
        }
        return generation == since ? chunks.poll() : null;
    }

    synchronized void clear() {
        chunks.clear();
        generation++;
        notifyAll();
    }
}
