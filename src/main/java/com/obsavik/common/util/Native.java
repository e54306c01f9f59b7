/*
 * Bridges the Android activity and the native engine through static methods. SetActivity stores
 * the activity in s_cMain. Each event wrapper copies its arguments into a Runnable and posts it
 * with that activity's runOnOpenglThread, so the matching JNI call runs on the GL thread. Until an
 * activity is set, events are logged and dropped. The other natives run on the calling thread.
 * GetS1 to GetS3 read the package name, the signing certificate hash and CRCs of APK entries, and
 * return null or 0 when no activity is set or a lookup fails.
 */
package com.obsavik.common.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.view.MotionEvent;

import com.obsavik.magic.MainActivity;

import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Native
{
	/**
	 * Touch phase codes that SendTouchEvents passes as nType to OnTouchActionJNI.
	 */
	private static final int ETOUCH_BEGIN = 0;
	private static final int ETOUCH_MOVE = 1;
	private static final int ETOUCH_END = 2;
	private static final int ETOUCH_CANCEL = 3;

	/**
	 * Shared by every method here and null until SetActivity runs; most methods check it first.
	 */
	private static MainActivity s_cMain;

	public static void SetActivity(MainActivity cMain)
	{
		s_cMain = cMain;
	}

	/**
	 * Events that arrive while no activity is set are discarded, not queued for later.
	 */
	public static void TryRunOnGLThread(Runnable cRun)
	{
		if (s_cMain == null)
		{
			HLLog.d("activity null, skip running on GL thread");
			return;
		}

		s_cMain.runOnOpenglThread(cRun);
	}

	public static Activity GetMainActivity()
	{
		return s_cMain;
	}

	/**
	 * These natives have no posting wrapper, so they run on whatever thread calls them.
	 */
	public static native void RenderJNI();

	public static native void OnGLLostContextJNI();

	public static void SharePhotoResult(final boolean bCompleted)
	{
		// Same pattern as every wrapper below: the final parameters are captured and the native
		// call is deferred to the GL thread.
		TryRunOnGLThread(new Runnable() {
			public void run() {
				SharePhotoResultJNI(bCompleted);
			}
		});
	}

	private static native void SharePhotoResultJNI(boolean bCompleted);

	public static void OnStart()
	{
		TryRunOnGLThread(new Runnable() {
			public void run() {
				OnStartJNI();
			}
		});
	}
	private static native void OnStartJNI();

	public static void OnStop()
	{
		TryRunOnGLThread(new Runnable() {
			public void run() {
				OnStopJNI();
			}
		});
	}

	private static native void OnStopJNI();

	public static void OnResume()
	{
		TryRunOnGLThread(new Runnable() {
			public void run() {
				OnResumeJNI();
			}
		});
	}

	private static native void OnResumeJNI();

	public static void OnPause()
	{
		TryRunOnGLThread(new Runnable() {
			public void run() {
				OnPauseJNI();
			}
		});
	}
	private static native void OnPauseJNI();

	public static void OnNewIntent(final String szHost, final String szAction, final String szQuery)
	{
		TryRunOnGLThread(new Runnable() {
			public void run() {
				OnNewIntentNative(szHost, szAction, szQuery);
			}
		});
	}

	public static native void InitializeJNI();

	private static native void OnNewIntentNative(String szHost, String szAction, String szQuery);

	public static native String GetAdmobAppID();

	/**
	 * Example: ACTION_POINTER_UP maps to ETOUCH_END (2), and fX and fY are forwarded unchanged.
	 * Codes not listed, such as a hover action, are logged and never reach native code. The
	 * pointer cases only match when action is a masked action code.
	 */
	public static void SendTouchEvents(int action, final int nID, final float fX, final float fY)
	{
		int nType = ETOUCH_CANCEL;
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		{
			nType = ETOUCH_BEGIN;
		}
		break;
		case MotionEvent.ACTION_CANCEL:
		{
			nType = ETOUCH_CANCEL;
		}
		break;
		case MotionEvent.ACTION_MOVE:
		{
			nType = ETOUCH_MOVE;
		}
		break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		{
			nType = ETOUCH_END;
		}
		break;
		default:
			HLLog.d("unknown!");
			return;
		}
		// The Runnable needs an effectively final copy, since nType is reassigned in the switch.
		final int nTypeFinal = nType;

		TryRunOnGLThread(new Runnable() {
			public void run() {
				OnTouchActionJNI(nTypeFinal, nID, fX, fY);

			}
		});
	}

	private static native void OnTouchActionJNI(int nType, int nID, float fX, float fY);

	public static void OnBackPressed()
	{
		TryRunOnGLThread(new Runnable() {
			public void run() {
				OnBackPressedJNI();
			}
		});
	}
	private static native void OnBackPressedJNI();

	public static void OnTextChanged()
	{
		TryRunOnGLThread(new Runnable() {
			public void run() {
				OnTextChangedJNI();
			}
		});
	}
	private static native void OnTextChangedJNI();

	/**
	 * The pixel array is passed to native as is, without a copy, so the caller should not change
	 * it before the GL thread runs the call.
	 */
	public static void OnNativeAdLoaded(final int nNetworkID, final int nNetworkIndex, final int[] aiPixels, final int nWidth, final int nHeight)
	{
		TryRunOnGLThread(new Runnable() {
			public void run() {
				OnNativeAdLoadedJNI(nNetworkID, nNetworkIndex, aiPixels, nWidth, nHeight);
			}
		});
	}
	private static native void OnNativeAdLoadedJNI(int nNetworkID, int nNetworkIndex, int[] aiPixels, int nWidth, int nHeight);

	public static void OnInterstitialLoadResult(final int nNetworkID, final boolean bSucceed)
	{
		TryRunOnGLThread(new Runnable() {
			public void run() {
				OnInterstitialLoadResultJNI(nNetworkID, bSucceed);
			}
		});
	}
	private static native void OnInterstitialLoadResultJNI(int nNetworkID, boolean bSucceed);

	public static native void ScreenshotTakenJNI(boolean bTaken);

	public static native void SetResolutionJNI(int nWidth, int nHeight);
	public static native void SetDisplayCutoutSize(int nHeight);

	public static void OnRewardedAdLoaded(final int nNetworkID)
	{
		TryRunOnGLThread(new Runnable() {
			public void run() {
				OnRewardedAdLoadedJNI(nNetworkID);
			}
		});
	}
	private static native void OnRewardedAdLoadedJNI(int nNetworkID);

	public static void OnRewardedAdWatched()
	{
		TryRunOnGLThread(new Runnable() {
			public void run() {
				OnRewardedAdWatchedJNI();
			}
		});
	}
	private static native void OnRewardedAdWatchedJNI();

	/**
	 * Returns the application's package name, or null before SetActivity.
	 */
	public static String GetS1()
	{
		if (s_cMain == null)
		{
			return null;
		}

		return s_cMain.getApplicationInfo().packageName;
	}

	public static String GetS2()
	{
		if (s_cMain == null)
		{
			return null;
		}

		try
		{
			final int nFlags = PackageManager.GET_SIGNATURES;
			// GET_SIGNATURES makes PackageInfo.signatures hold the signing certificates.
			PackageInfo cInfo = s_cMain.getPackageManager().getPackageInfo(s_cMain.getApplicationInfo().packageName, nFlags);
			Signature[] acs = cInfo.signatures;
			if (acs.length <= 0)
			{
				return null;
			}

			// Only the first signer is hashed, so any additional certificates are ignored.
			Signature sig = acs[0];
			MessageDigest md;
			// In the standard Java providers, "SHA" is an alias for SHA-1.
			md = MessageDigest.getInstance("SHA");
			md.update(sig.toByteArray());
			// Base64.DEFAULT wraps lines and adds a trailing newline, so a caller comparing the
			// result must allow for it.
			String szKeyHash = android.util.Base64.encodeToString(md.digest(), android.util.Base64.DEFAULT);

			return szKeyHash;
		}
		catch (Exception e)
		{
		}

		// Reached when anything in the try block threw, for example an unknown package or an
		// unavailable digest.
		return null;
	}

	/**
	 * nIndex picks one APK entry: 0 is classes.dex and 1 to 4 are the native library for each ABI.
	 * A return of 0 means no activity, an out-of-range index or a failed lookup.
	 */
	public static long GetS3(int nIndex)
	{
		if (s_cMain == null)
		{
			return 0;
		}

		final String[] aszPathToCheck = {
			"classes.dex",
			"lib/arm64-v8a/libnative-lib.so",
			"lib/armeabi-v7a/libnative-lib.so",
			"lib/x86/libnative-lib.so",
			"lib/x86_64/libnative-lib.so",
		};

		// Index 5 or more returns 0. A negative index throws inside the try below and also ends as
		// 0.
		if (nIndex >= aszPathToCheck.length)
		{
			return 0;
		}


		ZipFile apkFile = null;
		long nCRC = 0;

		try {
			// getPackageCodePath gives the path of the installed APK, which is opened as a zip
			// archive.
			apkFile = new ZipFile(s_cMain.getPackageCodePath());
			ZipEntry zipEntry = apkFile.getEntry(aszPathToCheck[nIndex]);
			// The CRC is read from the zip directory without extracting the entry. A missing entry
			// makes getEntry return null, the call throws, and the catch returns 0.
			nCRC = zipEntry.getCrc();

			apkFile.close();
		} catch (Exception e) {
			nCRC = 0;
		}
		return nCRC;
	}
}
