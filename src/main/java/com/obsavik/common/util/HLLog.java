/*
 * Wraps android.util.Log so every message carries the calling thread's ID, as in "1234: msg",
 * under the tag "HLabs" unless a tag is given. isDebug gates all output, and each single-argument
 * overload forwards to its two-argument form.
 */
package com.obsavik.common.util;

import android.util.Log;

public class HLLog {
    private static final String TAG = "HLabs";
    /**
     * Nothing in this class changes it, so every level logs.
     */
    private static boolean isDebug = true;

    public static String gettid()
    {
        return Integer.toString(android.os.Process.myTid())+": ";
    }

    public static void e(String msg)
    {
        e(TAG, msg);
    }
    public static void e(String tag, String msg)
    {
        if (isDebug)
        {
            Log.e(tag, gettid()+msg);
        }
    }

    public static void d(String msg)
    {
        d(TAG, msg);
    }
    public static void d(String tag, String msg)
    {
        if (isDebug)
        {
            Log.d(tag, gettid()+msg);
        }
    }

    public static void v(String msg)
    {
        v(TAG, msg);
    }
    public static void v(String tag, String msg)
    {
        if (isDebug)
        {
            Log.v(tag, gettid()+msg);
        }
    }

    public static void w(String msg)
    {
        w(TAG, msg);
    }
    public static void w(String tag, String msg)
    {
        if (isDebug)
        {
            Log.w(tag, gettid()+msg);
        }
    }
}
