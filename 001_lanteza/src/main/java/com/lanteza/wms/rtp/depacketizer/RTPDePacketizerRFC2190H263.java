/*
 * Turns incoming RTP video packets into frames by grouping packets that share a timestamp into one
 * RTPPacket. When the timestamp changes, the previous group is written with its timecode converted
 * by the RTCP handler; the first group is never written. Each packet's payload header is read for
 * a few flags and a skip count. The remaining bytes, sometimes preceded by a two-byte zero
 * fragment, are appended only once RTCP sync is ready for the group's timecode. startup registers
 * this object as the RTCP timecode provider, and getAdjTimecode converts the last timecode seen.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTPSequence sequence = new RTPSequence();
    private RTPPacket packet = null;
    private byte[] pendingBuffer = null;
    private BitWriter bitWriter = null;
    private long lastSequence = -1;
    private int frameCount = 0;
    private int fragmentCount = 0;
    private H263Frame frame = null;
    private byte[] headerData = null;
    private byte[] frameData = null;
    private Object lock = new Object();
    /**
     * Updated on every RTP packet and read by getAdjTimecode.
     */
    private long lastTimecode = -1;
    private long lastSequenceNumber = -1;
    private boolean waitForFirstEnd = false;
    private int packetMode = 0;
    private boolean frameStarted = false;
    private int frameMode = 0;
    private byte[] extraData = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timestamp = new RolloverLong(32);
    private boolean codecConfigReceived = false;
    private long lastTimestamp = -1;
    private RTPPacket pendingPacket = null;
    /**
     * Cleared after the first timestamp change, so the first group is discarded instead of
     * written.
     */
    private boolean firstPacketOfFrame = true;
    private byte[] zeroPayload = null;
    
	/**
	 * Creates the frame packet lazily with frame type 2 and the given timecode; it stays current
	 * until the timestamp changes.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
	        packet = new RTPPacket();
	        packet.setType(9);
	        packet.setCodec(9);
	        packet.setFrameType(2);
	        packet.setTimecode(timecode);			
		}
		
		return packet;
	}
	
	@Override
	public void init(RTPContext context, RTPDePacketizerItem passedRTPDePacketizerItem)
	{
		super.init(context, passedRTPDePacketizerItem);
    	if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(3 * 21, ""));
    	
    	// Two zero bytes; init must run before handleRTPPacket, which inserts them when the
    	// header's S flag is set.
    	zeroPayload = new byte[2];
	}


	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;
		String sampleType = track.getSampleType();
		if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.endsWith("", 46 - 25)))
			return true;
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] rtcpPacket, int offset, int rtcpPacketLen)
	{
		if (debugLog)
		{
			int packetLen = Math.min(rtcpPacketLen, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(191 / 43, "") + track.getTrackId() + "" + rtcpPacketLen + Base64.endsWith("", 16 - 28) + DebugUtils.formatBytesShort(rtcpPacket, offset, packetLen) + "");
		}
		
		if (!checkRTCPSSRC(remoteAddr, track, rtcpPacket, offset, rtcpPacketLen))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddr, track, rtcpPacket, offset, rtcpPacketLen);
	}
	
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] rtpPacket, int offset, int rtpPacketLen)
	{
		if (debugLog)
		{
			int packetLen = Math.min(rtpPacketLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 61 - -54) + track.getTrackId() + "" + rtpPacketLen + Base64.endsWith("", 119 - 67) + DebugUtils.formatBytesShort(rtpPacket, offset, packetLen) + "");
		}
		
		if (!checkRTPSSRC(remoteAddr, track, rtpPacket, offset, rtpPacketLen))
			return;

		rtpPacketLen = removeRTPPadding(rtpPacket, offset, rtpPacketLen);

        sequence.handleRTPPacket(track, rtpPacket, offset, rtpPacketLen);
        
		long timecode = BufferUtils.byteArrayToLong(rtpPacket, offset + 4, 4);

		timestamp.set(timecode);
		
		int timescale = track.getTimescale();

    	setVideoCodecId(track, 9);
    	
		// From here on, timecode is the value from RolloverLong rather than the raw 32-bit field.
		timecode = timestamp.get();
		lastTimecode = timecode;
    	
		
		// A new timestamp means the previous group is complete: with timestamps 3000, 3000, 6000,
		// the 3000 group is written when the 6000 packet arrives, unless it was the first group.
		if (packet != null && packet.getTimecode() != timecode)
		{
			if (!firstPacketOfFrame)
				packet.write(track, rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale));
			else
				firstPacketOfFrame = false;
			
			packet = null;
		}
		
		packet = getOrCreatePacket(timecode);

        try
		{
            int rtpHeaderSize = skipRTPExtensions(rtpPacket, offset, rtpPacketLen, 12);
            
            int packetPos = 0;
            // In the first payload byte, bit 1 adds one more header byte, bit 2 sets sBit, and bit
            // 0 becomes the high bit of the skip count.
            boolean picture = (rtpPacket[offset + rtpHeaderSize + packetPos] >> 1 & 1) == 1;
            boolean sBit = (rtpPacket[offset + rtpHeaderSize + packetPos] >> 2 & 1) == 1;
            int pBit = rtpPacket[offset + rtpHeaderSize + packetPos] & 1;
            packetPos++;
            // The skip count combines pBit with the top five bits of the second byte; for example,
            // pBit 1 and a byte of 0x18 give 32 + 3 = 35 extra bytes skipped.
            int aBit = (pBit << 5) + (rtpPacket[offset + rtpHeaderSize + packetPos] >> 3 & 0x1F);
            int eBit = rtpPacket[offset + rtpHeaderSize + packetPos] & 7;
            packetPos++;
            if (picture)
            	packetPos++;
            
            if (packet != null)
            {
 	            // Before RTCP sync, nothing is appended and only the missing-RTCP warning check
 	            // runs.
 	            boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
	            if (!timeSyncReady)
	            {
	            	if (!timeSyncReady)
	            		checkRTCPMissingWarning();
	            }
	            else
                {
		         	if (aBit > 0)
		         		packetPos = packetPos + aBit;
		         	
	                if (sBit)
	                	packet.addFragment(new RTPPacketFragment(zeroPayload));

                    int payloadLen = rtpPacketLen - (rtpHeaderSize + packetPos);
                	// A negative length means the skipped headers ran past the packet end, so
                	// nothing is appended.
                	if (payloadLen >= 0)
	                	packet.addFragment(new RTPPacketFragment(rtpPacket, offset + rtpHeaderSize + packetPos, payloadLen));
                }
            }
		} 
        catch (Exception e)
        {
			// Errors such as reading past the buffer are logged, and the current group is kept.
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", -52 - -42) + e.toString());
		}

	}

	public void startup(RTPTrack track)
	{
        waitForFirstEnd = track.isWaitForFirstEnd();
    	rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}
    
	/**
	 * Returns -1 until a packet has arrived and the RTCP handler reports sync for its timecode.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}

}
