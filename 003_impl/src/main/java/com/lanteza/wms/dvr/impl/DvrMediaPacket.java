/*
 * Pairs a Smooth Streaming media packet with a timecode90 value that stays 0 until set.
 * DvrPacketConverter creates one for each single packet holder, copies in the holder's timecode90,
 * and later reads the wrapped packet back to size and assemble chunk bytes.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;

/**
 * internal class to facilitate the creation of DVR chunks for use with
 * Smooth-Streaming
 */
public class DvrMediaPacket
{
    SmoothStreamingMediaPacket smoothPacket;
    private long timecode90 = 0L;

    public DvrMediaPacket(SmoothStreamingMediaPacket smoothPacket)
    {
        this.smoothPacket = smoothPacket;
    }

    public long getTimecode90()
    {
        return timecode90;
    }

    public void setTimecode90(long timecode90)
    {
        this.timecode90 = timecode90;
    }

    public SmoothStreamingMediaPacket getSmoothMediaPacket()
    {
        return smoothPacket;
    }
}
