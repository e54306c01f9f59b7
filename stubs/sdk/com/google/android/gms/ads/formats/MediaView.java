// Stand-in for Play services ads (not served here): the view an ad's main media shows in.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout
{
    public MediaView(Context cContext, AttributeSet cAttrs)
    {
        super(cContext, cAttrs);
    }
}
