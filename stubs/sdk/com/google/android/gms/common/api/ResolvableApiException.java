// Stand-in for Play services (not served here): a failure that the user could resolve through the
// given PendingIntent.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException
{
    private final PendingIntent m_cResolution;

    public ResolvableApiException(int nStatusCode, PendingIntent cResolution)
    {
        super(nStatusCode);
        m_cResolution = cResolution;
    }

    public PendingIntent getResolution()
    {
        return m_cResolution;
    }

    public void startResolutionForResult(Activity cActivity, int nRequestCode) throws IntentSender.SendIntentException
    {
        cActivity.startIntentSenderForResult(m_cResolution.getIntentSender(), nRequestCode, null, 0, 0, 0);
    }
}
