/*
 * Receives deep-link launches, turns the VIEW intent's URI into host, action and query strings,
 * and passes them to MainActivity as extras before finishing itself at once. MainActivity is
 * started with CLEAR_TOP and SINGLE_TOP, so a running instance is reused and gets the values in
 * onNewIntent. URIs whose host is "action" take the action from the last path segment; any other
 * URI takes the host from the last path segment and the action from an "action" query parameter.
 * In both cases an "otp" parameter becomes an "otp=<value>" query string.
 */
package com.obsavik.magic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obsavik.common.util.HLLog;

public class RedirectActivity extends Activity
{
    static
    {
        // Loaded here too, because this activity can be the first entry point of the process.
        System.loadLibrary("native-lib");
    }

	public static final String KEY_HOST = "redirect_host";
    public static final String KEY_ACTION = "redirect_action";
    public static final String KEY_QUERY = "redirect_query";
    
    String mHost = null;
    String mAction = null;
    String mQuery = null;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
        HLLog.d("RedirectActivity.onCreate");
        
		super.onCreate(savedInstanceState);

	    parseUrlSchemeIfExists();

        try
        {
            Intent intentClass = new Intent(this,Class.forName("com.obsavik.magic.MainActivity"));
            // CLEAR_TOP with SINGLE_TOP removes activities above an existing MainActivity and
            // reuses that instance.
            intentClass.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
            if(intentClass.resolveActivity(getPackageManager()) != null)
            {
                intentClass.putExtra(KEY_HOST, mHost);
                intentClass.putExtra(KEY_ACTION, mAction);
                intentClass.putExtra(KEY_QUERY, mQuery);
                startActivity(intentClass);
            }
        }
        catch(ClassNotFoundException e)
        {
            HLLog.e("MainActivity class not found");
        }

	    // Always finishes, even when MainActivity could not be started, so this activity never
	    // stays on screen.
	    finish();
	}
    
    // reads host, action and otp query from a VIEW intent's URI
    public void parseUrlSchemeIfExists()
    {
        try
        {
            // Reset first, so that an exception, or a launch that is not a VIEW intent, leaves
            // every field not yet assigned as an empty string.
            mHost = "";
            mAction = "";
            mQuery = "";
            
            Intent intent = getIntent();
            if(Intent.ACTION_VIEW.equals(intent.getAction()))
            {
                Uri cUrlScheme = intent.getData();
                
                if((cUrlScheme.getHost().compareTo("action") == 0))
                {
                    mHost = cUrlScheme.getHost();
                    
                    String[] paths = cUrlScheme.getPath().split("/");
                    if(paths.length > 0)
                    {
                        // For host "action" with path "/a/b" the split gives "", "a", "b", so the
                        // action is "b".
                        mAction = paths[paths.length - 1];
                    }
                    else
                    {
                        // A path of only "/" splits into an empty array, since split drops
                        // trailing empty strings.
                        mAction = null;
                    }
    
                    mQuery = cUrlScheme.getQueryParameter("otp");
                    if (mQuery != null)
                    {
                        // For query otp=42 the forwarded query is "otp=42"; a missing otp stays
                        // null here, unlike the empty string in the other branch.
                        mQuery = "otp=" + mQuery;
                    }
                }
                else
                {
                    String[] paths = cUrlScheme.getPath().split("/");
                    
                    String otp = cUrlScheme.getQueryParameter("otp");
                    String action = cUrlScheme.getQueryParameter("action");
                    
                    if (otp == null)
                    {
                        otp = "";
                    }
                    else
                    {
                        otp = "otp=" + otp;
                    }
                    
                    if(action == null)
                    {
                        action = "";
                    }
    
                    // For other URIs the last path segment becomes the host; a path of only "/"
                    // splits into an empty array and leaves the host empty.
                    mHost = (paths.length > 0) ? paths[paths.length - 1] : "";
                    mAction = action;
                    mQuery = otp;
                }
            }
            else
            {
                HLLog.e("no URL scheme:" + intent.getAction());
            }
        }
        catch (Exception e)
        {
            HLLog.e("SetURLSchemeIfExists err:" + e.getLocalizedMessage());
        }
    }
}
