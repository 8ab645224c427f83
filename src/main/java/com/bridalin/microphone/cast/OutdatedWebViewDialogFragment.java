/*
 * Builds a Material alert dialog telling the user the WebView is outdated. It has a close button
 * and, when the current WebView package can be found, a second button that opens that package in
 * Google Play. The message is HTML text from a string resource, filled in with the service state's
 * volume level as a string.
 */
package com.bridalin.microphone.cast;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.webkit.WebViewCompat;

import com.bridalin.microphone.cast.service.MicCastService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class OutdatedWebViewDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Context context = requireContext();
        CharSequence htmlText = AndroidExtensionsKt.getHtmlText(context, R.string.web_view_outdated_desc, String.valueOf(MicCastService.Companion.getState().getVolumeLevel()));

        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireContext(), R.style.DialogTheme).setTitle(R.string.web_view_outdated_title).setMessage(htmlText).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                // Dismissing with state loss allowed means tapping close after the state has been
                // saved does not throw.
                OutdatedWebViewDialogFragment.this.dismissAllowingStateLoss();
            }
        });
        // Any failure while looking up the WebView package leaves it unknown
        Object currentPackage;
        try {
            currentPackage = WebViewCompat.getCurrentWebViewPackage(requireContext());
        } catch (Throwable th) {
            currentPackage = null;
        }
        // Without a package there is no name to open, so the dialog gets only the close button.
        if (currentPackage != null) {
            final PackageInfo webViewPackage = (PackageInfo) currentPackage;
            dialog.setNegativeButton(R.string.web_view_update, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    FragmentActivity activity = OutdatedWebViewDialogFragment.this.requireActivity();
                    // The name is read at tap time from the PackageInfo captured while the dialog
                    // was being built.
                    String packageName = webViewPackage.packageName;
                    AndroidExtensionsKt.openWebViewInGooglePlay(activity, packageName);
                }
            });
        }
        androidx.appcompat.app.AlertDialog alertDialog = dialog.create();
        return alertDialog;
    }

    public final void showWebViewOutdatedDialog(FragmentManager supportFragmentManager) {
        // Shows the dialog under the tag OWD, by which the fragment manager can find it later.
        show(supportFragmentManager, "OWD");
    }
}
