package com.google.firebase.functions;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Functions' HttpsCallableReference (no Google server here): logs each call
 * (tag "Firebase") and answers with a completed task whose result has no data.
 */
public final class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        Log.i("Firebase", "call " + name + " " + data);
        return Tasks.forResult(new HttpsCallableResult(null));
    }
}
