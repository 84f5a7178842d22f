/*
 * Static helpers that read colours and resource ids from Android themes and derive icon and
 * indicator colours by replacing the alpha byte of a packed ARGB int.
 */
package com.garlevel.alossi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the current theme and of the toolbar theme, for the player controls.
 */
public final class ThemeUtils {

    /** The colour value of a theme attribute. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value, so an attribute set to a colour
        // resource yields the colour itself.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The resource id that a theme attribute references, or 0 when it is absent. */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false stops at the first reference, so data holds the referenced resource id
        // rather than its value.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The primary text colour of the given theme. */
    public static int getThemeColor(Context context, int themeResId) {
        // The wrapper lays themeResId over the context's own theme before textColorPrimary is
        // read.
        Context themed = new ContextThemeWrapper(context, themeResId);
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // White is the fallback when the attribute is missing; recycle in finally returns the
            // array even if getColor throws.
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /** The icon colour for a foreground colour: the same colour, slightly translucent. */
    public static int getForegroundColor(int color) {
        // Keeps the RGB bits and sets alpha to 0xDF, e.g. 0xFF336699 becomes 0xDF336699.
        return (color & 0x00FFFFFF) | 0xDF000000;
    }

    /** The colour of an inactive indicator: the theme colour at half the icon colour's alpha. */
    public static int getDimmedColor(int themeColor, int iconColor) {
        // With an icon colour from getForegroundColor, 0xDF / 2 = 0x6F, so a theme colour of
        // 0xFF336699 dims to 0x6F336699; an odd alpha rounds down.
        return (themeColor & 0x00FFFFFF) | ((Color.alpha(iconColor) / 2) << 24);
    }
}
