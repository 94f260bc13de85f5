/*
 * Reassembles video frames whose RTP payloads begin with a two-byte header carrying start and end
 * bits, a frame type and a two-bit field that selects codec id 3 or 6. Payloads are collected from
 * a start-bit packet through an end-bit packet into one packet. That packet is written with a
 * timecode from the shared RTCP handler once time sync is ready. Any sequence gap discards the
 * partial frame until the next start bit.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private long frameTimecode = -1;
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForStart = false;
	private RTPPacket currentPacket = null;
	private long lastSequence = -1;
	/**
	 * True while a frame start is awaited. The first packet and any sequence gap set it.
	 */
	private boolean needStart = true;
	
	public RTPDePacketizerScreenCodec()
	{
		super();
	}
	
	public void init(RTPContext rtpContext,RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		
		if(this.debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(1314 / 225, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		// Accepts only video tracks whose lower-cased sample type starts with a fixed prefix; a
		// null sample type is rejected.
		if(track.isVideo()) {
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.endsWith("", -37 - -5)))
				return true;
		}
		return false;
	}
	
	
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if(this.debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 15 * 7)+track.getTrackId()+""+length+FileChunk.substring(25 - 55, "")+DebugUtils.formatBytesShort(buffer,offset, len)+"");
		}  

		if(!checkRTCPSSRC(address, track, buffer, offset, length))
			return;
		
		this.rtcpHandler.handleRTCPPacket(address, track, buffer, offset, length);
	}

	private final void clearPacket()
	{
		this.currentPacket = null;
	}

	/**
	 * Only the first packet of a frame sets its codec, frame type and timecode; header values in
	 * later packets of the same frame are ignored.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int mtu, int frameType)
	{
		if(this.currentPacket == null)
		{
			this.currentPacket = new RTPPacket();
			this.currentPacket.setType(9);
			this.currentPacket.setCodec((mtu==0) ? 3 : 6);
			this.currentPacket.setFrameType(frameType);
			this.currentPacket.setTimecode(timecode);
		}

		return this.currentPacket;
	}

	
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if(this.debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 406 / 125)+track.getTrackId()+""+length+FileChunk.substring(552 / 88, "")+DebugUtils.formatBytesShort(buffer, offset, len)+"");
		}  

		if(!checkRTPSSRC(address, track, buffer, offset, length))
			return;

		int rtpPaddingLength = removeRTPPadding(buffer, offset, length);
		this.sequence.handleRTPPacket(track, buffer, offset, rtpPaddingLength);
		
		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		this.timestamp.set(rtpTimecode);

		int timescale = track.getTimescale();
		
		long timecode = -1;
		
		try
		{
			// parse RTP header
			int headerLength = 12;
			headerLength = skipRTPExtensions(buffer, offset, rtpPaddingLength, headerLength);			 

			// In the first payload byte, 0x40 is the start bit and 0x20 the end bit. Bits 3 and 4
			// hold the frame type, and bits 1 and 2 hold the field that picks codec id 3 when zero
			// and 6 otherwise.
			int valueA = (0x40 & buffer[offset+headerLength]);
			boolean startBit  = (valueA == 64);			
			valueA = (0x20 & buffer[offset+headerLength]);
			boolean endBit    = (valueA == 32 );
            int frameType     = (buffer[offset+headerLength] >> 3) & 0x3;
            int mtu           = ((buffer[offset+headerLength])>>1) & 0x3;

			setVideoCodecId(track, (mtu==0)?3:6);
			
			// skip the two-byte payload header
			headerLength += 2;
			 
			// Example: sequence 100 carries the start bit, 101 follows, then 103 carries the end
			// bit. Because 103 does not follow 101, needStart is set, the frame is discarded, and
			// nothing is written until another start bit arrives.
			RTPPacket packet = null;
			
			// RESET PACKET MISSED
			if(this.lastSequence == -1 || (this.lastSequence+1) != this.sequence.longValue())
				this.needStart = true;
			
			// A start bit clears the wait at once, so that same packet opens a new frame.
			if(this.needStart && startBit)
				this.needStart = false;
			
			if(this.needStart)
			{
				clearPacket();
			}
			else
			{
				packet = getOrCreatePacket(this.timestamp.get(), mtu, frameType);	
				packet.addFragment( new RTPPacketFragment(buffer , offset+headerLength, (rtpPaddingLength-headerLength)) );
			}
			
			if(packet != null)
			{
				if(endBit)
				{
					// Readiness is checked against the timecode stored at the frame's first
					// packet. The written timecode, however, is converted from the timestamp of
					// the end packet.
					boolean isTimeSyncReady = this.rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
					
					// Without time sync the whole frame is dropped and checkRTCPMissingWarning is
					// called.
					if(!isTimeSyncReady)
					{
						clearPacket();
						
						if(!isTimeSyncReady)
							checkRTCPMissingWarning();
					}
					else
					{
						timecode = this.rtcpHandler.convertTimeSyncTimecode(this.timestamp.get(), timescale);
						
						if(this.debugLog)
							packet.setDebugLog(true);
						packet.write(track, timecode);
						clearPacket();
					}
				}				
			}
						
			// This is skipped when an exception is thrown, so the next packet counts as a gap.
			this.lastSequence = this.sequence.longValue();
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(61 * 27, "")+e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		this.waitForStart = track.isWaitForFirstEnd();
		
		this.rtcpListener.setTimecodeProvider(this);
		
		this.rtcpHandler.addEventListener(this.rtcpListener);
		
		setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 unless frameTimecode is set and time sync is ready for it.
		long adjTimecode = -1;
		if(this.frameTimecode != -1 && this.rtcpHandler.isTimeSyncReady(track, this.frameTimecode))
		{
			adjTimecode = this.rtcpHandler.convertTimeSyncTimecode(this.frameTimecode, track.getTimescale());
		}
		return adjTimecode;
	}

}
