/*
 * Robolectric tests that drive MicCastService the way the app does: sendServiceCommand queues a
 * ServiceAction, optionally with a VoiceEffect, and AppHost.runServices executes it. Assertions
 * read the companion SessionState, the messages the fake CastSession records per namespace,
 * toasts, Firebase-tagged logs, and the private webView field through reflection. Preference keys,
 * namespaces and message texts all come from StringDecoder.decode via key(). Most tests begin with
 * init(), which selects a test route so a cast session exists before INIT runs, and registers a
 * listener that appends each reported ConnectionState to seen. tearDown removes that listener and
 * resets AppHost.
 */
package com.bridalin.microphone.cast.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.bridalin.microphone.cast.AndroidExtensionsKt;
import com.bridalin.microphone.cast.AppHost;
import com.bridalin.microphone.cast.R;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import app.strings.StringDecoder;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MicCastServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ConnectionState> seen = new ArrayList<>();
    /**
     * Only the ConnectionState of each report is kept, in arrival order, so tests can check the
     * first or the last one.
     */
    private final AudioReadyListener listener = (state, equalizer) -> seen.add(state.getState());
    private CastSession session;
    private MicCastService service;

    private static String key(long key) {
        return StringDecoder.decode(key);
    }

    /** Starts a cast session, then INIT as the UI's session listener sends it. */
    private void init() {
        CastContext cast = CastContext.getSharedInstance(app);
        // Idling after getting the context and after selecting the route runs the posted
        // session-start callbacks, so getCurrentCastSession returns the new session.
        idle();
        cast.selectRouteForTest();
        idle();
        session = cast.getSessionManager().getCurrentCastSession();
        // The listener is added before INIT so the CONNECTED report that INIT triggers is
        // captured.
        MicCastService.Companion.addListener(listener);
        service = send(ServiceAction.INIT, null);
    }

    private MicCastService send(ServiceAction action, VoiceEffect effect) {
        ServiceUtilsKt.sendServiceCommand(app, action, effect);
        // Returns whatever runServices yields, which can be null once the service has stopped
        // itself.
        return AppHost.runServices();
    }

    /** Delivers a receiver message that starts with the given hidden prefix. */
    private void receive(long prefix) {
        // All receiver messages go to one fixed namespace; the idle lets the service finish
        // handling on the main looper before assertions run.
        session.receiveMessage(key(375473762587486483L), key(prefix));
        idle();
    }

    /** The receiver's second start message: the route from the stored preference. */
    private void startPage() {
        receive(375475209991465235L);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SessionState state() {
        return MicCastService.Companion.getState();
    }

    private String lastSent(long namespace) {
        List<String> sent = session.getSentMessages(key(namespace));
        // Null when the namespace has no messages yet, otherwise the most recent one.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private Object field(String name) throws Exception {
        Field field = MicCastService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service);
    }

    private String pageScript() throws Exception {
        // The last script evaluated in the WebView the service currently holds.
        return shadowOf((WebView) field("webView")).getLastEvaluatedJavascript();
    }

    @Before
    public void freshMediaRouter() {
        AppHost.newMediaRouter();
    }

    @After
    public void tearDown() {
        MicCastService.Companion.removeListener(listener);
        AppHost.reset();
    }

    @Test
    public void initStartsForegroundSessionFromSettingsAndCache() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key(375474114774804755L), true).commit();
        // INIT is run with a boolean preference set to true and an existing recorder cache file.
        assertTrue(ServiceUtilsKt.getRecorderCacheFile(app).createNewFile());
        init();
        // 17 is the id the service starts its foreground notification with.
        assertEquals(17, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(lastSent(375474058940229907L));
        // Both the recording and paused flags come out true from this starting setup.
        assertTrue(state().isRecording());
        assertTrue(state().isPaused());
        assertEquals(ConnectionState.CONNECTED, seen.get(seen.size() - 1));
        // The receiver-message callback is registered on the session.
        assertTrue(session.receiveMessage(key(375473762587486483L), key(375474939408525587L)));
        assertEquals(key(375474905048787219L), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startMessagesStreamThroughServerOrPage() throws Exception {
        init();
        // Wired headphones (an output only) keep the stream alive.
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setWiredHeadsetOn(true);
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), false);
        // The first start message always takes the server route.
        receive(375475248646170899L);
        assertTrue(state().isKeepAlive());
        audio.setWiredHeadsetOn(false);
        // The stream server is expected to be listening on port 9998 once the server route has
        // started.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:9998/").openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
        assertEquals(key(375473522069317907L), ShadowToast.getTextOfLatestToast());
        // The message on this namespace carries the device's endpoint, so the receiver can reach
        // the server.
        assertTrue(lastSent(375477151316683027L).contains(AndroidExtensionsKt.getDeviceEndpoint(service)));
        assertTrue(state().isCasting());
        // The second one, with the preference off and no headset, loads the page.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key(375475154156890387L), false).commit();
        startPage();
        assertEquals(StreamMode.WEB_RTC, state().getMode());
        // Switching to the page route replaces the service's webView with a CastWebView.
        assertTrue(field("webView") instanceof CastWebView);
        assertEquals(key(375473453349841171L), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void muteCommandsSetRecordingFlagAndTellReceiver() {
        init();
        send(ServiceAction.MUTE, null);
        // MUTE sets isRecording to true and sends a fixed message on one namespace; UN_MUTE clears
        // it and sends on another.
        assertTrue(state().isRecording());
        assertEquals(key(375471859916974355L), lastSent(375472031715666195L));
        send(ServiceAction.UN_MUTE, null);
        assertFalse(state().isRecording());
        assertEquals(key(375471602218936595L), lastSent(375471774017628435L));
        send(ServiceAction.TOGGLE_MUTE, null);
        assertTrue(state().isRecording());
        // TOGGLE_MUTE coming from false acts as MUTE, so the mute namespace now holds two
        // messages.
        assertEquals(2, session.getSentMessages(key(375472031715666195L)).size());
    }

    @Test
    public void volumeMovesByCastStepWithinRange() throws Exception {
        init();
        send(ServiceAction.UP_VOLUME, null);
        // The fake session starts at 0.5, so one step of 0.05 gives 0.55 and two steps down give
        // 0.45.
        assertEquals(0.55, session.getVolume(), 1e-9);
        send(ServiceAction.DOWN_VOLUME, null);
        send(ServiceAction.DOWN_VOLUME, null);
        assertEquals(0.45, session.getVolume(), 1e-9);
        session.setVolume(0.98);
        send(ServiceAction.UP_VOLUME, null);
        // From 0.98 a step up would reach 1.03, so the volume is clamped to exactly 1.0; likewise
        // 0.02 minus 0.05 is clamped to exactly 0.0.
        assertEquals(1.0, session.getVolume(), 0);
        session.setVolume(0.02);
        send(ServiceAction.DOWN_VOLUME, null);
        assertEquals(0.0, session.getVolume(), 0);
    }

    @Test
    public void voiceChangeCallsPageOnlyWhenNewAndNoChangePending() throws Exception {
        init();
        send(ServiceAction.CHANGE_VOICE_SOFT, VoiceEffect.MAN);
        assertEquals(VoiceEffect.MAN, state().getEffect());
        // A soft change only stores the effect; without a loaded page the state does not become
        // ready.
        assertFalse(state().isReady());
        startPage();
        send(ServiceAction.CHANGE_VOICE, VoiceEffect.ROBOT_1_TV);
        assertTrue(state().isReady());
        assertTrue(pageScript().contains(VoiceEffect.ROBOT_1_TV.getEffectArgs()));
        send(ServiceAction.CHANGE_VOICE, VoiceEffect.CHIPMUNK);
        // While a change is still pending, a new effect is ignored; service.callback2() followed
        // by an idle lets the next change go through.
        assertEquals(VoiceEffect.ROBOT_1_TV, state().getEffect());
        service.callback2();
        idle();
        send(ServiceAction.CHANGE_VOICE, VoiceEffect.CHIPMUNK);
        assertTrue(pageScript().contains(VoiceEffect.CHIPMUNK.getEffectArgs()));
    }

    @Test
    public void connectPlayAndDisconnectAnnounceToReceiverOrPage() throws Exception {
        init();
        startPage();
        send(ServiceAction.CONNECT_MIC, null);
        // With a page loaded, connecting is done through page script rather than a receiver
        // message.
        assertTrue(pageScript().startsWith(key(375477353180145939L)));
        state().setMode(StreamMode.SERVER_AUDIO_RECORD);
        // In the server audio-record mode, connecting instead sends a message on the receiver
        // namespace and sets casting.
        send(ServiceAction.CONNECT_MIC, null);
        assertTrue(state().isCasting());
        assertTrue(lastSent(375477151316683027L).contains(key(375477245805963539L)));
        send(ServiceAction.DISCONNECT_AUDIO, null);
        assertFalse(state().isCasting());
        assertNotNull(lastSent(375473307320953107L));
        // The stored preference value "take-1" is copied into the playback message.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key(375472916478929171L), "take-1").commit();
        send(ServiceAction.PLAY_RECORDED_AUDIO, null);
        assertTrue(state().isLocalPlayback());
        assertTrue(lastSent(375477151316683027L).contains("take-1"));
        assertTrue(lastSent(375477151316683027L).contains(key(375477310230472979L)));
        send(ServiceAction.START_EQUALIZER, null);
        // The equalizer message points the receiver at the local server's port 9998.
        assertTrue(lastSent(375474509911795987L).contains(":9998"));
    }

    @Test
    public void previewPlaysRecordedCacheWithBoostOrRetriesWithoutAndStops() throws Exception {
        init();
        state().setMode(StreamMode.SERVER_AUDIO_RECORD);
        File cache = ServiceUtilsKt.getRecorderCacheFile(app);
        assertTrue(cache.createNewFile());
        send(ServiceAction.CHECK_RECORDED_CACHE, null);
        assertTrue(state().isPaused());
        // The cache path is given a 1000 ms media entry so the shadow player can prepare and play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The boosted player plays: no second player is built.
        send(ServiceAction.PLAY_AUDIO_PREVIEW, null);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // While the preview plays, the reconnecting flag is set; stopping the preview clears it
        // and stops the player.
        assertTrue(state().isReconnecting());
        send(ServiceAction.STOP_AUDIO_PREVIEW, null);
        assertFalse(state().isReconnecting());
        assertFalse(players.get(0).isPlaying());
        // A first player that fails is replaced by one without the boost.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Only the second player created in this test, which is the first of this round, is
            // forced into INITIALIZED with ASSERT behavior, so a call that is invalid for that
            // state fails instead of being ignored.
            if (players.add(player) && players.size() == 2) {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
                shadow.setState(ShadowMediaPlayer.State.INITIALIZED);
            }
        });
        send(ServiceAction.PLAY_AUDIO_PREVIEW, null);
        assertEquals(3, players.size());
        // The failed player is released into END and a third player takes over and plays.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertTrue(players.get(2).isPlaying());
    }

    @Test
    public void previewWithoutCacheFileShowsErrorAndClearsFlag() {
        init();
        state().setMode(StreamMode.SERVER_AUDIO_RECORD);
        send(ServiceAction.PLAY_AUDIO_PREVIEW, null);
        // With no cache file, preview shows the generic error toast and leaves reconnecting false.
        assertEquals(app.getString(R.string.unexpected_error), ShadowToast.getTextOfLatestToast());
        assertFalse(state().isReconnecting());
    }

    @Test
    public void bannersAreRequestedOnce() {
        init();
        send(ServiceAction.LOAD_BANNERS, null);
        send(ServiceAction.LOAD_BANNERS, null);
        // The second LOAD_BANNERS sends nothing more; params are already set after the first.
        assertEquals(1, session.getSentMessages(key(375472478392264979L)).size());
        assertNotNull(state().getParams());
    }

    @Test
    public void receiverMessagesResetLogToastOrGoToPage() throws Exception {
        init();
        String namespace = key(375473762587486483L);
        state().setCasting(true);
        session.receiveMessage(namespace, key(375475098322315539L));
        idle();
        // This receiver message clears the casting flag that the test set just before.
        assertFalse(state().isCasting());
        session.receiveMessage(namespace, key(375475042487740691L) + " note");
        // Text after the message prefix appears in the Firebase-tagged log.
        assertTrue(ShadowLog.getLogsForTag("Firebase").stream().anyMatch(log -> log.msg.contains(" note")));
        session.receiveMessage(namespace, key(375474844919245075L));
        assertEquals(key(375474814854474003L), ShadowToast.getTextOfLatestToast());
        startPage();
        session.receiveMessage(namespace, "[1, 2]");
        // Unrecognised text is handed to the page as JSON: the array is re-serialised without
        // spaces and a plain word is quoted, each followed by a closing parenthesis.
        assertEquals(key(375474750429964563L) + "[1,2])", pageScript());
        session.receiveMessage(namespace, "hi");
        assertEquals(key(375474750429964563L) + "\"hi\")", pageScript());
    }

    @Test
    public void sessionEndLogsDurationBucketAndStopsService() {
        init();
        state().setMode(StreamMode.SERVER_EQUALIZER);
        // The start time is set 200 s in the past, so the end-of-session event carries a duration
        // bucket made of two decoded parts.
        state().setStartTime(System.currentTimeMillis() - 200_000);
        seen.clear();
        CastContext.getSharedInstance(app).getSessionManager().endCurrentSession(true);
        idle();
        String bucket = key(375477984540338451L) + key(375477666712758547L);
        assertTrue(ShadowLog.getLogsForTag("Firebase").stream().anyMatch(log -> log.msg.contains("event " + bucket + " ")));
        assertEquals(ConnectionState.DISCONNECTED, seen.get(0));
        // After the session ends the listener's first report is DISCONNECTED and the service has
        // stopped, so runServices returns null.
        assertNull(AppHost.runServices());
    }
}
