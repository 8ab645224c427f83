package com.google.firebase.crashlytics;

import android.util.Log;

/** Stand-in for Firebase Crashlytics (no Google server here): logs and exceptions go to the log, tag "Firebase". */
public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i("Firebase", "log " + message);
    }

    public void recordException(Throwable throwable) {
        Log.w("Firebase", "exception", throwable);
    }
}
