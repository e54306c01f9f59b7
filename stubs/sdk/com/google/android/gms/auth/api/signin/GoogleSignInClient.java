// Stand-in for Google sign-in (not served here): see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient
{
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Task<GoogleSignInAccount> silentSignIn()
    {
        if (GoogleSignIn.s_cDeviceAccount == null)
        {
            return Task.forException(new ApiException(GoogleSignIn.SIGN_IN_REQUIRED));
        }
        GoogleSignIn.s_cSignedIn = GoogleSignIn.s_cDeviceAccount;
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
