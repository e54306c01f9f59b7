// Engine stand-in: the `native` callback of HttpManager, sent to Engine.
package host;

import com.obsavik.common.util.HttpManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HttpManager.class)
public class ShadowHttpManager
{
    @Implementation
    protected static void SimpleHttpPostCallbackNative(boolean bResult, String strResult, long lNodeId)
    {
        Engine.record("SimpleHttpPostCallbackNative", bResult, strResult, lNodeId);
    }
}
