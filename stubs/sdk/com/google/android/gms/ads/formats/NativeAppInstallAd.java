// Stand-in for Play services ads (not served here): an app-install ad whose assets a test sets.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

/**
 * A test builds this ad and sets its public fields, while in Play services the class is abstract
 * and the SDK supplies ads.
 */
public class NativeAppInstallAd extends NativeAd
{
    public CharSequence headline;
    public CharSequence body;
    public CharSequence callToAction;
    public CharSequence price;
    public CharSequence store;
    public Double starRating;
    public Image icon;
    private final VideoController m_cVideoController = new VideoController();

    public interface OnAppInstallAdLoadedListener
    {
        void onAppInstallAdLoaded(NativeAppInstallAd cAd);
    }

    public CharSequence getHeadline() { return headline; }
    public CharSequence getBody() { return body; }
    public CharSequence getCallToAction() { return callToAction; }
    public CharSequence getPrice() { return price; }
    public CharSequence getStore() { return store; }
    public Double getStarRating() { return starRating; }
    public Image getIcon() { return icon; }
    public VideoController getVideoController() { return m_cVideoController; }
}
