/*
 * Helpers for locating the recorder's files in the app cache directory and for controlling
 * MicCastService through explicit intents. A command and an optional effect travel as enum-name
 * string extras.
 */
package com.bridalin.microphone.cast.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.bridalin.microphone.cast.AndroidExtensionsKt;

import app.strings.StringDecoder;

import java.io.File;

public final class ServiceUtilsKt {
    public static final File getRecorderCacheFile(Context context) {
        // Returns the same path on every call. MicStreamServer serves this file when it exists.
        return new File(context.getCacheDir(), "audio.cache");
    }

    public static final File getRecorderTempFile(Context context) {
        return new File(context.getCacheDir(), "audio.tmp");
    }

    /** Sends a control command to the foreground service via an explicit intent. */
    public static final void sendServiceCommand(Context context, ServiceAction command, VoiceEffect effect) {
        try {
            Intent intent = new Intent(context, MicCastService.class);
            // The command is sent as its enum name, so renaming a constant changes what the
            // service receives.
            intent.putExtra(StringDecoder.decode(375474166314412307L), command.name());
            if (effect != null) {
                intent.putExtra(StringDecoder.decode(375474140544608531L), effect.name());
            }
            // ContextCompat calls startForegroundService on API 26 and above, and startService
            // below that.
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception exception) {
            // Failures are reported rather than thrown, so callers cannot tell whether the command
            // was delivered.
            AndroidExtensionsKt.recordThrowableToCrashlytics(exception);
        }
    }

    /** Variant where bit 2 of {@code mask} means the effect is left out. */
    public static void sendServiceCommand$default(Context context, ServiceAction command, VoiceEffect effect,
                                                  int mask, Object marker) {
        // With mask 2 the effect becomes null and no effect extra is sent. With mask 0 it is
        // passed through unchanged.
        sendServiceCommand(context, command, (mask & 2) != 0 ? null : effect);
    }

    /** Stops the microphone-cast service. */
    public static final void stopMicService(Context context) {
        // Stops the service directly instead of sending a command through the extras.
        context.stopService(new Intent(context, MicCastService.class));
    }
}
