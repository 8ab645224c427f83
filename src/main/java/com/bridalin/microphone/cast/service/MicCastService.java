/*
 * Runs a foreground service that streams the microphone to a Cast receiver in one of two ways:
 * through a local stream server, or through a WebRTC page in a web view. Start intents reach
 * onStartCommand as action names and fan out to the handlers. Receiver messages are dispatched by
 * prefix in registerCastCallbacks, and the web page reports back through the JavascriptInterface
 * callbacks. All of these change one static SessionState. Most changes are posted to a main-looper
 * handler, and notifyListeners then pushes that state, together with the server's effects, to the
 * weakly held listeners.
 */
package com.bridalin.microphone.cast.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.bridalin.microphone.cast.AndroidExtensionsKt;
import com.bridalin.microphone.cast.MainActivity;
import com.bridalin.microphone.cast.R;

import app.strings.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class MicCastService extends Service implements StateListener {
    /**
     * Held weakly so the static field does not keep a destroyed service alive.
     * Companion.addListener reads the live server through it, and onDestroy clears it.
     */
    private static WeakReference<MicCastService> instanceRef;
    public static final Companion Companion = new Companion();
    /**
     * Static and shared by every instance and by Companion. onDestroy swaps in a fresh
     * SessionState instead of resetting fields, so listeners notified afterwards see defaults.
     */
    private static SessionState state = new SessionState();
    /**
     * Weak references let listeners be collected without calling removeListener. Cleared
     * references stay in the list and are skipped when notifying.
     */
    private static List<WeakReference<AudioReadyListener>> listeners = new ArrayList<>();
    private WebView webView;
    private MicStreamServer server;
    private CastSession castSession;
    private CastSessionListener sessionListener;
    /**
     * Main-looper handler created in onCreate. Every post below depends on it, so none of these
     * methods may run before onCreate.
     */
    private Handler handler;
    /**
     * Preview player for the recorder cache file in non-WebRTC modes. It is non-null only between
     * a successful playAudioPreview and stopAudioPreview or onDestroy.
     */
    private MediaPlayer player;

    /**
     * Clears casting and local playback together through the handler, in the same main-thread
     * queue as the other state updates.
     */
    private final void resetAudioState() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                state.setCasting(false);
                state.setLocalPlayback(false);
                notifyListeners();
            }
        });
    }

    /**
     * The reconnecting flag doubles as the preview-running guard, so a second request while it is
     * set only re-notifies listeners. WebRTC mode hands playback to the page, which clears the
     * flag later through callback5. Other modes play the recorder cache file locally.
     */
    private final void playAudioPreview() {
        if (!state.isReconnecting()) {
            state.setReconnecting(true);
            if (state.getMode() == StreamMode.WEB_RTC) {
                String title = AndroidExtensionsKt.getStringPref(this, StringDecoder.decode(375473083982653715L), null);
                WebView view = webView;
                if (view != null) {
                    VoiceEffect effect = state.getEffect();
                    // Builds a script call from the stored preference value and the current
                    // effect's arguments. A missing effect is concatenated as the text null.
                    view.evaluateJavascript(StringDecoder.decode(375473023853111571L) + title
                            + StringDecoder.decode(375473002378275091L)
                            + (effect != null ? effect.getEffectArgs() : null) + ")", null);
                }
            } else {
                try {
                    MediaPlayer preview = null;
                    // The first attempt adds a loudness enhancer after prepare(). Any failure
                    // here, including one in addLoudnessEnhancer, falls through to a plain second
                    // attempt.
                    try {
                        preview = new MediaPlayer();
                        preview.setDataSource(ServiceUtilsKt.getRecorderCacheFile(this).getAbsolutePath());
                        // Filled in after prepare(), released when playback completes
                        final LoudnessEnhancer[] enhancer = new LoudnessEnhancer[1];
                        preview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public final void onCompletion(MediaPlayer mediaPlayer) {
                                LoudnessEnhancer current = enhancer[0];
                                if (current != null) {
                                    AndroidExtensionsKt.releaseLoudnessEnhancerQuietly(current);
                                }
                                stopAudioPreview();
                            }
                        });
                        preview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                                stopAudioPreview();
                                return true;
                            }
                        });
                        preview.prepare();
                        enhancer[0] = AndroidExtensionsKt.addLoudnessEnhancer(preview);
                    } catch (Throwable error) {
                        // Retry without the loudness enhancer
                        AndroidExtensionsKt.recordThrowableToCrashlytics(error);
                        // Stops the half-built player so its resources are freed before a fresh
                        // one is created.
                        if (preview != null) {
                            AndroidExtensionsKt.stopMediaPlayerQuietly(preview);
                        }
                        preview = new MediaPlayer();
                        preview.setDataSource(ServiceUtilsKt.getRecorderCacheFile(this).getAbsolutePath());
                        preview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public final void onCompletion(MediaPlayer mediaPlayer) {
                                stopAudioPreview();
                            }
                        });
                        preview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                                stopAudioPreview();
                                return true;
                            }
                        });
                        preview.prepare();
                    }
                    player = preview;
                    if (preview != null) {
                        preview.start();
                    }
                } catch (Throwable error) {
                    // Reached when the fallback also fails. The error is recorded and a toast is
                    // shown, then stopAudioPreview clears the reconnecting flag so a later request
                    // can try again.
                    AndroidExtensionsKt.recordThrowableToCrashlytics(error);
                    AndroidExtensionsKt.showToast(this, R.string.unexpected_error, Toast.LENGTH_LONG);
                    stopAudioPreview();
                }
            }
        }
        // Notifies in every path, including the case where a preview was already running.
        notifyListeners();
    }

    /**
     * Publishes only the first time while local playback is off. The stored preference value is
     * passed as raw to publishState, without disconnecting first.
     */
    private final void playRecordedAudio() {
        if (!state.isLocalPlayback()) {
            state.setLocalPlayback(true);
            publishState(AndroidExtensionsKt.getStringPref(this, StringDecoder.decode(375472916478929171L), null), false);
        }
        notifyListeners();
    }

    /**
     * Branches on the mode that applyAudioRouteLocked sets, so that call must come first.
     * Server-side modes start the stream server; the others create the WebRTC web view.
     */
    private final void startStreaming() {
        if (state.getMode().isServerSide()) {
            AndroidExtensionsKt.showToast(this, StringDecoder.decode(375473522069317907L), Toast.LENGTH_LONG);
            startServer();
        } else {
            AndroidExtensionsKt.showToast(this, StringDecoder.decode(375473453349841171L), Toast.LENGTH_LONG);
            startWebRtc();
        }
    }

    // Collects key/value pairs from the banner array of the message and appends them to the state params
    private final void parseBanners(String rawJson) {
        try {
            // The whole message is parsed as a JSON map. A missing or non-array value under the
            // key ends the method without notifying anyone.
            Object banners = AndroidExtensionsKt.fromJsonToMap(rawJson).get(StringDecoder.decode(375472246464030995L));
            if (banners != null) {
                JSONArray array = banners instanceof JSONArray ? (JSONArray) banners : null;
                if (array != null) {
                    List<Map> maps = new ArrayList<>(array.length());
                    for (int index = 0; index < array.length(); index++) {
                        // getJSONObject throws for an element that is not an object, and the catch
                        // below rethrows that error out of the method.
                        JSONObject item = array.getJSONObject(index);
                        maps.add(AndroidExtensionsKt.toMap(item));
                    }
                    final List<Pair> result = new ArrayList<>();
                    for (Map map : maps) {
                        Object first = map.get(StringDecoder.decode(375472117615012115L));
                        Object second;
                        // Each item needs both fields non-null, and both values are stringified.
                        // An item holding "a" and 1 becomes the pair ("a", "1"); an item missing
                        // either field is dropped.
                        if (first != null && (second = map.get(StringDecoder.decode(375472109025077523L))) != null) {
                            result.add(TuplesKt.to(first.toString(), second.toString()));
                        }
                    }
                    // The pairs are appended on the main thread. If ensureBanners never created
                    // the list, the pairs are discarded, but listeners are still notified.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            List params = state.getParams();
                            if (params != null) {
                                params.addAll(result);
                            }
                            notifyListeners();
                        }
                    });
                }
            }
        } catch (Throwable error) {
            // Rethrown unchanged rather than wrapped, so JSON errors leave the message callback as
            // they were thrown.
            throw rethrow(error);
        }
    }

    /**
     * The recording flag takes the argument as given, and one of two fixed messages follows.
     * TOGGLE_MUTE passes the negated flag, so repeated toggles alternate the messages. With no
     * session the flag still changes.
     */
    private final void setMuted(boolean muted) {
        state.setRecording(muted);
        if (state.isRecording()) {
            CastSession session = castSession;
            if (session != null) {
                session.sendMessage(StringDecoder.decode(375472031715666195L), StringDecoder.decode(375471859916974355L));
            }
        } else {
            CastSession session = castSession;
            if (session != null) {
                session.sendMessage(StringDecoder.decode(375471774017628435L), StringDecoder.decode(375471602218936595L));
            }
        }
        notifyListeners();
    }

    /**
     * Steps the Cast session volume by the configured delta and clamps it to 0..1. With a delta of
     * 0.1, a volume of 0.95 becomes 1.0 going up and 0.85 going down. Any exception, including a
     * failed setVolume, is recorded and swallowed.
     */
    private final void adjustVolume(boolean up) {
        try {
            CastSession session = castSession;
            CastContext castContext = AndroidExtensionsKt.getCastContext(this);
            if (session != null && castContext != null) {
                CastOptions options = castContext.getCastOptions();
                double step = options.getVolumeDeltaBeforeIceCreamSandwich();
                if (up) {
                    session.setVolume(Math.min(session.getVolume() + step, 1.0));
                } else {
                    session.setVolume(Math.max(session.getVolume() - step, 0.0));
                }
            }
        } catch (Exception e) {
            AndroidExtensionsKt.recordThrowableToCrashlytics(e);
        }
    }

    /**
     * Must run after castSession is set. With no session nothing is registered here.
     */
    private final void registerCastCallbacks() {
        try {
            CastSession session = castSession;
            if (session != null) {
                session.setMessageReceivedCallbacks(StringDecoder.decode(375473762587486483L), new Cast.MessageReceivedCallback() {
                    @Override
                    public final void onMessageReceived(CastDevice device, String namespace, String message) {
                        // Prefixes are tested in order and the first match wins, so a prefix that
                        // begins another prefix must stay above it.
                        if (StringsKt.startsWith(message, StringDecoder.decode(375475248646170899L), false)) {
                            // The route is set before startStreaming because startStreaming
                            // branches on the mode it sets. This branch forces the server route
                            // and marks the server as requested.
                            applyAudioRouteLocked(true);
                            startStreaming();
                            state.setServerRequested(true);
                            notifyListeners();
                        } else if (StringsKt.startsWith(message, StringDecoder.decode(375475209991465235L), false)) {
                            // Here the route follows the stored preference, falling back to the
                            // wired-headset check, and the server-requested flag is cleared.
                            boolean forceServer = AndroidExtensionsKt.getBooleanPref(MicCastService.this,
                                    StringDecoder.decode(375475154156890387L), false);
                            applyAudioRouteLocked(forceServer);
                            startStreaming();
                            state.setServerRequested(false);
                            notifyListeners();
                        } else if (StringsKt.startsWith(message, StringDecoder.decode(375475098322315539L), false)) {
                            resetAudioState();
                        } else if (StringsKt.startsWith(message, StringDecoder.decode(375475042487740691L), false)) {
                            AndroidExtensionsKt.logMessageToCrashlytics(message, true);
                        } else if (StringsKt.startsWith(message, StringDecoder.decode(375474982358198547L), false)) {
                            parseBanners(message);
                        } else if (StringsKt.startsWith(message, StringDecoder.decode(375474939408525587L), false)) {
                            AndroidExtensionsKt.showToast(MicCastService.this, StringDecoder.decode(375474905048787219L), Toast.LENGTH_LONG);
                        } else if (StringsKt.startsWith(message, StringDecoder.decode(375474844919245075L), false)) {
                            AndroidExtensionsKt.showToast(MicCastService.this, StringDecoder.decode(375474814854474003L), Toast.LENGTH_LONG);
                        } else {
                            // An unrecognised message is handed to the web page as a JavaScript
                            // literal built by toScriptLiteral. Without a web view it is dropped.
                            WebView view = webView;
                            if (view != null) {
                                view.evaluateJavascript(StringDecoder.decode(375474750429964563L) + toScriptLiteral(message) + ")", null);
                            }
                        }
                    }
                });
            }
        } catch (IOException e) {
            // Only an IOException from registration is caught. It is recorded, and no callback is
            // set.
            AndroidExtensionsKt.recordThrowableToCrashlytics(e);
        }
    }

    /**
     * Posted, so the message uses whatever session is current when it runs. The payload carries a
     * fixed value, the device endpoint and the recording flag.
     */
    private final void showEqualizer() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                CastSession session = getCastSession();
                if (session != null) {
                    session.sendMessage(StringDecoder.decode(375474509911795987L),
                            AndroidExtensionsKt.toJson(MapsKt.mapOf(
                                    TuplesKt.to(StringDecoder.decode(375474338113104147L), StringDecoder.decode(375474308048333075L)),
                                    TuplesKt.to(StringDecoder.decode(375474239328856339L), AndroidExtensionsKt.getDeviceEndpoint(MicCastService.this)),
                                    TuplesKt.to(StringDecoder.decode(375474200674150675L), state.isRecording()))));
                }
            }
        });
    }

    /**
     * In WebRTC mode the page is asked to stop, and the reconnecting flag stays set until
     * callback5. In other modes the player is stopped and the flag is cleared right here. With no
     * preview running it only notifies.
     */
    private final void stopAudioPreview() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (state.isReconnecting()) {
                    if (state.getMode() == StreamMode.WEB_RTC) {
                        WebView view = webView;
                        if (view != null) {
                            view.evaluateJavascript(StringDecoder.decode(375477374654982419L), null);
                        }
                    } else {
                        MediaPlayer current = player;
                        if (current != null) {
                            AndroidExtensionsKt.stopMediaPlayerQuietly(current);
                        }
                        player = null;
                        state.setReconnecting(false);
                        notifyListeners();
                    }
                } else {
                    notifyListeners();
                }
            }
        });
    }

    /**
     * A soft change while not casting just stores the effect. Otherwise a new effect is pushed to
     * the page only while ready is false. Ready is set at once and cleared by callback2, so a
     * second change before then is not sent and only notifies. Sending the current effect again
     * also only notifies.
     */
    private final void changeVoice(VoiceEffect voice, boolean soft) {
        if (soft && !state.isCasting()) {
            state.setEffect(voice);
            notifyListeners();
        } else if (voice != state.getEffect() && !state.isReady()) {
            state.setReady(true);
            state.setEffect(voice);
            // The page is told to record only when both streaming and recording are set.
            boolean recording = state.isStreaming() && state.isRecording();
            WebView view = webView;
            if (view != null) {
                view.evaluateJavascript(StringDecoder.decode(375471116887632147L) + recording
                        + StringDecoder.decode(375471099707762963L)
                        + (voice != null ? voice.getEffectArgs() : null) + ")", null);
            }
        } else {
            notifyListeners();
        }
    }

    /**
     * Compares the files directory against a fixed prefix and shows true or false in a toast. Any
     * error while resolving the path counts as false.
     */
    private final void checkCachedFile() {
        boolean pathMatches;
        try {
            File filesDir = getFilesDir();
            String absolutePath = filesDir.getAbsolutePath();
            pathMatches = StringsKt.startsWith(absolutePath, StringDecoder.decode(375470489822406931L), false);
        } catch (Throwable error) {
            pathMatches = false;
        }
        AndroidExtensionsKt.showToast(this, StringDecoder.decode(375470386743191827L) + pathMatches, Toast.LENGTH_LONG);
    }

    /**
     * Paused mirrors whether the recorder cache file exists at the moment the post runs.
     */
    private final void checkRecordedCache() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                state.setPaused(ServiceUtilsKt.getRecorderCacheFile(MicCastService.this).exists());
                notifyListeners();
            }
        });
    }

    /**
     * The channel is created first so that, on Android O and later, the builder's channel id can
     * name an existing channel. The tap intent uses SINGLE_TOP with CLEAR_TOP, which brings back
     * an existing MainActivity instead of stacking a new one.
     */
    private final Notification buildNotification() {
        createNotificationChannel();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        String title = getString(R.string.service_notification);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, StringDecoder.decode(375470159109925139L));
        builder.setContentTitle(title);
        builder.setContentIntent(pendingIntent);
        // High priority applies only below Android O. From O on, the channel's low importance and
        // null sound govern the notification.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setSmallIcon(R.drawable.ic_mic_white_24dp);
        return builder.build();
    }

    private final void createNotificationChannel() {
        // Channels exist only from Android O, so earlier versions build the notification without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.service_notification);
            NotificationChannel channel = new NotificationChannel(StringDecoder.decode(375469669483653395L), name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Acts only while casting. WebRTC mode asks the page to stop and leaves casting to be cleared
     * by callback4. Other modes stop server recording, send a stop message and clear both flags
     * directly. When not casting it only notifies.
     */
    private final void disconnectAudio() {
        if (state.isCasting()) {
            if (state.getMode() == StreamMode.WEB_RTC) {
                WebView view = webView;
                if (view != null) {
                    view.evaluateJavascript(StringDecoder.decode(375473328795789587L), null);
                }
            } else {
                MicStreamServer streamServer = server;
                if (streamServer != null) {
                    streamServer.stopRecording();
                }
                CastSession session = castSession;
                if (session != null) {
                    session.sendMessage(StringDecoder.decode(375473307320953107L),
                            AndroidExtensionsKt.toJson(MapsKt.mapOf(TuplesKt.to(StringDecoder.decode(375473135522261267L),
                                    StringDecoder.decode(375473105457490195L)))));
                }
                state.setCasting(false);
                state.setLocalPlayback(false);
                notifyListeners();
            }
        } else {
            notifyListeners();
        }
    }

    /**
     * Stops any previous server so only one runs at a time, then publishes with no raw value. An
     * IOException from start() is rethrown unchecked, so publishState is skipped and the error
     * reaches the caller.
     */
    private final void startServer() {
        if (server != null) {
            server.stop();
        }
        MicStreamServer streamServer = new MicStreamServer(9998, this, this);
        server = streamServer;
        if (streamServer != null) {
            try {
                streamServer.start();
            } catch (IOException e) {
                throw rethrow(e);
            }
        }
        publishState(null, false);
    }

    /**
     * Order matters here. The foreground notification goes up first, the current session is read
     * before registerCastCallbacks needs it, and the listener is added before a connected session
     * is replayed.
     */
    private final void startForegroundSession() {
        startForeground(17, buildNotification());
        CastContext castContext = AndroidExtensionsKt.getCastContext(this);
        SessionManager sessionManager = castContext != null ? castContext.getSessionManager() : null;
        castSession = sessionManager != null ? sessionManager.getCurrentCastSession() : null;
        sessionListener = new CastSessionListener(this);
        CastContext listenerContext = AndroidExtensionsKt.getCastContext(this);
        if (listenerContext != null) {
            SessionManager manager = listenerContext.getSessionManager();
            if (manager != null) {
                manager.addSessionManagerListener(sessionListener, CastSession.class);
            }
        }
        registerCastCallbacks();
        // Streaming comes from a stored preference, and recording starts out equal to it.
        state.setStreaming(AndroidExtensionsKt.getBooleanPref(this, StringDecoder.decode(375474114774804755L), false));
        state.setRecording(state.isStreaming());
        state.setPaused(ServiceUtilsKt.getRecorderCacheFile(this).exists());
        CastSession session = castSession;
        if (session != null) {
            session.sendMessage(StringDecoder.decode(375474058940229907L),
                    AndroidExtensionsKt.toJson(MapsKt.mapOf(
                            TuplesKt.to(StringDecoder.decode(375473887141538067L), StringDecoder.decode(375473857076766995L)),
                            TuplesKt.to(StringDecoder.decode(375473796947224851L), Boolean.FALSE))));
        }
        // A session that connected before the listener was added is fed to onSessionStarted
        // directly, so it goes through the same start path. Otherwise listeners are just notified.
        Session current = castSession;
        if (current != null && current.isConnected()) {
            CastSession connected = castSession;
            if (connected != null) {
                CastSessionListener listener = sessionListener;
                if (listener != null) {
                    listener.onSessionStarted(connected, connected.getSessionId());
                }
            }
        } else {
            notifyListeners();
        }
        checkCachedFile();
    }

    /**
     * Null params means banners were never requested. An empty list is set before sending, so
     * repeated LOAD_BANNERS actions send only once, and parseBanners appends to this list. The
     * fresh state that onDestroy installs makes it null again.
     */
    private final void ensureBanners() {
        if (state.getParams() == null) {
            state.setParams(new ArrayList<>());
            CastSession session = castSession;
            if (session != null) {
                session.sendMessage(StringDecoder.decode(375472478392264979L),
                        AndroidExtensionsKt.toJson(MapsKt.mapOf(TuplesKt.to(StringDecoder.decode(375472306593573139L),
                                StringDecoder.decode(375472276528802067L)))));
            }
        }
    }

    /**
     * Synchronized on the service. keepAlive needs both a wired headset and wired devices. The
     * mode becomes SERVER_AUDIO_RECORD when forceServer is true or a wired headset is on,
     * otherwise WEB_RTC. For example, false with no headset gives WEB_RTC.
     */
    private final synchronized void applyAudioRouteLocked(boolean forceServer) {
        AudioManager audioManager = (AudioManager) getSystemService(StringDecoder.decode(375470923614103827L));
        state.setKeepAlive(audioManager.isWiredHeadsetOn() && AndroidExtensionsKt.hasWiredDevices(audioManager));
        state.setMode(forceServer ? StreamMode.SERVER_AUDIO_RECORD
                : audioManager.isWiredHeadsetOn() ? StreamMode.SERVER_AUDIO_RECORD : StreamMode.WEB_RTC);
    }

    /**
     * Callable from any thread, because the level is stored on the main thread.
     */
    public final void setVolumeLevel(final int level) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                state.setVolumeLevel(level);
                notifyListeners();
            }
        });
    }

    /**
     * Posted, so listeners always run on the main thread and see the state as of when the post
     * runs, not when notify was called. Effects come from the server at that moment and are null
     * without one.
     */
    public final void notifyListeners() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                for (WeakReference<AudioReadyListener> reference : listeners) {
                    AudioReadyListener listener = reference.get();
                    if (listener != null) {
                        MicStreamServer streamServer = server;
                        listener.onAudioReady(state, streamServer != null ? streamServer.getEffects() : null);
                    }
                }
            }
        });
    }

    /**
     * Replaces the session for every later send. Each send checks for null, so a null session
     * turns them into no-ops.
     */
    public final void setCastSession(CastSession session) {
        castSession = session;
    }

    /**
     * With disc set, this first disconnects and forces casting off so that publishing proceeds. If
     * already casting, it only notifies. WebRTC mode hands the recording flag, raw and the effect
     * to the page, which sets casting through callback3. Other modes resume the server, send a
     * start message and set casting here.
     */
    public final void publishState(final String raw, boolean disc) {
        if (disc) {
            disconnectAudio();
            state.setCasting(false);
        }
        if (!state.isCasting()) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (state.getMode() == StreamMode.WEB_RTC) {
                        WebView view = webView;
                        if (view != null) {
                            VoiceEffect effect = state.getEffect();
                            // raw is wrapped in single quotes when present and becomes the bare
                            // word null when absent.
                            view.evaluateJavascript(StringDecoder.decode(375477353180145939L) + state.isRecording()
                                    + StringDecoder.decode(375477336000276755L)
                                    + (raw != null ? "'" + raw + "'" : null)
                                    + StringDecoder.decode(375477323115374867L)
                                    + (effect != null ? effect.getEffectArgs() : null) + ")", null);
                        }
                    } else {
                        MicStreamServer streamServer = server;
                        if (streamServer != null) {
                            streamServer.resume();
                        }
                        String deviceEndpoint = AndroidExtensionsKt.getDeviceEndpoint(MicCastService.this);
                        // Three-way host choice. Any raw value wins. Otherwise SERVER_AUDIO_RECORD
                        // picks the second value, and every other mode, SERVER_EQUALIZER included,
                        // picks the third.
                        String host = raw != null ? StringDecoder.decode(375477310230472979L)
                                : state.getMode() == StreamMode.SERVER_AUDIO_RECORD ? StringDecoder.decode(375477245805963539L)
                                : StringDecoder.decode(375477220036159763L);
                        CastSession session = getCastSession();
                        if (session != null) {
                            session.sendMessage(StringDecoder.decode(375477151316683027L),
                                    AndroidExtensionsKt.toJson(MapsKt.mapOf(
                                            TuplesKt.to(StringDecoder.decode(375476979517991187L), host),
                                            TuplesKt.to(StringDecoder.decode(375476949453220115L), deviceEndpoint),
                                            TuplesKt.to(StringDecoder.decode(375476910798514451L), state.isRecording()),
                                            TuplesKt.to(StringDecoder.decode(375476876438776083L), raw))));
                        }
                        // Casting is set even when there is no session, so a later publish only
                        // notifies until something clears it.
                        state.setCasting(true);
                        notifyListeners();
                    }
                }
            });
        } else {
            notifyListeners();
        }
    }

    /**
     * Called on the server's request thread; the toast and the switch to SERVER_EQUALIZER run on
     * the main thread.
     */
    @Override
    public void onAudioStarted() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                AndroidExtensionsKt.showToast(MicCastService.this, StringDecoder.decode(375471323046062355L), Toast.LENGTH_LONG);
                // Because this mode is not WEB_RTC, later publishes take the third host choice and
                // previews use the local player.
                state.setMode(StreamMode.SERVER_EQUALIZER);
                notifyListeners();
            }
        });
    }

    /**
     * JavaScript interface methods run on a web view thread, so every callback posts to the main
     * handler. This one forwards the page's value unchanged to the current Cast session.
     */
    @JavascriptInterface
    public final void callback1(final String value) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                CastSession session = getCastSession();
                if (session != null) {
                    session.sendMessage(StringDecoder.decode(375478534296152339L), value);
                }
            }
        });
    }

    /**
     * Clears ready, which lets the next changeVoice push an effect again.
     */
    @JavascriptInterface
    public final void callback2() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                state.setReady(false);
                notifyListeners();
            }
        });
    }

    /**
     * Sets casting once the page has started. Pairs with the WebRTC branch of publishState.
     */
    @JavascriptInterface
    public final void callback3() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                state.setCasting(true);
                notifyListeners();
            }
        });
    }

    /**
     * Clears casting and local playback when the page stops. Pairs with the WebRTC branch of
     * disconnectAudio.
     */
    @JavascriptInterface
    public final void callback4() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                state.setCasting(false);
                state.setLocalPlayback(false);
                notifyListeners();
            }
        });
    }

    /**
     * Ends a WebRTC preview by clearing the reconnecting flag that stopAudioPreview leaves set in
     * that mode.
     */
    @JavascriptInterface
    public final void callback5() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                state.setReconnecting(false);
                notifyListeners();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishes this instance for Companion.addListener and creates the main-looper handler
        // that every post relies on.
        instanceRef = new WeakReference<>(this);
        handler = new Handler(getMainLooper());
    }

    @Override
    public void onDestroy() {
        // The state is replaced before notifying. The posted notification runs after this method
        // returns, when server is already null, so listeners get default state and null effects.
        state = new SessionState();
        notifyListeners();
        try {
            WeakReference<MicCastService> reference = instanceRef;
            if (reference != null) {
                reference.clear();
            }
        } catch (Throwable ignored) {
            // best-effort cleanup
        }
        instanceRef = null;
        castSession = null;
        // Each Cast cleanup has its own try, so a failure in one still lets the rest run, along
        // with the web view, server and player releases below.
        try {
            CastContext castContext = AndroidExtensionsKt.getCastContext(this);
            SessionManager sessionManager;
            if (castContext != null && (sessionManager = castContext.getSessionManager()) != null) {
                sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
            }
        } catch (Throwable ignored) {
            // best-effort cleanup
        }
        try {
            CastContext castContext = AndroidExtensionsKt.getCastContext(this);
            SessionManager sessionManager;
            if (castContext != null && (sessionManager = castContext.getSessionManager()) != null) {
                // Passing true asks the receiver to stop casting as the session ends.
                sessionManager.endCurrentSession(true);
            }
        } catch (Throwable ignored) {
            // best-effort cleanup
        }
        sessionListener = null;
        WebView view = webView;
        if (view != null) {
            AndroidExtensionsKt.destroyQuietly(view);
        }
        webView = null;
        MicStreamServer streamServer = server;
        if (streamServer != null) {
            streamServer.stop();
        }
        server = null;
        MediaPlayer current = player;
        if (current != null) {
            AndroidExtensionsKt.stopMediaPlayerQuietly(current);
        }
        player = null;
    }

    @JavascriptInterface
    public final void onError(String withUrl) {
        // Logs errors reported by the page; null is ignored.
        if (withUrl != null) {
            AndroidExtensionsKt.logMessageToCrashlytics(withUrl, false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started is true once a web view or server exists, so a repeated INIT does nothing.
        boolean started = webView != null || server != null;
        String actionRaw = intent != null ? intent.getStringExtra(StringDecoder.decode(375474166314412307L)) : null;
        // Enum valueOf throws IllegalArgumentException for an unknown name, so the extras must
        // hold exact constant names. An intent without the action extra matches no branch.
        ServiceAction action = actionRaw != null ? ServiceAction.valueOf(actionRaw) : null;
        String voiceRaw = intent != null ? intent.getStringExtra(StringDecoder.decode(375474140544608531L)) : null;
        VoiceEffect voice = voiceRaw != null ? VoiceEffect.valueOf(voiceRaw) : null;
        if (action == ServiceAction.INIT && !started) {
            startForegroundSession();
        } else if (action == ServiceAction.MUTE) {
            setMuted(true);
        } else if (action == ServiceAction.UN_MUTE) {
            setMuted(false);
        } else if (action == ServiceAction.TOGGLE_MUTE) {
            setMuted(!state.isRecording());
        } else if (action == ServiceAction.UP_VOLUME) {
            adjustVolume(true);
        } else if (action == ServiceAction.DOWN_VOLUME) {
            adjustVolume(false);
        } else if (action == ServiceAction.START_EQUALIZER) {
            showEqualizer();
        } else if (action == ServiceAction.CHANGE_VOICE) {
            changeVoice(voice, false);
        } else if (action == ServiceAction.CHANGE_VOICE_SOFT) {
            changeVoice(voice, true);
        } else if (action == ServiceAction.CONNECT_MIC) {
            publishState(null, true);
        } else if (action == ServiceAction.DISCONNECT_AUDIO) {
            disconnectAudio();
        } else if (action == ServiceAction.CHECK_RECORDED_CACHE) {
            checkRecordedCache();
        } else if (action == ServiceAction.PLAY_AUDIO_PREVIEW) {
            playAudioPreview();
        } else if (action == ServiceAction.STOP_AUDIO_PREVIEW) {
            stopAudioPreview();
        } else if (action == ServiceAction.PLAY_RECORDED_AUDIO) {
            playRecordedAudio();
        } else if (action == ServiceAction.LOAD_BANNERS) {
            ensureBanners();
        }
        // START_STICKY lets the system recreate the service after killing it. The redelivered null
        // intent dispatches nothing.
        return START_STICKY;
    }

    public final CastSession getCastSession() {
        return castSession;
    }

    /**
     * Creates the page-based streamer. Later WebRTC calls go through this web view, and each call
     * checks it for null.
     */
    public final void startWebRtc() {
        webView = new CastWebView(this);
    }

    /**
     * No binding. The service is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Renders a receiver message as a JavaScript literal: JSON is re-serialized, anything else is passed as a string
    private static String toScriptLiteral(String message) {
        // For example, " [1,2]" is trimmed and reparsed as an array, and {"a":1} is reparsed as an
        // object. hi fails both parses and is quoted, so the fallback quotes the untrimmed
        // message.
        if (message == null) {
            return "null";
        }
        try {
            String trimmed = message.trim();
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed).toString();
            }
            return new JSONObject(trimmed).toString();
        } catch (JSONException e) {
            return JSONObject.quote(message);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchecked. The
        // RuntimeException return type lets callers write throw rethrow(e), though the method
        // never returns.
        throw (T) thrown;
    }

    /**
     * Static access point for listeners. It works whether or not a service instance exists.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Deduplicates by identity. A new listener is added and immediately called with the
         * current state and, when a live service has a server, that server's effects. Unlike
         * notifyListeners, this first call runs on the caller's thread.
         */
        public final void addListener(AudioReadyListener listener) {
            boolean absent = true;
            for (WeakReference<AudioReadyListener> reference : listeners) {
                if (reference.get() == listener) {
                    absent = false;
                    break;
                }
            }
            if (absent) {
                listeners.add(new WeakReference<>(listener));
                SessionState sessionState = getState();
                WeakReference<MicCastService> reference = instanceRef;
                MicCastService service;
                MicStreamServer streamServer;
                ToneEqualizer effects;
                if (reference != null && (service = reference.get()) != null && (streamServer = service.server) != null) {
                    effects = streamServer.getEffects();
                } else {
                    effects = null;
                }
                listener.onAudioReady(sessionState, effects);
            }
        }

        public final SessionState getState() {
            return state;
        }

        /**
         * Drops every reference to this listener through ListenerMatcher. Cleared references are
         * left in place.
         */
        public final void removeListener(AudioReadyListener listener) {
            CollectionsKt.removeAll(listeners, new ListenerMatcher(listener));
        }
    }
}
