/*
 * A media route action provider whose route dialogs come from CastDialogProvider rather than the
 * default factory.
 */
package com.bridalin.microphone.cast;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteActionProvider;

public final class MicMediaRouteActionProvider extends MediaRouteActionProvider {
  public MicMediaRouteActionProvider(Context context) {
    super(context);
    setDialogFactory(new CastDialogProvider());
  }
}
