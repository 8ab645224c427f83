/*
 * Dialog fragment that makes the route controller show CastControllerDialog in place of the stock
 * one; the bundle argument is not used.
 */
package com.bridalin.microphone.cast;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;

public final class CastControllerDialogFactory extends MediaRouteControllerDialogFragment {

    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle bundle) {
        return new CastControllerDialog(context);
    }
}
