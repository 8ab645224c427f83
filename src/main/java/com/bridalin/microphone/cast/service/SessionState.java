/*
 * Mutable record of the current cast session, reached by CastSessionListener through
 * MicCastService.Companion.getState(). It holds the connection state and start time, voice effect,
 * stream mode, volume level, params and a set of flags. A new instance is DISCONNECTED in WEB_RTC
 * mode with no start time, effect, volume or params, and every flag false.
 */
package com.bridalin.microphone.cast.service;

import java.util.List;

import kotlin.Pair;

/**
 * Holds the state of the current cast session.
 */
public final class SessionState {
    private long startTime;
    /**
     * Nullable; stays null until setVolumeLevel is called.
     */
    private Integer volumeLevel;
    private ConnectionState state;
    private boolean ready;
    private boolean casting;
    private boolean paused;
    private boolean localPlayback;
    private boolean streaming;
    private boolean reconnecting;
    private boolean recording;
    private boolean keepAlive;
    /**
     * Null until set; getParams returns this same list, so changes made through it affect the
     * state.
     */
    private List<Pair<String, String>> params;
    private VoiceEffect effect;
    /**
     * Defaults to WEB_RTC, the one mode that is not server-side.
     */
    private StreamMode mode;

    public SessionState () {
        // -1 marks no session start; getElapsedMillis treats it, and any value of 0 or less, as
        // not started.
        startTime = -1;
        state = ConnectionState.DISCONNECTED;
        mode = StreamMode.WEB_RTC;
    }

    public final void setStartTime (long var) {
        startTime = var;
    }

    public final void setState (ConnectionState var) {
        state = var;
    }

    public final void setEffect (VoiceEffect var) {
        effect = var;
    }

    public final void setKeepAlive (boolean var) {
        keepAlive = var;
    }

    public final List<Pair<String, String>> getParams () {
        return params;
    }

    public final StreamMode getMode () {
        return mode;
    }

    public final Integer getVolumeLevel () {
        return volumeLevel;
    }

    public final long getElapsedMillis () {
        // For example, startTime 1000 and now 61000 give 60000 ms; with no start recorded the
        // result is 0, not a negative span.
        return (startTime > 0) ? (System.currentTimeMillis() - startTime) : 0;
    }

    public final ConnectionState getState () {
        return state;
    }

    public final VoiceEffect getEffect () {
        return effect;
    }

    public final boolean isCasting () {
        return casting;
    }

    public final boolean isReady () {
        return ready;
    }

    public final boolean isRecording () {
        return recording;
    }

    public final boolean isReconnecting () {
        return reconnecting;
    }

    public final boolean isStreaming () {
        return streaming;
    }

    public final boolean isPaused () {
        return paused;
    }

    public final boolean isLocalPlayback () {
        return localPlayback;
    }

    public final boolean isConnected () {
        // Only CONNECTED counts; CONNECTING returns false.
        return state == ConnectionState.CONNECTED;
    }

    public final boolean isKeepAlive () {
        return keepAlive;
    }

    public final void setCasting (boolean var) {
        casting = var;
    }

    public final void setParams (List<Pair<String, String>> var) {
        params = var;
    }

    public final void setReady (boolean var) {
        ready = var;
    }

    public final void setServerRequested (boolean var) {
    }

    public final void setMode (StreamMode var) {
        mode = var;
    }

    public final void setRecording (boolean var) {
        recording = var;
    }

    public final void setVolumeLevel (Integer var) {
        volumeLevel = var;
    }

    public final void setReconnecting (boolean var) {
        reconnecting = var;
    }

    public final void setStreaming (boolean var) {
        streaming = var;
    }

    public final void setPaused (boolean var) {
        paused = var;
    }

    public final void setLocalPlayback (boolean var) {
        localPlayback = var;
    }
}
