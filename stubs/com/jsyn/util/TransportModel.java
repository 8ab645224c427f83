package com.jsyn.util;

/** Stand-in for JSyn's transport model: the frame position a streaming thread has reached. */
public class TransportModel {
    private volatile long position;

    public void setPosition(long framePosition) {
        position = framePosition;
    }

    public long getPosition() {
        return position;
    }
}
