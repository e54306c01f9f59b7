package com.obsavik.common.analytics;

import android.app.Activity;

/**
 * Holds the context that analytics events are logged from.
 */
public class FireBaseAnalyticsMgr
{
    private static Activity s_cMain = null;

    /**
     * Until this runs, the held activity is null.
     */
    public static void Initialise(Activity cActivity)
    {
        s_cMain = cActivity;
    }
}
