/*
 * Owns the SoundPool for effects and plays them on its own thread. Each se index has a slot in
 * m_anSoundIDs (a pool ID or UNUSED_SOUND_ID) and in m_anSoundState. A slot goes from UNLOADED to
 * LOADING on LoadSE, from LOADING to LOADED in the load-complete callback, and from LOADED to
 * UNLOADED on UnloadSE; an unload asked for mid-load is parked as NEED_TO_UNLOAD. tryPlaySE only
 * queues LOADED indices, and run plays queued items until a stop item arrives, then releases
 * everything through UnloadAndRelease.
 */
package com.obsavik.common.sound;

import android.app.Activity;
import android.media.SoundPool;

import com.obsavik.common.util.HLLog;
import com.obsavik.common.util.Native;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SoundThread extends Thread
{

    private static final int SOUND_STATE_UNLOADED = 0;
    private static final int SOUND_STATE_LOADING = 1;
    private static final int SOUND_STATE_LOADED = 2;
    private static final int SOUND_STATE_NEED_TO_UNLOAD = 3;

    /**
     * Marks a slot with no pool ID; UnloadAndRelease only unloads slots holding some other value.
     */
    private static final int UNUSED_SOUND_ID = Integer.MAX_VALUE;
    //Cache
    private int[] m_anSoundIDs = new int[SoundConstant.se.length];
    private int[] m_anSoundState = new int[SoundConstant.se.length];
    private SoundPool m_cSoundPool = null;
    private BlockingQueue<SoundItem> m_cSounds = new LinkedBlockingQueue<SoundItem>();
    private boolean m_bStop = false;

    public SoundThread(SoundPool cSoundPool)
    {
        m_cSoundPool = cSoundPool;
        m_cSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
            {
                if (null == m_anSoundIDs
                        || null == m_anSoundState)
                {
                    return;
                }

                // Finds the slot by scanning for the reported sampleId; for example, if slot 7
                // holds ID 3, sampleId 3 updates slot 7.
                for (int nIndex = 0; SoundConstant.se.length > nIndex; nIndex++)
                {
                    if (m_anSoundIDs[nIndex] != sampleId)
                    {
                        continue;
                    }

                    if (SOUND_STATE_NEED_TO_UNLOAD == m_anSoundState[nIndex])
                    {
                        // loading is asynchronous; an unload requested while loading
                        // is carried out once the load has completed
                        m_anSoundState[nIndex] = SOUND_STATE_LOADED;
                        // The state is set to LOADED first so UnloadSE takes its LOADED branch and
                        // really unloads.
                        UnloadSE(nIndex);
                    }
                    else
                    {
                        m_anSoundState[nIndex] = SOUND_STATE_LOADED;
                    }
                }
            }
        });

        if (null != m_anSoundIDs)
        {
            // Every slot starts empty, so the first LoadSE of each index goes through the load
            // branch.
            for (int i = 0; SoundConstant.se.length > i; i++)
            {
                m_anSoundIDs[i] = UNUSED_SOUND_ID;
            }
        }

        if (null != m_anSoundState)
        {
            for (int i = 0; SoundConstant.se.length > i; i++)
            {
                m_anSoundState[i] = SOUND_STATE_UNLOADED;
            }
        }
    }

    public void LoadSE(int nIndex)
    {
        final Activity cMainActivity = Native.GetMainActivity();
        if (null == cMainActivity
                || null == m_cSoundPool
                || null == m_anSoundIDs
                || null == m_anSoundState)
        {
            return;
        }
        if (SoundConstant.se.length <= nIndex)
        {
            return;
        }

        // Returning here keeps a second LoadSE from loading the same file twice.
        if (m_anSoundState[nIndex] == SOUND_STATE_LOADED || m_anSoundState[nIndex] == SOUND_STATE_LOADING)
        {
            // already loaded or loading
            return;
        }

        // For NEED_TO_UNLOAD no new load starts; the state below goes back to LOADING, which drops
        // the pending unload and lets the running load finish as LOADED.
        if (m_anSoundState[nIndex] == SOUND_STATE_UNLOADED)
        {
            try
            {
                m_anSoundIDs[nIndex] = m_cSoundPool.load(cMainActivity, SoundConstant.se[nIndex], 1);

            } catch (Exception e)
            {
                HLLog.d("Error loading:" + e.getLocalizedMessage());
            }
        }
        m_anSoundState[nIndex] = SOUND_STATE_LOADING;
    }

    public void UnloadSE(int nIndex)
    {
        Activity cMainActivity = Native.GetMainActivity();
        if (null == cMainActivity
                || null == m_cSoundPool
                || null == m_anSoundIDs
                || null == m_anSoundState)
        {
            return;
        }
        if (SoundConstant.se.length <= nIndex)
        {
            return;
        }
        switch (m_anSoundState[nIndex]) {
            case SOUND_STATE_UNLOADED:
                // nothing loaded
                break;
            // The pool ID is not usable until the load completes, so the unload is deferred to
            // onLoadComplete.
            case SOUND_STATE_LOADING:
                m_anSoundState[nIndex] = SOUND_STATE_NEED_TO_UNLOAD;
                break;
            case SOUND_STATE_LOADED:
                try
                {
                    m_cSoundPool.unload(m_anSoundIDs[nIndex]);
                    m_anSoundState[nIndex] = SOUND_STATE_UNLOADED;
                    m_anSoundIDs[nIndex] = UNUSED_SOUND_ID;
                } catch (Exception e)
                {
                    HLLog.e("Error unloading SE :" + e.getLocalizedMessage());
                }
                break;
            case SOUND_STATE_NEED_TO_UNLOAD:
                // do nothing
                break;
        }
    }

    public void tryPlaySE(int nIndex, float fVolume)
    {
        if (null == m_anSoundIDs
                || null == m_anSoundState)
        {
            return;
        }
        if (SoundConstant.se.length <= nIndex)
        {
            return;
        }
        // Effects not yet LOADED are dropped rather than queued, so callers must CacheSE an index
        // and wait for its asynchronous load before playing it.
        if (SOUND_STATE_LOADED != m_anSoundState[nIndex])
        {
            return;
        }

        try
        {
            // This queue has no set capacity, so put returns at once; the play itself happens in
            // the run loop.
            m_cSounds.put(new SoundItem(nIndex, fVolume));
        } catch (Exception e)
        {
            HLLog.e("Error tryPlaySE :" + e.getLocalizedMessage());
        }
    }

    public void UnloadAndRelease()
    {
        if (null == m_anSoundIDs)
        {
            return;
        }

        if (null == m_cSoundPool)
        {
            return;
        }

        // Also makes the run loop stop after its current item.
        m_bStop = true;
        for (int i = 0, size = SoundConstant.se.length; size > i; i++)
        {
            if (null != m_anSoundIDs && UNUSED_SOUND_ID != m_anSoundIDs[i])
            {
                m_cSoundPool.unload(m_anSoundIDs[i]);
                m_anSoundIDs[i] = UNUSED_SOUND_ID;
            }

            if (null != m_anSoundState)
            {
                m_anSoundState[i] = SOUND_STATE_UNLOADED;
            }
        }
        m_cSoundPool.release();
        m_cSoundPool = null;
        // Wakes the play loop if it waits on the queue; it then finds the pool gone and ends.
        m_cSounds.offer(new SoundItem(true));
        m_cSounds = null;
    }

    @Override
    public void run()
    {
        try
        {
            while (!m_bStop)
            {
                // Blocks until an item arrives; a stop marker ends the loop before any play.
                SoundItem cItem = m_cSounds.take();
                if (cItem.stop)
                {
                    m_bStop = true;
                    break;
                }
                // soundID is the se index and is turned into a pool ID here; both channels get the
                // item's volume, with priority 0, no loop and rate 1.
                m_cSoundPool.play(m_anSoundIDs[cItem.soundID], cItem.volume, cItem.volume, 0, 0, 1);
            }
            // Frees the pool and cache once the loop ends on a stop item or m_bStop.
            UnloadAndRelease();
        } catch (Exception e)
        {
            HLLog.d("Error:" + e.getMessage());
        }
    }
}
