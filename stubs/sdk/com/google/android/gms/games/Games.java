// Stand-in for Play Games (not served here): hands out the clients for a signed-in account.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games
{
    /**
     * Arguments ignored, unlike Play Games.
     */
    public static AchievementsClient getAchievementsClient(Activity cActivity, GoogleSignInAccount cAccount)
    {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity cActivity, GoogleSignInAccount cAccount)
    {
        return new LeaderboardsClient();
    }
}
