package com.google.android.gms.cast.framework;

/**
 * Stand-in for the Cast framework's CastOptions (no cast device here): the receiver application
 * id and the volume step.
 */
public class CastOptions {
    private final String receiverApplicationId;

    CastOptions(String receiverApplicationId) {
        this.receiverApplicationId = receiverApplicationId;
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public double getVolumeDeltaBeforeIceCreamSandwich() {
        return 0.05;
    }

    /** Builds CastOptions. */
    public static final class Builder {
        private String receiverApplicationId;

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            this.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(receiverApplicationId);
        }
    }
}
