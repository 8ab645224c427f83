/*
 * Binds one RecyclerView row to a VoiceItem. The constructor looks up the icon, lock and name
 * views once, and bind fills them and sets a click handler. Clicks read the listener through a
 * weak reference, so a collected listener makes a click do nothing.
 */
package com.bridalin.microphone.cast;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * Holds the views for each [VoiceItem] binding; clicks go to the [weakListener].
 */
public final class VoiceViewHolder extends RecyclerView.ViewHolder {
    private final WeakReference<VoiceListener> listenerRef;
    private final ImageView voiceIcon;
    private final ImageView lockIcon;
    private final TextView nameLabel;
    private final View rowView;

    public VoiceViewHolder(final View view, final WeakReference<VoiceListener> weakListener) {
        super(view);
        this.rowView = view;
        this.listenerRef = weakListener;

        View findViewById = view.findViewById(R.id.voiceIcon);
        this.voiceIcon = (ImageView) findViewById;

        View findViewById2 = view.findViewById(R.id.lockIcon);
        this.lockIcon = (ImageView) findViewById2;

        View findViewById3 = view.findViewById(R.id.name);
        this.nameLabel = (TextView) findViewById3;
    }

    /**
     * [bind] for each [VoiceItem]
     *
     * @param voice voiceitem to bind
     */
    public final void bind(final VoiceItem voice) {
        this.nameLabel.setText(voice.getName());
        this.voiceIcon.setImageResource(voice.getIconRes());
        // 0 is VISIBLE and 4 is INVISIBLE, so a hidden lock still keeps its space in the row.
        this.lockIcon.setVisibility(voice.isLocked() ? 0 : 4);

        // Each bind replaces the previous click listener, so a recycled row acts for its latest
        // item.
        this.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // isLocked() is read at click time, so an applyLockState change after binding
                // affects the click before the lock icon is redrawn by the next bind.
                if (!voice.isLocked()) {
                    VoiceListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onVoiceSelected(voice.getFunction());
                    }
                } else {
                    VoiceListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onUnlockRequested();
                    }
                }
            }
        });
    }
}
