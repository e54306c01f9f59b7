/*
 * Manages Google Play Games sign-in, achievements and leaderboards through static state, driven by
 * the app's main activity. init must create the sign-in client before any sign-in method runs.
 * Silent sign-in is limited by a failure counter kept in the activity's private preferences and by
 * a 15-second throttle. Interactive and resolution sign-ins report back through onActivityResult
 * with request code 0x1014. A successful connection builds the achievement and leaderboard clients
 * and loads the achievement list. That list is sent as JSON to native code on the GL thread.
 */
package com.obsavik.common.gms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.obsavik.common.util.HLLog;
import com.obsavik.common.util.Native;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlayManager
{
	/**
	 * With a limit of 1, one failed silent attempt (stored count 1) makes signInSilently return
	 * early until something resets the count.
	 */
	private static final int GP_LOGIN_MAX_COUNT = 1;				// Will try once on sign in then stop, if fail
	/**
	 * Preferences key holding the failure count.
	 */
	private static final String GP_LOGIN_FLAG = "gp_silent_login";
	
	/**
	 * Must run before signInSilently, startSignInIntent or signOut, which call
	 * mGoogleSignInClient. Resetting the timestamp lets the first silent attempt through at once.
	 */
	public static void init(Context cActivity)
	{
		mGoogleSignInClient = GoogleSignIn.getClient(cActivity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
		lastSilentSignin = 0;
	}
	
	/**
	 * Checks only the cached last account, so the other methods also test the client fields, which
	 * are null until onConnected runs.
	 */
	public static boolean isSignedIn()
	{
		return GoogleSignIn.getLastSignedInAccount(Native.GetMainActivity()) != null;
	}
	
	public static void ClearLoginFailCount()
	{
		SetSilentLoginCount(0);
	}
	
	public static void IncrementLoginFailCount()
	{
		SetSilentLoginCount(GetSilentLoginFlag() + 1);
	}
	
	/**
	 * Does nothing when there is no activity, preferences or editor. apply updates the in-memory
	 * value at once and writes to disk in the background.
	 */
	public static void SetSilentLoginCount(int n)
	{
		Activity cActivity = Native.GetMainActivity();
		if (cActivity == null)
			return;
		SharedPreferences sharedPref = cActivity.getPreferences(Activity.MODE_PRIVATE);
		if (sharedPref == null)
			return;
		SharedPreferences.Editor editor = sharedPref.edit();
		if (editor == null)
			return;
		editor.putInt(GP_LOGIN_FLAG, n);
		editor.apply();
	}
	
	/**
	 * Returns 0 when there is no activity, which does not block silent sign-in.
	 */
	public static int GetSilentLoginFlag()
	{
		Activity cActivity = Native.GetMainActivity();
		if (cActivity == null)
			return 0;
		SharedPreferences sharedPref = cActivity.getPreferences(Activity.MODE_PRIVATE);
		return sharedPref.getInt(GP_LOGIN_FLAG, 0);
	}
	
	public static void signInSilently()
	{
		HLLog.d("signInSilently");
		if (GP_LOGIN_MAX_COUNT <= GetSilentLoginFlag())
		{
			return;
		}
		
		// Only allow one silent sign in call per 15 seconds
		long now = System.currentTimeMillis();
		// With the last attempt at 100000 ms, a call at 110000 returns because 115000 > 110000,
		// while a call at 116000 proceeds. The stamp is taken before the async call, so failed
		// attempts also start the window.
		if (lastSilentSignin + 15000 > now)
			return;
		lastSilentSignin = now;
		
		mGoogleSignInClient.silentSignIn().addOnCompleteListener(Native.GetMainActivity(), new OnCompleteListener<GoogleSignInAccount>()
		{
			@Override
			public void onComplete(@NonNull Task<GoogleSignInAccount> task)
			{
				if (task.isSuccessful())
				{
					// The signed in account is stored in the task's result.
					GoogleSignInAccount signedInAccount = task.getResult();
					GooglePlayManager.onConnected(signedInAccount);
				}
				else
				{
					// Failure bumps the persisted count, so with the limit of 1 later silent calls
					// stop, and the clients are cleared.
					HLLog.e("signInSilently: failure:" + task.getException());
					IncrementLoginFailCount();
					GooglePlayManager.onDisconnected();
					// XXX : Should prompt user with a dialog for logging in manually here
					Exception err = task.getException();
					if (err instanceof ResolvableApiException)
					{
						// Should prompt user for getting login resolved
						ResolvableApiException cResolvableApiException = (ResolvableApiException)err;
						try
						{
							// getResolution() may return null; the result arrives like the sign-in screen's
							PendingIntent pi = cResolvableApiException.getResolution();
							if (pi != null)
								cResolvableApiException.startResolutionForResult(Native.GetMainActivity(), 0x1014);
						} catch (Exception ee)
						{
							HLLog.e("signInSilently: Unable to startResolution: " + ee);
						}
					} else
					{
						HLLog.e("signInSilently exception: " + err);
					}
				} // end of else
			}
		});
	} // end of signInSilently()
	
	/**
	 * An explicit sign-in resets the failure count and blocks silent attempts for 15 s after it.
	 */
	public static void startSignInIntent()
	{
		ClearLoginFailCount();
		lastSilentSignin = System.currentTimeMillis();
		Intent intent = mGoogleSignInClient.getSignInIntent();
		Native.GetMainActivity().startActivityForResult(intent, 0x1014);
	}
	
	/**
	 * The clients are bound to this account, and getAchievementData dereferences
	 * mAchievementsClient, so it has to follow the assignments.
	 */
	private static void onConnected(GoogleSignInAccount googleSignInAccount)
	{
		HLLog.d("onConnected(): connected to Google APIs");
		ClearLoginFailCount();
		mAchievementsClient = Games.getAchievementsClient(Native.GetMainActivity(), googleSignInAccount);
		mLeaderboardsClient = Games.getLeaderboardsClient(Native.GetMainActivity(), googleSignInAccount);
		getAchievementData(); 
	}
	
	/**
	 * With both clients null, the achievement and leaderboard calls below become no-ops.
	 */
	private static void onDisconnected()
	{
		HLLog.d("onDisconnected(): ");
		mAchievementsClient = null;
		mLeaderboardsClient = null;
	}
	
	public static void signOut()
	{
		HLLog.d("signOut()");
		
		if (!isSignedIn())
		{
			HLLog.w("signOut() called, but was not signed in!");
			return;
		}
		
		mGoogleSignInClient.signOut().addOnCompleteListener(Native.GetMainActivity(), new OnCompleteListener<Void>()
		{
			@Override
			public void onComplete(@NonNull Task<Void> task)
			{
				boolean successful = task.isSuccessful();
				HLLog.d("signOut(): " + (successful ? "success" : "failed"));
				// Clears the clients whether or not sign-out succeeded.
				onDisconnected();
			}
		});
	}
	
	/**
	 * Returns true only for 0x1014, so the host activity can pass other request codes elsewhere.
	 * getResult(ApiException.class) throws when sign-in failed.
	 */
	public static boolean onActivityResult(int requestCode, int actualResponseCode, Intent intent)
	{
		if (requestCode == 0x1014)
		{
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
			
			try
			{
				GoogleSignInAccount account = task.getResult(ApiException.class);
				onConnected(account);
			} catch (ApiException e)
			{
				String message = e.getMessage();
				if (message == null || message.isEmpty())
				{
					message = "other errors";
				}
				
				IncrementLoginFailCount();
				onDisconnected();
				
				HLLog.e("sign in failed: " + message);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * msg is JSON text, or null when loading failed. The native callback runs on the GL thread
	 * rather than the Tasks callback thread.
	 */
	public static void onGetAchievementData(final String msg)
	{
		Native.TryRunOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				onGetAchievementDataNative(msg);
			}
		});
	}
	
	public static void getAchievementData()
	{
		// Passing false allows cached achievement data instead of forcing a server reload.
		Task<AnnotatedData<AchievementBuffer>> achievementsTask = mAchievementsClient.load(false);
		achievementsTask.addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>()
		{
			@Override
			public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task)
			{
				if (task.isSuccessful())
				{
					try
					{
						final AchievementBuffer bufferedData = task.getResult().get();
						JSONArray json = new JSONArray();
						// Each achievement becomes an object with id and type, plus steps_current
						// and steps_total for incremental ones, plus state.
						for (int i = 0; bufferedData.getCount() > i; ++i)
						{
							Achievement achievement = bufferedData.get(i);
							JSONObject dest = new JSONObject();
							dest.put("id", achievement.getAchievementId());
							int type = achievement.getType();
							if (type == Achievement.TYPE_INCREMENTAL)
							{
								dest.put("type", "INCREMENTAL");
								dest.put("steps_current", achievement.getCurrentSteps());
								dest.put("steps_total", achievement.getTotalSteps());
							} else
							{
								dest.put("type", "STANDARD");
							}
							
							int state = achievement.getState();
							switch (state)
							{
							case Achievement.STATE_REVEALED:
								dest.put("state", "REVEALED");
								break;
							case Achievement.STATE_UNLOCKED:
								dest.put("state", "UNLOCKED");
								break;
							case Achievement.STATE_HIDDEN:
								dest.put("state", "HIDDEN");
								break;
							// Unknown states leave the "state" key out.
							default:
								break;
							}
							
							json.put(dest);
						}
						// Release the buffer once done with it
						bufferedData.release();
						
						// An empty list sends nothing to native code, neither JSON nor null. The
						// JSON is indented by two spaces.
						if (json.length() > 0)
							onGetAchievementData(json.toString(2));
						
					} catch (Exception e)
					{
						HLLog.e(e.toString());
						// Any exception while building the JSON is reported to native code as
						// null.
						onGetAchievementData(null);
					}
				} else
				{
					onGetAchievementData(null);
				}
			}
		});
	}
	
	/**
	 * Opening the UI also resets the failure count, and without a signed-in client it starts
	 * interactive sign-in instead. Request code 0x1000 is not handled by onActivityResult, so it
	 * returns false for it. Failures to get the intent are ignored.
	 */
	public static void ShowAchievements()
	{
		ClearLoginFailCount();
		if (isSignedIn() && mAchievementsClient != null)
		{
			mAchievementsClient.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>()
			{
				@Override
				public void onSuccess(Intent intent)
				{
					if (Native.GetMainActivity() != null)
					{
						Native.GetMainActivity().startActivityForResult(intent, 0x1000);
					}
				}
			}).addOnFailureListener(new OnFailureListener()
			{
				@Override
				public void onFailure(@NonNull Exception e)
				{
					
				}
			});
		}
		else
		{
			startSignInIntent();
		}
	}

	/**
	 * Same flow as ShowAchievements, using the all-leaderboards screen.
	 */
	public static void ShowLeaderboards()
	{
		ClearLoginFailCount();
		if (isSignedIn() && mLeaderboardsClient != null)
		{
			mLeaderboardsClient.getAllLeaderboardsIntent().addOnSuccessListener(new OnSuccessListener<Intent>()
			{
				@Override
				public void onSuccess(Intent intent)
				{
					if (Native.GetMainActivity() != null)
					{
						Native.GetMainActivity().startActivityForResult(intent, 0x1000);
					}
				}
			}).addOnFailureListener(new OnFailureListener()
			{
				@Override
				public void onFailure(@NonNull Exception e)
				{
					
				}
			});
		}
		else
		{
			startSignInIntent();
		}
	}
	
	/**
	 * This and the two methods below drop their update when not connected; nothing queues it for
	 * later.
	 */
	public static void incrementAchievement(final String nativeID, int numberOfSteps)
	{
		if (isSignedIn() && mAchievementsClient != null)
		{
			mAchievementsClient.increment(nativeID, numberOfSteps);
		}
	}
	
	public static void setAchievementSteps(String nativeID, int current)
	{
		if (isSignedIn() && mAchievementsClient != null)
			mAchievementsClient.setSteps(nativeID, current);
	}
	
	public static void updateLeaderboardScore(String nativeID, int points)
	{
		if (isSignedIn() && mLeaderboardsClient != null)
			mLeaderboardsClient.submitScore(nativeID, points);
	}
	
	/**
	 * Implemented in the native library and receives the same msg as onGetAchievementData.
	 */
	private static native void onGetAchievementDataNative(String msg);
	
	/**
	 * Created in init.
	 */
	private static GoogleSignInClient mGoogleSignInClient;
	/**
	 * Both clients are set in onConnected and cleared in onDisconnected.
	 */
	private static AchievementsClient mAchievementsClient;
	private static LeaderboardsClient mLeaderboardsClient;
	/**
	 * Wall-clock millis of the last silent or interactive sign-in start, used for the 15-second
	 * throttle.
	 */
	private static long lastSilentSignin;
}
