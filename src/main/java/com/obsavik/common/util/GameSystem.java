/*
 * Static bridge through which the rest of the program reaches the main activity for platform
 * services: frame-rate cap, package and version info, locale tag, exit, links, clipboard, free
 * storage, screenshot, sharing and a support email. SetActivity must be called before the methods
 * that need the activity; until then they log, or return an empty string, false or nothing. Work
 * that touches views or starts activities is posted with runOnUiThread. A share started by
 * ShareMessage reports back through OnActivityResult to Native.SharePhotoResult.
 */
package com.obsavik.common.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.support.v4.content.FileProvider;

import com.obsavik.common.render.MainGLRenderer;
import com.obsavik.common.render.MainGLSurfaceView;
import com.obsavik.common.resource.ResourceManager;
import com.obsavik.magic.MainActivity;

import java.io.File;
import java.util.Locale;

public class GameSystem {

    /**
     * Held statically and read from whichever thread calls in; the UI runnables re-check it
     * because they run later.
     */
    private static MainActivity m_cMain;

    public static void SetActivity(MainActivity cMainActivity)
    {
        m_cMain = cMainActivity;
    }

    public static boolean OnActivityResult(int requestCode, int resultCode, Intent data) {
        // 4113: request code of the share chooser
        if (requestCode == 4113)
        {
            // Reports true whatever resultCode the chooser returned.
            Native.SharePhotoResult(true);
            return true;
        }

        return false;
    }

    public static void SetFrameRate(final int fps)
    {
        if(null == m_cMain)
        {
            return;
        }
        try
        {
            // Any exception along the view-to-renderer chain is swallowed, leaving the cap as it
            // was.
            m_cMain.GetView().GetRenderer().SetFramerateCap(fps);
        }
        catch(Exception e)
        {
        }
    }

    public static String GetPackageName()
    {
        if(null == m_cMain)
        {
            return "";
        }
        return m_cMain.getPackageName();
    }

    public static String GetDeviceModel()
    {
        // Needs no activity, so it works before SetActivity.
        return Build.MODEL;
    }

    public static String GetAppVersionCode()
    {
        if(null == m_cMain)
        {
            return "";
        }

        try
        {
            PackageInfo cPackageInfo = m_cMain.getPackageManager().getPackageInfo(m_cMain.getPackageName(), 0);
            // Combines name and code, for example versionName 1.2 and versionCode 34 give
            // "1.2(34)".
            return cPackageInfo.versionName+"("+cPackageInfo.versionCode+")";
        } catch (Exception e)
        {
            HLLog.e("GetAppVersionCode e:"+e.getMessage());
            return "";
        }
    }

    public static String GetLocale()
    {
        // Maps the default locale onto the set of tags the game handles; any other language gives
        // "en".
        Locale cLocale = Locale.getDefault();
        String strLang = cLocale.getLanguage();

        // Java reports Indonesian with the legacy code "in", which is returned as "id".
        if (strLang.startsWith("in"))
        {
            return "id";
        }
        if (strLang.startsWith("th"))
        {
            return "th";
        }
        if (strLang.startsWith("ja"))
        {
            return "ja";
        }
        // Chinese splits by country: HK, TW or the value HANT give "zh-Hant", and any other
        // country, such as CN, gives "zh-Hans".
        if (strLang.startsWith("zh"))
        {
            String strCountry = cLocale.getCountry();
            if (strCountry.equals("HANT"))
            {
                return "zh-Hant";
            }
            if (strCountry.equals("HK"))
            {
                return "zh-Hant";
            }
            if (strCountry.equals("TW"))
            {
                return "zh-Hant";
            }
            return "zh-Hans";
        }
        if (strLang.startsWith("de"))
        {
            return "de";
        }
        if (strLang.startsWith("ko"))
        {
            return "ko";
        }
        if (strLang.startsWith("ru"))
        {
            return "ru";
        }
        if (strLang.startsWith("es"))
        {
            return "es";
        }
        if (strLang.startsWith("pt"))
        {
            return "pt";
        }

        return "en";
    }

    public static void ExitActivity()
    {
        HLLog.d("ExitActivity");

        if(null == m_cMain)
        {
            HLLog.e("null main");
            return;
        }

        // Shutdown is flagged at once on the calling thread, before finish runs later on the UI
        // thread.
        m_cMain.SetShutdown();

        m_cMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null != m_cMain)
                {
                    m_cMain.finish();
                }
            }
        });
    }

    public static void GotoURL(final String szUrl)
    {
        HLLog.d("GotoURL:"+szUrl);

        if(null == m_cMain)
        {
            HLLog.e("null main");
            return;
        }

        m_cMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null == m_cMain)
                {
                    return;
                }

                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // If no app can open the parsed URI, startActivity throws and the catch logs
                    // it.
                    intent.setData(Uri.parse(szUrl));
                    m_cMain.startActivity(intent);
                } catch (Exception e)
                {
                    HLLog.e("GotoURL e:"+e.getMessage());
                }
            }
        });

    }

    public static void CopyToClipboard(final String szString)
    {
        HLLog.d("CopyToClipboard:"+szString);

        if(null == m_cMain)
        {
            HLLog.e("null main");
            return;
        }

        m_cMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // Sets the text as the primary clip under the label "ID", replacing what was
                    // there.
                    ClipData cClipData = ClipData.newPlainText("ID", szString);
                    ClipboardManager cClipboardManager = (ClipboardManager) m_cMain.getSystemService(Context.CLIPBOARD_SERVICE);
                    cClipboardManager.setPrimaryClip(cClipData);
                } catch (Exception e)
                {
                    HLLog.e("CopyToClipboard e:"+e.getMessage());
                }
            }
        });
    }

    @SuppressWarnings({"deprecation"})
    public static long GetStorageSpaceLeft()
    {
        String strPath = ResourceManager.GetInternalStoragePath();
        if(null == strPath)
        {
            return 0;
        }

        StatFs cInternalStat = new StatFs(strPath);
        long lDatafreespaceLeft = 0;
        // Both branches give bytes available to this app; for example, 1,000 free blocks of 4,096
        // bytes give 4,096,000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            lDatafreespaceLeft = cInternalStat.getAvailableBytes();
        }
        else
        {
            // The product is taken in long, so large volumes do not overflow int.
            lDatafreespaceLeft = (long) cInternalStat.getAvailableBlocks() * cInternalStat.getBlockSize();
        }

        return lDatafreespaceLeft;
    }

    public static void TakePhoto()
    {
        HLLog.d("TakePhoto");

        if(null == m_cMain)
        {
            HLLog.e("null main");
            return;
        }

        // Only asks the renderer to capture; each link is null-checked, so a missing view or
        // renderer does nothing.
        MainGLSurfaceView cView = m_cMain.GetView();
        if(null != cView)
        {
            MainGLRenderer cRenderer = cView.GetRenderer();
            if(null != cRenderer)
            {
                cRenderer.takeScreenShot();
            }
        }
    }

    public static void ShareMessage(final String szMsg, final boolean bSharePhoto)
    {
        HLLog.d("SharePhoto:"+szMsg);

        if(null == m_cMain)
        {
            HLLog.e("null main");
            return;
        }
        m_cMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null == m_cMain)
                {
                    return;
                }

                try {
                    if (bSharePhoto)
                    {
                        // Shares the PNG at images/image.png under the app cache directory; the
                        // URI comes from the FileProvider authority, and the read grant lets the
                        // receiving app open it.
                        File imagePath = new File(m_cMain.getApplicationContext().getCacheDir(), "images");
                        File newFile = new File(imagePath, "image.png");
                        Uri content = FileProvider.getUriForFile(m_cMain.getApplicationContext(), "com.obsavik.magic.fileprovider", newFile);

                        if (content == null) {
                            return;
                        }

                        Intent cIntent = new Intent(Intent.ACTION_SEND);
                        cIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        cIntent.setDataAndType(content, m_cMain.getContentResolver().getType(content));
                        cIntent.putExtra(Intent.EXTRA_STREAM, content);
                        cIntent.putExtra(Intent.EXTRA_SUBJECT, szMsg);
                        cIntent.putExtra(Intent.EXTRA_TITLE, szMsg);
                        cIntent.setType("image/png");

                        // Both branches use the same request code, so OnActivityResult handles
                        // text and photo shares alike.
                        m_cMain.startActivityForResult(Intent.createChooser(cIntent, szMsg), 4113);
                    }
                    else
                    {
                        // A text share sends the message as subject, title and body.
                        Intent cIntent = new Intent(Intent.ACTION_SEND);
                        cIntent.putExtra(Intent.EXTRA_SUBJECT, szMsg);
                        cIntent.putExtra(Intent.EXTRA_TITLE, szMsg);
                        cIntent.putExtra(Intent.EXTRA_TEXT, szMsg);
                        cIntent.setType("text/plain");

                        m_cMain.startActivityForResult(Intent.createChooser(cIntent, szMsg), 4113);
                    }
                }
                catch(Exception e)
                {
                    HLLog.e("SharePhoto e:"+e.getMessage());
                }
            }
        });

    }

    public static boolean OpenSupportMail(final String subject, final String body) {
        // A missing subject or body also returns false, logged with the same message as a missing
        // activity.
        if (null == m_cMain || null == subject || null == body) {
            HLLog.e("null main");
            return false;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // subject and body are encoded, so '&', '#' or '?' in them stay part of the text.
        intent.setData(Uri.parse("mailto:support@mail.example?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)));
        // Checked on the calling thread, so the return value tells whether any mail app can take
        // the intent; only the start is posted to the UI thread.
        if (intent.resolveActivity(m_cMain.getPackageManager()) == null) {
            return false;
        }
        m_cMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == m_cMain) {
                    return;
                }

                try {
                    m_cMain.startActivity(intent);
                } catch (Exception e) {
                    HLLog.e("OpenSupportMail e:" + e.getMessage());
                }
            }
        });
        // true means the intent was posted, not that the mail app opened; a later start failure is
        // only logged.
        return true;
    }
}
