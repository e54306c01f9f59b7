// Stand-in for Play services (not served here): a failed call with its status code.
package com.google.android.gms.common.api;

public class ApiException extends Exception
{
    private final int m_nStatusCode;

    public ApiException(int nStatusCode)
    {
        super(nStatusCode + ": ");
        m_nStatusCode = nStatusCode;
    }

    public int getStatusCode()
    {
        return m_nStatusCode;
    }
}
