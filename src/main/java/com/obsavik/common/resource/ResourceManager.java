package com.obsavik.common.resource;

import com.obsavik.common.util.HLLog;
import com.obsavik.magic.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides asset loading and storage paths for native code.
 *
 */

public class ResourceManager
{
    /**
     * Must be set through SetActivity before any load; every method returns null until it is.
     */
    static MainActivity s_cMain;

    public static void SetActivity(final MainActivity cMain)
    {
        s_cMain = cMain;
    }

    /**
     * Get a temporary folder to pull assets into and use as path storage
     * The cache dir may get cleared, so do not store anything that should be kept.
     * @return absolute path of the folder
     */
    public static String GetAppCachePath()
    {
        if (s_cMain == null)
        {
            HLLog.d("main activity is not initialised");
            return null;
        }

        File cFile = s_cMain.getCacheDir();
        if (cFile == null)
        {
            HLLog.e("missing app cache dir!");
            return null;
        }

        return cFile.getAbsolutePath();
    }

    public static String GetInternalStoragePath()
    {
        if (s_cMain == null)
        {
            HLLog.d("main activity is not initialised");
            return null;
        }

        File cFile = s_cMain.getFilesDir();
        if (cFile == null)
        {
            HLLog.e("missing local storage!");
            return null;
        }

        return cFile.getAbsolutePath();
    }

    /**
     * Load a file from assets folder
     * @param sFilename  Filename of asset
     * @return file contents, or null on failure
     */
    public static byte[] LoadFile(String sFilename)
    {
        HLLog.d("LoadFile:" + sFilename);
        if (s_cMain == null)
        {
            HLLog.e("main activity is not initialised");
            return null;
        }

        InputStream cInput = null;

        try
        {
            cInput = s_cMain.getAssets().open(sFilename);

            // available() is used as the whole asset size, so an asset that reports 0 gives null
            // rather than an empty array.
            int nSize = cInput.available();
            HLLog.d("Loaded Size:" + nSize);
            if (nSize > 0)
            {
                byte[] pBuffer = new byte[nSize];
                // A single read is assumed to fill the buffer; the byte count it returns is not
                // checked.
                cInput.read(pBuffer);
                // The stream may be closed here and again in finally; the second close is
                // harmless.
                cInput.close();

                return pBuffer;
            }

            cInput.close();
        }
        catch(IOException e)
        {
            HLLog.e("IOException:" + e.getMessage());
        }
        finally
        {
            if(cInput != null)
            {
                try
                {
                    cInput.close();
                }
                catch(IOException e2)
                {
                    HLLog.e("IOException2:" + e2.getMessage());
                }
            }
        }

        return null;
    }

    /**
     * Load a segment of a given file from assets folder
     * @param sFilename  Filename of asset
     * @param nSegmentStart  position in file
     * @param nSegmentLength  length of block
     * @return segment contents, or null on failure
     */
    public static byte[] LoadFileSegment(String sFilename, int nSegmentStart, int nSegmentLength)
    {
        if (s_cMain == null)
        {
            HLLog.d("main activity is not initialised");
            return null;
        }

        InputStream cInput = null;

        try
        {
            cInput = s_cMain.getAssets().open(sFilename);

            int nSize = cInput.available();

            // A start plus length above Integer.MAX_VALUE overflows to a negative stop and passes
            // this check.
            final int nSegmentStop = nSegmentStart + nSegmentLength;

            if (nSize < nSegmentStop) {
                HLLog.d("buffer overrun: " + nSize + ", " + nSegmentStart + " + " + nSegmentLength + " = " + nSegmentStop);
                cInput.close();
                return null;
            }

            // skip to start of segment
            cInput.skip(nSegmentStart);

            byte[] pBuffer = new byte[nSegmentLength];
            cInput.read(pBuffer);
            cInput.close();

            return pBuffer;
        }
        catch(IOException e)
        {
            HLLog.d("IOException:" + e);
        }
        finally
        {
            if(cInput != null)
            {
                try
                {
                    cInput.close();
                }
                catch(IOException e2)
                {
                    HLLog.d("IOException2:" + e2);
                }
            }
        }

        return null;
    }

}
