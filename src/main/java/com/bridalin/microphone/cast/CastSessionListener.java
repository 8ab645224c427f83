/*
 * Relays Cast session lifecycle callbacks to the main activity, which it holds weakly so the
 * listener does not keep a destroyed activity reachable. A starting session shows the connecting
 * state. A started session clears the activity's dialog-shown flag and sends the service an INIT
 * command. Any failure, suspension, resume attempt or end shows the disconnected state, and a
 * completed resume does nothing.
 */
package com.bridalin.microphone.cast;

import java.lang.ref.WeakReference;

import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.CastSession;
import com.bridalin.microphone.cast.service.ServiceAction;
import com.bridalin.microphone.cast.service.ServiceUtilsKt;

final class CastSessionListener implements SessionManagerListener<CastSession> {
    /**
     * Every callback calls get() again and skips its work when the activity has been collected.
     */
    private final WeakReference<MainActivity> activityRef;

    public CastSessionListener(MainActivity mainActivity) {
        this.activityRef = new WeakReference<>(mainActivity);
    }

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.setDialogShown(false);
        }
        // The reference is read afresh, so the INIT command is skipped if the activity was
        // collected after the flag was cleared.
        MainActivity mainActivity2 = this.activityRef.get();
        if (mainActivity2 != null) {
            ServiceUtilsKt.sendServiceCommand(mainActivity2, ServiceAction.INIT, null);
        }
    }

    @Override
    public void onSessionStarting(CastSession session) {
        onCastSessionStarting();
    }

    @Override
    public void onSessionStartFailed(CastSession session, int error) {
        onCastSessionChanged();
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
    }

    @Override
    public void onSessionEnding(CastSession session) {
        onCastSessionChanged();
    }

    @Override
    public void onSessionSuspended(CastSession session, int reason) {
        onCastSessionChanged();
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {
        onCastSessionChanged();
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
        onCastSessionChanged();
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int error) {
        onCastSessionChanged();
    }


    /**
     * Only onSessionStarting leads here, and it switches the activity to the connecting state.
     */
    private void onCastSessionStarting() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.showConnectingState();
        }
    }


    /**
     * Shared by the start-failed, resuming, ending, ended, resume-failed and suspended callbacks,
     * each of which leaves the activity showing the disconnected state.
     */
    private void onCastSessionChanged() {
        MainActivity mainActivity = this.activityRef.get();
        if (mainActivity != null) {
            mainActivity.showDisconnectedState();
        }
    }
}
