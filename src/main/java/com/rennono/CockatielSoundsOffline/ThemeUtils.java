package com.rennono.CockatielSoundsOffline;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute points at, or 0 when the theme doesn't set it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour of text and icons on the themed bar.
     */
    static int getPrimaryColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The themed bar's secondary text colour, or the active colour at half its opacity.
     */
    static int getInactiveColor(Context themedContext, int activeColor) {
        TypedValue value = new TypedValue();
        if (themedContext.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return resolveColor(themedContext, android.R.attr.textColorSecondary);
        }
        return (activeColor & 0x00ffffff) | ((activeColor >>> 25) << 24);
    }

    /**
     * A colour attribute's colour; for a colour state list, its default colour.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return value.data;
    }
}
