/*
 * Drives a GLSurfaceView frame loop that hands rendering to native code. Surface callbacks report
 * the landscape screen size and the display cutout width to native code, initialise native code
 * once and signal later context losses. Each frame first sleeps up to a frame-time cap and then
 * renders. Other threads make requests by setting two volatile flags, which the GL thread clears
 * and acts on inside onDrawFrame, either re-measuring the display or saving the just-rendered
 * frame as a PNG.
 */
package com.obsavik.common.render;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.obsavik.common.util.HLLog;
import com.obsavik.common.util.Native;
import com.obsavik.magic.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainGLRenderer implements GLSurfaceView.Renderer
{
    private MainActivity m_cActivity;
    private boolean m_bNativeMainInitialized     = false;
    private volatile boolean m_bReCheckDimensions = false;
    private volatile boolean m_bTakeScreenShot = false;

    /**
     * Surface size from onSurfaceChanged; the screenshot reads exactly this many pixels.
     */
    private int     m_nWidth               = 0;
    private int     m_nHeight              = 0;
    /**
     * Minimum milliseconds between frame starts, using integer division, so 60 FPS gives 16 ms.
     */
    private int     m_nFramerateCap        = 1000 / 60;
    /**
     * Wall-clock time of the last frame start; its initial zero makes the first frame skip the
     * sleep.
     */
    private long    m_lLastRenderCall      = 0;

    public MainGLRenderer(MainActivity cActivity)
    {
        m_cActivity = cActivity;
        SetFramerateCap(60);    // default to 60 FPS
    }

    /**
     * Set this flag to collect a new screenshot
     */
    public void takeScreenShot()
    {
        // Only a request: the GL thread consumes it after the next rendered frame.
        m_bTakeScreenShot = true;
    }

    /**
     * recheck dimension on change
     */
    public void recheckDimensions()
    {
        m_bReCheckDimensions = true;
    }

    /**
     * cap framerate to a given value (e.g. 60 FPS)
     * @param nFPS target frames per second
     */
    public void SetFramerateCap(int nFPS)
    {
        // nFPS must be non-zero, since zero throws ArithmeticException; the result truncates, so
        // 60 gives 16 ms and frames can come slightly faster than the target.
        m_nFramerateCap = 1000 / nFPS;
    }

    /**
     * Checks the screen width and height and tells the native code how big the screen is,
     * along with the size of any display cutout
     */
    private void CheckDimensions()
    {
        if (m_cActivity == null)
        {
            return;
        }

        DisplayMetrics cDisplayMetrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // getRealMetrics counts the whole display including system bars, while the older
            // getMetrics fallback may leave them out.
            m_cActivity.getWindowManager().getDefaultDisplay().getRealMetrics(cDisplayMetrics);
        }
        else
        {
            m_cActivity.getWindowManager().getDefaultDisplay().getMetrics(cDisplayMetrics);
        }

        int nWidth = cDisplayMetrics.widthPixels;
        int nHeight = cDisplayMetrics.heightPixels;

        // always report landscape dimensions
        if( cDisplayMetrics.widthPixels < cDisplayMetrics.heightPixels )
        {
            // flip
            nHeight += nWidth;
            // Swaps without a temporary: for 1080x2340 the sum is 3420, then width becomes
            // 3420-1080=2340 and height 3420-2340=1080.
            nWidth = nHeight - nWidth;
            nHeight = nHeight - nWidth;
        }

        // tell native code
        Native.SetResolutionJNI(nWidth, nHeight);

        // on newer APIs set the cutout area size
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            final WindowInsets cWindowInsets = m_cActivity.getWindow().getDecorView().getRootWindowInsets();
            if (cWindowInsets != null)
            {
                final DisplayCutout cCutout = cWindowInsets.getDisplayCutout();

                if (cCutout != null)
                {
                    final List<Rect> cCutoutRects = cCutout.getBoundingRects();
                    int nLargestCutout = 0;

                    // find largest cutout size (most offset into center of the screen)
                    final int nHalfWidth = nWidth >> 1;
                    for (Rect cCutoutRect : cCutoutRects)
                    {
                        // Each rect's size is its right edge, measured from the left side; a rect
                        // lying wholly in the right half is measured from the right side instead,
                        // e.g. width 2340 and left 2240 gives 100. The largest value wins, and
                        // zero is sent when the cutout has no rects.
                        int nCutoutSize = cCutoutRect.right;
                        if (cCutoutRect.left > nHalfWidth && cCutoutRect.right > nHalfWidth)
                        {
                            nCutoutSize = nWidth - cCutoutRect.left ;
                        }
                        if (nLargestCutout < nCutoutSize)
                        {
                            nLargestCutout = nCutoutSize;
                        }
                    }

                    Native.SetDisplayCutoutSize(nLargestCutout);
                }
            }
        }
    }

    private void doTakeScreenshot()
    {
        if (m_cActivity == null) return;

        try
        {
            // Uses the surface size, not the landscape-flipped display size.
            int nSize = m_nWidth * m_nHeight;

            // save it as temp buffer to store the pixels
            ByteBuffer cBuffer = ByteBuffer.allocateDirect(nSize * 4);
            cBuffer.order(ByteOrder.nativeOrder());
            // Reads the current framebuffer bottom row first, four bytes per pixel.
            GLES20.glReadPixels(0, 0, m_nWidth, m_nHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, cBuffer);

            // convert the pixels
            int pixelsBuffer[] = new int[nSize];
            cBuffer.asIntBuffer().get(pixelsBuffer);

            // create a proper format buffer, flipped vertically
            final Bitmap cImage = Bitmap.createBitmap(m_nWidth, m_nHeight, Bitmap.Config.RGB_565);

            // Starting at the last row with a negative stride writes the rows top to bottom,
            // undoing OpenGL's bottom-up order.
            cImage.setPixels(pixelsBuffer, nSize - m_nWidth, -m_nWidth, 0, 0, m_nWidth, m_nHeight);

            short sBuffer[] = new short[nSize];
            ShortBuffer cShortBuffer = ShortBuffer.wrap(sBuffer);
            cImage.copyPixelsToBuffer(cShortBuffer);

            // swap the red and blue channels of each RGB_565 pixel
            for (int i = 0; i < nSize; ++i)
            {
                final short p = sBuffer[i];
                // Moves bits 11-15 to 0-4 and bits 0-4 to 11-15, leaving green in bits 5-10; e.g.
                // 0xF800, pure red, becomes 0x001F.
                sBuffer[i] = (short) ((p & 0xF800) >> 11 | ((p & 0x001F) << 11) | ((p & 0x07E0)));
            }

            // write back changes to image
            cShortBuffer.rewind();
            cImage.copyPixelsFromBuffer(cShortBuffer);


            // save screenshot
            final File cImageFolder = new File(m_cActivity.getApplicationContext().getCacheDir(), "images");

            // create the folder if it doesn't exist
            cImageFolder.mkdirs();

            // The path is the same on every call, so each screenshot overwrites the previous one.
            final FileOutputStream cFileOutputStream = new FileOutputStream(cImageFolder + "/image.png");

            // write the image as PNG
            cImage.compress(Bitmap.CompressFormat.PNG, 100, cFileOutputStream);

            cFileOutputStream.close();

            // save screenshot success
            Native.ScreenshotTakenJNI(true);
        }
        catch (Exception e)
        {
            HLLog.e("doTakeScreenshot e:" + e);

            // Any failure, including folder or write errors, is logged and reported to native code
            // as false.
            Native.ScreenshotTakenJNI(false);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // Drops requests made against the previous surface before measuring again.
        m_bTakeScreenShot = false;
        m_bReCheckDimensions = false;

        CheckDimensions();

        // The first surface creation initialises native code; later ones mean the EGL context was
        // recreated, so native code is told its GL resources were lost.
        if (!m_bNativeMainInitialized)
        {
            m_bNativeMainInitialized = true;
            Native.InitializeJNI();
        }
        else
        {
            Native.OnGLLostContextJNI();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        if (m_cActivity == null)
        {
            // abort rendering
            HLLog.d("onDrawFrame: null activity");
            return;
        }
        // Nothing renders and no timing state changes until the activity has started.
        if (!m_cActivity.HasStarted())
        {
            return;
        }

        // cap framerate if needed
        long lElapsedTime = System.currentTimeMillis() - m_lLastRenderCall;
        if( lElapsedTime < m_nFramerateCap )
        {
            try
            {
                // Sleeps only the remainder, e.g. a 16 ms cap with 10 ms elapsed sleeps 6 ms; an
                // interrupted sleep is ignored.
                Thread.sleep(m_nFramerateCap - lElapsedTime);
            }catch(Exception e){}
        }
        // Taken after the sleep so that the next elapsed time runs from this frame's start.
        m_lLastRenderCall = System.currentTimeMillis();


        if( m_bReCheckDimensions )
        {
            // Cleared before measuring, so a request that arrives during CheckDimensions triggers
            // another pass on the next frame.
            m_bReCheckDimensions = false;
            CheckDimensions();
        }

        // render
        Native.RenderJNI();

        // Checked after RenderJNI so glReadPixels captures the frame just drawn, before
        // GLSurfaceView swaps buffers.
        if (m_bTakeScreenShot)
        {
            m_bTakeScreenShot = false;

            doTakeScreenshot();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Stored for screenshots; native code still gets its size from the display metrics in
        // CheckDimensions.
        m_nWidth = width;
        m_nHeight = height;

        CheckDimensions();
    }
}
