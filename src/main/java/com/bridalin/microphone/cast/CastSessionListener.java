package com.bridalin.microphone.cast;

import java.lang.ref.WeakReference;

import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.e_2;
import com.bridalin.microphone.cast.service.ServiceAction;
import com.bridalin.microphone.cast.service.ServiceUtilsKt;

/**
 * Holds the activity weakly so this listener does not keep it alive. Every callback does nothing
 * once the activity has been collected.
 */
final class CastSessionListener implements SessionManagerListener<e_2> {
    private final WeakReference<MainActivity> activityRef;

    public CastSessionListener(MainActivity mainActivity) {
        this.activityRef = new WeakReference<>(mainActivity);
    }

    @Override
    public void a(e_2 session, String sessionId) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.setDialogShown(false);
        }
        // Fetched again and rechecked, since the activity may be collected between the two calls.
        MainActivity mainActivity2 = this.activityRef.get();
        if (mainActivity2 != null) {
            ServiceUtilsKt.sendServiceCommand$default(mainActivity2, ServiceAction.INIT, null, 2, null);
        }
    }

    @Override
    public void h(e_2 session) {
        onCastSessionResumed();
    }

    @Override
    public void b(e_2 session, int i) {
        onCastSessionChanged();
    }

    @Override
    public void onSessionResumed(e_2 session, boolean z) {
    }

    @Override
    public void i(e_2 session) {
        onCastSessionChanged();
    }

    @Override
    public void g(e_2 session, int i) {
        onCastSessionChanged();
    }

    @Override
    public void c(e_2 session, String sessionId) {
        onCastSessionChanged();
    }

    @Override
    public void d(e_2 session, int i) {
        onCastSessionChanged();
    }

    @Override
    public void e(e_2 session, int i) {
        onCastSessionChanged();
    }


    /**
     * Only h leads here, and it switches the activity to the connecting state.
     */
    private void onCastSessionResumed() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.showConnectingState();
        }
    }


    /**
     * Shared by b, c, d, e, g and i, each of which leaves the activity showing the disconnected
     * state.
     */
    private void onCastSessionChanged() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.showDisconnectedState();
        }
    }
}
