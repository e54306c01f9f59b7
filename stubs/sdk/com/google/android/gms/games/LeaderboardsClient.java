// Stand-in for Play Games (not served here). No games service is reached: each leaderboard keeps the
// player's best submitted score in scores.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient
{
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    public static final Map<String, Long> scores = new HashMap<>();

    public Task<Intent> getAllLeaderboardsIntent()
    {
        return Task.forResult(new Intent(ACTION_SHOW_LEADERBOARDS));
    }

    public void submitScore(String strLeaderboardId, long lScore)
    {
        Long lBest = scores.get(strLeaderboardId);
        // Larger always wins here, unlike Play Games' per-board score order.
        if (lBest == null || lBest < lScore)
        {
            scores.put(strLeaderboardId, lScore);
        }
    }
}
