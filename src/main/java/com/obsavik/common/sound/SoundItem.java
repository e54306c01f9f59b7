/*
 * Queue entry for SoundThread: soundID is a SoundConstant.se index, not a pool ID, and stop marks
 * the loop's end.
 */
package com.obsavik.common.sound;

public class SoundItem
{
    public int soundID = 0;
    public float volume = 0.0f;
    public boolean stop = false;
    public SoundItem(int soundID, float volume)
    {
        this.soundID = soundID;
        this.volume = volume;
    }

    public SoundItem(boolean bStop)
    {
        this.stop = bStop;
    }
}
