/*
 * Dialog fragment that makes the route chooser show CastChooserDialog instead of the stock
 * chooser; the bundle argument is not used.
 */
package com.bridalin.microphone.cast;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;

public final class CastChooserDialogFactory extends MediaRouteChooserDialogFragment {

    @Override
    public MediaRouteChooserDialog onCreateChooserDialog(Context context, Bundle bundle) {
        return new CastChooserDialog(context);
    }
}
