package com.jsyn.io;

import java.io.IOException;

/** Stand-in for JSyn's stream that audio samples (doubles, -1.0 to 1.0) are written to. */
public interface AudioOutputStream {
    void write(double[] buffer, int start, int count) throws IOException;
}
