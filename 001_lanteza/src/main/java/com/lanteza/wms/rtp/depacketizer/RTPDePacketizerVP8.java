/*
 * Reassembles video frames from RTP packets. Each accepted packet has its payload descriptor
 * skipped and its remaining bytes appended as a fragment to a pending packet. The packet carrying
 * the RTP marker bit completes the frame, which goes to the base class's sendPacket. A
 * sequence-continuity check shares its state fields with the resync logic: a forward gap, or more
 * than 30 out-of-sequence packets since the last accepted one, discards the pending frame and
 * drops packets until the next marker bit. A single late packet is simply ignored. syncTimecode,
 * updated on each accepted packet, is the value getAdjTimecode converts.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTPSequence sequence = new RTPSequence();
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;

	/**
	 * Frame under assembly; it is null between frames and is created by ensurePacket on the first
	 * payload-carrying packet of a frame.
	 */
	private RTPPacket packet = null;

	private byte[] codecConfig = null;
    private byte[] codecConfigCopy = null;

	private Object lock = new Object();

	/**
	 * RTP timestamp of the last accepted packet, or of the marker packet that ended a resync; -1
	 * until either happens.
	 */
	private long syncTimecode = -1;
	/**
	 * Sequence value of the last accepted packet; while it is -1 the continuity check is skipped.
	 */
	private long lastSequence = -1;
	/**
	 * While true, every RTP packet is dropped; only a packet with the marker bit clears it.
	 */
	private boolean waitingForSync = false;
	
	/**
	 * Number of packets dropped in the current resync, used only in debug logs.
	 */
	private int resyncCount = 0;
	private boolean pendingFlag = false;
	private int unusedCounter = 0;
	private byte[] unusedBuffer = null;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timestamp = new RolloverLong(32);
    private boolean unusedFlag = false;
    private long unusedTimecode = -1;
    private long unusedSequence = -1;
    private RTPPacket unusedPacket = null;
    /**
     * Out-of-sequence packets seen since the last in-order packet; reset to 0 whenever a packet is
     * accepted.
     */
    private int outOfOrderCount = 0;

    private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

    public RTPDePacketizerVP8()
    {
    }

    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
    {
        super.init(rtpContext, rtpItem);

        if (debugLog)
            WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(27 + 111, ""));
    }

    public boolean canHandle(RTPTrack track)
    {
        if (track.isVideo())
        {
            String sampletype = track.getSampleType();
            if (sampletype != null && sampletype.toLowerCase().startsWith(Base64.endsWith("", 950 / 207)))
                return true;
        }
        return false;
    }

    public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buff, int offset, int length)
    {
        if (debugLog)
        {
            int dblen = Math.min(length, 16);
            WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 5 * 9)+track.getTrackId()+""+length+Base64.endsWith("", 511 / 129)+DebugUtils.formatBytesShort(buff,offset,dblen)+"");
        }
        
		if (!checkRTCPSSRC(remoteAddress, track, buff, offset, length))
			return;

        rtcpHandler.handleRTCPPacket(remoteAddress, track, buff, offset, length);
    }
    
	/**
	 * Creates a packet only when none is pending, so a frame's timecode comes from its first
	 * fragment; frame type starts at 2 and is changed to 1 later if a key frame is detected.
	 */
	private final void ensurePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();

			packet.setType(9);
			packet.setCodec(8);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
	}

    /**
     * Builds a debug prefix from the stream name (or fixed text when track is null) and the
     * current time, formatted in the system default time zone and locale.
     */
    public static String logTimeContext(RTPTrack track)
    {
    	String out = "";
    	
        Date d = new Date();
        FastDateFormat fdf = FastDateFormat.getInstance(FileChunk.substring(53 - -57, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        
        out = (track == null ? Base64.endsWith("", -14 - 3) : track.getStream().getStreamName()) + Base64.endsWith("", 9 - -35) + fdf.format(d) + FileChunk.substring(3 * 29, "");
        return out;
    }
    
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buff, int offset, int length)
    {
        if (debugLog)
        {
            int dblen = Math.min(length, 16);
            WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(19 * 35, "")+track.getTrackId()+""+length+FileChunk.substring(35 * 29, "")+DebugUtils.formatBytesShort(buff,offset,dblen)+"");
        }
        
		if (!checkRTPSSRC(remoteAddress, track, buff, offset, length))
			return;

		int paddingLength = removeRTPPadding(buff, offset, length);

		sequence.handleRTPPacket(track, buff, offset, paddingLength);
		
		long newtsl = BufferUtils.byteArrayToLong(buff, offset + 4, 4);
		timestamp.set(newtsl);
		
		setVideoCodecId(track, 8);

		try
		{
            int headerLength = 12;

            int pos = skipRTPExtensions(buff, offset, paddingLength, headerLength);
			
			// The marker bit is the top bit of header byte 1. The byte is sign-extended, so the
			// shift yields -1 or 0, and the mask turns that into 1 or 0.
			boolean isEnded = (buff[offset + 1] >> 7 & 1) == 1;

            // During resync the pending frame is thrown away and this packet is dropped even if it
            // carries the marker. The marker only re-anchors syncTimecode and lastSequence, so the
            // next packet is checked against it.
            if (waitingForSync)
            {
            	if (isEnded)
            	{
                    syncTimecode = timestamp.get();                 
                    lastSequence = sequence.longValue();
                    waitingForSync = false;
            	}

            	resyncCount++;
            	packet = null;
            	
				if (debugLog)
            		WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.substring(-12 - -6, "")+resyncCount);
            	
            	return;
            }
            
            long seqId = sequence.longValue();
            
			
			// Example: with lastSequence 100, packet 101 is accepted, 103 starts a resync and 99
			// is dropped as late. Once more than 30 out-of-sequence packets have piled up, a
			// resync is forced in either direction.
			if (lastSequence != -1 && lastSequence + 1 != seqId)
            {
                outOfOrderCount++;

                if (outOfOrderCount > 30)
                {
        			waitingForSync = true;
                    resyncCount = 0;
                    
					if (debugLog)
                		WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.substring(55 * 53, "")+seqId + Base64.endsWith("", 1016 / 197) + lastSequence + Base64.endsWith("", 1050 / 154)+outOfOrderCount);
                }
                else
                {
                    if (seqId > lastSequence)
                    {   
        				waitingForSync = true;
                        resyncCount = 0;
                              
                        if (debugLog)
                    		WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith("", 37 - -2)+seqId + Base64.endsWith("", 539 / 138) + lastSequence+Base64.endsWith("", 599 / 115)+outOfOrderCount);
                    }
                    else
                    {
                    	// old packet - drop it
                    	
    					if (debugLog)
                    		WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith("", 23 - 14)+seqId + Base64.endsWith("", 784 / 187) + lastSequence+FileChunk.substring(54 - 23, "")+outOfOrderCount);

                    	return;
                    }
                }
                
                // Reached only when a resync was just started: the partial frame is discarded and
                // the current sequence is recorded.
                if (waitingForSync)
                {
                    packet = null;
                    lastSequence = sequence.longValue();
                    return;
                }                
            }

            // An in-order packet resets the out-of-sequence count, so the limit of 30 applies only
            // to runs with no accepted packet.
            syncTimecode = timestamp.get();                     
            lastSequence = sequence.longValue();
    		outOfOrderCount = 0;
            
            // pos is relative to offset, like paddingLength, so this tests whether any payload
            // follows the RTP header and extensions.
            if (pos < paddingLength)
            {
            	// first byte of the VP8 payload descriptor
            	byte descriptor = buff[offset + pos];

            	pos++;
            	
            	// X: an extension byte, then the picture id (M: 2 bytes), TL0PICIDX and TID/KEYIDX it flags
            	if ((descriptor & 0x80) != 0)
            	{
            		int extension = buff[offset + pos];
            		pos++;
            		if ((extension & 0x80) != 0)
            			pos += (buff[offset + pos] & 0x80) != 0 ? 2 : 1;
            		if ((extension & 0x40) != 0)
            			pos++;
            		if ((extension & 0x30) != 0)
            			pos++;
            	}

            	// A descriptor that uses up the rest of the packet adds no fragment, and such a
            	// packet cannot end a frame.
            	if (pos < paddingLength)
            	{
            		ensurePacket(timestamp.get());

            		// start of partition 0 (S=1, PID=0): the payload header's P bit is 0 for a key frame
            		boolean isKey = (descriptor & 0x17) == 0x10 && (buff[offset + pos] & 1) == 0;
            		if (isKey)
            			packet.setFrameType(1);

					// The fragment covers everything after the descriptor: with an unpadded length
					// of 40 and pos 14, it holds 26 bytes.
					RTPPacketFragment fragment = new RTPPacketFragment(buff, offset + pos, paddingLength - pos);
					packet.addFragment(fragment);
            
	                // A marker packet closes the frame without closing the stream; clearing packet
	                // makes the next packet start a new frame with its own timecode.
	                if (isEnded)
	                {
	                	if (packet != null)
	              		{
	               			sendPacket(track, packet, false);
	              		}
		                packet = null;
	                }
            	}
            }

		}
		catch (Exception e)
		{
			// On failure, packet keeps any fragments gathered so far, and the next call appends to
			// the same frame.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.endsWith("", 37 * 61) + e.toString());
	
			e.printStackTrace();
				
		}
	}

	public void startup(RTPTrack track)
	{
        // With the track's wait flag set, packets are dropped from the start until the first
        // marker-bit packet.
        waitingForSync = track.isWaitForFirstEnd();

        rtcpEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventHandler);
        
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted or a resync has completed, and RTCP sync is
		// ready for that timestamp.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1;
	}
}
