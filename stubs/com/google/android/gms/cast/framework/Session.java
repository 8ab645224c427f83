package com.google.android.gms.cast.framework;

/**
 * Stand-in for the Cast framework's Session (no cast device here): an id and whether the session
 * is connected.
 */
public abstract class Session {
    private final String sessionId;
    private volatile boolean connected;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getSessionId() {
        return sessionId;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }
}
