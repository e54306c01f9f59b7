/*
 * Loads AdMob native ads in app-install and content formats, gives each one an integer ID, and
 * later shows a chosen ad in an overlay at a spot given as a fraction of the screen. FetchAds
 * builds an AdLoader on the UI thread. Its listeners turn each ad's icon or logo into a 128x128
 * pixel array, store the ad under the next ID and pass the ID and pixels to
 * Native.OnNativeAdLoaded. DisplayAd looks that ID up, inflates a view for the format and swaps it
 * in for the ad shown so far. All state is static and needs OnCreate first. OnDestroy clears it,
 * and each FetchAds starts a new ID range.
 */
package com.obsavik.common.ads.nativeads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.obsavik.common.util.HLLog;
import com.obsavik.common.util.Native;
import com.obsavik.magic.R;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every public entry point returns early until OnCreate has stored an activity, and again after
 * OnDestroy clears it.
 */
public class AdmobNativeMgr {

    /**
     * Holds exactly one loaded ad; the factories set one field and leave the other null, which is
     * how DisplayAd picks the view to inflate.
     */
    static class NativeAdData {
        private NativeAppInstallAd m_cAppInstallAd;
        private NativeContentAd m_cContentAd;

        static NativeAdData nativeAdDataWithAppInstallAd(NativeAppInstallAd nativeAppInstallAd) {
            NativeAdData nad = new NativeAdData();
            nad.m_cAppInstallAd = nativeAppInstallAd;
            nad.m_cContentAd = null;
            return nad;
        }

        static NativeAdData nativeAdDataWithContentAd(NativeContentAd nativeContentAd) {
            NativeAdData nad = new NativeAdData();
            nad.m_cAppInstallAd = null;
            nad.m_cContentAd = nativeContentAd;
            return nad;
        }
    }

    /**
     * Host activity; it is used for the UI thread, view inflation, display size and the overlay. A
     * null value makes queued runnables and load listeners do nothing.
     */
    private static Activity s_cMain = null;

    /**
     * Maps each ID to its ad. It is replaced as a whole by FetchAds and set to null by UnloadAds,
     * and DisplayAd reads it before it posts to the UI thread.
     */
    private static volatile Map<Integer, NativeAdData> s_cAds;
    private static AdLoader s_cAdLoader = null;
    /**
     * Last ID handed out. It is reset to 0 so the first ad after a fetch gets ID 1.
     */
    private static int s_nAdLoadedNum;
    /**
     * The ad view now in the overlay, if any; DisplayAd removes it before adding the next one, so
     * at most one ad is on screen.
     */
    private static View s_cCurrentAd = null;
    /**
     * Full-screen overlay, made lazily by the first DisplayAd that finds a view and reused until
     * OnDestroy.
     */
    private static RelativeLayout s_cAdLayout = null;

    public static void OnCreate(Activity activity) {
        s_cMain = activity;
    }

    /**
     * Clears the activity first, so runnables already posted by DisplayAd, FetchAds or the load
     * listeners return without touching views.
     */
    public static void OnDestroy() {
        s_cMain = null;

        if (s_cCurrentAd != null) {
            if (s_cCurrentAd.getParent() != null)
                s_cAdLayout.removeView(s_cCurrentAd);

            s_cCurrentAd = null;
        }

        s_cAdLayout = null;
        s_cAdLoader = null;
        // Drops the stored ads and resets the ID counter, so IDs from before are no longer found.
        UnloadAds();
    }

    /**
     * After this the ad map is null, and DisplayAd shows nothing until the next FetchAds.
     */
    public static void UnloadAds() {
        if (s_cAds != null) {
            s_cAds.clear();
            s_cAds = null;
        }
        s_nAdLoadedNum = 0;
    }

    public static void FetchAds(final String strPlacementID) {
        if (s_cMain == null)
            return;

        // The loader is built and started on the UI thread. The activity is checked again inside
        // because it can be destroyed between posting and running.
        s_cMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (s_cMain == null)
                    return;

                try {
                    // A new map per fetch discards ads from earlier fetches. Example: after IDs 1
                    // to 3, a new fetch makes the next ad ID 1 again, with different contents.
                    s_cAds = new ConcurrentHashMap<>();
                    s_nAdLoadedNum = 0;

                    AdLoader.Builder builder = new AdLoader.Builder(s_cMain, strPlacementID);
                    builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                            if (s_cMain == null)
                                return;

                            try {
                                int nIconWidth = 0;
                                int nIconHeight = 0;
                                int[] imageData = null;

                                // Rasterize the icon into a 128x128 ARGB pixel buffer for the native side
                                NativeAd.Image icon = nativeAppInstallAd.getIcon();
                                if (icon != null) {
                                    // The size is fixed at 128 whatever the drawable's own size,
                                    // and setBounds scales the drawing to fit. With no icon, 0, 0
                                    // and a null array are passed on.
                                    nIconWidth = 128;
                                    nIconHeight = 128;
                                    Drawable iconDrawable = icon.getDrawable();
                                    Bitmap bmp = Bitmap.createBitmap(nIconWidth, nIconHeight,
                                            Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bmp);
                                    iconDrawable.setBounds(0, 0, nIconWidth, nIconHeight);
                                    iconDrawable.draw(canvas);

                                    // 128 * 128 = 16384 ints, row by row with a stride of 128, one
                                    // packed ARGB value each.
                                    imageData = new int[nIconWidth * nIconHeight];
                                    bmp.getPixels(imageData, 0, nIconWidth, 0, 0, nIconWidth, nIconHeight);
                                }

                                // Incremented before the put, so the map key and the ID passed to
                                // Native.OnNativeAdLoaded are the same value, the one DisplayAd
                                // later expects. An exception in the drawing steps above skips
                                // both the store and the call.
                                s_nAdLoadedNum++;
                                s_cAds.put(s_nAdLoadedNum, NativeAdData.nativeAdDataWithAppInstallAd(nativeAppInstallAd));
                                Native.OnNativeAdLoaded(1, s_nAdLoadedNum, imageData, nIconWidth, nIconHeight);
                            } catch (Exception e) {
                                HLLog.e("onAppInstallAdLoaded e:" + e.getMessage());
                            }
                        }
                    });
                    builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                            if (s_cMain == null)
                                return;

                            try {
                                int nIconWidth = 0;
                                int nIconHeight = 0;
                                int[] imageData = null;

                                // Rasterize the logo into a 128x128 ARGB pixel buffer for the native side
                                NativeAd.Image logo = nativeContentAd.getLogo();
                                // Same steps as the app-install listener, but the content ad's
                                // logo is drawn in place of an icon.
                                if (logo != null) {
                                    nIconWidth = 128;
                                    nIconHeight = 128;
                                    Drawable logoDrawable = logo.getDrawable();
                                    Bitmap bmp = Bitmap.createBitmap(nIconWidth, nIconHeight,
                                            Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bmp);
                                    logoDrawable.setBounds(0, 0, nIconWidth, nIconHeight);
                                    logoDrawable.draw(canvas);

                                    imageData = new int[nIconWidth * nIconHeight];
                                    bmp.getPixels(imageData, 0, nIconWidth, 0, 0, nIconWidth, nIconHeight);
                                }

                                s_nAdLoadedNum++;
                                s_cAds.put(s_nAdLoadedNum, NativeAdData.nativeAdDataWithContentAd(nativeContentAd));
                                Native.OnNativeAdLoaded(1, s_nAdLoadedNum, imageData, nIconWidth, nIconHeight);
                            } catch (Exception e) {
                                HLLog.e("onContentAdLoaded e:" + e.getMessage());
                            }
                        }
                    });
                    // A failed load is only logged, and Native.OnNativeAdLoaded is not called for
                    // it.
                    builder.withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            HLLog.e("AdmobNativeMgr onAdFailedToLoad:" + errorCode);
                        }
                    });
                    NativeAdOptions adOptions = new NativeAdOptions.Builder()
                            .setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE).build();
                    builder.withNativeAdOptions(adOptions);

                    // Kept in a static field, and replaced by each fetch.
                    s_cAdLoader = builder.build();
                    s_cAdLoader.loadAd(new AdRequest.Builder().build());

                } catch (Exception e) {
                    HLLog.e("FetchAds e:" + e.getMessage());
                }
            }
        });
    }

    /**
     * The position and size are fractions of the display size. Example: on a 1080x1920 display,
     * fAdX 0.1, fAdY 0.5, fAdWidth 0.8 and fAdHeight 0.25 give a left margin of 108, a top margin
     * of 960 and a 864x480 box. Casting to int drops the fractional pixels.
     */
    public static void DisplayAd(final int nAdID, final float fAdX, final float fAdY,
                                 final float fAdWidth, final float fAdHeight) {
        if (s_cMain == null)
            return;

        // Runs on the caller's thread before the UI hop, so it finds nothing if FetchAds has never
        // built the map or UnloadAds has cleared it; an ID issued before the last FetchAds is not
        // found, because each fetch starts a fresh map.
        final Map<Integer, NativeAdData> cAds = s_cAds;
        final NativeAdData adData = (cAds == null) ? null : cAds.get(nAdID);
        if (adData == null)
            return;

        s_cMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (s_cMain == null)
                    return;

                View adView = null;

                // A new view is inflated on each call, even for an ID shown before.
                if (adData.m_cAppInstallAd != null) {
                    adView = PrepareAppInstallAd(adData.m_cAppInstallAd, s_cMain);
                } else if (adData.m_cContentAd != null) {
                    adView = PrepareContentAd(adData.m_cContentAd, s_cMain);
                }

                // A null here means the Prepare method caught an exception. The ad shown before
                // stays in place.
                if (adView == null)
                    return;

                if (s_cAdLayout == null) {
                    s_cAdLayout = new RelativeLayout(s_cMain);
                    // addContentView puts the overlay above the activity's existing content,
                    // filling it, so margins are measured from its top left corner.
                    s_cMain.addContentView(s_cAdLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                }

                WindowManager wm = s_cMain.getWindowManager();
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);
                int sw = size.x;
                int sh = size.y;

                int posx = (int)(sw * fAdX);
                int posy = (int)(sh * fAdY);
                int width = (int)(sw * fAdWidth);
                int height = (int)(sh * fAdHeight);

                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(width, height);
                params.leftMargin = posx;
                params.topMargin = posy;

                // The old view is removed before the new one is added. A view already detached is
                // only replaced in the field.
                if (s_cCurrentAd != null) {
                    if (s_cCurrentAd.getParent() != null)
                        s_cAdLayout.removeView(s_cCurrentAd);
                }

                s_cAdLayout.addView(adView, params);
                s_cCurrentAd = adView;
            }
        });
    }

    /**
     * Inflates the app-install layout and registers each child as an asset view with the ad view.
     * It fills text and images from the ad and attaches the ad last. Any exception, such as a
     * missing ID or a failed cast, is logged and gives null.
     */
    private static NativeAppInstallAdView PrepareAppInstallAd(NativeAppInstallAd ad, Activity activity) {
        if (activity == null || ad == null)
            return null;

        try {
            NativeAppInstallAdView adView = (NativeAppInstallAdView) activity.getLayoutInflater().inflate(R.layout.ad_app_install, null);

            VideoController vc = ad.getVideoController();
            // The callback only calls the base method, so video end does not change anything here.
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });

            adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
            adView.setBodyView(adView.findViewById(R.id.appinstall_body));
            adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
            adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
            adView.setPriceView(adView.findViewById(R.id.appinstall_price));
            adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
            adView.setStoreView(adView.findViewById(R.id.appinstall_store));
            adView.setMediaView((MediaView)adView.findViewById(R.id.appinstall_media));

            ((TextView)adView.getHeadlineView()).setText(ad.getHeadline());
            ((TextView)adView.getBodyView()).setText(ad.getBody());
            ((Button)adView.getCallToActionView()).setText(ad.getCallToAction());
            ((ImageView)adView.getIconView()).setImageDrawable(ad.getIcon() == null ? null : ad.getIcon().getDrawable());

            // INVISIBLE is used rather than GONE, so a missing price, store or rating keeps its
            // space and the layout stays the same size.
            if (ad.getPrice() == null) {
                adView.getPriceView().setVisibility(View.INVISIBLE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView)adView.getPriceView()).setText(ad.getPrice());
            }

            if (ad.getStore() == null) {
                adView.getStoreView().setVisibility(View.INVISIBLE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView)adView.getStoreView()).setText(ad.getStore());
            }

            if (ad.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar)adView.getStarRatingView()).setRating(ad.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }

            // The ad is attached only after every asset view is registered and filled.
            adView.setNativeAd(ad);

            return adView;
        }
        catch (Exception e) {
            HLLog.e(e.toString());
            return null;
        }
    }

    /**
     * Same steps as PrepareAppInstallAd for the content layout. It has no media view or video
     * callback, shows the first image from the ad's list, and shows or hides the logo.
     */
    private static NativeContentAdView PrepareContentAd(NativeContentAd ad, Activity activity) {
        if (activity == null || ad == null)
            return null;

        try {
            NativeContentAdView adView = (NativeContentAdView) activity.getLayoutInflater().inflate(R.layout.ad_content, null);

            adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
            adView.setImageView(adView.findViewById(R.id.contentad_image));
            adView.setBodyView(adView.findViewById(R.id.contentad_body));
            adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
            adView.setLogoView(adView.findViewById(R.id.contentad_logo));
            adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

            ((TextView)adView.getHeadlineView()).setText(ad.getHeadline());
            ((TextView)adView.getBodyView()).setText(ad.getBody());
            ((TextView)adView.getCallToActionView()).setText(ad.getCallToAction());
            ((TextView)adView.getAdvertiserView()).setText(ad.getAdvertiser());

            List<NativeAd.Image> images = ad.getImages();

            // With an empty image list the image view keeps what the layout gave it.
            if (images.size() > 0) {
                ((ImageView)adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
            }

            NativeAd.Image logoImage = ad.getLogo();

            // A missing logo is hidden but keeps its space, as with the optional app-install
            // fields.
            if (logoImage == null) {
                adView.getLogoView().setVisibility(View.INVISIBLE);
            } else {
                ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
                adView.getLogoView().setVisibility(View.VISIBLE);
            }

            adView.setNativeAd(ad);

            return adView;
        }
        catch (Exception e) {
            HLLog.e(e.toString());
            return null;
        }
    }

    /**
     * The checks on the calling thread only skip posting. The state is read again on the UI
     * thread, where DisplayAd or OnDestroy may already have changed it.
     */
    public static void CloseAd() {
        if (s_cCurrentAd == null)
            return;

        if (s_cMain == null)
            return;

        s_cMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (s_cCurrentAd != null) {
                    // The field is cleared only when the view was still attached; otherwise the
                    // reference is kept.
                    if (s_cCurrentAd.getParent() != null) {
                        s_cAdLayout.removeView(s_cCurrentAd);
                        s_cCurrentAd = null;
                    }
                }
            }
        });
    }
}
