package com.google.android.gms.cast;

/** Stand-in for the Cast API's CastDevice (no cast device here): the receiver, by its name. */
public final class CastDevice {
    private final String friendlyName;

    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    @Override
    public String toString() {
        return friendlyName;
    }
}
