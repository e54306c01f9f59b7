// Stand-in for Play services ads (not served here): an ad's image is a drawable.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd
{
    public static class Image
    {
        private final Drawable m_cDrawable;

        public Image(Drawable cDrawable)
        {
            m_cDrawable = cDrawable;
        }

        public Drawable getDrawable()
        {
            return m_cDrawable;
        }
    }
}
