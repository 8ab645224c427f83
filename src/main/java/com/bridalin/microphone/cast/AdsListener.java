package com.bridalin.microphone.cast;

/**
 * Callback interface for ad state changes
 */
public interface AdsListener {
    /**
     * Ad or purchase state update
     *
     * @param isAdLoaded Ad load status
     * @param isPurchased Purchase status
     */
    void onAdStateChanged(boolean isAdLoaded, boolean isPurchased);
}
