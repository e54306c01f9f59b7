/*
 * Sends HTTP POST requests through a Volley queue and hands each result to native code. OnCreate
 * must build the queue first; without it DoPost reports failure at once. Every outcome, success or
 * error, goes through SimpleHttpPostCallback. That method passes SimpleHttpPostCallbackNative to
 * the GL thread along with the caller's ulNodeID, so native code can match each reply to its
 * request.
 */
package com.obsavik.common.util;

import android.app.Activity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class HttpManager {
    private static RequestQueue m_cRequestQueue = null;

    public static void OnCreate(Activity cActivity)
    {
        m_cRequestQueue = Volley.newRequestQueue(cActivity.getApplicationContext());
    }

    public static void OnDestroy()
    {
        m_cRequestQueue = null;
    }

    /**
     * The native call is handed to Native.TryRunOnGLThread rather than made on Volley's delivery
     * thread.
     */
    private static void SimpleHttpPostCallback(final boolean bSuccess, final String szResult, final long ulNodeID)
    {
        Native.TryRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                SimpleHttpPostCallbackNative(bSuccess, szResult, ulNodeID);
            }
        });
    }
    public static void DoPost(final String szUrl, final String strParams, final long ulNodeID, final String strApiKey)
    {
        HLLog.d("[doSimpleHttpPost] url:" + szUrl + " params:" + strParams);
        if(null == m_cRequestQueue)
        {
            SimpleHttpPostCallback(false, null, ulNodeID);
            return;
        }

        StringRequest postRequest = new StringRequest(Request.Method.POST, szUrl,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        HLLog.d("[doSimpleHttpPost] response:"+response);
                        SimpleHttpPostCallback(true, response, ulNodeID);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        if(null != error)
                        {
                            HLLog.e(error.getLocalizedMessage());
                        }

                        // An error gives false with a null result, the same shape as the
                        // missing-queue case.
                        SimpleHttpPostCallback(false, null, ulNodeID);
                    }
                }
        )
        {
            @Override
            public byte[] getBody() {
                if(null == strParams)
                {
                    return null;
                }
                // The body is the params string as bytes in the platform default charset, labelled
                // JSON by the header below; a null string sends no body.
                return strParams.getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> cParams = new HashMap<String, String>();
                cParams.put("Content-Type", "application/json");

                // x-api-key is left out when strApiKey is null, while Content-Type is always JSON.
                if(null != strApiKey)
                {
                    cParams.put("x-api-key", strApiKey);
                }

                return cParams;
            }
        };

        // add returns at once; the listeners above fire later.
        m_cRequestQueue.add(postRequest);
    }

    public static native void SimpleHttpPostCallbackNative(boolean bSuccess, String szResult, long ulNodeID);
}
