/*
 * Drives the main screen under Robolectric to check the voice changer, recorded audio and pro
 * upgrade dialogs. Each test seeds the billing store through launch, opens a dialog by clicking a
 * main screen button, and finds the dialog by its fragment tag ("VC", "RA" or "PRO"). It then
 * clicks views inside the dialog and calls idle so posted work runs before asserting. Service
 * commands are read back from the started-service intents with lastCommand, and
 * AppHost.runServices delivers them to the service when a test needs the service's reaction.
 * tearDown puts back the shared state the tests touch: the activity, AppHost, the billing store's
 * purchases and the stream mode.
 */
package com.bridalin.microphone.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bridalin.microphone.cast.AppHost.idle;
import static com.bridalin.microphone.cast.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bridalin.microphone.cast.service.MicCastService;
import com.bridalin.microphone.cast.service.ServiceUtilsKt;
import com.bridalin.microphone.cast.service.StreamMode;
import com.bridalin.microphone.cast.service.VoiceEffect;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The voice changer, recorded audio and pro upgrade dialogs, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy; it stays null when a
     * test fails before launch.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppHost.reset();
        BillingClient.clearPurchasesForTest();
        // The stream mode lives on the service's companion state, which outlives each test
        // instance, so the SERVER_AUDIO_RECORD mode set by recordedAudioOpensFileWithPicker is put
        // back to WEB_RTC for the next test.
        MicCastService.Companion.getState().setMode(StreamMode.WEB_RTC);
    }

    /** Puts the purchases in the store, starts the main screen and waits until billing answered. */
    private void launch(Purchase... store) throws InterruptedException {
        // Purchases go into the store before the activity is built, so they are there when the
        // billing answer that awaitBilling waits for arrives. A purchase added later must also be
        // pushed through the controller, as the voice changer test does.
        for (Purchase purchase : store) {
            BillingClient.addPurchaseForTest(purchase);
        }
        AppHost.newMediaRouter();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AppHost.awaitBilling(activity);
    }

    /**
     * The token is built from the order id, so each order gets its own token. The state and the
     * time decide how the pro dialog reads the purchase, and the newest-purchase test relies on
     * the later time winning.
     */
    private static Purchase purchase(String orderId, int state, long time) {
        return new Purchase(orderId, state, time, "token-" + orderId, false);
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object object) {
        // Lets a fragment lookup or a reflected field be assigned to whatever type the caller
        // declares. A wrong type shows up as a ClassCastException at the caller's assignment, not
        // here.
        return (T) object;
    }

    /** Clicks a main screen button and returns the dialog it shows. */
    private <T extends DialogFragment> T open(int button, String tag) {
        // The click goes to the button's inner fab; idle then runs the fragment transaction so
        // that findFragmentByTag can see the new dialog. The result is null if no fragment carries
        // that tag.
        activity.<LabeledFloatingActionButton>findViewById(button).getFab().performClick();
        idle();
        return cast(activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /** Opens the pro upgrade from recorded audio's Upgrade button, as an unpaid user does. */
    private ProUpgradeDialogFragment openPro() {
        // Upgrade closes recorded audio and shows the offer on the activity's fragment manager, so
        // the lookup is done there and not among recorded audio's children.
        click(open(R.id.recorded_audio, "RA"), R.id.upgrade);
        return cast(activity.getSupportFragmentManager().findFragmentByTag("PRO"));
    }

    private static <T extends View> T in(DialogFragment fragment, int id) {
        // Looks inside the shown dialog's window. The pro dialog fills its content later, so
        // callers there poll until the view is non-null.
        return fragment.getDialog().findViewById(id);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static String label(DialogFragment fragment, int id) {
        return text(((LabeledFloatingActionButton) in(fragment, id)).getLabel());
    }

    private static void click(DialogFragment fragment, int id) {
        // A LabeledFloatingActionButton wraps a label and a fab, so the click goes to the fab, as
        // in open; any other view is clicked directly. idle then runs whatever the click posted.
        View view = in(fragment, id);
        (view instanceof LabeledFloatingActionButton ? ((LabeledFloatingActionButton) view).getFab() : view).performClick();
        idle();
    }

    /** The extras of the last service command sent, sorted: the action and any voice. */
    private static String lastCommand() {
        // Only the last started service intent counts. The values of its extras, not the keys, go
        // into a TreeSet, so the result is sorted and has no repeats: an action CHANGE_VOICE with
        // voice CHIPMUNK gives "CHANGE_VOICE CHIPMUNK", because A sorts before I.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        Bundle extras = sent.get(sent.size() - 1).getExtras();
        TreeSet<String> values = new TreeSet<>();
        extras.keySet().forEach(key -> values.add(String.valueOf(extras.get(key))));
        return String.join(" ", values);
    }

    private static List<View> rows(DialogFragment voiceChanger) {
        RecyclerView list = in(voiceChanger, R.id.list);
        VoiceAdapter adapter = (VoiceAdapter) list.getAdapter();
        List<View> rows = new ArrayList<>();
        // Every adapter position is bound into a freshly created holder of view type 0, so all
        // rows exist without the RecyclerView laying anything out.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            VoiceViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    private static View chipmunk(DialogFragment voiceChanger) {
        // Matches on the localized name that each row shows; get throws if no row carries that
        // name.
        String name = voiceChanger.getString(R.string.voice_chipmunk);
        return rows(voiceChanger).stream().filter(row -> name(row).equals(name)).findFirst().get();
    }

    private static boolean locked(View row) {
        // A row counts as locked only when its lock icon is VISIBLE; INVISIBLE or GONE both count
        // as unlocked.
        return row.findViewById(R.id.lockIcon).getVisibility() == View.VISIBLE;
    }

    private static String name(View row) {
        return text(row.findViewById(R.id.name));
    }

    /** NONE first, then the unlocked voices by name, then the locked ones by name. */
    private static void assertSorted(List<View> rows) {
        assertEquals(VoiceEffect.values().length, rows.size());
        assertEquals(rows.get(0).getContext().getString(R.string.voice_none), name(rows.get(0)));
        assertFalse(locked(rows.get(0)));
        // The loop starts at 2 because row 0 is NONE and is checked above. Each later pair must
        // either step from unlocked to locked, or keep the same lock state with strictly rising
        // names. So a locked row before an unlocked one fails, and so do two equal names.
        for (int i = 2; i < rows.size(); i++) {
            View previous = rows.get(i - 1);
            View row = rows.get(i);
            assertTrue(!locked(previous) && locked(row)
                    || locked(previous) == locked(row) && name(previous).compareTo(name(row)) < 0);
        }
    }

    @Test
    public void voiceChangerListsVoicesSendsChangesAndUnlocksOnPurchase() throws Exception {
        // With no purchase some voices are locked. The last row in the sorted list must be one of
        // them, because locked voices sort after all unlocked ones.
        launch();
        VoiceChangerDialog dialog = open(R.id.voice_changer, "VC");
        assertEquals(View.VISIBLE, in(dialog, R.id.list).getVisibility());
        List<View> rows = rows(dialog);
        assertSorted(rows);
        assertEquals(R.drawable.voice_none, shadowOf(((ImageView) rows.get(0).findViewById(R.id.voiceIcon))
                .getDrawable()).getCreatedFromResId());
        // Counting distinct names shows that no voice appears twice.
        assertEquals(VoiceEffect.values().length, rows.stream().map(DialogsTest::name).distinct().count());
        assertTrue(locked(rows.get(rows.size() - 1)));

        // Clicking a locked row opens the offer as a child of the voice changer instead of
        // changing the voice.
        rows.get(rows.size() - 1).performClick();
        idle();
        assertNotNull(dialog.getChildFragmentManager().findFragmentByTag("PRO"));
        chipmunk(dialog).performClick();
        idle();
        assertEquals("CHANGE_VOICE CHIPMUNK", lastCommand());

        Purchase bought = purchase("GPA.1", 1, 1000L);
        // The purchase is added to the store and also pushed through the controller's
        // onPurchasesUpdated, as the billing callback would do. The open dialog then rebinds with
        // every voice unlocked, still in the assertSorted order.
        BillingClient.addPurchaseForTest(bought);
        activity.getController().onPurchasesUpdated(new BillingResult(0), Collections.singletonList(bought));
        idle();
        rows = rows(dialog);
        assertSorted(rows);
        assertTrue(rows.stream().noneMatch(DialogsTest::locked));
        in(dialog, R.id.close).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("VC"));
    }

    @Test
    public void recordedAudioStaysLockedAndOffersUpgradeWhileUnpaid() throws Exception {
        launch();
        RecordedAudioDialog dialog = open(R.id.recorded_audio, "RA");
        // While unpaid, the pro icon, message and Upgrade button show, and the record button is
        // dimmed to alpha 0.15. Clicking record or the top right button has no effect: the label
        // stays the same, no service starts and no voice changer opens.
        for (int id : new int[] { R.id.proIcon, R.id.proMessage, R.id.upgrade }) {
            assertEquals(View.VISIBLE, in(dialog, id).getVisibility());
        }
        assertEquals(0.15f, in(dialog, R.id.record).getAlpha(), 1e-6);
        click(dialog, R.id.record);
        click(dialog, R.id.topRightButton);
        assertEquals(activity.getString(R.string.record_audio), label(dialog, R.id.record));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().isEmpty());
        assertNull(dialog.getChildFragmentManager().findFragmentByTag("VC"));

        // Upgrade swaps recorded audio for the offer on the activity's fragment manager.
        click(dialog, R.id.upgrade);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RA"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PRO"));
    }

    @Test
    public void recordedAudioRecordsPreviewsPlaysAndChangesVoice() throws Exception {
        launch(purchase("GPA.1", 1, 1000L));
        RecordedAudioDialog dialog = open(R.id.recorded_audio, "RA");
        // An owned purchase hides Upgrade. The preview stays hidden until the service has
        // confirmed that a recorded cache exists.
        assertEquals(View.GONE, in(dialog, R.id.upgrade).getVisibility());
        assertEquals(View.GONE, in(dialog, R.id.preview).getVisibility());

        click(dialog, R.id.record);
        assertEquals(activity.getString(R.string.recording_audio), label(dialog, R.id.record));
        // While recording, the top right button is disabled.
        assertFalse(in(dialog, R.id.topRightButton).isEnabled());
        // The microphone's audio as the recorder writes it to its output file.
        byte[] audio = { 1, 2, 3, 4 };
        Files.write(ServiceUtilsKt.getRecorderTempFile(activity).toPath(), audio);
        // Stopping copies the temp file into the cache file byte for byte, saves audio/mp4 under
        // rec_mime_type and sends CHECK_RECORDED_CACHE. Once runServices delivers that command,
        // the preview button shows.
        click(dialog, R.id.record);
        assertEquals(activity.getString(R.string.record_audio), label(dialog, R.id.record));
        assertArrayEquals(audio, Files.readAllBytes(ServiceUtilsKt.getRecorderCacheFile(activity).toPath()));
        assertEquals("audio/mp4", PreferenceManager.getDefaultSharedPreferences(activity).getString("rec_mime_type", null));
        assertEquals("CHECK_RECORDED_CACHE", lastCommand());
        AppHost.runServices();
        assertEquals(View.VISIBLE, in(dialog, R.id.preview).getVisibility());

        // Preview toggles: the first click sends PLAY_AUDIO_PREVIEW, relabels the button to
        // playing and shows the low volume toast, and the second click sends STOP_AUDIO_PREVIEW.
        // Play toggles the same way and returns to the play label.
        click(dialog, R.id.preview);
        assertEquals("PLAY_AUDIO_PREVIEW", lastCommand());
        assertEquals(activity.getString(R.string.playing), label(dialog, R.id.preview));
        assertEquals(activity.getString(R.string.preview_low_volume), ShadowToast.getTextOfLatestToast());
        click(dialog, R.id.preview);
        assertEquals("STOP_AUDIO_PREVIEW", lastCommand());
        click(dialog, R.id.play);
        assertEquals("PLAY_RECORDED_AUDIO", lastCommand());
        click(dialog, R.id.play);
        assertEquals(activity.getString(R.string.play), label(dialog, R.id.play));

        // In this mode the top right button is a collapsed change voice button. The voice changer
        // it opens is a child of recorded audio, sends CHANGE_VOICE_SOFT rather than CHANGE_VOICE,
        // and closes itself after a pick.
        assertEquals(activity.getString(R.string.vc_change_voice), label(dialog, R.id.topRightButton));
        assertFalse(((LabeledFloatingActionButton) in(dialog, R.id.topRightButton)).getFab().isExtended());
        click(dialog, R.id.topRightButton);
        VoiceChangerDialog voices = cast(dialog.getChildFragmentManager().findFragmentByTag("VC"));
        chipmunk(voices).performClick();
        idle();
        assertEquals("CHANGE_VOICE_SOFT CHIPMUNK", lastCommand());
        assertNull(dialog.getChildFragmentManager().findFragmentByTag("VC"));
    }

    @Test
    public void recordedAudioOpensFileWithPicker() throws Exception {
        // The mode is set before launch. In SERVER_AUDIO_RECORD the top right button reads open
        // file and starts a document picker instead of the voice changer.
        MicCastService.Companion.getState().setMode(StreamMode.SERVER_AUDIO_RECORD);
        launch(purchase("GPA.1", 1, 1000L));
        RecordedAudioDialog dialog = open(R.id.recorded_audio, "RA");
        assertEquals(activity.getString(R.string.open_file), label(dialog, R.id.topRightButton));
        click(dialog, R.id.topRightButton);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Recording stays disabled while the ACTION_OPEN_DOCUMENT request is open.
        assertFalse(in(dialog, R.id.record).isEnabled());

        Uri song = Uri.parse("content://files.test/song.mp3");
        // The provider answers the type of the picked uri with audio/mpeg, and the registered
        // stream supplies the file's two bytes. After RESULT_OK both show up in the cache file and
        // in rec_mime_type, and record is enabled again. The test polls for these with waitFor
        // rather than asserting at once.
        ShadowContentResolver.registerProviderInternal("files.test", new AudioProvider());
        shadowOf(activity.getContentResolver()).registerInputStream(song, new ByteArrayInputStream(new byte[] { 7, 8 }));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(song));
        File cache = ServiceUtilsKt.getRecorderCacheFile(activity);
        waitFor(() -> cache.length() == 2 && "audio/mpeg".equals(
                PreferenceManager.getDefaultSharedPreferences(activity).getString("rec_mime_type", null)));
        waitFor(() -> in(dialog, R.id.record).isEnabled());

        // A cancelled pick restores the buttons.
        click(dialog, R.id.topRightButton);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // A RESULT_CANCELED with no data re-enables record, just as a finished pick does.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(in(dialog, R.id.record).isEnabled());
    }

    @Test
    public void volumeKeysInDialogsStepReceiverVolume() throws Exception {
        launch(purchase("GPA.1", 1, 1000L));
        // A recorded cache file is written before connecting, so play can start later in recorded
        // audio; connecting then gives the session whose volume the keys step.
        Files.write(ServiceUtilsKt.getRecorderCacheFile(activity).toPath(), new byte[] { 1 });
        CastContext.getSharedInstance(activity).selectRouteForTest();
        idle();
        AppHost.runServices();
        CastSession session = CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession();
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);

        VoiceChangerDialog voices = open(R.id.voice_changer, "VC");
        // One volume-up in the voice changer moves the session to 0.55. The same key in recorded
        // audio before playback leaves the volume at 0.55.
        assertTrue(voices.getDialog().dispatchKeyEvent(up));
        AppHost.runServices();
        assertEquals(0.55, session.getVolume(), 1e-9);
        voices.dismiss();
        idle();

        RecordedAudioDialog dialog = open(R.id.recorded_audio, "RA");
        dialog.getDialog().dispatchKeyEvent(up);
        AppHost.runServices();
        assertEquals(0.55, session.getVolume(), 1e-9);
        // Keys reach the receiver once playback runs (after the live audio is let go).
        click(dialog, R.id.play);
        // runServices is called twice so both steps go through: the live audio is let go, then
        // playback starts. After that, one key step moves the volume from 0.55 to 0.6.
        AppHost.runServices();
        AppHost.runServices();
        assertEquals(activity.getString(R.string.playing), label(dialog, R.id.play));
        assertTrue(dialog.getDialog().dispatchKeyEvent(up));
        AppHost.runServices();
        assertEquals(0.6, session.getVolume(), 1e-9);
    }

    @Test
    public void proUpgradeOffersPriceAndBuyButton() throws Exception {
        launch();
        ProUpgradeDialogFragment dialog = openPro();
        // buy shows only after the dialog has loaded its offer, so the test polls for it. The
        // price line is the pro_upgrade_price string formatted with "$1.99".
        waitFor(() -> in(dialog, R.id.buy) != null && in(dialog, R.id.buy).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.pro_upgrade_desc), text(in(dialog, R.id.upgradeDesc)));
        assertEquals(activity.getString(R.string.pro_upgrade_price, "$1.99"), text(in(dialog, R.id.upgradePrice)));
        // The stand-in store's purchase flow ends as if the buyer backed out: the offer closes.
        click(dialog, R.id.buy);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PRO"));
    }

    @Test
    public void proUpgradeShowsNewestOwnedPurchaseOrPendingOne() throws Exception {
        launch(purchase("GPA.2", 2, 3000L));
        ProUpgradeDialogFragment pending = openPro();
        waitFor(() -> in(pending, R.id.upgradeDesc) != null);
        // With GPA.2 as the only purchase, the offer shows the pending text naming that order and
        // hides buy.
        assertEquals(activity.getString(R.string.pro_upgrade_pending_desc, "GPA.2"), text(in(pending, R.id.upgradeDesc)));
        assertEquals(View.GONE, in(pending, R.id.buy).getVisibility());
        pending.dismiss();

        // The newest purchase counts: an older pending one does not hide the owned one.
        BillingClient.addPurchaseForTest(purchase("GPA.3", 1, 4000L));
        // GPA.3 has time 4000, later than GPA.2's 3000, so it decides the text: owned, naming
        // GPA.3.
        ProUpgradeDialogFragment owned = openPro();
        waitFor(() -> in(owned, R.id.upgradeDesc) != null);
        assertEquals(activity.getString(R.string.pro_upgrade_owned_desc, "GPA.3"), text(in(owned, R.id.upgradeDesc)));
    }

    @Test
    public void proUpgradeShowsConnectionAndDeclinedErrorsWithRetry() throws Exception {
        launch();
        // Opened from a locked voice in the voice changer.
        VoiceChangerDialog voices = open(R.id.voice_changer, "VC");
        List<View> rows = rows(voices);
        rows.get(rows.size() - 1).performClick();
        idle();
        // An offer opened from a locked row belongs to the voice changer, so the lookup is done in
        // the voice changer's child fragment manager.
        ProUpgradeDialogFragment dialog = cast(voices.getChildFragmentManager().findFragmentByTag("PRO"));
        waitFor(() -> in(dialog, R.id.buy) != null);
        // The private setupListener is read by reflection and told that the billing service
        // disconnected. This shows the connection error and hides the loading icon; retry then
        // sets billing up again until buy shows.
        this.<BillingClientStateListener>field(dialog, "setupListener").onBillingServiceDisconnected();
        idle();
        assertEquals(activity.getString(R.string.pro_upgrade_error_conn), text(in(dialog, R.id.errorText)));
        assertEquals(View.GONE, in(dialog, R.id.loadingIcon).getVisibility());
        click(dialog, R.id.retry);
        waitFor(() -> in(dialog, R.id.buy) != null && in(dialog, R.id.buy).getVisibility() == View.VISIBLE);

        BillingClient client = field(dialog, "billingClient");
        // The client's own purchasesUpdatedListener gets a result with code 6 and no purchases.
        // The dialog shows that as the declined error, with retry visible.
        this.<PurchasesUpdatedListener>field(client, "purchasesUpdatedListener").onPurchasesUpdated(new BillingResult(6), null);
        idle();
        assertEquals(activity.getString(R.string.pro_upgrade_error_declined), text(in(dialog, R.id.errorText)));
        assertEquals(View.VISIBLE, in(dialog, R.id.retry).getVisibility());
    }

    private <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, not at its superclasses, so the
        // field must be declared there; a missing name throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return cast(field.get(owner));
    }

    /** A document provider that names the picked file's type. */
    public static final class AudioProvider extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // This is the type the picker test expects to find in rec_mime_type after the pick;
            // query, insert, delete and update return null or 0.
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
