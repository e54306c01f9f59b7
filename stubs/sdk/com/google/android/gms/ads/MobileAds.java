// Stand-in for Play services ads (not served here): initialising only records the app id.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds
{
    private static String s_strAppId;

    public static void initialize(Context cContext, String strAppId)
    {
        s_strAppId = strAppId;
    }
}
