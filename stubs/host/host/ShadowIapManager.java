// Engine stand-in: the `native` callbacks of IapManager, sent to Engine.
package host;

import com.obsavik.common.iap.IapManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IapManager.class)
public class ShadowIapManager
{
    @Implementation
    protected static void OnQueryProductsCallbackNative(String strResult)
    {
        Engine.record("OnQueryProductsCallbackNative", strResult);
    }

    @Implementation
    protected static void OnPurchaseProductCallbackNative(String strResult)
    {
        Engine.record("OnPurchaseProductCallbackNative", strResult);
    }
}
