package com.bridalin.microphone.cast.service;

/**
 * Commands the UI sends to {@link MicCastService}; the name travels as an intent extra.
 */
public enum ServiceAction {
    INIT,
    MUTE,
    UN_MUTE,
    TOGGLE_MUTE,
    UP_VOLUME,
    DOWN_VOLUME,
    START_EQUALIZER,
    CHANGE_VOICE,
    CHANGE_VOICE_SOFT,
    CONNECT_MIC,
    DISCONNECT_AUDIO,
    CHECK_RECORDED_CACHE,
    PLAY_AUDIO_PREVIEW,
    STOP_AUDIO_PREVIEW,
    PLAY_RECORDED_AUDIO,
    LOAD_BANNERS
}
