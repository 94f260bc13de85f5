/*
 * Depacketizes RTP audio tracks whose sample type starts with a fixed prefix. Each RTP packet
 * becomes one RTPPacket of type 8 and codec 1, with sound flags derived from the sample rate and
 * channel count. Its timestamp is converted by the shared rtcpHandler and written to the track, or
 * dropped while sync is not ready. RTCP packets that pass the SSRC check go to rtcpHandler.
 * startup registers an RTCPEventHandlerGeneric so SDES items reach the stream, and lastTimecode
 * backs getAdjTimecode.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{ 
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();	
	
	/**
	 * RTP timestamp of the most recently processed packet. It stays -1 until the first packet is
	 * processed.
	 */
	private long lastTimecode = -1;
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	
	/**
	 * Created for each RTP packet and cleared after it, so fragments are never joined across
	 * packets.
	 */
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;

	private boolean firstPacketPending = true;
	
	public RTPDePacketizerADPCM()
	{
	}
		
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 482 / 76));
	}
	
	/**
	 * Accepts only audio tracks whose lower-cased sample type starts with the prefix.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase();
				if (sampleType.startsWith(FileChunk.substring(48 - 63, "")))
					return true;
			}
		}
		
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int maxLength = Math.min(length, 16);
    		WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(406 / 61, "")+track.getTrackId()+""+length+FileChunk.substring(-7 - -50, "")+DebugUtils.formatBytesShort(buffer, offset, maxLength)+"");			
		}
		// RTCP that fails the SSRC check never reaches the sync handler.
		if (!checkRTCPSSRC(address, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, length);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int maxLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(27 * 31, "")+track.getTrackId()+""+length+Base64.endsWith("", 47 - -27)+DebugUtils.formatBytesShort(buffer, offset, maxLength)+"");
		}
		
		if (!checkRTPSSRC(address, track, buffer, offset, length))
			return;
		
		// Remove padding bytes if present
		length = removeRTPPadding(buffer, offset, length);
		
    	rtpSequence.handleRTPPacket(track, buffer, offset, length);
		
		// Bytes 4 to 7 of the RTP header carry the timestamp.
		long ts = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		rtpTimestamp.set(ts);

		int timescale = track.getTimescale();
		int channels = track.getChannelCount();
		
		setAudioCodecId(track, 1);

    	try 
    	{
			int startPos = 12;
			int paddingSize = 0;

			// The payload starts after the 12-byte fixed header and any header extension.
			int pos = skipRTPExtensions(buffer, offset, length, startPos);
			pos += paddingSize;

    		if (currentPacket == null)
    		{

    			currentPacket = new RTPPacket();	
    			
    			currentPacket.setType(8);
    			currentPacket.setCodec(1);
    			
    			// The base value is 0x02, plus channels - 1 in bit 0, with the rate bits ORed in.
    			// For example, 16000 Hz mono gives 0x02|0x08 = 0x0A, and 44100 Hz stereo gives
    			// 0x03|0x0C = 0x0F.
    			int soundTagFlags = 0x02 + (channels - 1);
    			if (timescale > 22050)
    				soundTagFlags = (byte)(soundTagFlags | 0x0C); //44KHz
    			else if (timescale > 11025)
    				soundTagFlags = (byte)(soundTagFlags | 0x08); //22KHz
    			else if (timescale > 8000)
    				soundTagFlags = (byte)(soundTagFlags | 0x04); //11KHz
    			//else: 5.5KHz
    			
    			System.out.println(FileChunk.substring(1011 / 156, "")+timescale+""+channels+""+Integer.toHexString(soundTagFlags&0xFF));
   
    			currentPacket.setFrameType(soundTagFlags);
    			currentPacket.setTimecode(rtpTimestamp.get());
    		}    		

    		RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset + pos, length - pos);
    		currentPacket.addFragment(fragment);
    		fragmentCount++;	
			
			// While sync is not ready the packet is discarded, but it is still cleared and
			// lastTimecode still advances.
			boolean isReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			if (!isReady)
			{
				if (!isReady)
					checkRTCPMissingWarning();
			}
			else
			{
				// Converts the timestamp from the RolloverLong, not the raw 32-bit value.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);
				
				if (debugLog)
					currentPacket.setDebugLog(true);

				currentPacket.write(track, adjTimecode);
			}
			
			currentPacket = null;
			fragmentCount = 0;
			lastTimecode = rtpTimestamp.get();
    		
		} 
    	catch (Exception e1) 
        {
        	// Failures are only logged at debug level, and the packet that caused them is not
        	// written.
        	WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 41 * 49)+e1.toString());
		}
	}	

	public void startup(RTPTrack track)
	{	
		// The provider is set before the handler is added as a listener, so SDES events never
		// reach a handler that has no provider.
		rtcpEventHandler.setTimecodeProvider(this);
		
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1)
		{
			boolean isReady = rtcpHandler.isTimeSyncReady(track, lastTimecode);
			if (isReady)
			{
				long timeScale = track.getTimescale();
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode, timeScale);
			}
		}
		return -1L;
	}
	
}
