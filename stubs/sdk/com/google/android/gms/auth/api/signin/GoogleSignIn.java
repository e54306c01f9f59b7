// Stand-in for Google sign-in (not served here). No account service is reached: the device is
// signed out until a test's own call offers an account (setDeviceAccount, taken by silent sign-in)
// or the sign-in screen's result intent carries one under EXTRA_ACCOUNT.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn
{
    /** Extra of the sign-in screen's result: the id of the account the user picked. */
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    /** Status codes of the failures. */
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInAccount s_cDeviceAccount;
    static GoogleSignInAccount s_cSignedIn;

    public static void setDeviceAccount(GoogleSignInAccount cAccount)
    {
        s_cDeviceAccount = cAccount;
        s_cSignedIn = null;
    }

    public static GoogleSignInClient getClient(Context cContext, GoogleSignInOptions cOptions)
    {
        return new GoogleSignInClient(cContext);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context cContext)
    {
        return s_cSignedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent cData)
    {
        String strId = cData == null ? null : cData.getStringExtra(EXTRA_ACCOUNT);
        if (strId == null)
        {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        s_cSignedIn = new GoogleSignInAccount(strId);
        return Task.forResult(s_cSignedIn);
    }
}
