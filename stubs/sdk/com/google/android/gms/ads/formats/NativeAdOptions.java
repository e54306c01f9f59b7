// Stand-in for Play services ads (not served here): the requested image orientation.
package com.google.android.gms.ads.formats;

public class NativeAdOptions
{
    public static final int ORIENTATION_LANDSCAPE = 2;

    public static class Builder
    {
        public Builder setImageOrientation(int nOrientation)
        {
            return this;
        }

        public NativeAdOptions build()
        {
            return new NativeAdOptions();
        }
    }
}
