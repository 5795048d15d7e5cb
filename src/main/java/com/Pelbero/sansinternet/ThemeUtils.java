package com.Pelbero.sansinternet;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colors from the theme for tinting the player controls.
 */
final class ThemeUtils {
    /** Opacity of primary foreground (87%) and of switched-off toggles (54%), as Material uses. */
    private static final int PRIMARY_ALPHA = 0xDF;
    /**
     * 0xDF is 223 of 255 and 0x8A is 138 of 255.
     */
    private static final int SECONDARY_ALPHA = 0x8A;

    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, for example the toolbar style; 0 if unset. */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * The primary text color under a theme overlay such as the toolbar's; white if none is set. The
     * overlay is applied over the screen's theme, so references inside it resolve as in the toolbar.
     */
    static int getThemeTextColor(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // A copy, so applying the overlay leaves the context's own theme unchanged.
        theme.setTo(context.getTheme());
        // With force set, the overlay's values replace those already in the copied theme.
        theme.applyStyle(styleResId, true);
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.WHITE);
        values.recycle();
        return color;
    }

    /** A theme text color at the primary foreground opacity. */
    static int getForegroundColor(int themeColor) {
        return withAlpha(themeColor, PRIMARY_ALPHA);
    }

    /**
     * The primary color dimmed for toggles that are off: the theme text's opacity scaled from
     * primary to secondary emphasis (87% becomes 54%).
     */
    static int getSecondaryForegroundColor(int themeColor, int primaryColor) {
        // Multiplying before dividing keeps integer division from dropping to 0. Theme alpha 223
        // gives 223*138/223 = 138, and opaque 255 gives 157.
        return withAlpha(primaryColor, Color.alpha(themeColor) * SECONDARY_ALPHA / PRIMARY_ALPHA);
    }

    /** A color theme attribute such as colorPrimary; 0 if unset. */
    static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces only the top byte; alpha must be within 0-255 or it spills into nothing useful.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
