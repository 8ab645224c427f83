package com.google.android.gms.ads.initialization;

/** Stand-in for Mobile Ads' OnInitializationCompleteListener (no ad server here). */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
