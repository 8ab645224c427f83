package com.bridalin.microphone.cast;

import com.bridalin.microphone.cast.service.VoiceEffect;

/**
 * Presents the [function], name and the resource id [iconRes] model for a voice effect.
 * Implements [Comparable] voices in the list.
 */
public final class VoiceItem implements java.lang.Comparable<VoiceItem> {
    private final VoiceEffect function;
    private final String name;
    private final int iconRes;
    private boolean locked;
    private final boolean lockedByDefault;

    public VoiceItem(final VoiceEffect voiceFunction, final String name,
                     final int iconRes, final boolean lockedByDefault) {
        this.function = voiceFunction;
        this.name = name;
        this.iconRes = iconRes;
        this.lockedByDefault = lockedByDefault;
        this.locked = lockedByDefault;
    }

    public VoiceItem(final VoiceEffect voiceFunction, final String name,
                     final int iconRes) {
        // Items built with this constructor are locked by default.
        this(voiceFunction, name, iconRes, true);
    }

    /**
     * Compare voice by effect, locked state and then, if same, name
     * @param other Other voice
     * @return See [Comparable]
     */
    @Override
    public int compareTo(final VoiceItem other) {
        // NONE always sorts first, then unlocked items before locked ones, with ties in
        // case-sensitive name order. Example: locked A, unlocked a and unlocked B sort as B, a, A.
        if (this.function == VoiceEffect.NONE) {
            return -1;
        } else if (other.function == VoiceEffect.NONE) {
            return 1;
        }

        if (this.locked == (other.locked)) {
            return name.compareTo(other.name);
        }

        if (this.locked) {
            return 1;
        } else {
            return -1;
        }
    }

    public final VoiceEffect getFunction() {
        return this.function;
    }

    public final int getIconRes() {
        return this.iconRes;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    /**
     * Only default-locked items can end up locked, and passing false restores the default. Lock
     * state feeds compareTo, so re-sort after calling this.
     */
    public final void applyLockState(final boolean ownedPro) {
        this.locked = this.lockedByDefault && !ownedPro;
    }
}
