/*
 * Turns the items of an RTCP SDES report into a serialized AMF data message and writes it into the
 * track's media stream as a data packet. It only does this when the track's RTP stream has SDES
 * events turned on. The message is stamped with the stream's current audio or video time.
 * setTimecodeProvider only stores the given provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;
	
	public RTCPEventHandlerGeneric()
	{
	}

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	@SuppressWarnings({"unchecked"})
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> items)
	{
		try 
		{
			if (track.getRTPStream().isSendSDESEvents())
			{
				// Each SDES item name becomes a key in the mixed array, with its text as the
				// value.
				AMFDataMixedArray sdesData = new AMFDataMixedArray();

				for (Iterator<String> i = items.keySet().iterator(); i.hasNext();)
				{
					String key = i.next();
					String value = items.get(key);
					sdesData.put(key, new AMFDataItem(value));
				}
	
				AMFDataList dataList = new AMFDataList();
				dataList.add(new AMFDataItem(FileChunk.substring(35 * 7, "")));
				dataList.add(sdesData);
				byte[] dataBody = dataList.serialize();
				
				IMediaStream stream = track.getRTPStream().getStream();
				if (stream != null && dataBody != null)
				{
					// Holding the stream lock keeps the type, timecode, size, start and data calls
					// together, so other writers cannot interleave with this packet.
					synchronized(track.getRTPStream().getStreamLock())
					{
						// The message takes the later of the audio and video timecodes, so it
						// lines up with media already written. If neither timecode is above 0,
						// nothing is written.
						long timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
						if (timecode > 0)
						{
							stream.setDataType(18);
							stream.setDataTC(timecode, true);
							// The size must be set before startDataPacket, and it must match the
							// bytes added next.
							stream.setDataSize(dataBody.length);
							stream.startDataPacket();
							stream.addDataData(dataBody, 0, dataBody.length);
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			// Failures are logged and not rethrown, so the caller that delivered the SDES items
			// never sees them.
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(Base64.endsWith("", 90 - 23)+e.toString());
			e.printStackTrace();
		}
	}
}
