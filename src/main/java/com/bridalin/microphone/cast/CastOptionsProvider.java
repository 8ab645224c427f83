/*
 * Supplies the Cast framework with its options: getCastOptions builds them around a receiver
 * application id read from the app's string resources, and getAdditionalSessionProviders
 * contributes no further providers.
 */
package com.bridalin.microphone.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

public final class CastOptionsProvider implements OptionsProvider {
  @Override
  public CastOptions getCastOptions(Context context) {
    CastOptions.Builder builder = new CastOptions.Builder();
    // The receiver is chosen by the R.string.app_id resource, not by code here.
    builder.setReceiverApplicationId(context.getString(R.string.app_id));
    CastOptions options = builder.build();
    return options;
  }

  @Override
  public List<SessionProvider> getAdditionalSessionProviders(Context appContext) {
    return null;
  }
}
