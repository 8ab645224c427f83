package com.bridalin.microphone.cast.service;

/**
 * Receives a session together with its tone equalizer.
 */
public interface AudioReadyListener {
    void onAudioReady(SessionState session, ToneEqualizer toneEqualizer);
}
