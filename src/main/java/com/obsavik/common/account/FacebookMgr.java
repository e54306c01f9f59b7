package com.obsavik.common.account;

import android.app.Activity;
import android.content.Intent;

/**
 * Keeps the activity for Facebook features. Nothing here starts an activity for a result yet, so
 * OnActivityResult claims none and leaves each result to the other handlers.
 */
public class FacebookMgr
{
    /**
     * Cleared by Release, so the static field does not keep a destroyed activity.
     */
    private static Activity s_cActivity = null;

    public static void Initialize(Activity cActivity)
    {
        s_cActivity = cActivity;
    }

    public static void Release()
    {
        s_cActivity = null;
    }

    /**
     * Always false: no request code belongs here, so the caller passes the result on.
     */
    public static boolean OnActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }
}
