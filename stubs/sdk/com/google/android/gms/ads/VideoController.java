// Stand-in for Play services ads (not served here): holds the lifecycle callbacks; the stand-in ads
// carry no video, so none is ever called.
package com.google.android.gms.ads;

public class VideoController
{
    private VideoLifecycleCallbacks m_cCallbacks;

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks cCallbacks)
    {
        m_cCallbacks = cCallbacks;
    }

    public abstract static class VideoLifecycleCallbacks
    {
        public void onVideoEnd()
        {
        }
    }
}
