package com.google.android.gms.ads.initialization;

/** Stand-in for Mobile Ads' InitializationStatus (no ad server here): the finished start-up. */
public interface InitializationStatus {
}
