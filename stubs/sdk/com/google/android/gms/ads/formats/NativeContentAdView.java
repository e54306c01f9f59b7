// Stand-in for Play services ads (not served here): the root view of a content ad, which keeps the
// asset views registered with it and the ad bound to it.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeContentAdView extends FrameLayout
{
    private View m_cHeadline, m_cImage, m_cBody, m_cCallToAction, m_cLogo, m_cAdvertiser;
    private NativeContentAd m_cAd;

    public NativeContentAdView(Context cContext, AttributeSet cAttrs)
    {
        super(cContext, cAttrs);
    }

    public void setHeadlineView(View v) { m_cHeadline = v; }
    public void setImageView(View v) { m_cImage = v; }
    public void setBodyView(View v) { m_cBody = v; }
    public void setCallToActionView(View v) { m_cCallToAction = v; }
    public void setLogoView(View v) { m_cLogo = v; }
    public void setAdvertiserView(View v) { m_cAdvertiser = v; }
    /**
     * Only stored here, unlike the SDK, which also hooks up clicks and impressions.
     */
    public void setNativeAd(NativeContentAd cAd) { m_cAd = cAd; }

    public View getHeadlineView() { return m_cHeadline; }
    public View getImageView() { return m_cImage; }
    public View getBodyView() { return m_cBody; }
    public View getCallToActionView() { return m_cCallToAction; }
    public View getLogoView() { return m_cLogo; }
    public View getAdvertiserView() { return m_cAdvertiser; }
}
