/*
 * Turns each RTP packet of an audio track into one output packet. After SSRC, padding, sequence
 * and timestamp handling, it builds a type 8, codec 11 packet whose frame type depends on the
 * channel count. It trims up to two trailing 0xff/0x7f bytes from the payload and writes the
 * packet with an RTCP-synchronized timecode. Packets that arrive before RTCP time sync is ready
 * are discarded after a missing-RTCP check. The last processed timestamp feeds getAdjTimecode,
 * which startup exposes by registering this object with the RTCP event handler.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
    /**
     * Output packet being built; it is cleared at the end of every call that does not throw, so
     * normally each RTP packet gets a fresh one.
     */
    private RTPPacket packet = null;
    private int fragmentCount = 0;
    /**
     * Keeps the non-16000 timescale warning to at most one log entry per instance.
     */
    private boolean timescaleWarningPending = true;
    
	public RTPDePacketizerSpeex()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		super.init(rtpContext, rtpItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(34 - -59, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampletype = track.getSampleType();
			if (sampletype != null && sampletype.toLowerCase().startsWith(Base64.endsWith("", 44 + 19)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buff, int offset, int length)
	{
		if (debugLog)
		{
			int dblen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(5 * 25, "")+track.getTrackId()+""+length+Base64.endsWith("", -3 - 9)+DebugUtils.formatBytesShort(buff,offset,dblen)+"");
		}

		if (!checkRTCPSSRC(remoteAddress, track, buff, offset, length))
			return;
				
        rtcpHandler.handleRTCPPacket(remoteAddress, track, buff, offset, length);
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buff, int offset, int length)
	{
		if (debugLog)
		{
			int dblen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(25 + 43, "")+track.getTrackId()+""+length+Base64.endsWith("", -114 + 125)+DebugUtils.formatBytesShort(buff,offset,dblen)+"");
		}
		
		if (!checkRTPSSRC(remoteAddress, track, buff, offset, length))
			return;
		
		int paddingLength = removeRTPPadding(buff, offset, length);
		
		sequence.handleRTPPacket(track, buff, offset, paddingLength);
		
		long newtsl = BufferUtils.byteArrayToLong(buff, offset + 4, 4);
		timestamp.set(newtsl);
		
		int timescale = track.getTimescale();
		int channelCount = track.getChannelCount();

		setAudioCodecId(track, 11);

		try
		{
			int hdrLen = 12;

			int pos = skipRTPExtensions(buff, offset, paddingLength, hdrLen);
			
			int dataPos = pos;
			
			// If an earlier call threw after creating the packet, it is still set here, so the new
			// fragment is appended to it and the packet keeps the earlier timecode.
			if (packet == null)
			{
				packet = new RTPPacket();
				packet.setType(8);
				packet.setCodec(11);
				
				// Frame type is 2 for one channel and 3 for two.
				int frameType = 2 + (channelCount-1);
				// A timescale other than 16000 only produces the one-time warning; the packet is
				// still built and written.
				if (timescale != 16000)
				{
					if (timescaleWarningPending)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 470 / 132));
						timescaleWarningPending = false;
					}
				}
				packet.setFrameType(frameType);
				packet.setTimecode(timestamp.get());
			}
			
			// count trailing 0xff / 0x7f bytes to exclude from the payload
			int ptr = 1;
			int offsetEnd = 0;
			// Looks at no more than the last two bytes and stops at any other value; a 0x7f is
			// counted and then ends the scan. Endings ff ff give 2, ff 7f give 1, and 7f ff give
			// 2, with 0xff compared as -1 because Java bytes are signed.
			while (ptr < 3)
			{
				if (buff[offset + paddingLength - ptr] == -1 || buff[offset + paddingLength - ptr] == 0x7f)
				{
					offsetEnd++;
					if (buff[offset + paddingLength - ptr] == 0x7f)
						break;
				}
				else
				{
					break;
				}
				ptr++;
			}
			
			// The payload runs from the end of the RTP header and extensions to the unpadded end,
			// minus the trimmed bytes; with an unpadded length of 60, dataPos 12 and one trimmed
			// byte, the fragment is 47 bytes.
			RTPPacketFragment fragment = new RTPPacketFragment(buff, offset + dataPos, paddingLength - (dataPos + offsetEnd));
			packet.addFragment(fragment);
			fragmentCount++;
			
			// When sync is not ready, the packet is not written and is still discarded below, so
			// audio before the first usable RTCP sync is lost.
			boolean isReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());

			if (!isReady)
			{
				if (!isReady)
					checkRTCPMissingWarning();
			}
			else
			{
				// For a newly built packet, timestamp.get() equals the packet's own timecode, so
				// this matches the value checked above.
				long syncTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
				if (debugLog)
					packet.setDebugLog(true);
				packet.write(track, syncTimecode);				
			}

			packet = null;
			fragmentCount = 0;
			// Recorded even when the packet was dropped, so getAdjTimecode can report the latest
			// position once sync is ready.
			timecode = timestamp.get();
		}
		catch (Exception e)
		{
			// Failures are logged at debug level only, and the reset above is skipped, which
			// leaves packet set for the next call.
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(61 * 13, "") + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		return -1;
	}

}
