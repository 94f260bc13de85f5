package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{

	public RTPDePacketizerAudioBase()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
	}
	

	// Send packet does an RTCP->system time translation and sends it to the stream.
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean hasKeyFrame)
	{
		try 
		{
			int timescale = track.getTimescale();
			
			long timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
	
			if (debugLog)
				packet.setDebugLog(true);
			packet.write(track, timecode, hasKeyFrame);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.substring(-50 - 20, "HOLY{O!\")&0,<\":\b?/%\"\f.#4| 1;2\u00079:1>(g~")+e.toString());
			e.printStackTrace();
		}
	}
	
}
