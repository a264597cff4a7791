package com.obvavik.mohamedtablawi;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences
{
    private static final String PLAYER_TYPE_KEY = "player_type";

    private PodcastPreferences()
    {
    }

    /**
     * The stored player type by its name, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }
}
