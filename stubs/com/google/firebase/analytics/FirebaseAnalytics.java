package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/** Stand-in for Firebase Analytics (no Google server here): each event goes to the log, tag "Firebase". */
public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("Firebase", "event " + name + (params != null ? " " + params : ""));
    }

    /** Event parameter names. */
    public static final class Param {
        public static final String VALUE = "value";

        private Param() {
        }
    }
}
