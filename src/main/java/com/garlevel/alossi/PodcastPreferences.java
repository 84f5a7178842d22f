/*
 * Reads the player type from the "<package>_preferences" file, the name Android uses for default
 * shared preferences. A missing key gives STREAM, and a stored name that is not a PlayerType
 * constant makes valueOf throw IllegalArgumentException.
 */
package com.garlevel.alossi;

import android.content.Context;

/**
 * The user's playback settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        final String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
