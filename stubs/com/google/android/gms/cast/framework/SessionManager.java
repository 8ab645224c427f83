package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Cast framework's SessionManager (no cast device here): holds the current
 * CastSession, which CastContext starts when its media route is selected and ends when the route
 * is unselected, and tells the listeners of each change.
 */
public class SessionManager {
    private final CastContext castContext;
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private volatile CastSession currentSession;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    /** Adds a listener for sessions of the given class; only CastSession sessions exist here. */
    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (listener != null && sessionClass.isAssignableFrom(CastSession.class) && !listeners.contains(listener)) {
            listeners.add((SessionManagerListener<CastSession>) listener);
        }
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /** Ends the current session, if any, and unselects the media route. */
    public void endCurrentSession(boolean stopCasting) {
        if (endSession()) {
            castContext.unselectRoute(stopCasting);
        }
    }

    /** Starts a session with the device unless one is already running. */
    void startSession(CastDevice device) {
        if (currentSession != null) {
            return;
        }
        String sessionId = UUID.randomUUID().toString();
        CastSession session = new CastSession(sessionId, device, castContext::publishRoute);
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionStarting(session);
        }
        session.setConnected(true);
        currentSession = session;
        castContext.publishRoute();
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionStarted(session, sessionId);
        }
    }

    /** Ends the current session; returns false when there was none. */
    boolean endSession() {
        CastSession session = currentSession;
        if (session == null) {
            return false;
        }
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionEnding(session);
        }
        session.setConnected(false);
        currentSession = null;
        castContext.publishRoute();
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionEnded(session, 0);
        }
        return true;
    }
}
