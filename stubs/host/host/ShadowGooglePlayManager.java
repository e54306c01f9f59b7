// Engine stand-in: the `native` callback of GooglePlayManager, sent to Engine.
package host;

import com.obsavik.common.gms.GooglePlayManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayManager.class)
public class ShadowGooglePlayManager
{
    @Implementation
    protected static void onGetAchievementDataNative(String strMsg)
    {
        Engine.record("onGetAchievementDataNative", strMsg);
    }
}
