/*
 * Reads the chosen player type from the app's private podcast preferences file.
 */
package com.Pelbero.sansinternet;

import android.content.Context;

/** The user's podcast settings, kept in their own preferences file. */
public class PodcastPreferences {

    private static final String PREFS_NAME = "com.Pelbero.sansinternet.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    public static PlayerType getPlayerType(Context context) {
        // Gives STREAM when nothing is stored; a stored string that names no PlayerType makes
        // valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
