/*
 * Robolectric tests of the Java services the engine calls. Notifications are scheduled as alarms
 * and posted when their broadcast arrives. GameSystem and Native answer system queries, and
 * TextInput opens a text field with a UTF-8 byte limit. FontManager rasterises text,
 * ResourceManager reads assets, and SoundManager plays music and sound effects. HttpManager posts
 * to a local HTTP server. Results come back either from Android shadows or as engine calls read
 * through Engine.await. Work the code posts to the main looper runs only after it is idled.
 */
package com.obsavik.magic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.obsavik.common.font.FontManager;
import com.obsavik.common.resource.ResourceManager;
import com.obsavik.common.sound.SoundConstant;
import com.obsavik.common.sound.SoundManager;
import com.obsavik.common.util.GameSystem;
import com.obsavik.common.util.HttpManager;
import com.obsavik.common.util.Native;
import com.obsavik.common.util.TextInput;
import com.sun.net.httpserver.HttpServer;

import host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest extends LaunchedApp
{
    /**
     * Runs the work that TextInput posts to the main looper, so its effects can be checked.
     */
    private void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires()
    {
        // A delay of 60 schedules the alarm 60 × 1000 = 60000 ms from the shadow clock's now. The
        // true flag shows up as the "se" extra on the fired intent.
        HLNotificationsManager.SetNotification("Your energy is full\nCome back and play", "Magic", 60, true);
        ShadowAlarmManager cAlarms = shadowOf((AlarmManager) m_cMain.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm cAlarm = cAlarms.getNextScheduledAlarm();
        assertEquals(ShadowSystem.currentTimeMillis() + 60000, cAlarm.triggerAtTime);

        Intent cFired = shadowOf(cAlarm.operation).getSavedIntent();
        assertTrue(cFired.getBooleanExtra("se", false));
        // Calling onReceive with the alarm's saved intent acts as the alarm firing.
        new HLNotificationsManager().onReceive(m_cMain, cFired);
        NotificationManager cManager = (NotificationManager) m_cMain.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification cShown = shadowOf(cManager).getAllNotifications().get(0);
        assertEquals(R.mipmap.ic_notification, cShown.getSmallIcon().getResId());
        assertEquals("Magic", shadowOf(cShown).getContentTitle());
        // The full message, newline included, is the big text.
        assertEquals("Your energy is full\nCome back and play", shadowOf(cShown).getBigText());
        Intent cOpen = shadowOf(cShown.contentIntent).getSavedIntent();
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), cOpen.getComponent().getClassName());
        assertTrue(HLNotificationsManager.IsNotificationEnabled());

        HLNotificationsManager.SetNotification("again", "Magic", 30, false);
        // Clearing cancels the pending alarm and removes shown notifications.
        HLNotificationsManager.ClearAllNotification();
        assertTrue(cAlarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(cManager).size());

        // Each pending alarm keeps its own title and text.
        HLNotificationsManager.SetNotification("Lives refilled", "Magic", 120, false);
        HLNotificationsManager.SetNotification("Daily chest\nis ready", "Chest", 3600, true);
        for (ShadowAlarmManager.ScheduledAlarm cEach : cAlarms.getScheduledAlarms())
        {
            new HLNotificationsManager().onReceive(m_cMain, shadowOf(cEach.operation).getSavedIntent());
        }
        List<String> aPosted = new ArrayList<>();
        for (Notification cEach : shadowOf(cManager).getAllNotifications())
        {
            aPosted.add(shadowOf(cEach).getContentTitle() + "/" + shadowOf(cEach).getContentText() + "/" + shadowOf(cEach).getBigText());
        }
        // Sorting makes the check independent of the order the alarms fire. The one-line message
        // has no big text, and the two-line one is both content and big text.
        Collections.sort(aPosted);
        assertEquals(Arrays.asList("Chest/Daily chest\nis ready/Daily chest\nis ready", "Magic/Lives refilled/null"), aPosted);
    }

    @Test
    public void notificationBranches()
    {
        // A delay of 0 schedules no alarm.
        HLNotificationsManager.SetNotification("never", "Magic", 0, false);
        ShadowAlarmManager cAlarms = shadowOf((AlarmManager) m_cMain.getSystemService(Context.ALARM_SERVICE));
        assertTrue(cAlarms.getScheduledAlarms().isEmpty());

        // Built directly with only a title and a one-line message. It posts a notification with no
        // big text.
        Intent cOneLine = new Intent(m_cMain, HLNotificationsManager.class).putExtra("title", "T").putExtra("msg", "one line");
        new HLNotificationsManager().onReceive(m_cMain, cOneLine);
        NotificationManager cManager = (NotificationManager) m_cMain.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification cShown = shadowOf(cManager).getAllNotifications().get(0);
        assertNull(shadowOf(cShown).getBigText());

        shadowOf(cManager).setNotificationsEnabled(false);
        assertFalse(HLNotificationsManager.IsNotificationEnabled());

        HLNotificationsManager.OpenAppPermissionPage();
        Intent cSettings = shadowOf(m_cMain).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, cSettings.getAction());
        // The settings page is opened for this package's URI.
        assertEquals("package:com.obsavik.magic", cSettings.getDataString());
    }

    @Test
    public void systemUtilitiesAnswerTheEngine() throws Exception
    {
        assertEquals("com.obsavik.magic", GameSystem.GetPackageName());
        assertEquals(android.os.Build.MODEL, GameSystem.GetDeviceModel());
        // Version name and version code, written as name(code).
        assertEquals("1.0(1)", GameSystem.GetAppVersionCode());
        assertEquals("com.obsavik.magic", Native.GetS1());

        // 100 blocks in total, 20 free and 10 available. The space left is the available count
        // times the block size, not the free count.
        ShadowStatFs.registerStats(m_cMain.getFilesDir(), 100, 20, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, GameSystem.GetStorageSpaceLeft());

        GameSystem.CopyToClipboard("PLAYER-42");
        ClipboardManager cClipboard = (ClipboardManager) m_cMain.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("PLAYER-42", cClipboard.getPrimaryClip().getItemAt(0).getText().toString());

        GameSystem.GotoURL("https://example.com/news");
        assertEquals("https://example.com/news", shadowOf(m_cMain).getNextStartedActivity().getDataString());

        // With no app for the mail intent, the call reports false. Once an app resolves exactly
        // the intent built here, including its subject and body, it reports true and starts it.
        assertFalse(GameSystem.OpenSupportMail("Help", "Body"));
        Intent cMail = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@mail.example?subject=Help&body=Body"));
        ResolveInfo cMailApp = new ResolveInfo();
        cMailApp.activityInfo = new ActivityInfo();
        cMailApp.activityInfo.packageName = "mail.app";
        cMailApp.activityInfo.name = "Compose";
        shadowOf(m_cMain.getPackageManager()).addResolveInfoForIntent(cMail, cMailApp);
        assertTrue(GameSystem.OpenSupportMail("Help", "Body"));
        assertEquals("mailto", shadowOf(m_cMain).getNextStartedActivity().getData().getScheme());

        GameSystem.ExitActivity();
        assertTrue(m_cMain.isFinishing());
        // After ExitActivity, Native forwards nothing to the engine.
        Native.OnBackPressed();
        assertNull(Engine.await("OnBackPressedJNI"));
    }

    @Test
    public void localeMapsToTheGameLanguages()
    {
        Locale cDefault = Locale.getDefault();
        // Each row is language, country and expected game language. Taiwan and Hong Kong give
        // zh-Hant and China gives zh-Hans. Unlisted French falls back to en, and the old code "in"
        // gives "id".
        String[][] aCases = {{"th", "TH", "th"}, {"zh", "TW", "zh-Hant"}, {"zh", "HK", "zh-Hant"}, {"zh", "CN", "zh-Hans"},
                {"ja", "JP", "ja"}, {"pt", "BR", "pt"}, {"fr", "FR", "en"}, {"in", "ID", "id"}};
        for (String[] aCase : aCases)
        {
            Locale.setDefault(new Locale(aCase[0], aCase[1]));
            assertEquals(aCase[2], GameSystem.GetLocale());
        }
        Locale.setDefault(cDefault);
    }

    @Test
    public void signatureHashAsWritten() throws Exception
    {
        // Null until the package has a signature. It then becomes the Base64 of the SHA-1 of the
        // signature bytes, followed by a newline.
        assertNull(Native.GetS2());
        PackageInfo cInfo = m_cMain.getPackageManager().getPackageInfo("com.obsavik.magic", 0);
        cInfo.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        shadowOf(m_cMain.getPackageManager()).installPackage(cInfo);
        byte[] aHash = MessageDigest.getInstance("SHA").digest(new byte[] {1, 2, 3, 4});
        assertEquals(Base64.getEncoder().encodeToString(aHash) + "\n", Native.GetS2());
        // The host's package holds no dex file.
        assertEquals(0, Native.GetS3(0));
    }

    @Test
    public void textInputOpensWithItsLimitAndReportsDone()
    {
        // The limit counts UTF-8 bytes. "héllo" is 1+2+1+1+1 = 6 bytes, so it is cut to "héll",
        // which is 5.
        TextInput.Open(0.1f, 0.2f, 0.5f, 0.1f, 5, "h\u00e9llo", 0);
        idle();
        EditText cEdit = findEditText();
        assertEquals("h\u00e9ll", TextInput.GetString());
        assertEquals((int) (m_cMain.getWindowManager().getCurrentWindowMetrics().getBounds().width() * 0.1f),
                ((RelativeLayout.LayoutParams) cEdit.getLayoutParams()).leftMargin);

        // Reopening reuses the same EditText. Type 1 makes it numeric, and the 8 digits are cut to
        // 5.
        TextInput.Open(0.1f, 0.2f, 0.5f, 0.1f, 5, "12345678", 1);
        idle();
        assertEquals(InputType.TYPE_CLASS_NUMBER, cEdit.getInputType());
        assertEquals("12345", TextInput.GetString());

        cEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotNull(Engine.await("OnTextChangedJNI"));

        TextInput.Close();
        // Close also goes through the looper before the field is detached.
        idle();
        assertNull(cEdit.getParent());

        // Once the activity is gone, neither the field nor the activity is kept for a later Open.
        m_cController.pause().stop().destroy();
        assertNull(TextInput.GetString());
        TextInput.Open(0f, 0f, 0.5f, 0.1f, 5, "late", 0);
        idle();
        assertNull(TextInput.GetString());
    }

    @Test
    public void utf8LimitHoldsForInsertsInsideTheText()
    {
        TextInput.Open(0f, 0f, 0.5f, 0.1f, 5, "abcd", 0);
        idle();
        EditText cEdit = findEditText();
        // "abcd" already uses 4 of 5 bytes, so of the inserted "xyz" only "x" fits. A 3-byte "€"
        // then no longer fits at all, so it is dropped whole rather than split.
        cEdit.getText().insert(0, "xyz");
        assertEquals("xabcd", TextInput.GetString());
        cEdit.getText().append("\u20ac");
        assertEquals("xabcd", TextInput.GetString());

        // Each "€" is 3 bytes, so "€€" fills the 6-byte limit and "a" is cut. Type 2 gives email
        // text input.
        TextInput.Open(0f, 0f, 0.5f, 0.1f, 6, "\u20ac\u20aca", 2);
        idle();
        assertEquals("\u20ac\u20ac", TextInput.GetString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, cEdit.getInputType());
    }

    private EditText findEditText()
    {
        List<android.view.View> cFound = new ArrayList<>();
        collect(m_cMain.getWindow().getDecorView(), cFound);
        // Exactly one EditText must be in the window, which also shows that reopening adds no
        // second field.
        assertEquals(1, cFound.size());
        return (EditText) cFound.get(0);
    }

    /**
     * Depth-first walk of the view tree, collecting every EditText.
     */
    private static void collect(android.view.View cView, List<android.view.View> cFound)
    {
        if (cView instanceof EditText)
        {
            cFound.add(cView);
        }
        if (cView instanceof android.view.ViewGroup)
        {
            android.view.ViewGroup cGroup = (android.view.ViewGroup) cView;
            for (int i = 0; i < cGroup.getChildCount(); ++i)
            {
                collect(cGroup.getChildAt(i), cFound);
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fontTurnsTextIntoPixels()
    {
        assertTrue(FontManager.SetupFont(0));
        FontManager.SetCurrentFont(0, 32f);
        // The result is width, height, then width×height ARGB pixels. Pixels with alpha over 128
        // are counted as lit.
        int[] aData = FontManager.GetFontData("Hi");
        int nWidth = aData[0];
        int nHeight = aData[1];
        assertTrue(nWidth > 10 && nHeight >= 32);
        int nLit = 0;
        for (int i = 2; i < 2 + nWidth * nHeight; ++i)
        {
            nLit += (aData[i] >>> 24) > 128 ? 1 : 0;
        }
        assertTrue(nLit > 20);

        // Text too wide for the fixed buffer gives null rather than a clipped image.
        assertNull(FontManager.GetFontData("a string far too wide for the buffer"));
        FontManager.SetCurrentFont(7, 8f);
        // After SetCurrentFont(7, 8f), "Hi" keeps the same width, so the 32-size font from index 0
        // stays in effect.
        assertEquals(nWidth, FontManager.GetFontData("Hi")[0]);
        FontManager.SetActivity(null);
        // Without an activity, no font can be set up.
        assertFalse(FontManager.SetupFont(0));
    }

    @Test
    public void assetsLoadWholeOrInSegments() throws Exception
    {
        // The asset is read straight from the source tree to compare byte for byte.
        byte[] aFont = java.nio.file.Files.readAllBytes(new File("src/main/assets/font/BPreplay-Bold.ttf").toPath());
        assertArrayEquals(aFont, ResourceManager.LoadFile("font/BPreplay-Bold.ttf"));
        // The arguments are offset then length. Bytes 100 to 115 match the file.
        assertArrayEquals(java.util.Arrays.copyOfRange(aFont, 100, 116), ResourceManager.LoadFileSegment("font/BPreplay-Bold.ttf", 100, 16));
        // A segment running past the end gives null, not a shorter array.
        assertNull(ResourceManager.LoadFileSegment("font/BPreplay-Bold.ttf", aFont.length - 4, 16));
        assertNull(ResourceManager.LoadFile("missing.bin"));
        assertNull(ResourceManager.LoadFileSegment("missing.bin", 0, 4));
        assertEquals(m_cMain.getCacheDir().getAbsolutePath(), ResourceManager.GetAppCachePath());
        assertEquals(m_cMain.getFilesDir().getAbsolutePath(), ResourceManager.GetInternalStoragePath());
    }

    @Test
    public void musicPlaysPausesWithTheAppAndStops()
    {
        // Every media source reports 60 s, and each created player is collected so it can be
        // inspected.
        ShadowMediaPlayer.setMediaInfoProvider(cSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> cPlayers = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((cPlayer, cShadow) -> cPlayers.add(cPlayer));

        // An index equal to the table length is out of range, so no player is created.
        SoundManager.PlayBGM(SoundConstant.bgm.length, true, 1f);
        assertTrue(cPlayers.isEmpty());
        SoundManager.PlayBGM(1, true, 0.5f);
        MediaPlayer cPlayer = cPlayers.get(0);
        ShadowMediaPlayer cShadow = shadowOf(cPlayer);
        assertTrue(cPlayer.isPlaying());
        assertTrue(cPlayer.isLooping());
        assertEquals(0.5f, cShadow.getLeftVolume(), 0f);
        assertEquals(SoundConstant.bgm[1], cShadow.getSourceResId());
        SoundManager.SetBGMVolume(0.25f);
        assertEquals(0.25f, cShadow.getLeftVolume(), 0f);

        // The activity pausing pauses the music, and resuming restarts it.
        m_cController.pause();
        assertFalse(cPlayer.isPlaying());
        m_cController.resume();
        assertTrue(cPlayer.isPlaying());

        // A pause asked for by the game holds across an activity resume until PauseBGM(false).
        SoundManager.PauseBGM(true);
        m_cController.pause().resume();
        assertFalse(cPlayer.isPlaying());
        SoundManager.PauseBGM(false);
        assertTrue(cPlayer.isPlaying());

        SoundManager.StopBGM();
        // Stopping releases the player.
        assertEquals(ShadowMediaPlayer.State.END, cShadow.getState());
    }

    @Test
    public void effectsPlayOnceLoadedThroughTheSoundThread() throws Exception
    {
        // The SoundPool lives on the sound thread's object and is read by reflection.
        Object cThread = ReflectionHelpers.getStaticField(SoundManager.class, "m_cSEThread");
        SoundPool cPool = ReflectionHelpers.getField(cThread, "m_cSoundPool");
        int nRes = SoundConstant.se[3];

        SoundManager.CacheSE(3);
        // Played before its load completes, so this call is dropped. Only the play after the load
        // counts, as the single playback below shows.
        SoundManager.PlaySE(3, 0.8f);
        shadowOf(cPool).notifyResourceLoaded(nRes, true);
        SoundManager.PlaySE(3, 0.8f);
        // An out-of-range index plays nothing.
        SoundManager.PlaySE(SoundConstant.se.length, 1f);
        // Playback happens on the sound thread, so this polls for up to 5 s.
        long lEnd = System.currentTimeMillis() + 5000;
        while (!shadowOf(cPool).wasResourcePlayed(nRes) && System.currentTimeMillis() < lEnd)
        {
            Thread.sleep(10);
        }
        assertEquals(1, shadowOf(cPool).getResourcePlaybacks(nRes).size());
        assertEquals(0.8f, shadowOf(cPool).getResourcePlaybacks(nRes).get(0).leftVolume, 0f);

        SoundManager.UnCacheSE(3);
        SoundManager.PlaySE(3, 0.8f);
        // Gives the sound thread time to play, if it would. The count stays at 1 because an
        // uncached effect is not played.
        Thread.sleep(100);
        assertEquals(1, shadowOf(cPool).getResourcePlaybacks(nRes).size());
    }

    @Test
    public void httpPostReachesTheEngineWithTheNodeId() throws Exception
    {
        List<String> cReceived = new ArrayList<>();
        // Port 0 picks a free port. The handler records the API key header and body, and answers
        // 500 on /fail and 200 elsewhere.
        HttpServer cServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cServer.createContext("/", cExchange -> {
            cReceived.add(cExchange.getRequestHeaders().getFirst("x-api-key") + " "
                    + new String(cExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] aBody = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            cExchange.sendResponseHeaders(cExchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, aBody.length);
            cExchange.getResponseBody().write(aBody);
            cExchange.close();
        });
        cServer.start();
        try
        {
            String strBase = "http://127.0.0.1:" + cServer.getAddress().getPort();
            // The arguments are address, body, node id and API key. The engine callback gets
            // success, the reply body and the same node id.
            HttpManager.DoPost(strBase + "/score", "{\"score\":5}", 77L, "KEY");
            Engine.Call cCall = Engine.await("SimpleHttpPostCallbackNative");
            assertEquals(true, cCall.arg(0));
            assertEquals("{\"ok\":true}", cCall.arg(1));
            assertEquals(77L, cCall.arg(2));
            assertEquals("KEY {\"score\":5}", cReceived.get(0));

            Engine.clear();
            // A 500 reply reports failure, still with its node id. The request does reach the
            // server, making the second recorded one.
            HttpManager.DoPost(strBase + "/fail", null, 78L, null);
            cCall = Engine.await("SimpleHttpPostCallbackNative");
            assertEquals(false, cCall.arg(0));
            assertEquals(78L, cCall.arg(2));

            Engine.clear();
            // After OnDestroy, a post reports failure without reaching the server, so only two
            // requests are ever recorded.
            HttpManager.OnDestroy();
            HttpManager.DoPost(strBase + "/score", "{}", 79L, null);
            cCall = Engine.await("SimpleHttpPostCallbackNative");
            assertEquals(false, cCall.arg(0));
            assertEquals(2, cReceived.size());
        }
        finally
        {
            // Stopped in finally, so a failed assertion does not leave the port open.
            cServer.stop(0);
        }
    }
}
