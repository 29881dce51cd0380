/*
 * Reads the player type preference from the app's default shared preferences and returns it as a
 * PlayerType.
 */
package com.cymelin.moksaib;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's audio preferences, read from the default shared preferences. */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The preferred player type, stored by name; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
