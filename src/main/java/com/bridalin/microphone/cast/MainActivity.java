/*
 * Runs the app's main screen: the buttons send commands to MicCastService, and the views are
 * updated only from callbacks. onCreate registers the activity with the ads manager, the cast
 * session manager and the service, and onDestroy removes each of them again. onAudioReady sets the
 * connection state, the button states, the equalizer panel and the outdated-WebView dialog from
 * the service's session. onAdStateChanged adds or removes a single AdView, and applyBands copies
 * the five slider positions onto whichever ToneEqualizer the service last handed over.
 */
package com.bridalin.microphone.cast;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;

import com.bridalin.microphone.cast.service.AudioReadyListener;
import com.bridalin.microphone.cast.service.MicCastService;
import com.bridalin.microphone.cast.service.ServiceAction;
import com.bridalin.microphone.cast.service.ServiceUtilsKt;
import com.bridalin.microphone.cast.service.SessionState;
import com.bridalin.microphone.cast.service.ToneEqualizer;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

/**
 * The app's start: the main screen with the cast button, the microphone, voice changer, recorded
 * audio and equalizer buttons, the equalizer panel and the ad view. It follows the cast
 * sessions, the service's state and the ad and purchase state.
 */
public final class MainActivity extends AppCompatActivity implements AdsListener, AudioReadyListener {
    /**
     * Built and initialized in onCreate and destroyed in onDestroy; tests reach it through
     * getController.
     */
    private AdsManager controller;
    private CastSessionListener sessionListener;
    private TextView status;
    private LabeledFloatingActionButton micButton;
    private LabeledFloatingActionButton equalizerButton;
    private View equalizerPanel;
    /**
     * Filled in bass-to-treble order; applyBands relies on index 0 being bass and index 4 being
     * treble.
     */
    private EqualizerSeekBar[] bands;
    private ViewGroup adContainer;
    private AdView adView;
    /**
     * The equalizer last received from onAudioReady; null hides the panel and makes applyBands do
     * nothing.
     */
    private ToneEqualizer equalizer;
    /**
     * Set before the outdated-WebView dialog is shown, so later onAudioReady calls do not open it
     * again.
     */
    private boolean dialogShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        micButton = findViewById(R.id.mic);
        equalizerButton = findViewById(R.id.equalizer);
        equalizerPanel = findViewById(R.id.equalizer_panel);
        adContainer = findViewById(R.id.ad_container);
        bands = new EqualizerSeekBar[] { findViewById(R.id.bass), findViewById(R.id.low_mid),
                findViewById(R.id.mid), findViewById(R.id.high_mid), findViewById(R.id.treble) };
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click changes no view itself; the new label arrives through onAudioReady
                // once the service reports its state.
                ServiceUtilsKt.sendServiceCommand(MainActivity.this, ServiceAction.TOGGLE_MUTE, null);
            }
        });
        equalizerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServiceUtilsKt.sendServiceCommand(MainActivity.this, ServiceAction.START_EQUALIZER, null);
            }
        });
        this.<LabeledFloatingActionButton>findViewById(R.id.voice_changer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoiceChangerDialog.FACTORY.newInstance(false).show(getSupportFragmentManager());
            }
        });
        this.<LabeledFloatingActionButton>findViewById(R.id.recorded_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new RecordedAudioDialog().showDialog(getSupportFragmentManager());
            }
        });
        // One listener serves all five bars, so any change re-applies every gain. fromUser is not
        // checked, so changes made from code also apply.
        SeekBar.OnSeekBarChangeListener bandListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                applyBands();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (EqualizerSeekBar band : bands) {
            band.setOnSeekBarChangeListener(bandListener);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, 1);
        }
        // The listener is added after initialize; onDestroy undoes these registrations before
        // super.onDestroy, so no callback reaches a destroyed activity.
        controller = new AdsManager(this);
        controller.initialize();
        controller.addListener(this);
        sessionListener = new CastSessionListener(this);
        CastContext.getSharedInstance(this).getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
        MicCastService.Companion.addListener(this);
    }

    @Override
    protected void onDestroy() {
        MicCastService.Companion.removeListener(this);
        CastContext.getSharedInstance(this).getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        controller.destroy();
        if (adView != null) {
            AndroidExtensionsKt.removeAndDestroyAdView(adView);
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The cast item's action provider must be a MicMediaRouteActionProvider, or this cast
        // throws ClassCastException.
        MicMediaRouteActionProvider provider =
                (MicMediaRouteActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.cast));
        provider.setRouteSelector(CastContext.getSharedInstance(this).getMergedSelector());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A null result means the key is not a volume key, or no session is connected, so the
        // default handling runs.
        Boolean handled = handleVolumeKey(event);
        return handled != null ? handled : super.dispatchKeyEvent(event);
    }

    /**
     * While a session is connected the volume keys set the receiver's volume (on key down) and
     * are consumed; null leaves any other key to its default handling.
     */
    public final Boolean handleVolumeKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if ((keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
                || !MicCastService.Companion.getState().isConnected()) {
            return null;
        }
        // Key up is consumed too but sends nothing, so each press is one step; held keys repeat as
        // ACTION_DOWN events and send one command each.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            ServiceUtilsKt.sendServiceCommand(this, keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    ? ServiceAction.UP_VOLUME : ServiceAction.DOWN_VOLUME, null);
        }
        return true;
    }

    public final AdsManager getController() {
        return controller;
    }

    /** False lets the next outdated-WebView report show its dialog again. */
    public final void setDialogShown(boolean shown) {
        dialogShown = shown;
    }

    public final void showConnectingState() {
        status.setText(R.string.state_connecting);
    }

    public final void showDisconnectedState() {
        status.setText(R.string.state_disconnected);
        // The elapsed milliseconds are divided by 1000 to get seconds, so 90000 becomes 90.
        new RateMeHelper().maybePromptReview(MicCastService.Companion.getState().getElapsedMillis() / 1000, this);
    }

    @Override
    public void onAudioReady(SessionState session, ToneEqualizer toneEqualizer) {
        boolean connected = session.isConnected();
        // Only the connected text is set here; the connecting and disconnected texts come from
        // showConnectingState and showDisconnectedState.
        if (connected) {
            status.setText(R.string.state_connected);
        }
        // Both buttons are disabled whenever the session is not connected.
        micButton.applyDisabledState(!connected, true);
        equalizerButton.applyDisabledState(!connected, true);
        micButton.setText(session.isRecording() ? R.string.mic_on : R.string.mic_off);
        equalizerPanel.setVisibility(toneEqualizer != null ? View.VISIBLE : View.GONE);
        // Compared by identity: a new equalizer instance gets the current slider positions, so the
        // chosen gains carry over to it.
        if (toneEqualizer != equalizer) {
            equalizer = toneEqualizer;
            applyBands();
        }
        // A non-null volume level is what opens the dialog, and only while dialogShown is false.
        if (session.getVolumeLevel() != null && !dialogShown) {
            dialogShown = true;
            new OutdatedWebViewDialogFragment().showWebViewOutdatedDialog(getSupportFragmentManager());
        }
    }

    @Override
    public void onAdStateChanged(boolean isAdLoaded, boolean isPurchased) {
        // Creates an ad only when one is loaded, pro is not purchased and no view exists yet. The
        // opposite case removes the view, so repeated identical calls are no-ops.
        if (isAdLoaded && !isPurchased && adView == null) {
            adView = new AdView(this);
            adContainer.addView(adView);
        } else if ((!isAdLoaded || isPurchased) && adView != null) {
            AndroidExtensionsKt.removeAndDestroyAdView(adView);
            adView = null;
        }
    }

    /** Progress p of 0..100 sets the band to p / 50 (50 leaves the sound unchanged). */
    private void applyBands() {
        // Reads the field once, so all five gains go to the same equalizer.
        ToneEqualizer eq = equalizer;
        if (eq != null) {
            // For example, progress 75 gives gain 1.5 and progress 0 gives 0.0.
            eq.getBass().setGain(bands[0].getProgress() / 50.0);
            eq.getLowMid().setGain(bands[1].getProgress() / 50.0);
            eq.getMid().setGain(bands[2].getProgress() / 50.0);
            eq.getHighMid().setGain(bands[3].getProgress() / 50.0);
            eq.getTreble().setGain(bands[4].getProgress() / 50.0);
        }
    }
}
