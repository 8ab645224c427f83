/*
 * Holds two fixed integer arrays of attribute ids, one for theme ids and one for extra ids, with
 * no logic of its own.
 */
package com.bridalin.microphone.cast;

public final class AttributeIds {
    public static final int[] themeAttrIds = { 2130772050, 2130772051,
            2130772052 };

    public static final int[] extraAttrIds = { 2130772085, 2130772092,
            2130772094, 2130772096, 2130772097, 2130772500, 2130772501,
            2130772502 };
}
