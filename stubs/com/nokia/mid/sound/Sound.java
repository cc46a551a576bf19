/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's speaker is not
 * rebuilt: a tone counts as playing (state 0) from play() until its duration has passed, a sound
 * made from data ends at once, and stop() or the end give state 1 (stopped).
 */
package com.nokia.mid.sound;

public class Sound
{
    private final long duration;
    private long endTime;

    public Sound(int freq, long duration)
    {
        this.duration = duration;
    }

    public Sound(byte[] data, int type)
    {
        this.duration = 0;
    }

    public void play(int loop)
    {
        this.endTime = System.currentTimeMillis() + this.duration;
    }

    public void stop()
    {
        this.endTime = 0;
    }

    public int getState()
    {
        return System.currentTimeMillis() < this.endTime ? 0 : 1;
    }
}
