// Stand-in for Play Games (not served here): the loaded achievements.
package com.google.android.gms.games.achievement;

import java.util.List;

/**
 * After release, getCount throws here; the library's buffer returns zero.
 */
public class AchievementBuffer
{
    private List<Achievement> m_cAchievements;

    public AchievementBuffer(List<Achievement> cAchievements)
    {
        m_cAchievements = cAchievements;
    }

    public int getCount()
    {
        return m_cAchievements.size();
    }

    public Achievement get(int nIndex)
    {
        return m_cAchievements.get(nIndex);
    }

    public void release()
    {
        m_cAchievements = null;
    }
}
