// Stand-in for Play services ads (not served here). No ad network is reached: loadAd delivers the ads
// that a test has handed to fill(), each to the listener of its kind, and otherwise fails the load
// with ERROR_CODE_NO_FILL, as a network with no fill would.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.ArrayList;
import java.util.List;

public class AdLoader
{
    private static final List<Object> s_cFill = new ArrayList<>();

    /** Queues an ad (NativeAppInstallAd or NativeContentAd) for the next loadAd. */
    public static void fill(Object cAd)
    {
        s_cFill.add(cAd);
    }

    private final Builder m_cBuilder;

    private AdLoader(Builder cBuilder)
    {
        m_cBuilder = cBuilder;
    }

    /**
     * Ads reach their listeners before this call returns, unlike the Mobile Ads SDK, which loads
     * over the network and calls back later.
     */
    public void loadAd(AdRequest cRequest)
    {
        List<Object> cAds = new ArrayList<>(s_cFill);
        s_cFill.clear();
        int nDelivered = 0;
        for (Object cAd : cAds)
        {
            if (cAd instanceof NativeAppInstallAd && m_cBuilder.m_cAppInstallListener != null)
            {
                m_cBuilder.m_cAppInstallListener.onAppInstallAdLoaded((NativeAppInstallAd) cAd);
                nDelivered++;
            }
            else if (cAd instanceof NativeContentAd && m_cBuilder.m_cContentListener != null)
            {
                m_cBuilder.m_cContentListener.onContentAdLoaded((NativeContentAd) cAd);
                nDelivered++;
            }
        }
        if (nDelivered == 0 && m_cBuilder.m_cAdListener != null)
        {
            m_cBuilder.m_cAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public static class Builder
    {
        private NativeAppInstallAd.OnAppInstallAdLoadedListener m_cAppInstallListener;
        private NativeContentAd.OnContentAdLoadedListener m_cContentListener;
        private AdListener m_cAdListener;

        public Builder(Context cContext, String strAdUnitId)
        {
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener cListener)
        {
            m_cAppInstallListener = cListener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener cListener)
        {
            m_cContentListener = cListener;
            return this;
        }

        public Builder withAdListener(AdListener cListener)
        {
            m_cAdListener = cListener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions cOptions)
        {
            return this;
        }

        public AdLoader build()
        {
            return new AdLoader(this);
        }
    }
}
