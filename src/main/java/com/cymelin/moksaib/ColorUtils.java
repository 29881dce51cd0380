/*
 * Reads the application label from ApplicationInfo, first as a resource id and then as text.
 */
package com.cymelin.moksaib;

import android.content.Context;

/** The application label, the fallback subject of the "Listening to" share text. */
public final class ColorUtils {
    private ColorUtils() {
    }

    /* The string resource id of the application label */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /* The text of the application label's resource */
    public static String getAppName(Context context, int appNameRes) {
        // Expects the id from getAppNameRes; getString resolves it for the current locale.
        return context.getString(appNameRes);
    }
}
