/*
 * Robolectric tests for the native-ad flow of AdmobNativeMgr. Ads handed to AdLoader.fill are what
 * the next FetchAds loads, in fill order. Each load is checked through the engine call
 * OnNativeAdLoadedJNI, whose arguments 2 to 4 are a pixel array, its width and its height.
 * DisplayAd then attaches the loaded ad with the given id as a view, placed by fractions of the
 * screen size. CloseAd detaches it and UnloadAds drops every loaded ad. The view on screen is read
 * by reflection from a private static field.
 */
package com.obsavik.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.obsavik.common.ads.nativeads.AdmobNativeMgr;

import host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest extends LaunchedApp
{
    /**
     * Counts a view as shown only while it has a parent, so an ad detached by CloseAd or replaced
     * by another reads as null even if the field still holds it.
     */
    private View shownAd()
    {
        View cAd = ReflectionHelpers.getStaticField(AdmobNativeMgr.class, "s_cCurrentAd");
        return cAd != null && cAd.getParent() != null ? cAd : null;
    }

    @Test
    public void appInstallAdIsRasterisedForTheEngineAndDisplayed()
    {
        NativeAppInstallAd cAd = new NativeAppInstallAd();
        cAd.headline = "Castle Builder";
        cAd.body = "Build your castle";
        cAd.callToAction = "Install";
        cAd.price = "Free";
        cAd.starRating = 4.5;
        cAd.icon = new NativeAd.Image(new ColorDrawable(Color.RED));
        AdLoader.fill(cAd);
        AdmobNativeMgr.FetchAds("placement-1");

        // The first two arguments are both 1 for this first app-install ad.
        Engine.Call cLoaded = Engine.await("OnNativeAdLoadedJNI");
        assertEquals(1, cLoaded.arg(0));
        assertEquals(1, cLoaded.arg(1));
        int[] aPixels = (int[]) cLoaded.arg(2);
        // The icon is rasterised to 128×128. The first and last pixels are both red, so the solid
        // drawable fills the whole bitmap.
        assertEquals(128 * 128, aPixels.length);
        assertEquals(Color.RED, aPixels[0]);
        assertEquals(Color.RED, aPixels[128 * 128 - 1]);
        assertEquals(128, cLoaded.arg(3));
        assertEquals(128, cLoaded.arg(4));

        // Arguments after the id are left, top, width and height, each a fraction of the screen.
        AdmobNativeMgr.DisplayAd(1, 0.1f, 0.2f, 0.5f, 0.25f);
        NativeAppInstallAdView cView = (NativeAppInstallAdView) shownAd();
        assertEquals("Castle Builder", ((TextView) cView.findViewById(R.id.appinstall_headline)).getText().toString());
        assertEquals("Build your castle", ((TextView) cView.getBodyView()).getText().toString());
        assertEquals("Install", ((Button) cView.getCallToActionView()).getText().toString());
        assertEquals(4.5f, ((RatingBar) cView.getStarRatingView()).getRating(), 0f);
        // Price was set, so its view is visible; the store was not, so its view is hidden but
        // keeps its space.
        assertEquals(View.VISIBLE, cView.getPriceView().getVisibility());
        assertEquals(View.INVISIBLE, cView.getStoreView().getVisibility());
        // The same drawable object is put in the view, not a redrawn copy.
        assertSame(cAd.icon.getDrawable(), ((ImageView) cView.getIconView()).getDrawable());

        Point cSize = new Point();
        m_cMain.getWindowManager().getDefaultDisplay().getSize(cSize);
        RelativeLayout.LayoutParams cParams = (RelativeLayout.LayoutParams) cView.getLayoutParams();
        // Margins and sizes are truncated, not rounded. A 1080-wide screen gives a left margin of
        // (int) 108.0 = 108.
        assertEquals((int) (cSize.x * 0.1f), cParams.leftMargin);
        assertEquals((int) (cSize.y * 0.2f), cParams.topMargin);
        assertEquals((int) (cSize.x * 0.5f), cParams.width);
        assertEquals((int) (cSize.y * 0.25f), cParams.height);
    }

    @Test
    public void contentAdIsRasterisedFromItsLogoAndDisplayed()
    {
        NativeContentAd cAd = new NativeContentAd();
        cAd.headline = "Summer Sale";
        cAd.body = "All gems half price";
        cAd.callToAction = "Shop";
        cAd.advertiser = "Gem Store";
        cAd.logo = new NativeAd.Image(new ColorDrawable(Color.BLUE));
        cAd.images.add(new NativeAd.Image(new ColorDrawable(Color.GREEN)));
        // The first ad is an empty content ad with no logo, so the fetch yields two loads: id 1
        // for it and id 2 for cAd.
        AdLoader.fill(new NativeContentAd());
        AdLoader.fill(cAd);
        AdmobNativeMgr.FetchAds("placement-2");

        // An ad without a logo is sent with no pixels; ids count up per fetch.
        java.util.List<Engine.Call> cLoaded = Engine.await("OnNativeAdLoadedJNI", 2);
        assertNull(cLoaded.get(0).arg(2));
        assertEquals(0, cLoaded.get(0).arg(3));
        assertEquals(2, cLoaded.get(1).arg(1));
        // Index 64×128+64 = 8256 is the centre pixel of the 128×128 bitmap, rasterised from the
        // blue logo.
        assertEquals(Color.BLUE, ((int[]) cLoaded.get(1).arg(2))[64 * 128 + 64]);

        AdmobNativeMgr.DisplayAd(2, 0f, 0f, 1f, 0.5f);
        NativeContentAdView cView = (NativeContentAdView) shownAd();
        assertEquals("Summer Sale", ((TextView) cView.getHeadlineView()).getText().toString());
        assertEquals("Gem Store", ((TextView) cView.getAdvertiserView()).getText().toString());
        assertEquals("Shop", ((TextView) cView.getCallToActionView()).getText().toString());
        assertSame(cAd.images.get(0).getDrawable(), ((ImageView) cView.getImageView()).getDrawable());
        assertEquals(View.VISIBLE, cView.getLogoView().getVisibility());

        // A second ad replaces the one on screen.
        AdmobNativeMgr.DisplayAd(1, 0f, 0f, 1f, 0.5f);
        assertNull(cView.getParent());
        assertEquals(View.INVISIBLE, ((NativeContentAdView) shownAd()).getLogoView().getVisibility());
    }

    @Test
    public void closeRemovesTheAdAndUnloadDropsTheLoadedOnes()
    {
        NativeAppInstallAd cAd = new NativeAppInstallAd();
        cAd.icon = new NativeAd.Image(new ColorDrawable(Color.RED));
        AdLoader.fill(cAd);
        AdmobNativeMgr.FetchAds("placement-1");
        AdmobNativeMgr.DisplayAd(1, 0f, 0f, 0.5f, 0.5f);
        View cView = shownAd();
        AdmobNativeMgr.CloseAd();
        assertNull(cView.getParent());
        // CloseAd both detaches the view and leaves nothing shown.
        assertNull(shownAd());

        AdmobNativeMgr.UnloadAds();
        // UnloadAds clears the table of loaded ads entirely, rather than emptying it.
        assertNull(ReflectionHelpers.getStaticField(AdmobNativeMgr.class, "s_cAds"));
    }

    @Test
    public void failedLoadSendsNothingAndDisplaysNothing()
    {
        AdmobNativeMgr.FetchAds("placement-1");
        // Without a filled ad the load fails, and no load call reaches the engine.
        assertNull(Engine.await("OnNativeAdLoadedJNI"));
        // Displaying an id that never loaded shows nothing rather than throwing.
        AdmobNativeMgr.DisplayAd(1, 0f, 0f, 0.5f, 0.5f);
        assertNull(shownAd());
    }
}
