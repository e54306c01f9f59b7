// Stand-in for Google sign-in (not served here): the options are not read.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions
{
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder
    {
        public Builder(GoogleSignInOptions cOptions)
        {
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions();
        }
    }
}
