package com.obsavik.common.ads.interstitials;

import android.app.Activity;

/**
 * Holds the activity that interstitial ads are shown over; null once it is destroyed.
 */
public class AdmobInterstitialMgr
{
    private static Activity s_cMain = null;

    /**
     * Pass null once the activity is destroyed, so none is kept.
     */
    public static void SetActivity(Activity cActivity)
    {
        s_cMain = cActivity;
    }
}
