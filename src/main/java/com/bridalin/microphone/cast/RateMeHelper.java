package com.bridalin.microphone.cast;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;

public final class RateMeHelper {

    // only the first call per process is considered
    private static boolean canPrompt = true;

    /**
     * Asks the user to rate this app or not
     *
     * @param castDuration value that must reach 30 before a review is considered
     * @param activity     Current activity
     */
    public final void maybePromptReview(long castDuration, final Activity activity) {
        if (!canPrompt) {
            return;
        }
        // The flag is cleared before the duration check, so a first call under 30 uses up the only
        // chance in this process.
        canPrompt = false;
        if (castDuration < 30) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (preferences.getBoolean("rate_me_dismissed", false)) {
            return;
        }
        // The count is stored only while below 5. Example: a stored 4 gives i = 5, which sets
        // rate_me_dismissed and requests the review instead.
        int i = preferences.getInt("cast_count", 0) + 1;
        if (i >= 5) {
            AndroidExtensionsKt.logAnalyticsEvent(activity, "review_started", null);
            // Set before the request, so a request that fails still stops later prompts.
            preferences.edit().putBoolean("rate_me_dismissed", true).apply();
            Task<ReviewInfo> request = ReviewManagerFactory.create(activity).requestReviewFlow();
            request.addOnCompleteListener(new RateMeReviewListener(activity));
        } else {
            preferences.edit().putInt("cast_count", i).apply();
            AndroidExtensionsKt.logAnalyticsEvent(activity, "rate_me_cast_count_" + i, castDuration);
        }
    }

}
