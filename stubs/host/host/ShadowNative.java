// Engine stand-in: the `native` methods of Native, each sent to Engine.
package host;

import com.obsavik.common.util.Native;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Native.class)
public class ShadowNative
{
    @Implementation protected static void RenderJNI() { Engine.record("RenderJNI"); }
    @Implementation protected static void OnGLLostContextJNI() { Engine.record("OnGLLostContextJNI"); }
    @Implementation protected static void SharePhotoResultJNI(boolean b) { Engine.record("SharePhotoResultJNI", b); }
    @Implementation protected static void OnStartJNI() { Engine.record("OnStartJNI"); }
    @Implementation protected static void OnStopJNI() { Engine.record("OnStopJNI"); }
    @Implementation protected static void OnResumeJNI() { Engine.record("OnResumeJNI"); }
    @Implementation protected static void OnPauseJNI() { Engine.record("OnPauseJNI"); }
    @Implementation protected static void InitializeJNI() { Engine.record("InitializeJNI"); }
    @Implementation protected static void OnNewIntentNative(String a, String b, String c) { Engine.record("OnNewIntentNative", a, b, c); }
    @Implementation protected static void OnTouchActionJNI(int t, int id, float x, float y) { Engine.record("OnTouchActionJNI", t, id, x, y); }
    @Implementation protected static void OnBackPressedJNI() { Engine.record("OnBackPressedJNI"); }
    @Implementation protected static void OnTextChangedJNI() { Engine.record("OnTextChangedJNI"); }
    @Implementation protected static void OnNativeAdLoadedJNI(int n, int i, int[] p, int w, int h) { Engine.record("OnNativeAdLoadedJNI", n, i, p, w, h); }
    @Implementation protected static void OnInterstitialLoadResultJNI(int n, boolean b) { Engine.record("OnInterstitialLoadResultJNI", n, b); }
    @Implementation protected static void ScreenshotTakenJNI(boolean b) { Engine.record("ScreenshotTakenJNI", b); }
    @Implementation protected static void SetResolutionJNI(int w, int h) { Engine.record("SetResolutionJNI", w, h); }
    @Implementation protected static void SetDisplayCutoutSize(int h) { Engine.record("SetDisplayCutoutSize", h); }
    @Implementation protected static void OnRewardedAdLoadedJNI(int n) { Engine.record("OnRewardedAdLoadedJNI", n); }
    @Implementation protected static void OnRewardedAdWatchedJNI() { Engine.record("OnRewardedAdWatchedJNI"); }

    /** The engine holds no AdMob app id here. */
    @Implementation
    protected static String GetAdmobAppID()
    {
        Engine.record("GetAdmobAppID");
        return null;
    }
}
