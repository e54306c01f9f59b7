// Stand-in for Play services (not served here): a failed call with its status code.
package com.google.android.gms.common.api;

public class ApiException extends Exception
{
    public ApiException(int nStatusCode)
    {
        super(nStatusCode + ": ");
    }
}
