// Stand-in for Play services ads (not served here): the root view of an app-install ad, which keeps
// the asset views registered with it and the ad bound to it.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAppInstallAdView extends FrameLayout
{
    private View m_cHeadline, m_cBody, m_cCallToAction, m_cIcon, m_cPrice, m_cStarRating, m_cStore;
    private MediaView m_cMedia;
    private NativeAppInstallAd m_cAd;

    public NativeAppInstallAdView(Context cContext, AttributeSet cAttrs)
    {
        super(cContext, cAttrs);
    }

    public void setHeadlineView(View v) { m_cHeadline = v; }
    public void setBodyView(View v) { m_cBody = v; }
    public void setCallToActionView(View v) { m_cCallToAction = v; }
    public void setIconView(View v) { m_cIcon = v; }
    public void setPriceView(View v) { m_cPrice = v; }
    public void setStarRatingView(View v) { m_cStarRating = v; }
    public void setStoreView(View v) { m_cStore = v; }
    public void setMediaView(MediaView v) { m_cMedia = v; }
    /**
     * This only keeps the ad, unlike Play services, where binding an ad also records its
     * impression and wires clicks on the registered asset views.
     */
    public void setNativeAd(NativeAppInstallAd cAd) { m_cAd = cAd; }

    public View getHeadlineView() { return m_cHeadline; }
    public View getBodyView() { return m_cBody; }
    public View getCallToActionView() { return m_cCallToAction; }
    public View getIconView() { return m_cIcon; }
    public View getPriceView() { return m_cPrice; }
    public View getStarRatingView() { return m_cStarRating; }
    public View getStoreView() { return m_cStore; }
}
