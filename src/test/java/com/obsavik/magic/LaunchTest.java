/*
 * Checks the state LaunchedApp leaves after its launch: the content view holds the GL surface
 * view, the activity asks for user landscape, and the engine receives its start and resume calls.
 */
package com.obsavik.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.ViewGroup;

import com.obsavik.common.render.MainGLSurfaceView;

import host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends LaunchedApp
{
    @Test
    public void launchShowsTheGlViewInLandscapeAndStartsTheEngine()
    {
        ViewGroup cContent = m_cMain.findViewById(android.R.id.content);
        assertTrue(cContent.getChildAt(0) instanceof MainGLSurfaceView);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, m_cMain.getRequestedOrientation());
        // The start call is recorded on a thread named GLThread..., so it runs on the GL view's
        // render thread rather than the main thread.
        assertTrue(Engine.await("OnStartJNI").thread.startsWith("GLThread"));
        assertNotNull(Engine.await("OnResumeJNI"));
    }
}
