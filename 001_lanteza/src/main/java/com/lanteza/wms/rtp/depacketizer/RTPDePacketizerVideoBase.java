/*
 * Provides the shared output step for video depacketizers. sendPacket writes a finished packet
 * only once RTCP time sync is ready, and it holds back codec 7 packets until a codec config
 * exists, deriving one from the packet when it can. Before the first written codec 7 packet, it
 * writes the config returned by getCodecConfig. Subclasses override isCodecConfig and
 * getCodecConfig; the defaults report no config.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	
	/**
	 * Cleared after the first packet is written, so the config is written at most once per
	 * instance.
	 */
	protected boolean isFirstPacket = true;
	
	public RTPDePacketizerVideoBase()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		super.init(rtpContext, rtpItem);
	}
	
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}	
	
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean closeStream)
	{
		try
		{
			int timescale = track.getTimescale();
			
			boolean isCodecConfig = isCodecConfig(track);
			boolean isReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());

			// When codec 7 has no config, a config found in the packet is stored on the track and
			// lets this packet through.
			if (packet.getCodec() == 7 && !isCodecConfig)
			{
				// dynamically determine h.264 codec config
				RTPPacketCodecConfigInfo codecConfigInfo = packet.getH264CodecConfigInfo(track);
				if (codecConfigInfo != null)
				{
					byte[] profileLevelId = track.getProfileLevelIdBytes();
					track.setCodecConfig(RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelId));
					isCodecConfig = true;
				}
			}
			

			// Without sync, the packet is dropped after the missing-RTCP check, and the caller
			// gets no signal.
			if (!isReady)
			{
				if (!isReady)
					checkRTCPMissingWarning();
			}
			else if (packet.getCodec() == 7 && !isCodecConfig)
			{
				// skip these packets so that we wait for config to show up first
			}
			else
			{
				// Converts the packet's RTP timecode into the synchronized timeline using the
				// track's timescale.
				long syncTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
				
				if (isFirstPacket)
				{
					// For other codecs, the first packet only clears the flag.
					if (packet.getCodec() == 7)
					{
						byte[] config = getCodecConfig(track);
						
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.endsWith("", 13 + 3) + (config == null ? Base64.endsWith("", 61 - -18) : DebugUtils.formatBytes(config)));
						
						if (config != null)
							RTPUtils.writeCodecConfig(track, syncTimecode, config);
					}

					isFirstPacket = false;
				}
				
				if (debugLog)
					packet.setDebugLog(true);
				packet.write(track, syncTimecode, closeStream);				
			}

		}
		catch (Exception e)
		{
			// Any failure, including one in packet.write, is logged, and the packet is not
			// written.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.endsWith("", 105 - 51) + e.toString());
			e.printStackTrace();
		}
	}
	
}
