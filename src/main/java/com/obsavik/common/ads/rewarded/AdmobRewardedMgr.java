package com.obsavik.common.ads.rewarded;

import android.app.Activity;

/**
 * Follows the activity's lifecycle for AdMob rewarded ads: the activity they are shown over, and
 * whether it is in the foreground.
 */
public class AdmobRewardedMgr
{
    private static Activity s_cMain = null;
    private static boolean s_bResumed = false;

    public static void OnCreate(Activity cActivity)
    {
        s_cMain = cActivity;
    }

    /**
     * Only the flag changes; the activity kept is the one from OnCreate.
     */
    public static void OnResume(Activity cActivity)
    {
        s_bResumed = true;
    }

    public static void OnPause(Activity cActivity)
    {
        s_bResumed = false;
    }

    /**
     * Drops the activity so the static field does not outlive it.
     */
    public static void OnDestroy(Activity cActivity)
    {
        s_bResumed = false;
        s_cMain = null;
    }
}
