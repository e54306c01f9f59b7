// Stand-in for Google sign-in (not served here): see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient
{
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context m_cContext;

    GoogleSignInClient(Context cContext)
    {
        m_cContext = cContext;
    }

    /** Without a device account the failure can be resolved through the sign-in screen. */
    public Task<GoogleSignInAccount> silentSignIn()
    {
        if (GoogleSignIn.s_cDeviceAccount == null)
        {
            PendingIntent cScreen = PendingIntent.getActivity(m_cContext, 0, getSignInIntent(), PendingIntent.FLAG_IMMUTABLE);
            return Task.forException(new ResolvableApiException(GoogleSignIn.SIGN_IN_REQUIRED, cScreen));
        }
        GoogleSignIn.s_cSignedIn = GoogleSignIn.s_cDeviceAccount;
        // The task is already complete when it is returned, while in Play services silent sign-in
        // may finish later.
        return Task.forResult(GoogleSignIn.s_cSignedIn);
    }

    public Intent getSignInIntent()
    {
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<Void> signOut()
    {
        GoogleSignIn.s_cSignedIn = null;
        return Task.forResult(null);
    }
}
