/*
 * Stream modes, each fixed at declaration as server-side or not; only SERVER_AUDIO_RECORD and
 * SERVER_EQUALIZER are server-side.
 */
package com.bridalin.microphone.cast.service;

/**
 * Represents the possible mic cast mode types.
 */
public enum StreamMode {
    SERVER_AUDIO_RECORD(true),
    SERVER_EQUALIZER(true),
    WEB_RTC(false);

    private final boolean serverSide;

    public final boolean isServerSide () {
        return serverSide;
    }

    StreamMode (boolean serverSide) {
        this.serverSide = serverSide;
    }
}
