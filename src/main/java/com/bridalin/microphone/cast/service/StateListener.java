package com.bridalin.microphone.cast.service;

/**
 * Observer for server lifecycle events.
 */
public interface StateListener {
    /** Called after the recording pipeline has been started. */
    void onAudioStarted();
}
