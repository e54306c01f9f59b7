/*
 * Hosts the game in a single landscape activity whose content is an OpenGL surface view. onCreate
 * attaches many static managers to this activity before creating the view, and onDestroy detaches
 * them and drops the view. Lifecycle callbacks, back presses, touches, deep-link extras and
 * activity results are forwarded to Native and to those managers. Native code reaches the GL
 * thread through runOnOpenglThread, which stops accepting work once SetShutdown has been called.
 */
package com.obsavik.magic;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.MobileAds;
import com.obsavik.common.account.FacebookMgr;
import com.obsavik.common.ads.interstitials.AdmobInterstitialMgr;
import com.obsavik.common.ads.nativeads.AdmobNativeMgr;
import com.obsavik.common.ads.rewarded.AdcolonyRewardedMgr;
import com.obsavik.common.ads.rewarded.AdmobRewardedMgr;
import com.obsavik.common.analytics.FireBaseAnalyticsMgr;
import com.obsavik.common.aws.AmazonManager;
import com.obsavik.common.font.FontManager;
import com.obsavik.common.gms.GooglePlayManager;
import com.obsavik.common.iap.IapManager;
import com.obsavik.common.render.MainGLSurfaceView;
import com.obsavik.common.resource.ResourceManager;
import com.obsavik.common.sound.SoundManager;
import com.obsavik.common.util.GameSystem;
import com.obsavik.common.util.HLLog;
import com.obsavik.common.util.HttpManager;
import com.obsavik.common.util.Native;
import com.obsavik.common.util.TextInput;
import com.kidoz.mediation.admob.adapters.KidozManager;

public class MainActivity extends Activity
{
    static
    {
        // Loaded when the class initialises, so native methods are bound before onCreate calls
        // into Native.
        System.loadLibrary("native-lib");
    }

    private MainGLSurfaceView 	m_cGLView = null;
    /**
     * Exposed through HasStarted, so other code can tell whether the activity is currently
     * visible.
     */
    private boolean				m_bStarted = false;//set between onStart and onStop
    private boolean				m_bShutdown = false; //shutdown state

    public boolean HasStarted()
    {
    	return m_bStarted;
    }

    public void SetShutdown()
    {
    	m_bShutdown = true;
    }

    public MainGLSurfaceView GetView()
    {
    	return m_cGLView;
    }

	/**
	 * queueEvent runs the runnable on the surface view's render thread; the runnable is dropped
	 * after shutdown and before the view exists or after it has been released.
	 */
	public void runOnOpenglThread(Runnable r)
    {
		if (m_bShutdown)
		{
			HLLog.d("shutdown already, skipping native event");
			return;
		}

        if (m_cGLView != null)
        {
            m_cGLView.queueEvent(r);
        }
    }

    public void SetImmersiveMode()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // STICKY hides the navigation and status bars again after a user swipe; the LAYOUT
                // flags let the GL view extend under them.
                int immersiveFlag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                m_cGLView.setSystemUiVisibility(immersiveFlag);
            }
        } catch (Exception e)
        {
            HLLog.e("error setting immersive mode:" + e.getMessage());
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        HLLog.d("OnCreate");

		super.onCreate(savedInstanceState);

        // disable automatic facebook app event logging
        FacebookSdk.setAutoLogAppEventsEnabled(false);

        KidozManager.setKidozPublisherId("YOUR_KIDOZ_PUBLISHER_ID");
        KidozManager.setKidozPublisherToken("YOUR_KIDOZ_PUBLISHER_TOKEN");

        // Admob initialize
        MobileAds.initialize(this, Native.GetAdmobAppID());
        // Managers get the activity before the GL view is created, presumably so that native code
        // started by the view can reach them.
        GameSystem.SetActivity(this);
        Native.SetActivity(this);
        FontManager.SetActivity(this);
        ResourceManager.SetActivity(this);
        TextInput.OnCreate(this);
        FacebookMgr.Initialize(this);
        HttpManager.OnCreate(this);
        AmazonManager.Initialize(this);
        AdmobNativeMgr.OnCreate(this);
        AdmobInterstitialMgr.SetActivity(this);
        AdmobRewardedMgr.OnCreate(this);
        AdcolonyRewardedMgr.SetActivity(this);
        SoundManager.Initialize(this);
        IapManager.GetInstance().Init();
        // Must run before onResume, because ClearAllNotification does nothing while no activity
        // has been stored.
        HLNotificationsManager.Initialise(this);
        GooglePlayManager.init(this);
        FireBaseAnalyticsMgr.Initialise(this);
		m_cGLView = new MainGLSurfaceView(this);
		setContentView(m_cGLView);
        // Called only after m_cGLView is assigned, since it sets flags on that view.
        SetImmersiveMode();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
	        // USER_LANDSCAPE allows either landscape direction according to the user's rotation
	        // setting, while plain LANDSCAPE fixes a single direction.
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
		}
		else
		{
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // SHORT_EDGES lets the window draw into a display cutout, which in landscape lies on a
            // short edge.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            this.getWindow().setAttributes(lp);
		}
	}

	@Override
	protected void onStart()
	{
        HLLog.d("onStart");

		super.onStart();
		m_bStarted = true;

		if (m_cGLView != null)
		{
			// The GL view resumes and pauses with visibility (onStart and onStop), not with
			// onResume and onPause.
			m_cGLView.onResume();
            // Replaces the immersive flags; onWindowFocusChanged reapplies them when the window
            // regains focus.
            m_cGLView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}

        Native.OnStart();
	}

	@Override
	protected void onResume()
	{
        HLLog.d("onResume");

		super.onResume();
        Native.OnResume();
        AdmobRewardedMgr.OnResume(this);
        SoundManager.OnResumeApp();
        IapManager.GetInstance().OnAppResume();
        // Coming to the foreground cancels every scheduled notification alarm and clears those
        // already shown.
        HLNotificationsManager.ClearAllNotification();
        GooglePlayManager.signInSilently();
	}

	@Override
	protected void onPause()
	{
        HLLog.d("onPause");

		super.onPause();
        Native.OnPause();
        AdmobRewardedMgr.OnPause(this);
        SoundManager.OnPauseApp();
	}

	@Override
	protected void onStop()
	{
        HLLog.d("onStop");

		super.onStop();
		m_bStarted = false;
        Native.OnStop();

		if (m_cGLView != null)
		{
			m_cGLView.onPause();
		}
	}
	
	@Override
	protected void onDestroy()
	{
        HLLog.d("onDestroy");
        // Detaches managers so that they no longer hold this destroyed activity.
        AdcolonyRewardedMgr.SetActivity(null);
        AdmobRewardedMgr.OnDestroy(this);
        AdmobInterstitialMgr.SetActivity(null);
        AdmobNativeMgr.OnDestroy();
        AmazonManager.Release();
        HttpManager.OnDestroy();
        FacebookMgr.Release();
        SoundManager.Release();
        TextInput.OnDestroy(this);
        ResourceManager.SetActivity(null);
        FontManager.SetActivity(null);
        Native.SetActivity(null);
        GameSystem.SetActivity(null);
        IapManager.GetInstance().OnAppDestroy();

        // With the view released, runOnOpenglThread and onWindowFocusChanged skip their view work.
        m_cGLView = null;
        
		super.onDestroy();
	}
	
    @Override
    public void onNewIntent(Intent intent)
    {
        HLLog.d("onNewIntent");

        if(intent != null)
        {
	        String szHostText = intent.getStringExtra(RedirectActivity.KEY_HOST);
	        String szActionText = intent.getStringExtra(RedirectActivity.KEY_ACTION);
	        String szQueryText = intent.getStringExtra(RedirectActivity.KEY_QUERY);

	        // Reached when RedirectActivity brings an existing instance forward; the values go to
	        // native code if at least one is non-null.
	        if((szHostText != null) || (szActionText != null) || (szQueryText != null))
	        {
                Native.OnNewIntent(szHostText, szActionText, szQueryText);
	        }
        }
    }
	
	// -------------------------------------------------------------------------
	// onWindowFocusChanged
	// -------------------------------------------------------------------------
	@Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (m_cGLView != null && hasFocus)
        {
            SetImmersiveMode();
        }
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bIsProcessed = false;

	    switch (keyCode)
	    {
	        case KeyEvent.KEYCODE_BACK:
	        	// Back is always consumed, and native code decides what it does.
	        	Native.OnBackPressed();
	        	bIsProcessed = true;
	            break;
	        default:
	        	bIsProcessed =  super.onKeyDown(keyCode, event);
	        	break;
	    }

	    return bIsProcessed;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		int iAction = event.getActionMasked();

		switch (iAction)
		{
		// Down, up and cancel events carry only the pointer at the action index; its pointer id is
		// sent, as for moves.
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
		{
            int         iActionIndex = event.getActionIndex();
            // Index and pointer id differ: the index is the position in this event, the id follows
            // one finger across events.
            Native.SendTouchEvents(iAction, event.getPointerId(iActionIndex), event.getX(iActionIndex), event.getY(iActionIndex));
			break;
		}
		case MotionEvent.ACTION_MOVE:
		{
            // One move event carries every active pointer, so two fingers give two calls with the
            // same action.
            int         iPointerCount = event.getPointerCount();

            for (int i = 0; iPointerCount > i; ++i)
            {
                Native.SendTouchEvents(iAction, event.getPointerId(i), event.getX(i), event.getY(i));
            }
			break;
		}
		}

		// Every touch is reported as handled, including action types that are not forwarded.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

        try
        {
            // Handlers are tried in order, and the first one that claims the request code ends the
            // chain.
            if (GooglePlayManager.onActivityResult(requestCode, resultCode, data))
            {
                return ;
            }

            if (GameSystem.OnActivityResult(requestCode, resultCode, data))
            {
                return ;
            }

            if (FacebookMgr.OnActivityResult(requestCode, resultCode, data))
            {
                return ;
            }
        } catch (Exception e)
        {
            HLLog.e("onActivityResult e:" + e.getMessage());
        }
    }
}
