package com.google.firebase.functions;

/** Stand-in for Firebase Functions' HttpsCallableResult (no Google server here): the answer's data. */
public final class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
