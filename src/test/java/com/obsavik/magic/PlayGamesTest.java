/*
 * Robolectric tests of Google Play Games sign-in, achievements and leaderboards through
 * GooglePlayManager's static calls. Before each test the clock is set, an achievement list is
 * given to the stub and the score map emptied; each test then sets the account the sign-in stub
 * returns and launches MainActivity, whose resume tries a silent sign-in. The tests check
 * signed-in state, the silent-login flag, activities started for a result and the achievement JSON
 * sent to the engine.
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
import android.os.SystemClock;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.obsavik.common.gms.GooglePlayManager;

import host.Engine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest
{
    private ActivityController<MainActivity> m_cController;
    private MainActivity m_cMain;
    /**
     * Kept so tests can read the steps and state the app changed on this same stub object.
     */
    private Achievement m_cSteps;
    private Achievement m_cFirstWin;

    @Before
    public void giveAchievements()
    {
        // A device's clock holds a real date; the host's starts near zero, inside the 15 s throttle.
        SystemClock.setCurrentTimeMillis(1796000000000L);
        Engine.clear();
        LeaderboardsClient.scores.clear();
        // Incremental, at 2 of 10 steps and revealed; the counts the later tests add to.
        m_cSteps = new Achievement("walk_far", Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, 2, 10);
        m_cFirstWin = new Achievement("first_win", Achievement.TYPE_STANDARD, Achievement.STATE_UNLOCKED, 0, 0);
        // Given as a mutable list; order here is the order of the JSON array sent to the engine.
        AchievementsClient.give(new ArrayList<>(Arrays.asList(m_cSteps, m_cFirstWin)));
    }

    private void launch(GoogleSignInAccount cDeviceAccount)
    {
        // Set before launch because the silent sign-in at resume uses it; null makes that sign-in
        // fail.
        GoogleSignIn.setDeviceAccount(cDeviceAccount);
        m_cController = Robolectric.buildActivity(MainActivity.class).setup();
        m_cMain = m_cController.get();
    }

    @After
    public void destroy()
    {
        // Every test calls launch, so the controller is set here.
        m_cController.destroy();
    }

    @Test
    public void silentSignInOnResumeSendsTheAchievements() throws Exception
    {
        launch(new GoogleSignInAccount("player"));
        assertTrue(GooglePlayManager.isSignedIn());
        // The engine receives one JSON array string, one object per achievement, in the order
        // given.
        JSONArray cData = new JSONArray((String) Engine.await("onGetAchievementDataNative").arg(0));
        JSONObject cSteps = cData.getJSONObject(0);
        assertEquals("walk_far", cSteps.getString("id"));
        assertEquals("INCREMENTAL", cSteps.getString("type"));
        assertEquals(2, cSteps.getInt("steps_current"));
        assertEquals(10, cSteps.getInt("steps_total"));
        assertEquals("REVEALED", cSteps.getString("state"));
        assertEquals("STANDARD", cData.getJSONObject(1).getString("type"));
        assertEquals("UNLOCKED", cData.getJSONObject(1).getString("state"));
        // A standard achievement carries no step fields at all.
        assertFalse(cData.getJSONObject(1).has("steps_current"));
        // A successful silent sign-in leaves the flag at 0.
        assertEquals(0, GooglePlayManager.GetSilentLoginFlag());
    }

    @Test
    public void failedSilentSignInCountsAndStopsTrying()
    {
        launch(null);
        assertFalse(GooglePlayManager.isSignedIn());
        // One failed silent sign-in sets the flag to 1.
        assertEquals(1, GooglePlayManager.GetSilentLoginFlag());
        GoogleSignIn.setDeviceAccount(new GoogleSignInAccount("player"));
        // Even with an account now present, pause and resume do not sign in again once the flag is
        // set.
        m_cController.pause().resume();
        assertFalse(GooglePlayManager.isSignedIn());
    }

    @Test
    public void resolvedSilentSignInConnects() throws Exception
    {
        launch(null);
        // The failed silent sign-in leaves an intent-sender request; answering it with RESULT_OK
        // and an account connects.
        ShadowActivity.IntentSenderRequest cResolution = shadowOf(m_cMain).getLastIntentSenderRequest();
        shadowOf(m_cMain).callOnActivityResult(cResolution.requestCode, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, "player"));
        assertTrue(GooglePlayManager.isSignedIn());
        assertEquals(0, GooglePlayManager.GetSilentLoginFlag());
        assertNotNull(Engine.await("onGetAchievementDataNative").arg(0));
    }

    @Test
    public void interactiveSignInThroughTheSignInScreen() throws Exception
    {
        launch(null);
        GooglePlayManager.startSignInIntent();
        // Starting the sign-in screen puts the flag back to 0 after the silent failure had set it
        // to 1.
        assertEquals(0, GooglePlayManager.GetSilentLoginFlag());
        ShadowActivity.IntentForResult cStarted = shadowOf(m_cMain).getNextStartedActivityForResult();
        // The sign-in screen uses request code 0x1014, the same code the signed-out leaderboard
        // call starts with.
        assertEquals(0x1014, cStarted.requestCode);
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, cStarted.intent.getAction());

        shadowOf(m_cMain).receiveResult(cStarted.intent, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, "player"));
        assertTrue(GooglePlayManager.isSignedIn());
        assertNotNull(Engine.await("onGetAchievementDataNative").arg(0));
    }

    @Test
    public void cancelledSignInScreenCountsAFailure()
    {
        launch(null);
        GooglePlayManager.startSignInIntent();
        Intent cSignIn = shadowOf(m_cMain).getNextStartedActivityForResult().intent;
        // A cancelled screen with no data counts as a failure and sets the flag to 1.
        shadowOf(m_cMain).receiveResult(cSignIn, Activity.RESULT_CANCELED, null);
        assertFalse(GooglePlayManager.isSignedIn());
        assertEquals(1, GooglePlayManager.GetSilentLoginFlag());
    }

    @Test
    public void signOutStopsProgressReports()
    {
        launch(new GoogleSignInAccount("player"));
        GooglePlayManager.signOut();
        assertFalse(GooglePlayManager.isSignedIn());
        GooglePlayManager.incrementAchievement("walk_far", 3);
        GooglePlayManager.setAchievementSteps("walk_far", 9);
        GooglePlayManager.updateLeaderboardScore("high_score", 500);
        // Steps stay at 2 from setup, so neither achievement call reached the client after
        // sign-out.
        assertEquals(2, m_cSteps.getCurrentSteps());
        assertTrue(LeaderboardsClient.scores.isEmpty());
    }

    @Test
    public void achievementLoadFailureSendsNullAndAnEmptyListNothing()
    {
        AchievementsClient.give(null);
        launch(new GoogleSignInAccount("player"));
        // A failed achievement load still calls the engine, with null as its argument.
        assertNull(Engine.await("onGetAchievementDataNative").arg(0));

        Engine.clear();
        AchievementsClient.give(new ArrayList<>());
        GooglePlayManager.getAchievementData();
        // An empty list sends nothing, so await waits its full five seconds and returns null.
        assertNull(Engine.await("onGetAchievementDataNative"));
    }

    @Test
    public void achievementsAndLeaderboardsShowWhenSignedInElseSignIn()
    {
        launch(new GoogleSignInAccount("player"));
        GooglePlayManager.ShowAchievements();
        ShadowActivity.IntentForResult cStarted = shadowOf(m_cMain).getNextStartedActivityForResult();
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, cStarted.intent.getAction());
        // The achievements screen is started with request code 0x1000.
        assertEquals(0x1000, cStarted.requestCode);
        GooglePlayManager.ShowLeaderboards();
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, shadowOf(m_cMain).getNextStartedActivityForResult().intent.getAction());

        GooglePlayManager.signOut();
        GooglePlayManager.ShowLeaderboards();
        cStarted = shadowOf(m_cMain).getNextStartedActivityForResult();
        // Signed out, asking for leaderboards starts the sign-in screen instead.
        assertEquals(0x1014, cStarted.requestCode);
    }

    @Test
    public void progressAndScoresReachTheClients()
    {
        launch(new GoogleSignInAccount("player"));
        GooglePlayManager.incrementAchievement("walk_far", 3);
        // 2 steps from setup plus 3 gives 5.
        assertEquals(5, m_cSteps.getCurrentSteps());
        GooglePlayManager.setAchievementSteps("walk_far", 10);
        // Setting 10 steps reaches the total of 10, which unlocks the achievement.
        assertEquals(Achievement.STATE_UNLOCKED, m_cSteps.getState());
        GooglePlayManager.updateLeaderboardScore("high_score", 500);
        GooglePlayManager.updateLeaderboardScore("high_score", 300);
        // 500 then 300 leaves 500: the lower score does not replace the higher one.
        assertEquals(Long.valueOf(500), LeaderboardsClient.scores.get("high_score"));
    }
}
