/*
 * Only hides the given ad container; reset does nothing.
 */
package com.cymelin.moksaib;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN: the ad service is not rebuilt. This class shows no ad; it only hides the screens' ad
 * container. It keeps the two calls the screens make.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Context context, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
