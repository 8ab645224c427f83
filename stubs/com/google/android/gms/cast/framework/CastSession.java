package com.google.android.gms.cast.framework;

import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Cast framework's CastSession (no cast device here): records and logs each
 * message sent to the receiver (getSentMessages), hands a receiver message to the callback
 * registered for its namespace (receiveMessage) and keeps the receiver's volume.
 */
public class CastSession extends Session {
    private static final String TAG = "Cast";

    private final CastDevice device;
    private final Runnable volumeChanged;
    private final List<String[]> sentMessages = new ArrayList<>();
    private final Map<String, Cast.MessageReceivedCallback> callbacks = new ConcurrentHashMap<>();
    private volatile double volume = 0.5;

    CastSession(String sessionId, CastDevice device, Runnable volumeChanged) {
        super(sessionId);
        this.device = device;
        this.volumeChanged = volumeChanged;
    }

    /** Sends a message to the receiver; a session that is not connected drops it. */
    public void sendMessage(String namespace, String message) {
        if (!isConnected()) {
            Log.w(TAG, "not connected, dropped on " + namespace + ": " + message);
            return;
        }
        synchronized (sentMessages) {
            sentMessages.add(new String[] {namespace, message});
        }
        Log.i(TAG, "sent to " + device + " on " + namespace + ": " + message);
    }

    /** The messages sent on the namespace, oldest first. */
    public List<String> getSentMessages(String namespace) {
        List<String> messages = new ArrayList<>();
        synchronized (sentMessages) {
            for (String[] sent : sentMessages) {
                if (sent[0].equals(namespace)) {
                    messages.add(sent[1]);
                }
            }
        }
        return messages;
    }

    /** Registers the callback for the namespace's receiver messages; null removes it. */
    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback)
            throws IOException {
        if (!isConnected()) {
            throw new IOException("The session is not connected");
        }
        if (callback == null) {
            callbacks.remove(namespace);
        } else {
            callbacks.put(namespace, callback);
        }
    }

    /**
     * Delivers a message from the receiver to the callback registered for its namespace; returns
     * false when none is registered.
     */
    public boolean receiveMessage(String namespace, String message) {
        Cast.MessageReceivedCallback callback = callbacks.get(namespace);
        Log.i(TAG, "received from " + device + " on " + namespace + ": " + message);
        if (callback == null) {
            return false;
        }
        callback.onMessageReceived(device, namespace, message);
        return true;
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) throws IOException {
        if (!isConnected()) {
            throw new IOException("The session is not connected");
        }
        this.volume = volume;
        Log.i(TAG, "volume of " + device + ": " + volume);
        volumeChanged.run();
    }
}
