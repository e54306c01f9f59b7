// Stand-in for Play services ads (not served here): an empty ad request.
package com.google.android.gms.ads;

public class AdRequest
{
    /** The loader had no ad to give. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
