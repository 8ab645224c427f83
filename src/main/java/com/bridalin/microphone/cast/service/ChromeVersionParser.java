/*
 * Maps a user agent regex match to the integer in its first capture group, returning null when the
 * group is absent so mapNotNull skips that match.
 */
package com.bridalin.microphone.cast.service;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

// Reads the version number from the first group of a user agent match
final class ChromeVersionParser extends Lambda<Integer> implements Function1<MatchResult, Integer> {
    public static final ChromeVersionParser INSTANCE = new ChromeVersionParser();
    ChromeVersionParser() {
        super(1);
    }

    @Override
    public final Integer invoke (MatchResult result) {
        var str = result.getGroups().get(1);
        if (str == null || (str.getValue()) == null) return null;
        // Digits too long for an Int also yield null.
        return StringsKt.toIntOrNull(str.getValue());
    }
}
