/*
 * Initialize must run first: it builds the request queue and reads the base address.
 * TryPingPaymentServer and TryVerifyPayment both go through Send, which appends a fixed path to
 * that address and queues an uncached request. A success reaches the listener as 200 with the
 * body. A failure reaches it as the reply's status, or 503 when there was no reply, with a null
 * body. Until Initialize, and after Release, Send makes no request and posts 503 to the main
 * looper, so a caller gets exactly one answer in every case.
 */
package com.obsavik.common.aws;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.obsavik.common.util.HLLog;
import com.obsavik.magic.R;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Talks to the game's payment server through Volley: a ping before a purchase starts, and the
 * verification of each purchase. The server's address is the payment_server_url setting. Every
 * answer reaches the listener on the main thread with the HTTP status and the body.
 */
public class AmazonManager
{
    /**
     * errorCode is an HTTP status; strResult is non-null only together with 200.
     */
    public interface IPaymentVerifierListener
    {
        void OnResponse(int errorCode, String strResult);
    }

    /**
     * Null before Initialize and after Release; Send reads null as "no server" and answers 503.
     */
    private static RequestQueue s_cRequestQueue = null;
    /**
     * Paths are appended with no separator, so for "ping" to be its own segment this value must
     * end in '/'.
     */
    private static String s_strServerUrl = null;

    public static void Initialize(Activity cActivity)
    {
        // Built from the application context, so the queue does not keep the activity alive after
        // it is destroyed.
        s_cRequestQueue = Volley.newRequestQueue(cActivity.getApplicationContext());
        s_strServerUrl = cActivity.getString(R.string.payment_server_url);
    }

    /**
     * Later requests fail at once with a non-200 code, as an unreachable server would.
     */
    public static void Release()
    {
        // The address is kept, so a later Initialize restores the full state.
        s_cRequestQueue = null;
    }

    public static void TryPingPaymentServer(IPaymentVerifierListener cListener)
    {
        Send(Request.Method.GET, "ping", null, cListener);
    }

    public static void TryVerifyPayment(String strOriginalJson, String strSignature, boolean bIsSubscription, IPaymentVerifierListener cListener)
    {
        // If building the JSON throws, strBody stays null. The POST is still sent with an empty
        // body, and the listener still gets the server's answer.
        String strBody = null;
        try
        {
            JSONObject cBody = new JSONObject();
            cBody.put("receipt", strOriginalJson);
            cBody.put("signature", strSignature);
            cBody.put("subscription", bIsSubscription);
            strBody = cBody.toString();
        }
        catch (Exception e)
        {
            HLLog.e("TryVerifyPayment e:" + e.getMessage());
        }
        Send(Request.Method.POST, "verify", strBody, cListener);
    }

    private static void Send(int nMethod, String strPath, final String strBody, final IPaymentVerifierListener cListener)
    {
        if (s_cRequestQueue == null)
        {
            // Posted rather than called directly, so the listener always runs later on the main
            // thread, as Volley's own callbacks do.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cListener.OnResponse(HttpURLConnection.HTTP_UNAVAILABLE, null);
                }
            });
            return;
        }

        StringRequest cRequest = new StringRequest(nMethod, s_strServerUrl + strPath,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        cListener.OnResponse(HttpURLConnection.HTTP_OK, response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // No response at all (refused, timed out) counts as the server being unavailable.
                        int nCode = HttpURLConnection.HTTP_UNAVAILABLE;
                        // networkResponse is null when no HTTP reply arrived. For example, a 500
                        // reply gives 500, and a timeout gives 503.
                        if (error != null && error.networkResponse != null)
                        {
                            nCode = error.networkResponse.statusCode;
                        }
                        HLLog.e("payment server " + strPath + " failed: " + nCode);
                        cListener.OnResponse(nCode, null);
                    }
                }
        )
        {
            @Override
            public byte[] getBody()
            {
                // A null body, as for the ping, sends none. The bytes use the platform default
                // charset.
                return strBody == null ? null : strBody.getBytes();
            }

            @Override
            public String getBodyContentType()
            {
                return "application/json";
            }
        };
        // Not cached, so each ping or verification reaches the server instead of being answered
        // from an earlier reply.
        cRequest.setShouldCache(false);
        s_cRequestQueue.add(cRequest);
    }
}
