package com.android.billingclient.api;

/** Stand-in for Play Billing's SkuDetails (no Play Store here): a product id and its price. */
public final class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
