/*
 * Adjusts the title area of the media route controller dialog according to whether volume control
 * is enabled and how the route handles volume. updateVolumeTitle runs after onCreate has looked up
 * the views, and again whenever the window is attached, recomputing fixedVolume each time. In one
 * case the title block is hidden. In the other, an analytics event is logged, the title becomes a
 * multi-line disabled-volume label and the subtitle is hidden.
 */
package com.bridalin.microphone.cast;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.media.MediaRouter;

import app.strings.StringDecoder;

public final class CastControllerDialog extends MediaRouteControllerDialog {
    private View titleContainer;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * Starts true and is overwritten by each updateVolumeTitle call.
     */
    private boolean fixedVolume = true;

    public CastControllerDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.titleContainer = findViewById(R.id.mr_control_title_container);
        this.titleView = (TextView) findViewById(R.id.mr_control_title);
        this.subtitleView = (TextView) findViewById(R.id.mr_control_subtitle);
        updateVolumeTitle();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Recomputes on every attach too, so the title follows the route's volume handling at that
        // moment.
        updateVolumeTitle();
    }

    private final void updateVolumeTitle() {
        boolean isDeviceFixedVolume;
        if (isVolumeControlEnabled()) {
            MediaRouter.RouteInfo route = getRoute();
            // Only when isVolumeControlEnabled() holds and the route's volume handling is
            // PLAYBACK_VOLUME_VARIABLE is the volume treated as fixed.
            if (route.getVolumeHandling() != MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE) {
                isDeviceFixedVolume = false;
            } else {
                isDeviceFixedVolume = true;
            }
        } else {
            isDeviceFixedVolume = false;
        }
        this.fixedVolume = isDeviceFixedVolume;
        if (isDeviceFixedVolume) {
            View view = this.titleContainer;
            if (view != null) {
                // 8 is GONE; the early return skips the label rewrite below.
                view.setVisibility(8);
                return;
            }
            return;
        }
        Context context = getContext();
        AndroidExtensionsKt.logAnalyticsEvent(context, StringDecoder.decode(375481399039338771L), null);
        TextView textView = this.titleView;
        if (textView != null) {
            textView.setText(getContext().getString(R.string.volume_label_disabled));
        }
        TextView textView2 = this.titleView;
        if (textView2 != null) {
            textView2.setElegantTextHeight(true);
        }
        TextView textView3 = this.titleView;
        if (textView3 != null) {
            // 131072 is InputType's multi-line text flag; together with setSingleLine(false) it
            // lets the label wrap.
            textView3.setInputType(131072);
        }
        TextView textView4 = this.titleView;
        if (textView4 != null) {
            textView4.setSingleLine(false);
        }
        TextView textView5 = this.subtitleView;
        if (textView5 != null) {
            // The subtitle is set to GONE so only the label shows.
            textView5.setVisibility(8);
        }
    }
}
