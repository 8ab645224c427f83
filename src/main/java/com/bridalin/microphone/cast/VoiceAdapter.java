/*
 * Backs the voice-changer list: the constructor builds one row per listed effect and sorts them,
 * and rows are bound by position in the sorted list. Each row holder gets the same weakly held
 * listener for its clicks. When the purchase state changes, every row's lock state is updated and
 * the list is re-sorted and redrawn.
 */
package com.bridalin.microphone.cast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bridalin.microphone.cast.service.VoiceEffect;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists one sorted [VoiceItem] per [VoiceEffect]; a few voices are free, the others stay locked
 * until the pro upgrade is purchased.
 */
public final class VoiceAdapter extends RecyclerView.Adapter<VoiceViewHolder> {
    /**
     * Held weakly, so the adapter and its holders do not keep the listener alive; once it is
     * collected, clicks have nowhere to go.
     */
    private final WeakReference<VoiceListener> listenerRef;
    private final List<VoiceItem> items = new ArrayList<>();

    public VoiceAdapter(final VoiceListener listener, final Context context) {
        this.listenerRef = new WeakReference<>(listener);
        // Only the first four rows pass false as a fourth argument; every other row uses the
        // three-argument VoiceItem constructor.
        items.add(new VoiceItem(VoiceEffect.NONE, context.getString(R.string.voice_none), R.drawable.voice_none, false));
        items.add(new VoiceItem(VoiceEffect.CHIPMUNK, context.getString(R.string.voice_chipmunk), R.drawable.voice_pitch, false));
        items.add(new VoiceItem(VoiceEffect.DEEP_VOICE, context.getString(R.string.voice_deep_voice), R.drawable.voice_pitch, false));
        items.add(new VoiceItem(VoiceEffect.ROBOT_1_TV, context.getString(R.string.voice_robot_1_tv), R.drawable.voice_robot, false));
        items.add(new VoiceItem(VoiceEffect.ALIEN_1_PHASER, context.getString(R.string.voice_alien_1_phaser), R.drawable.voice_alien));
        items.add(new VoiceItem(VoiceEffect.ALIEN_2, context.getString(R.string.voice_alien_2), R.drawable.voice_alien));
        items.add(new VoiceItem(VoiceEffect.ASTRONAUT, context.getString(R.string.voice_astronaut), R.drawable.voice_astronaut));
        items.add(new VoiceItem(VoiceEffect.LOUDSPEAKER, context.getString(R.string.voice_loudspeaker), R.drawable.voice_speaker));
        items.add(new VoiceItem(VoiceEffect.MAN, context.getString(R.string.voice_man), R.drawable.voice_person));
        items.add(new VoiceItem(VoiceEffect.MEGAPHONE, context.getString(R.string.voice_megaphone), R.drawable.voice_speaker));
        items.add(new VoiceItem(VoiceEffect.MONSTER_1_TROLL, context.getString(R.string.voice_monster_1_troll), R.drawable.voice_monster));
        items.add(new VoiceItem(VoiceEffect.MONSTER_2_BALROG, context.getString(R.string.voice_monster_2_balrog), R.drawable.voice_monster));
        items.add(new VoiceItem(VoiceEffect.MOSQUITO, context.getString(R.string.voice_mosquito), R.drawable.voice_pitch));
        items.add(new VoiceItem(VoiceEffect.RADIO, context.getString(R.string.voice_radio), R.drawable.voice_speaker));
        items.add(new VoiceItem(VoiceEffect.ROBOT_2_BATMAN, context.getString(R.string.voice_robot_2_batman), R.drawable.voice_robot));
        items.add(new VoiceItem(VoiceEffect.ROBOT_3_DR_WHO, context.getString(R.string.voice_robot_3_dr_who), R.drawable.voice_robot));
        items.add(new VoiceItem(VoiceEffect.TELEPHONE, context.getString(R.string.voice_telephone), R.drawable.voice_speaker));
        items.add(new VoiceItem(VoiceEffect.WOMAN, context.getString(R.string.voice_woman), R.drawable.voice_person));
        // The order comes from VoiceItem's compareTo, so row positions can differ from the order
        // added above.
        Collections.sort(items);
    }

    /**
     * Unlocks every voice when the pro upgrade is purchased, locks the default-locked ones again
     * otherwise, and re-sorts the list since the lock state takes part in the order.
     */
    public final void setAdsVisible(final boolean purchased) {
        // Every item is updated before sorting, so the sort sees one consistent lock state.
        for (VoiceItem item : items) {
            item.applyLockState(purchased);
        }
        Collections.sort(items);
        // A full refresh is needed because the re-sort may move any row.
        notifyDataSetChanged();
    }

    @Override
    public VoiceViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.voice_item, parent, false);
        // Every holder shares the same weak reference rather than a strong listener.
        return new VoiceViewHolder(view, listenerRef);
    }

    @Override
    public void onBindViewHolder(final VoiceViewHolder holder, final int position) {
        // The position indexes the sorted list, which matches what getItemCount reports.
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
