/*
 * Shows a dialog listing voice effects in a RecyclerView, with a progress indicator and a close
 * button, and forwards the chosen effect to the microphone service. Views are wired in setupView,
 * which runs from the dialog's show listener; it also registers this object with the main
 * activity's ad controller and with MicCastService, and onDestroy removes both registrations. A
 * selection in soft mode sends a soft change command and dismisses once the progress indicator is
 * hidden. Otherwise a change command is sent and progress stays visible until onAudioReady hides
 * it. Key events are offered to the main activity's volume key handling.
 */
package com.bridalin.microphone.cast;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.bridalin.microphone.cast.service.AudioReadyListener;
import com.bridalin.microphone.cast.service.MicCastService;
import com.bridalin.microphone.cast.service.ServiceAction;
import com.bridalin.microphone.cast.service.ServiceUtilsKt;
import com.bridalin.microphone.cast.service.SessionState;
import com.bridalin.microphone.cast.service.ToneEqualizer;
import com.bridalin.microphone.cast.service.VoiceEffect;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class VoiceChangerDialog extends DialogFragment implements AudioReadyListener, VoiceListener, AdsListener {
    /**
     * Builds instances that carry the soft-change flag in their argument bundle.
     */
    public static final Factory FACTORY = new Factory();
    private ImageView progressView;
    private RecyclerView voiceList;
    private MaterialButton closeButton;
    /**
     * Null when the fragment has no arguments; only an exact TRUE selects the soft-change path in
     * onVoiceSelected.
     */
    private Boolean isSoftChange;
    /**
     * Assigned in setupView, so it stays null until the dialog has been shown.
     */
    public VoiceAdapter adapter;
    /**
     * Cleared after the list's first completed layout, so only that first layout pass hides the
     * progress indicator.
     */
    private boolean awaitingFirstLayout = true;

    public static final class Factory  {
        private Factory() {
        }
        public VoiceChangerDialog newInstance(boolean isSoftChange) {
            VoiceChangerDialog dialog = new VoiceChangerDialog();
            Bundle bundle = new Bundle();
            // The key "ISC" must match the one read in onCreate.
            bundle.putBoolean("ISC", isSoftChange);
            dialog.setArguments(bundle);
            return dialog;
        }
    }

    /**
     * Nothing is scheduled when progressView is null, and onHidden then never runs. Otherwise,
     * after 300 ms the field is read again, the indicator is stopped and set to GONE (8), and then
     * onHidden is invoked.
     */
    final void hideProgress(final Function0<Unit> onHidden) {
        if (progressView != null) {
            progressView.postDelayed(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    ImageView imageView = VoiceChangerDialog.this.progressView;

                    if (imageView != null) {
                        AndroidExtensionsKt.hideProgress(imageView);
                    }

                    ImageView imageView2 = VoiceChangerDialog.this.progressView;

                    if (imageView2 != null) {
                        imageView2.setVisibility(8);
                    }

                    Function0<Unit> callback = onHidden;

                    if (callback != null) {
                        callback.invoke();
                    }
                }
            }, 300L);
        }
    }

    /**
     * The views come from the dialog window because the layout is supplied through the builder's
     * setView, so they can only be found once the dialog is showing.
     */
    private final void setupView() {
        Context context;
        Dialog dialog = this.getDialog();

        if (dialog != null) {
            final Window window = dialog.getWindow();

            if (window != null) {
                progressView = (ImageView) window.findViewById(com.bridalin.microphone.cast.R.id.progress);
                voiceList = (RecyclerView) window.findViewById(com.bridalin.microphone.cast.R.id.list);
                closeButton = (MaterialButton) window.findViewById(com.bridalin.microphone.cast.R.id.close);
                context = requireContext();

                // The adapter gets this fragment as its listener, so selections and unlock
                // requests come back to onVoiceSelected and onUnlockRequested.
                adapter = new VoiceAdapter(this, context);

                RecyclerView recyclerView = voiceList;

                if (recyclerView != null) {
                    Context windowContext = window.getContext();
                    recyclerView.setLayoutManager(new LinearLayoutManager(windowContext) {
                        // Hides the progress indicator once the list has been laid out for the first time.
                        @Override
                        public void onLayoutCompleted(final RecyclerView.State state) {
                            super.onLayoutCompleted(state);

                            // Later layout passes, such as after ad visibility changes, leave the
                            // indicator alone.
                            if (VoiceChangerDialog.this.awaitingFirstLayout) {
                                VoiceChangerDialog.this.hideProgress(null);
                            }

                            VoiceChangerDialog.this.awaitingFirstLayout = false;
                        }
                    });
                }

                RecyclerView recyclerView2 = voiceList;

                if (recyclerView2 != null) {
                    recyclerView2.setAdapter(adapter);
                }

                // The indicator is shown after the adapter is attached and is hidden 300 ms after
                // the first layout completes.
                showProgress();
                Button button = closeButton;

                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View view) {
                            VoiceChangerDialog.this.dismiss();
                        }
                    });
                }
            }
        }

        MainActivity mainActivity = AndroidExtensionsKt.getMainActivity(this);


        if (mainActivity != null) {
            AdsManager controller = mainActivity.getController();

            if (controller != null) {
                controller.addListener(this);
            }
        }

        // Both listeners added in setupView are removed in onDestroy. setupView runs from onShow.
        MicCastService.Companion.addListener(this);
    }

    private final void showProgress() {
        ImageView imageView = progressView;

        if (imageView != null) {
            // 0 is View.VISIBLE; the indicator is made visible before its animation starts.
            imageView.setVisibility(0);
        }

        ImageView imageView2 = progressView;

        if (imageView2 != null) {
            AndroidExtensionsKt.showProgress(imageView2, 0, -1);
        }
    }

    @Override // androidx.fragment.app.DialogFragment
    public void onDestroy() {
        // Undoes the two registrations made in setupView. If the dialog was never shown, these
        // removals have nothing to undo.
        MicCastService.Companion.removeListener(this);
        MainActivity mainActivity = AndroidExtensionsKt.getMainActivity(this);


        if (mainActivity != null) {
            AdsManager controller = mainActivity.getController();

            if (controller != null) {
                controller.removeListener(this);
            }
        }

        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // The dialog is built from a layout resource rather than from an inflated view, which is
        // why setupView must wait for onShow.
        Dialog dialog = new MaterialAlertDialogBuilder(requireContext(), com.bridalin.microphone.cast.R.style.DialogTheme).setView(com.bridalin.microphone.cast.R.layout.voice_changer_dialog).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override // android.content.DialogInterface.OnShowListener
            public final void onShow(final DialogInterface dialogInterface) {
                VoiceChangerDialog.this.setupView();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override // android.content.DialogInterface.OnKeyListener
            public final boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent keyEvent) {
                MainActivity mainActivity = AndroidExtensionsKt.getMainActivity(VoiceChangerDialog.this);

                if (mainActivity != null) {
                    // A null result means the activity gave no answer, so the listener returns
                    // false and the dialog's default key handling, such as back, still applies.
                    Boolean handleVolumeKey = mainActivity.handleVolumeKey(keyEvent);

                    if (handleVolumeKey != null) {
                        return handleVolumeKey;
                    }
                }

                return false;
            }
        });
        return dialog;
    }

    @Override
    public void onAdStateChanged(boolean adsLoaded, boolean adsVisible) {
        // Reveals the list and tells the adapter whether ads are visible; the loaded flag is not
        // used.
        ViewGroup viewGroup = voiceList;

        if (viewGroup != null) {
            viewGroup.setVisibility(0);
        }

        VoiceAdapter voiceAdapter = adapter;
        voiceAdapter.setAdsVisible(adsVisible);
    }

    @Override
    public void onUnlockRequested() {
        // Using the child fragment manager ties the upgrade dialog to this dialog's lifecycle.
        ProUpgradeDialogFragment proUpgradeDialogFragment = new ProUpgradeDialogFragment();
        FragmentManager childFragmentManager = getChildFragmentManager();
        proUpgradeDialogFragment.showProUpgrade(childFragmentManager);
    }

    @Override
    public void onVoiceSelected(final VoiceEffect voiceEffect) {
        // Boolean.TRUE.equals treats a null flag as false rather than failing on unboxing.
        if (Boolean.TRUE.equals(isSoftChange)) {
            showProgress();
            FragmentActivity activity = getActivity();


            if (activity != null) {
                ServiceUtilsKt.sendServiceCommand(activity, ServiceAction.CHANGE_VOICE_SOFT, voiceEffect);
            }

            // The dismissal waits for the indicator to hide. For example, after a selection the
            // indicator appears, the command is sent, and 300 ms later the indicator hides and the
            // dialog closes; with a null progressView the dialog stays open.
            hideProgress(new Function0<Unit>() {


                @Override
                public Unit invoke() {
                    dismiss();
                    return Unit.INSTANCE;
                }

                public final void dismiss() {
                    VoiceChangerDialog.this.dismiss();
                }
            });

            return;
        }


        // In the normal path the dialog stays open, and the result arrives through onAudioReady.
        SessionState state = MicCastService.Companion.getState();

        // When the session already reports ready, the selection is ignored, with no progress shown
        // and no command sent.
        if (state.isReady()) {
            return;
        }


        // The indicator stays visible until onAudioReady sees a connected session that is not
        // ready.
        showProgress();
        FragmentActivity activity2 = getActivity();

        if (activity2 != null) {
            ServiceUtilsKt.sendServiceCommand(activity2, ServiceAction.CHANGE_VOICE, voiceEffect);
        }
    }

    @Override // com.bridalin.microphone.cast.service.AudioReadyListener
    public void onAudioReady(SessionState sessionState, ToneEqualizer toneEqualizer) {
        // Any other session state leaves the indicator running.
        if (sessionState.isConnected() && !sessionState.isReady()) {
            hideProgress(null);
        }
    }

    public final void show(FragmentManager supportFragmentManager) {
        // Every instance shown through this method uses the same tag, "VC".
        show(supportFragmentManager, "VC");
    }

    @Override // androidx.fragment.app.DialogFragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        // Reads the flag stored by Factory.newInstance; a missing key yields false, and missing
        // arguments yield null.
        isSoftChange = arguments != null ? Boolean.valueOf(arguments.getBoolean("ISC")) : null;
    }
}
