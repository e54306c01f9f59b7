// Stand-in for the Facebook SDK (not served here): only the call MainActivity makes.
package com.facebook;

public final class FacebookSdk
{
    private static boolean s_bAutoLogAppEvents = true;

    public static void setAutoLogAppEventsEnabled(boolean bEnabled)
    {
        s_bAutoLogAppEvents = bEnabled;
    }
}
