// Stand-in for Play Games (not served here): one achievement of the player.
package com.google.android.gms.games.achievement;

/**
 * Holds an achievement as plain fields; reachSteps, which the library's Achievement lacks, raises
 * steps only for incremental ones, caps them at the total and unlocks at it.
 */
public class Achievement
{
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String m_strId;
    private final int m_nType;
    private int m_nState;
    private int m_nCurrentSteps;
    private final int m_nTotalSteps;

    public Achievement(String strId, int nType, int nState, int nCurrentSteps, int nTotalSteps)
    {
        m_strId = strId;
        m_nType = nType;
        m_nState = nState;
        m_nCurrentSteps = nCurrentSteps;
        m_nTotalSteps = nTotalSteps;
    }

    public String getAchievementId() { return m_strId; }
    public int getType() { return m_nType; }
    public int getState() { return m_nState; }
    public int getCurrentSteps() { return m_nCurrentSteps; }
    public int getTotalSteps() { return m_nTotalSteps; }

    /** Steps only go up, to the total at most; reaching it unlocks the achievement. */
    public void reachSteps(int nSteps)
    {
        if (m_nType != TYPE_INCREMENTAL)
        {
            return;
        }
        m_nCurrentSteps = Math.max(m_nCurrentSteps, Math.min(nSteps, m_nTotalSteps));
        if (m_nCurrentSteps == m_nTotalSteps)
        {
            m_nState = STATE_UNLOCKED;
        }
    }
}
