/*
 * Static helpers that resolve theme attributes to colours and resource ids, and wrap a context in
 * a given theme so the text-colour helpers can read from it.
 */
package com.cymelin.moksaib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and resources read from a theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /* The colour held in a theme attribute, or 0 if unresolved */
    public static int getThemeColor(Context context, int attr) {
        // The array is recycled in finally, so a failed lookup does not leak it.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            ColorStateList colors = array.getColorStateList(0);
            // A state list is reduced to its default colour, and 0 stands for "none". This means a
            // fully transparent black theme colour cannot be told apart from a missing one.
            return colors != null ? colors.getDefaultColor() : 0;
        } finally {
            array.recycle();
        }
    }

    /* The resource id a theme attribute refers to, or 0 when absent */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A resolved resource id wins; otherwise only a plain reference value carries an id in
        // data.
        if (value.resourceId != 0) {
            return value.resourceId;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /* The primary text colour of a themed context */
    public static int getTextColor(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary);
    }

    /* The secondary text colour of a themed context, or the primary colour dimmed */
    public static int getSecondaryColor(Context themed, int primary) {
        int color = getThemeColor(themed, android.R.attr.textColorSecondary);
        if (color != 0) {
            return color;
        }
        // Keeps the RGB bits and scales alpha by 0.54; for example opaque 0xFF000000 becomes alpha
        // round(255 × 0.54) = 138, giving 0x8A000000.
        return (primary & 0x00ffffff) | (Math.round(((primary >>> 24) & 0xff) * 0.54f) << 24);
    }
}
