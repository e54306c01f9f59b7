// Stand-in for the Kidoz AdMob mediation adapter (not served here): keeps the publisher keys that
// MainActivity sets.
package com.kidoz.mediation.admob.adapters;

public final class KidozManager
{
    private static String s_strPublisherId;
    private static String s_strPublisherToken;

    public static void setKidozPublisherId(String strId)
    {
        s_strPublisherId = strId;
    }

    public static void setKidozPublisherToken(String strToken)
    {
        s_strPublisherToken = strToken;
    }
}
