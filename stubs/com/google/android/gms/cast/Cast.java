package com.google.android.gms.cast;

/** Stand-in for the Cast API's Cast holder (no cast device here): its message callback type. */
public final class Cast {
    private Cast() {
    }

    /** Receives the messages a receiver sends on a namespace. */
    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}
