/*
 * Exercises the main screen under Robolectric: its buttons, cast button, ad, settings menu,
 * equalizer panel, volume keys and the prompts it raises. Each test launches MainActivity after
 * setting up a fresh media router, then drives it through its views, its fragments and the cast
 * framework's route selection. It calls idle for posted UI work and AppHost.runServices to deliver
 * queued service starts and get back the running service, or null when none runs. tearDown
 * destroys the activity and clears AppHost and the billing store so that every test starts alike.
 */
package com.bridalin.microphone.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bridalin.microphone.cast.AppHost.idle;
import static com.bridalin.microphone.cast.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.bridalin.microphone.cast.service.MicCastService;
import com.bridalin.microphone.cast.service.ToneEqualizer;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.jsyn.JSyn;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy; it stays null when a
     * test fails before launch.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private MainActivity launch() throws ReflectiveOperationException {
        AppHost.newMediaRouter();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // idle runs the work the activity posted during setup before any test looks at it.
        idle();
        return activity;
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppHost.reset();
        BillingClient.clearPurchasesForTest();
    }

    /**
     * A depth-first search in child order that includes the root and returns the first view of the
     * given type, or null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private MediaRouteButton castButton() {
        return find(activity.getWindow().getDecorView(), MediaRouteButton.class);
    }

    private <T extends Fragment> T shownFragment(Class<T> type) {
        // Pending transactions run first, so a dialog shown by the last click is already in the
        // list. The method returns the first fragment of the type, or null.
        activity.getSupportFragmentManager().executePendingTransactions();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private LabeledFloatingActionButton button(int id) {
        return activity.findViewById(id);
    }

    private String status() {
        return this.<TextView>view(R.id.status).getText().toString();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Picks the stand-in receiver as the chooser does and delivers the service's start. */
    private CastSession connect() {
        CastContext castContext = CastContext.getSharedInstance(activity);
        castContext.selectRouteForTest();
        idle();
        AppHost.runServices();
        return castContext.getSessionManager().getCurrentCastSession();
    }

    private void endSession() {
        // true also stops casting on the receiver; runServices then delivers what the session's
        // end sends to the service.
        CastContext.getSharedInstance(activity).getSessionManager().endCurrentSession(true);
        idle();
        AppHost.runServices();
    }

    @Test
    public void mainScreenOpensWithButtonsCastButtonAdAndMenu() throws Exception {
        launch();
        assertEquals(activity.getString(R.string.state_disconnected), status());
        int[] ids = { R.id.mic, R.id.voice_changer, R.id.recorded_audio, R.id.equalizer };
        int[] labels = { R.string.mic_off, R.string.voice_changer, R.string.recorded_audio, R.string.equalizer };
        for (int i = 0; i < ids.length; i++) {
            assertEquals(View.VISIBLE, button(ids[i]).getVisibility());
            assertEquals(activity.getString(labels[i]), button(ids[i]).getLabel().getText().toString());
        }
        // Microphone and equalizer commands need a session.
        assertFalse(button(R.id.mic).isEnabled());
        assertFalse(button(R.id.equalizer).isEnabled());
        // The voice changer is enabled without a session, unlike the mic and equalizer buttons.
        assertTrue(button(R.id.voice_changer).isEnabled());
        assertEquals(View.GONE, view(R.id.equalizer_panel).getVisibility());
        MediaRouteButton castButton = castButton();
        assertNotNull(castButton);
        // The cast button filters routes with the cast context's merged selector.
        assertEquals(CastContext.getSharedInstance(activity).getMergedSelector(), castButton.getRouteSelector());
        ViewGroup ads = view(R.id.ad_container);
        // The ad is added after launch, so the test polls until the container holds exactly one
        // child, and that child must be an AdView.
        waitFor(() -> ads.getChildCount() == 1);
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }

    @Test
    public void purchaseHidesAd() throws Exception {
        BillingClient.addPurchaseForTest(new Purchase("order", 1, 1000L, "token", true));
        launch();
        // awaitBilling returns true once billing has answered with the purchase; after idle the ad
        // container stays empty.
        assertTrue(AppHost.awaitBilling(activity));
        idle();
        assertEquals(0, this.<ViewGroup>view(R.id.ad_container).getChildCount());
    }

    @Test
    public void castChooserStartsSessionAndControllerEndsIt() throws Exception {
        launch();
        assertTrue(castButton().performClick());
        idle();
        CastChooserDialog chooser = (CastChooserDialog) shownFragment(CastChooserDialogFactory.class).getDialog();
        ListView list = chooser.findViewById(R.id.mr_chooser_list);
        // The chooser lists exactly one route, the one named "Living Room TV".
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Living Room TV", find(list.getAdapter().getView(0, null, list), TextView.class).getText().toString());
        // The switches are saved; the quality text follows its switch.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        TextView desc = chooser.findViewById(R.id.high_quality_desc);
        // The quality text starts with the low quality wording and follows the high quality
        // switch. Both switches write their keys to the default preferences when clicked.
        assertEquals(activity.getString(R.string.pref_low_quality_desc), desc.getText().toString());
        chooser.findViewById(R.id.high_quality).performClick();
        assertEquals(activity.getString(R.string.pref_high_quality_desc), desc.getText().toString());
        assertTrue(prefs.getBoolean("high_quality", false));
        chooser.findViewById(R.id.push_to_talk).performClick();
        assertTrue(prefs.getBoolean("push_to_talk", false));
        // No route listed: the switches hide; listed again: they come back.
        View switches = chooser.findViewById(R.id.switches);
        MediaRouteSelector selector = chooser.getRouteSelector();
        // A selector with a category that no route has empties the list, and an empty list hides
        // the switches; putting the old selector back shows them again.
        chooser.setRouteSelector(new MediaRouteSelector.Builder().addControlCategory("no.such.CATEGORY").build());
        idle();
        assertEquals(View.GONE, switches.getVisibility());
        chooser.setRouteSelector(selector);
        idle();
        assertEquals(View.VISIBLE, switches.getVisibility());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        // Picking the route first shows connecting. Once runServices delivers the start, the
        // service holds a session, the state is connected and the mic button is enabled.
        assertEquals(activity.getString(R.string.state_connecting), status());
        MicCastService service = AppHost.runServices();
        assertNotNull(service);
        assertNotNull(service.getCastSession());
        assertTrue(MicCastService.Companion.getState().isConnected());
        assertEquals(activity.getString(R.string.state_connected), status());
        assertTrue(button(R.id.mic).isEnabled());

        // Clicking the cast button again while connected opens the controller dialog instead of
        // the chooser.
        assertTrue(castButton().performClick());
        idle();
        AlertDialog controllerDialog = (AlertDialog) shownFragment(CastControllerDialogFactory.class).getDialog();
        assertTrue(controllerDialog instanceof CastControllerDialog);
        // The receiver's volume can be set, so no "volume disabled" title is shown.
        assertEquals(View.GONE, controllerDialog.findViewById(R.id.mr_control_title_container).getVisibility());
        ((Button) controllerDialog.findViewById(android.R.id.button1)).performClick();
        idle();
        // After the dialog's android.R.id.button1 is clicked, no service runs any more, the status
        // returns to disconnected and the mic button is disabled again.
        assertNull(AppHost.runServices());
        assertEquals(activity.getString(R.string.state_disconnected), status());
        assertFalse(button(R.id.mic).isEnabled());
    }

    @Test
    public void microphoneButtonTogglesAndVolumeKeysStepReceiverVolume() throws Exception {
        launch();
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Without a session, handleVolumeKey returns null, and the mic button starts no service.
        assertNull(activity.handleVolumeKey(up));
        button(R.id.mic).getFab().performClick();
        assertNull(AppHost.runServices());
        CastSession session = connect();
        // The recording state is read rather than assumed; one click must flip it, and the label
        // names the new state: mic_off after recording stops, mic_on after it starts.
        boolean recording = MicCastService.Companion.getState().isRecording();
        button(R.id.mic).getFab().performClick();
        AppHost.runServices();
        assertEquals(!recording, MicCastService.Companion.getState().isRecording());
        assertEquals(activity.getString(recording ? R.string.mic_off : R.string.mic_on),
                button(R.id.mic).getLabel().getText().toString());

        // Only key-down events step the volume: one volume-up DOWN plus one UP gives 0.55, and two
        // volume-down presses then give 0.45. So each step is 0.05, from a start of 0.5, and both
        // kinds of event are consumed.
        assertTrue(activity.dispatchKeyEvent(up));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        AppHost.runServices();
        assertEquals(0.55, session.getVolume(), 1e-9);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        AppHost.runServices();
        assertEquals(0.45, session.getVolume(), 1e-9);
        // handleVolumeKey returns null for a key other than volume, as it does with no session.
        assertNull(activity.handleVolumeKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void equalizerPanelMovesTheBands() throws Exception {
        launch();
        ToneEqualizer equalizer = new ToneEqualizer(JSyn.createSynthesizer(null));
        // onAudioReady with an equalizer shows the panel; the bars start at 50.
        activity.onAudioReady(MicCastService.Companion.getState(), equalizer);
        assertEquals(View.VISIBLE, view(R.id.equalizer_panel).getVisibility());
        assertEquals(activity.getString(R.string.eq_bass),
                ((TextView) view(R.id.bass).findViewById(R.id.text)).getText().toString());
        assertEquals(50, this.<EqualizerSeekBar>view(R.id.mid).getProgress());
        this.<EqualizerSeekBar>view(R.id.bass).setProgress(100);
        this.<EqualizerSeekBar>view(R.id.low_mid).setProgress(0);
        this.<EqualizerSeekBar>view(R.id.high_mid).setProgress(75);
        this.<EqualizerSeekBar>view(R.id.treble).setProgress(25);
        // Gain is progress / 50: 100 gives 2.0, 0 gives 0.0, the untouched 50 gives 1.0, 75 gives
        // 1.5 and 25 gives 0.5.
        assertEquals(2.0, equalizer.getBass().getGain(), 1e-9);
        assertEquals(0.0, equalizer.getLowMid().getGain(), 1e-9);
        assertEquals(1.0, equalizer.getMid().getGain(), 1e-9);
        assertEquals(1.5, equalizer.getHighMid().getGain(), 1e-9);
        assertEquals(0.5, equalizer.getTreble().getGain(), 1e-9);
        // A new equalizer takes the bars' settings at once.
        ToneEqualizer next = new ToneEqualizer(JSyn.createSynthesizer(null));
        activity.onAudioReady(MicCastService.Companion.getState(), next);
        assertEquals(2.0, next.getBass().getGain(), 1e-9);
        // onAudioReady with null hides the panel again.
        activity.onAudioReady(MicCastService.Companion.getState(), null);
        assertEquals(View.GONE, view(R.id.equalizer_panel).getVisibility());
    }

    @Test
    public void settingsMenuOpensPreferences() throws Exception {
        launch();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        // The settings item starts SettingsActivity. Building that activity from the same intent
        // shows a preference fragment with at least one preference.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        assertTrue(fragment.getPreferenceScreen().getPreferenceCount() > 0);
    }

    @Test
    public void outdatedWebViewShowsDialogOncePerSessionWithStoreButton() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        // With this package info as the current WebView, the first volume level from the service
        // shows the outdated dialog. Its negative button opens a store intent naming the package,
        // and a later level change shows no second dialog.
        ShadowWebView.setCurrentWebViewPackage(webView);
        launch();
        connect();
        MicCastService service = AppHost.runServices();
        service.setVolumeLevel(60);
        idle();
        DialogFragment dialog = shownFragment(OutdatedWebViewDialogFragment.class);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertTrue(store.getDataString().contains("com.google.android.webview"));
        service.setVolumeLevel(61);
        idle();
        assertNull(shownFragment(OutdatedWebViewDialogFragment.class));
    }

    @Test
    public void reviewIsRequestedOnceAfterTheFifthLongCast() throws Exception {
        launch();
        // canPrompt is static (it is set with a null owner) and is reset to true before each cast,
        // because the helper otherwise considers only one cast per process.
        Field canPrompt = RateMeHelper.class.getDeclaredField("canPrompt");
        canPrompt.setAccessible(true);
        // A cast shorter than 30 s is not counted; the helper considers one cast per process, so
        // each cast here stands for a new run.
        for (int cast = 0; cast <= 6; cast++) {
            canPrompt.setBoolean(null, true);
            connect();
            // Backdating the start time sets each cast's length: cast 0 lasts 10 s and isn't
            // counted, casts 1 to 6 last 31 s. The log count is cumulative, so it is 0 through
            // cast 4, becomes 1 at cast 5 (the fifth long cast) and stays 1 at cast 6.
            MicCastService.Companion.getState().setStartTime(System.currentTimeMillis() - (cast == 0 ? 10_000 : 31_000));
            endSession();
            int requests = ShadowLog.getLogsForTag("PlayReview").stream()
                    .mapToInt(log -> log.msg.equals("review flow requested") ? 1 : 0).sum();
            assertEquals(cast >= 5 ? 1 : 0, requests);
        }
    }
}
