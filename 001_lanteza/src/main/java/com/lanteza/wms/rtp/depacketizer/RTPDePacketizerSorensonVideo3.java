/*
 * Receives RTP and RTCP packets for a video track. For RTP, it checks the SSRC, strips padding,
 * updates the sequence tracker and the 32-bit timestamp, and sets the track's video codec id to 2.
 * It then prints a hex dump and reads the first header bits of the payload. RTCP packets that pass
 * the SSRC check go to the shared RTCP handler. startup must register this object as the timecode
 * provider before getAdjTimecode can return a synchronized value.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	
	public RTPDePacketizerSorensonVideo3()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		super.init(rtpContext, rtpItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 1073 / 184));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampletype = track.getSampleType();
			// Matches case-insensitively because the sample type is lowercased before the prefix
			// test; a null sample type or a non-video track is rejected.
			if (sampletype != null && sampletype.toLowerCase().startsWith(Base64.endsWith("", 57 * 59)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buff, int offset, int length)
	{
		if (debugLog)
		{
			int dblen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(61 + 91, "")+track.getTrackId()+""+length+FileChunk.substring(57 - 37, "")+DebugUtils.formatBytesShort(buff,offset,dblen)+"");
		}
		
		if (!checkRTCPSSRC(remoteAddress, track, buff, offset, length))
			return;
		
        rtcpHandler.handleRTCPPacket(remoteAddress, track, buff, offset, length);
	}

	public void handleRTPPacket(SocketAddress remoteAddress,RTPTrack track, byte[] buff, int offset, int length)
	{
		if (debugLog)
		{
			int dblen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", -57 - -22)+track.getTrackId()+""+length+FileChunk.substring(9 * 5, "")+DebugUtils.formatBytesShort(buff,offset,dblen)+"");
		}
		
		if (!checkRTPSSRC(remoteAddress, track, buff, offset, length))
			return;
		
		// Returns the packet length with RTP padding removed; every later read is bounded by this
		// value rather than by length.
		int paddingLength = removeRTPPadding(buff, offset, length);
		
		sequence.handleRTPPacket(track, buff, offset, paddingLength);
		
		// The 32-bit RTP timestamp sits at header bytes 4 to 7, and the rollover holder is built
		// with a width of 32 to match it.
		long newtsl = BufferUtils.byteArrayToLong(buff, offset + 4, 4);
		timestamp.set(newtsl);
		
		int timescale = track.getTimescale();
		
		setVideoCodecId(track, 2);
		
		
		try
		{
			System.out.println(DebugUtils.formatBytes(buff, offset, Math.min(paddingLength, 128)));
			
			System.out.println(FileChunk.substring(47 * 49, "")+timestamp.get()+Base64.endsWith("", 7 * 17)+paddingLength+FileChunk.substring(1019 / 212, "")+sequence.longValue());
						
			int hdrLen = 12;
			
			int pos = skipRTPExtensions(buff, offset, paddingLength, hdrLen);
			
			// The reader's end is absolute (offset plus the unpadded length), so the skip must
			// also count from the array start: with offset 0 and a 12-byte header, 96 bits are
			// skipped.
			BitReader reader = new BitReader(buff, paddingLength + offset);
			
			// position the reader at the start of the payload (in bits)
			reader.skip((offset + pos) << 3);
			
			int tempSeqNo = -1; 
			int frameType = -1;
			
			// One bit is skipped, then three single bits are read, and the value of the third read
			// is discarded.
			reader.skip(1);
			tempSeqNo = reader.getInt(1);
			frameType = reader.getInt(1);
			reader.getInt(1);
			
		}
		catch (Exception e)
		{
			// A parse failure is only logged; the sequence and timestamp state were already
			// updated for this packet.
			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(53 * 19, "") + e.toString());
		}
		
	}
	
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this,rtcpHandler, track);

	}
	
	public void shutdown(RTPTrack track)
	{
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until timecode differs from -1 and the RTCP handler reports sync for it;
		// otherwise it converts timecode using the track's timescale.
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		return -1;
	}

}
