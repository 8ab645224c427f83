/*
 * Voice effects, each holding an argument string kept verbatim: a quoted id, optionally followed
 * by a number, such as '_1' with 1.5 for CHIPMUNK. Several effects share the id '_1' and differ
 * only in that number.
 */
package com.bridalin.microphone.cast.service;

/**
 * Represents the possible voice modification effects that can be applied to the live cast.
 */
public enum VoiceEffect {
    NONE("'_0'"),
    ALIEN_1_PHASER("'_5'"),
    ALIEN_2("'_6'"),
    ASTRONAUT("'_14', 50"),
    CHIPMUNK("'_1', 1.5"),
    DEEP_VOICE("'_1', -0.5"),
    LOUDSPEAKER("'_7', 100"),
    MAN("'_1', -0.35"),
    MEGAPHONE("'_8'"),
    MONSTER_1_TROLL("'_4'"),
    MONSTER_2_BALROG("'_2', 100"),
    MOSQUITO("'_1', 3.5"),
    RADIO("'_11', 100"),
    ROBOT_1_TV("'_3'"),
    ROBOT_2_BATMAN("'_12'"),
    ROBOT_3_DR_WHO("'_13'"),
    TELEPHONE("'_10'"),
    WOMAN("'_1', 0.5");

    private final String effectArgs;

    public final String getEffectArgs () {
        return effectArgs;
    }

    VoiceEffect (String str) {
        effectArgs = str;
    }
}
