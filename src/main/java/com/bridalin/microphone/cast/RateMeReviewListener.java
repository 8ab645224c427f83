package com.bridalin.microphone.cast;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Launches the review flow once the review info request completes and logs the outcome.
 */
final class RateMeReviewListener implements OnCompleteListener<ReviewInfo> {

    final Activity activity;

    @Override
    public final void onComplete(final Task<ReviewInfo> task) {
        // When isSuccessful() is false, the error is logged and recorded only if getException() is
        // non-null. A null getException() logs nothing.
        if (task.isSuccessful()) {
            ReviewManagerFactory.create(this.activity).launchReviewFlow(this.activity, task.getResult())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public final void onComplete(final Task<Void> it) {
                            // This is logged whatever the second task's outcome, since that task
                            // is never read.
                            AndroidExtensionsKt.logAnalyticsEvent(activity, "review_completed", null);
                        }
                    });
        } else {
            final Exception it = task.getException();
            if (it != null) {
                AndroidExtensionsKt.logAnalyticsEvent(activity, "review_error", null);
                AndroidExtensionsKt.recordThrowableToCrashlytics(it);
            }
        }
    }

    RateMeReviewListener(Activity activity) {
        this.activity = activity;
    }
}
