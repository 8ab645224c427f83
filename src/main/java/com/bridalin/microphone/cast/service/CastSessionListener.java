/*
 * Turns Cast session callbacks into updates of the shared session state and of MicCastService.
 * Start and resume go through handleConnected, which stores the session, marks CONNECTED, stamps
 * the start time and notifies listeners. Ending, failed start or resume, and suspension go through
 * handleDisconnected. onSessionEnded also logs the session length to analytics and then stops the
 * mic service. The service is held weakly and re-read before each use, since it can be collected
 * between steps.
 */
package com.bridalin.microphone.cast.service;

import app.strings.StringDecoder;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.bridalin.microphone.cast.AndroidExtensionsKt;
import java.lang.ref.WeakReference;

/**
 * Handle Chrome Cast session connection updates.
 *
 */
public final class CastSessionListener implements SessionManagerListener<CastSession> {

    private final WeakReference<MicCastService> serviceRef;

    public CastSessionListener (MicCastService service) {
        super();
        serviceRef = new WeakReference<>(service);
    }

    private void handleConnected (CastSession session) {
        MicCastService ser = serviceRef.get();
        if (ser != null) ser.setCastSession(session);
        MicCastService.Companion.getState().setState(ConnectionState.CONNECTED);
        // This timestamp is what getElapsedMillis measures from when the session ends.
        MicCastService.Companion.getState().setStartTime(System.currentTimeMillis());
        MicCastService ser2 = serviceRef.get();
        if (ser2 != null) ser2.notifyListeners();
    }

    private void handleDisconnected () {
        MicCastService ser = serviceRef.get();
        if (ser != null) ser.setCastSession(null);
        MicCastService.Companion.getState().setState(ConnectionState.DISCONNECTED);
        MicCastService ser2 = serviceRef.get();
        if (ser2 != null) ser2.notifyListeners();
    }

    // ***************************************************************************************** //
    //                                      Connect Listener                                     //
    // ***************************************************************************************** //

    @Override
    public void onSessionEnded (CastSession cast, int error) {
        // handleDisconnected never resets the start time, so this still measures from connection
        // even if onSessionEnding ran first; integer division drops the partial second.
        long elapsed = (MicCastService.Companion.getState().getElapsedMillis() / 1000);
        String label;

        // Upper bounds are inclusive: 60 s lands in the first bucket, 200 s passes 60 and 180 and
        // lands in the 300 bucket, and anything over 3600 s takes the last label.
        if (elapsed <= 60) {
            label = StringDecoder.decode(375478147749095699L);
        } else if (elapsed <= 180) {
            label = StringDecoder.decode(375478066144717075L);
        } else if (elapsed <= 300) {
            label = StringDecoder.decode(375477984540338451L);
        } else if (elapsed <= 900) {
            label = StringDecoder.decode(375477902935959827L);
        } else if (elapsed <= 3600) {
            label = StringDecoder.decode(375477821331581203L);
        } else {
            label = StringDecoder.decode(375477739727202579L);
        }

        // Both server-side modes append the same suffix to whichever bucket label was chosen.
        if (MicCastService.Companion.getState().getMode().isServerSide()) {
            label += StringDecoder.decode(375477666712758547L);
        }

        MicCastService ser = serviceRef.get();
        if (ser != null) {
            AndroidExtensionsKt.logAnalyticsEvent(ser, label, elapsed);
        }
        ser = serviceRef.get();
        if (ser != null) {
            // A second event with a fixed label is logged for every ended session, whatever its
            // length.
            AndroidExtensionsKt.logAnalyticsEvent(ser, StringDecoder.decode(375477636647987475L), elapsed);
        }

        // State is set to DISCONNECTED and listeners are notified before the service is stopped.
        handleDisconnected();
        ser = serviceRef.get();
        if (ser != null) ServiceUtilsKt.stopMicService(ser);
    }

    @Override
    public void onSessionEnding (CastSession cast) {
        handleDisconnected();
    }

    @Override
    public void onSessionResumeFailed (CastSession cast, int error) {
        handleDisconnected();
    }

    @Override
    public void onSessionResumed (CastSession cast, boolean wasSuspended) {
        handleConnected(cast);
    }

    @Override
    public void onSessionResuming (CastSession cast, String reason) {
    }

    @Override
    public void onSessionStarted (CastSession cast, String reason) {
        handleConnected(cast);
    }

    @Override
    public void onSessionStartFailed (CastSession cast, int error) {
        handleDisconnected();
    }

    @Override
    public void onSessionStarting (CastSession cast) {
    }

    @Override
    public void onSessionSuspended (CastSession cast, int error) {
        handleDisconnected();
    }
}
