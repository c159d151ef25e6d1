/*
 * Stand-in for Play Games' Games entry point (the Play Games service is absent here): the player id
 * is made on the device at the first request and kept, so it stays the same.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.UUID;

public final class Games
{
    public static final class Players
    {
        public static String getCurrentPlayerId(GoogleApiClient apiClient)
        {
            if (!apiClient.isConnected())
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            SharedPreferences preferences = apiClient.getContext().getSharedPreferences("play_games", Context.MODE_PRIVATE);
            String playerId = preferences.getString("player_id", null);
            if (playerId == null)
            {
                playerId = "g" + (UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
                preferences.edit().putString("player_id", playerId).apply();
            }
            return playerId;
        }
    }
}
