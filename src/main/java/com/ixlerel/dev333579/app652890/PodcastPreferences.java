/*
 * Reads app settings from the default shared preferences.
 */
package com.ixlerel.dev333579.app652890;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {
    private static final String PREF_PLAYER_TYPE = "player_type";

    /**
     * The "player_type" preference, STREAM unless set.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string is not exactly the name
        // of a PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
