package com.bridalin.microphone.cast.service;

/**
 * Represents the possible connection states.
 */
public enum ConnectionState {
    /**
     * SessionState starts in DISCONNECTED.
     */
    CONNECTED, CONNECTING, DISCONNECTED
}
