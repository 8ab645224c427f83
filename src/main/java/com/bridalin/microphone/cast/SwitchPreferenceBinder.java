/*
 * Ties a switch to a boolean in shared preferences. The stored value, or the default when the key
 * is absent, is written back, passed once to the optional listener and shown on the switch; each
 * later toggle is saved and passed to the listener. bindSwitch and the mask-taking variant both
 * funnel into bindSwitchWithListener.
 */
package com.bridalin.microphone.cast;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.google.android.material.switchmaterial.SwitchMaterial;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SwitchPreferenceBinder {
    public static final void bindSwitch(SharedPreferences sharedPreferences, SwitchMaterial switchMaterial, String key, boolean defaultValue, Function1 listener) {
        bindSwitchWithListener(sharedPreferences, switchMaterial, key, defaultValue, listener);
    }
    static final void bindSwitchWithListener(final SharedPreferences sharedPreferences, SwitchMaterial switchMaterial, final String key, boolean defaultValue, final Function1<? super Boolean, Unit> listener) {
        boolean checked = sharedPreferences.getBoolean(key, defaultValue);
        // Writing the value back stores the default under the key when it was missing, so later
        // reads agree with the switch.
        sharedPreferences.edit().putBoolean(key, checked).apply();
        if (listener != null) {
            listener.invoke(Boolean.valueOf(checked));
        }
        if (switchMaterial != null) {
            // The switch is checked before the listener below is attached, so this initial state
            // triggers no second save or callback.
            switchMaterial.setChecked(checked);
        }
        if (switchMaterial != null) {
            switchMaterial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    sharedPreferences.edit().putBoolean(key, isChecked).apply();
                    Function1<? super Boolean, Unit> callback = listener;
                    if (callback != null) {
                        callback.invoke(Boolean.valueOf(isChecked));
                    }
                }
            });
        }
    }
    // Bit 8 of the mask means no listener was passed
    static void bindSwitch$default(SharedPreferences sharedPreferences, SwitchMaterial switchMaterial, String key, boolean defaultValue, Function1 listener, int mask, Object marker) {

        // For example, mask 8 gives 8 & 8 = 8, so null is passed, while mask 0 keeps the listener.
        bindSwitchWithListener(sharedPreferences, switchMaterial, key, defaultValue, (mask & 8) != 0 ? null : listener);
    }
}
