// Stand-in for Google sign-in (not served here): a signed-in account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount
{
    private final String m_strId;

    public GoogleSignInAccount(String strId)
    {
        m_strId = strId;
    }
}
