/*
 * Robolectric tests that MainActivity, its GL renderer and Native pass lifecycle events, surface
 * changes, touches, keys, deep links, screenshots and shares to the engine. Each check reads the
 * engine calls back through Engine.await, which returns the first call with that name or null, and
 * Engine.calls, which lists them all. Renderer callbacks are invoked directly with null GL
 * arguments, so they run on the test thread. Work that the code posts to the main looper only
 * happens after the looper is idled.
 */
package com.obsavik.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewRootImpl;

import com.obsavik.common.render.MainGLRenderer;
import com.obsavik.common.util.GameSystem;
import com.obsavik.common.util.Native;

import host.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineBridgeTest extends LaunchedApp
{
    @Before
    public void resumed()
    {
        // Every test starts from a resumed activity, and its later checks see the engine calls
        // made after that point.
        assertNotNull(Engine.await("OnResumeJNI"));
    }

    @Test
    public void lifecycleReachesTheEngineOnTheGlThreadUntilDestroyed()
    {
        m_cController.pause().stop();
        // GLSurfaceView names its render thread "GLThread …", so these prefixes show the events
        // were queued to the GL thread rather than sent from the UI thread.
        assertTrue(Engine.await("OnPauseJNI").thread.startsWith("GLThread"));
        assertTrue(Engine.await("OnStopJNI").thread.startsWith("GLThread"));
        m_cController.destroy();
        Engine.clear();
        // After destroy, Native no longer forwards, even when called directly.
        Native.OnStart();
        assertNull(Engine.await("OnStartJNI"));
    }

    @Test
    public void shutdownDropsEngineEvents()
    {
        m_cMain.SetShutdown();
        // Clearing after SetShutdown means only events from the pause below would show up.
        Engine.clear();
        m_cController.pause();
        assertNull(Engine.await("OnPauseJNI"));
    }

    @Test
    public void surfaceStartsTheEngineSendsLandscapeSizeAndRenders()
    {
        MainGLRenderer cRenderer = m_cMain.GetView().GetRenderer();
        cRenderer.onSurfaceCreated(null, null);
        assertNotNull(Engine.await("InitializeJNI"));
        // The surface is 320 wide and 470 high. The engine receives 470 then 320, the larger side
        // first, which is landscape order.
        cRenderer.onSurfaceChanged(null, 320, 470);
        Engine.Call cSize = Engine.await("SetResolutionJNI");
        assertEquals(470, cSize.arg(0));
        assertEquals(320, cSize.arg(1));
        cRenderer.onDrawFrame(null);
        assertEquals(1, Engine.calls("RenderJNI").size());
    }

    @Test
    public void frameRateCapHoldsFramesApart()
    {
        MainGLRenderer cRenderer = m_cMain.GetView().GetRenderer();
        // At 10 frames a second, frames are 100 ms apart. Three frames hold two gaps, so at least
        // 200 ms pass, and every frame still renders.
        GameSystem.SetFrameRate(10);
        long lStart = System.currentTimeMillis();
        cRenderer.onDrawFrame(null);
        cRenderer.onDrawFrame(null);
        cRenderer.onDrawFrame(null);
        assertTrue(System.currentTimeMillis() - lStart >= 200);
        assertEquals(3, Engine.calls("RenderJNI").size());
    }

    @Test
    public void laterSurfaceMeansALostContext()
    {
        MainGLRenderer cRenderer = m_cMain.GetView().GetRenderer();
        cRenderer.onSurfaceCreated(null, null);
        // Only the first onSurfaceCreated initialises the engine. Each later one reports a lost GL
        // context instead.
        cRenderer.onSurfaceCreated(null, null);
        assertEquals(1, Engine.calls("InitializeJNI").size());
        assertEquals(1, Engine.calls("OnGLLostContextJNI").size());
    }

    @Test
    public void largestCutoutIsSentWhenTheDisplayHasOne()
    {
        MainGLRenderer cRenderer = m_cMain.GetView().GetRenderer();
        cRenderer.onSurfaceChanged(null, 470, 320);
        // With no cutout, nothing is sent.
        assertTrue(Engine.calls("SetDisplayCutoutSize").isEmpty());

        // The window learns of a cutout on each side of the 470-wide landscape display.
        ViewRootImpl cRoot = m_cMain.getWindow().getDecorView().getViewRootImpl();
        // A copy of the window's current insets, with a cutout 60 wide on the left and 90 wide on
        // the right.
        InsetsState cState = new InsetsState(cRoot.getInsetsController().getState(), true);
        cState.setDisplayCutout(new DisplayCutout(Insets.of(60, 0, 90, 0),
                new Rect(0, 100, 60, 200), null, new Rect(380, 100, 470, 200), null));
        cRoot.getInsetsController().onStateChanged(cState);
        // The new insets reach the window through posted work, so the looper must run before the
        // next surface change reads them.
        shadowOf(m_cMain.getMainLooper()).idle();

        cRenderer.onSurfaceChanged(null, 470, 320);
        // Of the two side cutouts, 60 and 90, the value sent is 90.
        assertEquals(90, Engine.await("SetDisplayCutoutSize").arg(0));
    }

    @Test
    public void touchesAreSentWithTheirMappedTypes()
    {
        MotionEvent.PointerProperties[] aProps = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        aProps[0].id = 5;
        aProps[1].id = 7;
        MotionEvent.PointerCoords[] aCoords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        aCoords[0].x = 10;
        aCoords[1].x = 30;
        // A pointer index of 1 in the action means the second pointer, id 7, is the one going down
        // and then up.
        int[] aActions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_HOVER_MOVE};
        for (int nAction : aActions)
        {
            MotionEvent cEvent = MotionEvent.obtain(0, 0, nAction, 2, aProps, aCoords, 0, 0, 1, 1, 0, 0, 0, 0);
            assertTrue(m_cMain.onTouchEvent(cEvent));
        }
        // An action Native does not know is dropped there too; the back press marks the queue's end.
        Native.SendTouchEvents(MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
        Native.OnBackPressed();
        // Waiting for the back press ensures every touch queued before it has been handled.
        assertNotNull(Engine.await("OnBackPressedJNI"));
        List<Engine.Call> cTouches = Engine.calls("OnTouchActionJNI");
        // type, pointer id: down 5, pointer down 7, move 5 and 7, pointer up 7, up and cancel 5; the
        // hover and the outside touch are not sent.
        int[][] aExpected = {{0, 5}, {0, 7}, {1, 5}, {1, 7}, {2, 7}, {2, 5}, {3, 5}};
        assertEquals(aExpected.length, cTouches.size());
        for (int i = 0; i < aExpected.length; ++i)
        {
            assertEquals(aExpected[i][0], cTouches.get(i).arg(0));
            assertEquals(aExpected[i][1], cTouches.get(i).arg(1));
        }
        // Call 3 is the move of pointer 7, carrying its x of 30.
        assertEquals(30f, cTouches.get(3).arg(2));
    }

    @Test
    public void backKeyIsConsumedAndSentOtherKeysAreNot()
    {
        assertTrue(m_cMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNotNull(Engine.await("OnBackPressedJNI"));
        // The back key is consumed for the engine, so the activity does not finish.
        assertFalse(m_cMain.isFinishing());
        assertFalse(m_cMain.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(1, Engine.calls("OnBackPressedJNI").size());
    }

    /**
     * Opens the link through RedirectActivity. It checks that RedirectActivity finishes and
     * forwards to MainActivity, then delivers that intent as a new intent and returns the
     * resulting engine call.
     */
    private Engine.Call deepLink(String strUrl)
    {
        Engine.clear();
        Activity cRedirect = Robolectric.buildActivity(RedirectActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl))).setup().get();
        assertTrue(cRedirect.isFinishing());
        Intent cNext = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), cNext.getComponent().getClassName());
        m_cController.newIntent(cNext);
        return Engine.await("OnNewIntentNative");
    }

    @Test
    public void deepLinkReachesTheEngineInBothForms()
    {
        // In the action form, the host is action and the path is open/gift with query otp=1234;
        // the call gets the host, the last path segment and the whole query. In the game form, the
        // call gets the path segment, the value of the action parameter and the remaining query.
        Engine.Call cCall = deepLink("obsavikmagic://action/open/gift?otp=1234");
        assertEquals("action", cCall.arg(0));
        assertEquals("gift", cCall.arg(1));
        assertEquals("otp=1234", cCall.arg(2));

        cCall = deepLink("obsavikmagic://game/invite?action=join&otp=77");
        assertEquals("invite", cCall.arg(0));
        assertEquals("join", cCall.arg(1));
        assertEquals("otp=77", cCall.arg(2));
    }

    @Test
    public void deepLinkWithoutThePartsSendsEmptyFields()
    {
        // A game link with an empty path sends three empty strings. An action link with no third
        // segment and no query sends a null query.
        Engine.Call cCall = deepLink("obsavikmagic://game/");
        assertEquals("", cCall.arg(0));
        assertEquals("", cCall.arg(1));
        assertEquals("", cCall.arg(2));
        assertNull(deepLink("obsavikmagic://action/open").arg(2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotIsWrittenAndSharedThroughTheFileProvider()
    {
        MainGLRenderer cRenderer = m_cMain.GetView().GetRenderer();
        cRenderer.onSurfaceChanged(null, 64, 32);
        // The photo is taken during the next drawn frame, at the 64×32 surface size, and saved
        // under images in the cache directory.
        GameSystem.TakePhoto();
        cRenderer.onDrawFrame(null);
        assertEquals(true, Engine.await("ScreenshotTakenJNI").arg(0));
        File cImage = new File(m_cMain.getCacheDir(), "images/image.png");
        assertTrue(cImage.length() > 0);

        GameSystem.ShareMessage("look", true);
        // The share is posted to the main looper, so nothing starts until it is idled.
        shadowOf(m_cMain.getMainLooper()).idle();
        ShadowActivity.IntentForResult cStarted = shadowOf(m_cMain).getNextStartedActivityForResult();
        assertEquals(4113, cStarted.requestCode);
        Intent cChooser = cStarted.intent;
        // The chooser wraps the real share intent, whose stream is a content URI from the app's
        // FileProvider for the saved image.
        Intent cShare = cChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri cUri = cShare.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.obsavik.magic.fileprovider/images/image.png", cUri.toString());

        // Delivering the chooser's result, matched by its request code, reports a successful share
        // to the engine.
        shadowOf(m_cMain).receiveResult(cChooser, Activity.RESULT_OK, null);
        assertEquals(true, Engine.await("SharePhotoResultJNI").arg(0));
    }

    @Test
    public void textShareUsesTheSameRequestCode()
    {
        GameSystem.ShareMessage("hello", false);
        shadowOf(m_cMain.getMainLooper()).idle();
        ShadowActivity.IntentForResult cStarted = shadowOf(m_cMain).getNextStartedActivityForResult();
        assertEquals(4113, cStarted.requestCode);
        // A text share goes through the chooser the same way, with the message as the text extra.
        Intent cShare = cStarted.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", cShare.getStringExtra(Intent.EXTRA_TEXT));
    }
}
