// Stand-in for Play services ads (not served here): a content ad whose assets a test sets.
package com.google.android.gms.ads.formats;

import java.util.ArrayList;
import java.util.List;

/**
 * A test builds this ad and fills its public fields; in Play services the class is abstract.
 */
public class NativeContentAd extends NativeAd
{
    public CharSequence headline;
    public CharSequence body;
    public CharSequence callToAction;
    public CharSequence advertiser;
    public Image logo;
    public final List<Image> images = new ArrayList<>();

    public interface OnContentAdLoadedListener
    {
        void onContentAdLoaded(NativeContentAd cAd);
    }

    public CharSequence getHeadline() { return headline; }
    public CharSequence getBody() { return body; }
    public CharSequence getCallToAction() { return callToAction; }
    public CharSequence getAdvertiser() { return advertiser; }
    public Image getLogo() { return logo; }
    public List<Image> getImages() { return images; }
}
