package com.bridalin.microphone.cast;

import com.bridalin.microphone.cast.service.VoiceEffect;

/**
 * Receives the clicks on the rows of the voice list: an unlocked voice is selected, a locked one
 * asks for the upgrade.
 */
public interface VoiceListener {
    void onVoiceSelected(VoiceEffect voiceEffect);

    void onUnlockRequested();
}
