package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's BillingFlowParams (no Play Store here): the stand-in's purchase flow
 * buys nothing, whatever the product.
 */
public final class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builds BillingFlowParams. */
    public static final class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
