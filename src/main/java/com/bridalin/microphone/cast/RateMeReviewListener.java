package com.bridalin.microphone.cast;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Launches the review flow once the review info request completes and logs the outcome.
 */
final class RateMeReviewListener implements e.b.b.d.a.f.a<ReviewInfo> {

    final Activity activity;

    @Override
    public final void a(final e.b.b.d.a.f.e_2<ReviewInfo> task) {
        // When g() is false, the error is logged and recorded only if d() is non-null. A null d()
        // logs nothing.
        if (task.g()) {
            ReviewManagerFactory.create(this.activity).a(this.activity, task.e())
                    .a(new e.b.b.d.a.f.a<Void>() {
                        @Override
                        public final void a(final e.b.b.d.a.f.e_2<Void> it) {
                            // This is logged whatever the second task's outcome, since that task
                            // is never read.
                            UtilExtensionKt.logAnalyticsEvent(activity, "review_completed", null, 2, null);
                        }
                    });
        } else {
            final Exception it = task.d();
            if (it != null) {
                UtilExtensionKt.logAnalyticsEvent(activity, "review_error", null, 2, null);
                UtilExtensionKt.recordThrowableToCrashlytics(it);
            }
        }
    }

    RateMeReviewListener(Activity activity) {
        this.activity = activity;
    }
}
