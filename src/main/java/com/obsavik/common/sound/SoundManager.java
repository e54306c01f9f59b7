/*
 * Static front end for game audio. Background music runs through one MediaPlayer created per
 * track, while effects go through a SoundThread that owns a SoundPool. Initialize must run first,
 * otherwise the effect calls return without doing anything. PlayBGM releases any previous player
 * before creating the next. m_bIsBGMPaused remembers a pause asked for by the game, so resuming
 * the app does not restart music the game had paused.
 */
package com.obsavik.common.sound;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import com.obsavik.common.util.HLLog;
import com.obsavik.common.util.Native;

public class SoundManager {

    private static MediaPlayer m_cBGMPlayer = null;
    private static SoundThread m_cSEThread = null;
    /**
     * Set by PauseBGM and read by OnResumeApp; it outlives the player, since StopBGM does not
     * clear it.
     */
    private static boolean m_bIsBGMPaused = false;

    @SuppressLint("NewApi")
    private static SoundPool CreateSoundPool()
    {
        // Both branches allow up to 10 effects at once; the older constructor also routes them to
        // the music stream, matching the volume-key stream set in Initialize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return new SoundPool.Builder()
                    .setMaxStreams(10)
                    .build();
        }
        else
        {
            return new SoundPool(10, AudioManager.STREAM_MUSIC, 1);
        }
    }

    public static void Initialize(Activity cMainActivity)
    {
        try
        {
            // Hardware volume keys then adjust the music stream while this activity is in front.
            cMainActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            final SoundPool cSoundPool = CreateSoundPool();
            if(null == cSoundPool)
            {
                return;
            }

            m_cSEThread = new SoundThread(cSoundPool);
            m_cSEThread.start();
        }
        catch(Exception e)
        {

        }
    }

    public static void CacheSE(int nIndex)
    {
        if(null == m_cSEThread)
        {
            return;
        }
        m_cSEThread.LoadSE(nIndex);
    }

    public static void UnCacheSE(int nIndex)
    {
        if(null == m_cSEThread)
        {
            return;
        }
        m_cSEThread.UnloadSE(nIndex);
    }

    public static void PlaySE(int nIndex, float fVolume)
    {
        if(null == m_cSEThread)
        {
            return;
        }

        m_cSEThread.tryPlaySE(nIndex, fVolume);
    }

    public static void PlayBGM(int nIndex, boolean bLoop, float fVolume)
    {
        // Only the upper bound is checked: with two tracks, index 2 returns here and index 1 plays
        // bgm_1.
        if (SoundConstant.bgm.length <= nIndex)
        {
            return;
        }

        final Activity cMainActivity = Native.GetMainActivity();
        if(null == cMainActivity)
        {
            return;
        }

        // Releasing the old player first keeps at most one track alive; if create fails below, no
        // music plays.
        StopBGM();

        try
        {
            m_cBGMPlayer = MediaPlayer.create(cMainActivity, SoundConstant.bgm[nIndex]);
            if(null != m_cBGMPlayer)
            {
                m_cBGMPlayer.setVolume(fVolume, fVolume);
                m_cBGMPlayer.setLooping(bLoop);
                m_cBGMPlayer.start();
            }
        }
        catch(Exception e)
        {
            HLLog.e(e.toString());
        }
    }

    public static void StopBGM()
    {
        if(null != m_cBGMPlayer)
        {
            m_cBGMPlayer.release();
            m_cBGMPlayer = null;
        }
    }

    public static void OnPauseApp()
    {
        try
        {
            if(IsBGMPlaying())
            {
                m_cBGMPlayer.pause();
            }
        }
        catch(Exception e)
        {
        }
    }

    public static void OnResumeApp()
    {
        try
        {
            // Music paused by the game through PauseBGM(true) stays paused when the app comes
            // back.
            if(false == m_bIsBGMPaused)
            {
                m_cBGMPlayer.start();
            }
        }
        catch(Exception e)
        {
        }
    }

    public static void PauseBGM(boolean bPause)
    {
        m_bIsBGMPaused = bPause;
        if(null != m_cBGMPlayer)
        {
            // Acts only on a mismatch: pause when playing and asked to pause, start when stopped
            // and asked to play.
            if(m_cBGMPlayer.isPlaying())
            {
                if(bPause)
                {
                    m_cBGMPlayer.pause();
                }
            }
            else
            {
                if(false == bPause)
                {
                    m_cBGMPlayer.start();
                }
            }
        }
    }

    public static void Release()
    {
        if(null != m_cSEThread)
        {
            m_cSEThread.UnloadAndRelease();
        }

        StopBGM();
    }

    public static void SetBGMVolume(float fVolume)
    {
        if(null == m_cBGMPlayer)
        {
            return;
        }
        m_cBGMPlayer.setVolume(fVolume, fVolume);
    }

    private static boolean IsBGMPlaying()
    {
        return null != m_cBGMPlayer && m_cBGMPlayer.isPlaying();
    }

}
