// The start's run of the app, as the Android host would drive it: MainActivity created, started and
// resumed, a GL surface given to its renderer and one frame drawn, the deep link (if any) sent through
// RedirectActivity, then paused, stopped and destroyed.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.obsavik.common.render.MainGLRenderer;
import com.obsavik.magic.MainActivity;
import com.obsavik.magic.R;
import com.obsavik.magic.RedirectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppRun
{
    static final String URL_PROPERTY = "magic.url";

    @Test
    public void run() throws Exception
    {
        PaymentServer.start(RuntimeEnvironment.getApplication().getString(R.string.payment_server_url));
        try
        {
            ActivityController<MainActivity> cController = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity cMain = cController.get();
            Engine.await("OnResumeJNI");

            MainGLRenderer cRenderer = cMain.GetView().GetRenderer();
            cRenderer.onSurfaceCreated(null, null);
            cRenderer.onSurfaceChanged(null, 1920, 1080);
            cRenderer.onDrawFrame(null);

            String strUrl = System.getProperty(URL_PROPERTY);
            if (strUrl != null)
            {
                Robolectric.buildActivity(RedirectActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl))).setup();
                Intent cNext = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (cNext != null)
                {
                    cController.newIntent(cNext);
                    Engine.await("OnNewIntentNative");
                }
            }

            cController.pause().stop();
            Engine.await("OnStopJNI");
            cController.destroy();
        }
        finally
        {
            PaymentServer.stop();
        }
    }
}
