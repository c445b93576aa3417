/*
 * Static helpers that read values from a context's current theme; the color lookups share one
 * helper that requests a single attribute and always recycles the array.
 */
package com.mivorio.dev137436.app311241;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups of the audio screens.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to, 0 if the theme does not set it. */
    static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value; resourceId is 0 when that value is a
        // literal, such as a plain color.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context withTheme(Context context, int styleRes) {
        // Overlays styleRes on the context's theme; each call makes a new wrapper.
        return new ContextThemeWrapper(context, styleRes);
    }

    /** android:textColorPrimary of the context's theme. */
    static int getTextColor(Context context) {
        return color(context, android.R.attr.textColorPrimary, 0);
    }

    /** colorAccent of the context's theme, else the fallback. */
    static int getActiveTextColor(Context context, int fallback) {
        return color(context, R.attr.colorAccent, fallback);
    }

    private static int color(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // Index 0 is the one attribute requested; fallback is returned when the theme does not
            // set it, which for getTextColor is 0.
            return a.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the array goes back even when getColor throws.
            a.recycle();
        }
    }
}
