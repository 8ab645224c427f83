package com.jsyn.io;

/** Stand-in for JSyn's stream of audio samples read as doubles. */
public interface AudioInputStream {
    /** Reads up to {@code count} samples; returns how many were read, or a negative number at the end. */
    int read(double[] buffer, int start, int count);
}
