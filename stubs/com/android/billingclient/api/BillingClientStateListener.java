package com.android.billingclient.api;

/** Stand-in for Play Billing's BillingClientStateListener (no Play Store here). */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
