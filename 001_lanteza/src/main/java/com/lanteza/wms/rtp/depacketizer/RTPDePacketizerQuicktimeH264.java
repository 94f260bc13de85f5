/*
 * Turns incoming RTP video packets into whole frames and also pulls the codec configuration out of
 * descriptions embedded in the packets. Each packet's payload starts with a 4-byte header. One
 * flag in it marks an embedded payload description, which is gathered across packets with
 * consecutive sequence numbers. When a completion flag arrives, the description is parsed by
 * parsePayloadDescription, which stores an extension atom as the track's codec config. The bytes
 * that follow the optional blocks are added to the shared `packet` until the RTP marker bit sends
 * it. Sequence gaps either flush a partial frame or put the stream back into `waitForFirstEnd`,
 * where packets are dropped until the next marker. startup registers an RTCP listener with this
 * object as timecode provider, and getAdjTimecode converts `lastTimestamp` once RTCP sync is
 * ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    /**
     * Fed every accepted packet; its longValue() is compared with lastSequenceNumber for gap
     * detection and with pendingSequence for description continuation.
     */
    private RTPSequence sequence = new RTPSequence();
    /**
     * Frame being assembled; null between frames and after any resync.
     */
    private RTPPacket packet = null;
    /**
     * Payload description bytes collected so far across packets; null when no description is in
     * progress.
     */
    private byte[] codecConfigBuffer = null; 
    /**
     * Sequence value of the last packet appended to the description, or -1 when none is pending; a
     * continuation is accepted only at pendingSequence + 1.
     */
    private long pendingSequence = -1;
    
    private Object lock = new Object();
    private long lastTimestamp = -1;
    private long lastSequenceNumber = -1;
    /**
     * While true, every packet is discarded until one carries the marker bit; startup replaces
     * this default with the track's setting.
     */
    private boolean waitForFirstEnd = true;
    private int frameCount = 0;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timestamp = new RolloverLong(32);
    /**
     * Latches true once a config is known, so the track is not asked again.
     */
    private boolean codecConfigReceived = false;
	
	@Override
	public void init(RTPContext context, RTPDePacketizerItem passedRTPDePacketizerItem)
	{
		super.init(context, passedRTPDePacketizerItem);
    	if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 110 + 16));
	}

    
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;
		String sampleType = track.getSampleType();
		if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.substring(21 * 23, "")))
			return true;
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] rtcpPacket, int offset, int rtcpPacketLen)
	{
		if (debugLog)
		{
			int packetLen = Math.min(rtcpPacketLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 48 + 37) + track.getTrackId() + "" + rtcpPacketLen + Base64.endsWith("", 53 - 32) + DebugUtils.formatBytesShort(rtcpPacket, offset, packetLen) + "");
		}
		
		if (!checkRTCPSSRC(remoteAddr, track, rtcpPacket, offset, rtcpPacketLen))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddr, track, rtcpPacket, offset, rtcpPacketLen);
	}
	
	/**
	 * The bytes are copied into a new array, so the track keeps no reference to the caller's
	 * buffer; the work is done under `lock`.
	 */
	public void setCodecConfig(RTPTrack track, byte[] data, int offset, int length)
	{
        synchronized(lock)
        {
            byte[] codecConfigBuffer = new byte[length];
            System.arraycopy(data, offset, codecConfigBuffer, 0, length);
            track.setCodecConfig(codecConfigBuffer);
			codecConfigReceived = true;
        }
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		if (!codecConfigReceived)
			codecConfigReceived = track.isCodecConfig();
		return codecConfigReceived;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
	/**
	 * Builds a log prefix from the stream name (or fixed text when track is null) and the current
	 * time, formatted in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String string = "";
		Date d = new Date();
		FastDateFormat simpleDateFormat = FastDateFormat.getInstance(Base64.endsWith("", 21 - 15), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (track == null ? FileChunk.substring(40 + 52, "") : track.getStream().getStreamName()) + FileChunk.substring(-47 - -54, "") + simpleDateFormat.format(d) + Base64.endsWith("", 62 - -35);
	}
	
	/**
	 * The description must begin with a specific 4-byte tag, or it is ignored; entries start at
	 * offset 8, each with a 2-byte length that excludes its own 4-byte header, followed by a
	 * 2-byte type.
	 */
	public void parsePayloadDescription(RTPTrack track, byte[] data)
	{
		String atom = "";
		if (data.length >= 4)
			atom = BufferUtils.byteArrayToString(data, 0, 4);

		if (!atom.equals(Base64.endsWith("", 25 * 49)))
			return;
		
		int pos = 8;

		while (pos < data.length)
		{
			int atomLen = BufferUtils.byteArrayToInt(data, pos, 2);
			atom = BufferUtils.byteArrayToString(data, pos + 2, 2);

			try
			{
				if (atom.equals(FileChunk.substring(27 * 33, "")))
				{
					// For the matching entry, a 4-byte sample-description length and a 4-byte type
					// follow the entry header.
					int sdLen = BufferUtils.byteArrayToInt(data, pos + 4, 4);
					String sdType = BufferUtils.byteArrayToString(data, pos + 8, 4);
					if (sdType.equals(Base64.endsWith("", 41 - -4)))
					{
						int sdPos = pos + 12;
						// skip the fixed fields of the sample description
						int size = 8;
						size += 4;
						size += 4;
						size += 4;
						size += 4;
						size += 2;
						size += 2;
						size += 4;
						size += 4;
						size += 4;
						size += 2;
						int encoderSize = BufferUtils.byteArrayToInt(data, sdPos + size, 1);
						String encoder = BufferUtils.byteArrayToString(data, sdPos + size + 1, encoderSize);
						size += 32;		// compressor name: a length byte and 31 bytes, whatever its length
						size += 4;		// depth and color table id
						
						// The fixed fields add up to 42 bytes; the name and the depth fields bring
						// this to 78, so extension atoms start at pos + 12 + 78 = pos + 90.
						int dpos = sdPos + size;
						
						while (true)
						{
							// Each extension atom has a 4-byte length, which includes its 8-byte
							// header, and a 4-byte type; a zero length ends the scan, because dpos
							// would otherwise never advance.
							int dlen = BufferUtils.byteArrayToInt(data, dpos, 4);
							if (dlen == 0)
								break;
							
							String dtype = BufferUtils.byteArrayToString(data, dpos + 4, 4);
							
							if (dtype.equals(Base64.endsWith("", 106 + 17)))
							{
                                // Only the atom body after its 8-byte header becomes the codec
                                // config.
                                setCodecConfig(track, data, dpos + 8, dlen - 8);
							}
							
							dpos += dlen;
							// Stops once dpos passes the end of the sample description, measured
							// from after the entry header.
							if (dpos >= pos + 4 + sdLen)
								break;
						}
					}
				}
			}
			catch (Exception e)
			{
				// A length that points past the array throws here; the error is logged and the
				// scan moves on to the next entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.endsWith("", 124 - 100) + e.toString());
				e.printStackTrace();
			}

			pos += 4 + atomLen;
			// Stops when at most 4 bytes remain, which is too few for another entry with a body.
			if (pos + 4 >= data.length)
				break;
		}
	}
	
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] rtpPacket, int offset, int rtpPacketLen)
	{
		if (debugLog)
		{
			int packetLen = Math.min(rtpPacketLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 1626 / 244) + track.getTrackId() + "" + rtpPacketLen + FileChunk.substring(53 * 39, "") + DebugUtils.formatBytesShort(rtpPacket, offset, packetLen) + "");
		}

		if (!checkRTPSSRC(remoteAddr, track, rtpPacket, offset, rtpPacketLen))
			return;
			
        rtpPacketLen = removeRTPPadding(rtpPacket, offset, rtpPacketLen);
		sequence.handleRTPPacket(track, rtpPacket, offset, rtpPacketLen);
		// The RTP timestamp is held in bytes 4 to 7 of the fixed header.
		long timecode = BufferUtils.byteArrayToLong(rtpPacket, offset + 4, 4);
		timestamp.set(timecode);

		// setup codec
    	setVideoCodecId(track, 7);

    	try
		{
            // The marker is the top bit of the second RTP header byte and ends a frame.
            boolean marker = (rtpPacket[offset+1] >> 7 & 1) == 1;
		    // Returns the header size: the 12 fixed bytes plus any extension.
		    int rtpHeaderSize = skipRTPExtensions(rtpPacket, offset, rtpPacketLen, 12);

		    int packetPos = 0;
		    int nri = (rtpPacket[offset + rtpHeaderSize + packetPos] >> 2) & 0x03;
		    // In the first payload-header byte, bit 1 is the sync flag used below for the frame
		    // type, and bit 0 announces a payload description block.
		    boolean nri0 = ((rtpPacket[offset + rtpHeaderSize + packetPos] >> 1) & 1) == 1;
		    boolean fragmentStart = (rtpPacket[offset + rtpHeaderSize + packetPos] & 1) == 1;
		    
		    packetPos++;
    		boolean hasVarLengthSize = ((rtpPacket[offset + rtpHeaderSize + packetPos] >> 7) & 1) == 1;
    		boolean hasPPSSet = ((rtpPacket[offset + rtpHeaderSize + packetPos+1] >> 7) & 1) == 1;
    		
    		// data follows the fixed 4-byte payload header
    		packetPos = 4;
    		
    		int packetLen = 0;

    		if (fragmentStart)
    		{
    		    // payload description header
    		    boolean fuEnd = (rtpPacket[offset + rtpHeaderSize + packetPos] >> 6 & 1) == 1;
    		    boolean fragnal = (rtpPacket[offset + rtpHeaderSize + packetPos] >> 5 & 1) == 1;
    		    boolean reserved = (rtpPacket[offset + rtpHeaderSize + packetPos] >> 4 & 1) == 1;
    		    
    		    // The block's length comes from its bytes 2 and 3 and includes the block's own
    		    // 4-byte header.
    		    packetLen = ((rtpPacket[offset + rtpHeaderSize + packetPos + 2] << 8) + (rtpPacket[offset + rtpHeaderSize + packetPos + 3] & 0xff));

    		    // pad to 4 bytes
    		    int packetHeaderPadLen = (packetLen / 4) * 4;
    		    // For example, a length of 10 rounds down to 8, which differs, so it becomes 12.
    		    if (packetHeaderPadLen != packetLen)
    		        packetHeaderPadLen += 4;

    		    // A rounded length below 4, or one that runs past the packet, drops the packet.
    		    if (packetHeaderPadLen < 4 || rtpHeaderSize + packetPos + packetHeaderPadLen > rtpPacketLen)
    		        return;

    		    if (!isCodecConfig(track))
    		    {
        		    // This flag starts a new description; its body after the 4-byte block header
        		    // replaces any earlier buffer.
        		    if (fragnal)
        		    {
                        codecConfigBuffer = new byte[packetHeaderPadLen - 4];
                        System.arraycopy(rtpPacket, offset + rtpHeaderSize + packetPos + 4, codecConfigBuffer, 0, codecConfigBuffer.length);
                        pendingSequence = sequence.longValue();
        		    }
        		    else if (codecConfigBuffer != null && pendingSequence != -1 && sequence.longValue() == pendingSequence + 1)
        		    {
                        byte newBuffer[] = new byte[codecConfigBuffer.length + packetHeaderPadLen - 4];
                        System.arraycopy(codecConfigBuffer, 0, newBuffer, 0, codecConfigBuffer.length);
                        System.arraycopy(rtpPacket, offset + rtpHeaderSize + packetPos + 4, newBuffer, codecConfigBuffer.length, packetHeaderPadLen - 4);
                        codecConfigBuffer = newBuffer;
                        pendingSequence = sequence.longValue();
        		    }
        		    
        		    // description is complete
        		    if (reserved)
        		    {
        		    	if (codecConfigBuffer != null)
        		    	{
        		    		// The buffer is parsed once and then cleared; pendingSequence is reset
        		    		// even when nothing was collected.
        		    		parsePayloadDescription(track, codecConfigBuffer);
        		    		codecConfigBuffer = null;
        		    	}
        		    	pendingSequence = -1;
        		    }
    		    }

    		    // The description block is skipped even when a codec config is already known, so
    		    // frame data starts after it.
    		    packetPos += packetHeaderPadLen;
    		}
		
    		if (hasVarLengthSize)
    		{
                // A second optional block, sized and padded the same way.
                int packetHeaderLen = (rtpPacket[offset + rtpHeaderSize + packetPos + 2] << 8) + (rtpPacket[offset + rtpHeaderSize + packetPos + 3] & 0xff);
                
                int packetHeaderPadLen = (packetHeaderLen / 4) * 4;
                if (packetHeaderPadLen != packetHeaderLen)
                    packetHeaderPadLen += 4;

                if (packetHeaderPadLen < 0 || rtpHeaderSize + packetPos + packetHeaderPadLen > rtpPacketLen)
                    return;

    		    packetPos += packetHeaderPadLen;
    		}
    		
    		// Until the first marker, each packet is discarded, including the marker packet
    		// itself; the next packet begins the first assembled frame.
    		if (waitForFirstEnd)
    		{
    			if (marker)
    			{
    				lastTimestamp = timestamp.get();
    				lastSequenceNumber = sequence.longValue();
    				waitForFirstEnd = false;
    			}
    			frameCount++;
    		    packet = null;
    			
    			if (debugLog)
    				WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith("", 62 + 24) + frameCount);
    		}
    		else
    		{
    			// check for skipped packet
    			long currentSequenceNumber = sequence.longValue();
    			
    			if (lastSequenceNumber != -1 && lastSequenceNumber+1 != currentSequenceNumber)
    			{
    				boolean sendPartialPacket = false;
    				
    				// Duplicate or reordered packets are dropped without updating the last
    				// sequence or timestamp.
    				if (currentSequenceNumber <= lastSequenceNumber)
    				{
    					if (debugLog)
    						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.substring(9 * 19, "") + currentSequenceNumber + Base64.endsWith("", -36 - -3) + lastSequenceNumber);
    					return;
    				}

    				// Exactly one packet is missing, for example last 100 and current 102; the
    				// partial frame is flushed, and a resync follows only if there is no frame in
    				// progress, no earlier timestamp, or the gap falls inside the same timestamp.
    				if (lastSequenceNumber+2 == currentSequenceNumber)
    				{
    					sendPartialPacket = true;
    					
    					if (debugLog)
    						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.substring(270 / 42, "") + currentSequenceNumber + FileChunk.substring(53 - 22, "") + lastSequenceNumber);
    					
    					if (lastTimestamp == -1 || packet == null || lastTimestamp == timestamp.get())
    					{
    						waitForFirstEnd = true;
    						frameCount = 0;
    					}
    				}
    				else
    				{
    					// A gap of more than one packet always flushes and resyncs.
    					sendPartialPacket = true;
    					waitForFirstEnd = true;
    					frameCount = 0;
    					
    					if (debugLog)
    						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.substring(40 + 37, "") + currentSequenceNumber + Base64.endsWith("", 18 - -46) + lastSequenceNumber);
    				}

    				if (sendPartialPacket)
    				{ 
    					if (packet != null)
    					{
    						if (debugLog)
    							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.substring(118 - 103, ""));
    						// The partial frame is sent with true, unlike the marker path, which
    						// passes false.
    						sendPacket(track, packet, true);
    					}
    				    
    					packet = null;
    				}
    						
    				// In resync the current packet is dropped as well.
    				if (waitForFirstEnd)
    				{
    					packet = null;
    					return;
    				}
    			}
    			
    			lastTimestamp = timestamp.get();
    			lastSequenceNumber = sequence.longValue();
    					
    			if (debugLog)
    	    		WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(3 + 96, "") + (rtpPacketLen - (rtpHeaderSize + packetPos)) + FileChunk.substring(37 - -13, "") + timestamp + FileChunk.substring(-44 - 18, "") + marker + FileChunk.substring(33 * 53, "") + sequence.longValue());
    			
    			if (rtpHeaderSize + packetPos < rtpPacketLen)
    			{
    				// The first fragment of a frame creates the packet, taking its frame type and
    				// timecode from this RTP packet.
    				if (packet == null)
    				{
    					int frameType = 2;
    					if (nri0) // sync sample flag marks a keyframe
    						frameType = 1;
    					
    					packet = new RTPPacket();
    					packet.setType(9);
    					packet.setCodec(7);
    					packet.setFrameType(frameType);
    					packet.setTimecode(timestamp.get());
    				}

    				RTPPacketFragment packetFragment = new RTPPacketFragment(rtpPacket, offset + rtpHeaderSize + packetPos, rtpPacketLen - (rtpHeaderSize + packetPos));
    				packet.addFragment(packetFragment);
    			}

    			// The marker completes the frame: it is sent and the slot is cleared for the next
    			// one.
    			if (marker && packet != null)
    		    	sendPacket(track, packet, false);
    		    
    			if (marker)
    				packet = null;
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.substring(-15 - -51, "") + e.toString());
			e.printStackTrace();
		}
	}

    /**
     * Registers the RTCP listener, with this object as timecode provider, so RTCP reports can be
     * tied to this track's timestamps.
     */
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
	 * Returns -1 until a timestamp has been accepted and the RTCP handler reports sync for it.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimestamp != -1 && rtcpHandler.isTimeSyncReady(track, lastTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(lastTimestamp, track.getTimescale());
		return -1;
	}
		
}
