package com.bridalin.microphone.cast;

/**
 * Both arrays are shared by every reader and listed in ascending order.
 */
public final class AttributeIds {
    public static final int[] themeAttrIds = { 2130968658, 2130968659,
            2130968660 };

    public static final int[] extraAttrIds = { 2130968693, 2130968700,
            2130968702, 2130968704, 2130968705, 2130969108, 2130969109,
            2130969110 };
}
