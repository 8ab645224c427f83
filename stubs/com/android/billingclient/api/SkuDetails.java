package com.android.billingclient.api;

/** Stand-in for Play Billing's SkuDetails (no Play Store here): a product's price. */
public final class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
