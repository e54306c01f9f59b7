// Stand-in for Play services ads (not served here): the load-failure callback AdmobNativeMgr overrides.
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdFailedToLoad(int nErrorCode)
    {
    }
}
