// Stand-in for Play Games (not served here). No games service is reached: the player's achievements
// are the ones a test's own call gives (give; null makes loading fail), and increment and setSteps
// advance them as the service would.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class AchievementsClient
{
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    /** Status code of a failed load. */
    public static final int NETWORK_ERROR = 7;

    private static List<Achievement> s_cAchievements = new ArrayList<>();

    public static void give(List<Achievement> cAchievements)
    {
        s_cAchievements = cAchievements;
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean bForceReload)
    {
        if (s_cAchievements == null)
        {
            return Task.forException(new ApiException(NETWORK_ERROR));
        }
        return Task.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(s_cAchievements))));
    }

    public Task<Intent> getAchievementsIntent()
    {
        return Task.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    public void increment(String strId, int nSteps)
    {
        Achievement cAchievement = find(strId);
        if (cAchievement != null)
        {
            cAchievement.reachSteps(cAchievement.getCurrentSteps() + nSteps);
        }
    }

    public void setSteps(String strId, int nSteps)
    {
        Achievement cAchievement = find(strId);
        if (cAchievement != null)
        {
            cAchievement.reachSteps(nSteps);
        }
    }

    private static Achievement find(String strId)
    {
        if (s_cAchievements != null)
        {
            for (Achievement cAchievement : s_cAchievements)
            {
                if (cAchievement.getAchievementId().equals(strId))
                {
                    return cAchievement;
                }
            }
        }
        return null;
    }
}
