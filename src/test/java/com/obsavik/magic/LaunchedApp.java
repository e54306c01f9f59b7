/*
 * Shared fixture: subclasses find both fields set when each test begins, and Engine holds only
 * calls made from this launch on.
 */
package com.obsavik.magic;

import host.Engine;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity as the host does before each test, and destroys it after. */
public abstract class LaunchedApp
{
    protected ActivityController<MainActivity> m_cController;
    protected MainActivity m_cMain;

    @Before
    public void launch()
    {
        Engine.clear();
        m_cController = Robolectric.buildActivity(MainActivity.class).setup();
        m_cMain = m_cController.get();
    }

    @After
    public void destroy()
    {
        // Skipped when a test already destroyed the activity, so teardown does not destroy it
        // twice.
        if (!m_cMain.isDestroyed())
        {
            m_cController.destroy();
        }
    }
}
