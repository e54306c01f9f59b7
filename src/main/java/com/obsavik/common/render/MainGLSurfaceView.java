/*
 * Sets up a translucent OpenGL ES 2.0 surface that draws through one MainGLRenderer and forwards
 * dimension-recheck requests to it.
 */
package com.obsavik.common.render;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import com.obsavik.magic.MainActivity;

public class MainGLSurfaceView extends GLSurfaceView
{
    private MainGLRenderer m_cRenderer;

    public MainGLRenderer GetRenderer()
    {
        return m_cRenderer;
    }

    public void recheckDimension()
    {
        m_cRenderer.recheckDimensions();
    }

    public MainGLSurfaceView(MainActivity cActivity)
    {
        super(cActivity);

        // Create an OpenGL ES 2.0 context
        setEGLContextClientVersion(2);

        // required each for transparent background
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Eight bits for each RGBA channel, a 16-bit depth buffer and no stencil, matching the
        // translucent holder format.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        // Set the renderer
        m_cRenderer = new MainGLRenderer(cActivity);
        setRenderer(m_cRenderer);
    }
}
