/*
 * A live media stream that passes almost every data, timecode, codec-config and packet query to an
 * ILiveReceiver. init binds the receiver to this stream and passes it the latency and packet-rate
 * limits from the stream properties (defaults 8000 and 200). It also registers the receiver as the
 * metadata provider. initLiveStreamRepeating can replace the receiver with a class named by the
 * packetizer definition and close the old one. Every delegating method reads the liveReceiver
 * field at call time, so after a swap all later calls go to the new receiver. The publishing hooks
 * do nothing.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Created with the object but usable only after init binds it to this stream.
	 */
	protected ILiveReceiver liveReceiver = new LiveReceiver();
	
	public MediaStreamLive()
	{
		super();
	}
	
	public void init(MediaStreamMap streams, int streamid, WMSProperties connectionProperties)
	{
		// Runs first so getProperties below reads this stream's properties.
		super.init(streams, streamid, connectionProperties);
		
		liveReceiver.init(this);
		
		// Falls back to 8000 when the property is absent.
		int maximumLiveLatency = getProperties().getPropertyInt(FileChunk.substring(333,""),8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);

		int maxPacketsPerSecond = getProperties().getPropertyInt(FileChunk.substring(13,""),200);
		liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);
		
		// The stream id becomes the receiver's src.
		liveReceiver.setSrc(streamid);
				
		// The cast holds here because the field still holds the default LiveReceiver.
		setMetaDataProvider((LiveReceiver)liveReceiver);
	}

	public void initLiveStreamRepeating(String packetizerList, String streamName)
	{
		super.initLiveStreamRepeating(packetizerList, streamName);

		// a repeater edge takes the repeated stream through the receiver class that its packetizer names
		LiveStreamPacketizerItem item = getStreams().getAppInstance().getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerList);
		// A missing packetizer definition or an empty class name keeps the default receiver.
		String receiverClass = item == null ? null : item.getLiveRepeaterReceiverClass();
		if (receiverClass == null || receiverClass.length() <= 0)
			return;

		try
		{
			// Loaded by reflection, so the class needs a public no-argument constructor. A failure
			// before the field is assigned leaves the current receiver in place and is logged.
			ILiveReceiver repeaterReceiver = (ILiveReceiver)Class.forName(receiverClass).newInstance();
			repeaterReceiver.init(this);
			repeaterReceiver.setMaximumLiveLatency(getProperties().getPropertyInt(FileChunk.substring(333,""),8000));
			repeaterReceiver.setMaximumPacketsPerSecond(getProperties().getPropertyInt(FileChunk.substring(13,""),200));
			repeaterReceiver.setSrc(getSrc());
			// The new receiver is fully set up before the swap. The metadata provider is cleared
			// because it pointed at the old receiver, which is then closed.
			ILiveReceiver oldReceiver = liveReceiver;
			liveReceiver = repeaterReceiver;
			setMetaDataProvider(null);
			oldReceiver.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamLive.class).error("initLiveStreamRepeating: " + receiverClass + " " + e.toString());
		}
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	/**
	 * The receiver works out the missing byte count from the current header's videoSize.
	 */
	public int getVideoMissing()
	{
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(dataSize);
	}

	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(audioSize);
	}

	/**
	 * videoSize and videoTC are the inherited header values for the packet being assembled.
	 */
	public void addVideoData(byte[] data, int offset, int length)
	{
		liveReceiver.addVideoData(data, offset, length, videoSize, videoTC);
	}

	public void addDataData(byte[] data, int offset, int length)
	{
		liveReceiver.addDataData(data, offset, length, dataSize, dataTC);
	}

	public void addAudioData(byte[] data, int offset, int length)
	{
		liveReceiver.addAudioData(data, offset, length, audioSize, audioTC);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
	}

	public void close()
	{
		// The receiver closes before the base stream.
		liveReceiver.close();
		super.close();
	}
	
	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver values are updated only for a publishing stream, not for playback; RTP session
		// values are updated when an RTP stream and session exist.
		if (!isPlay())
			liveReceiver.updateLoggingValues();
		RTPStream rtpStream = getRTPStream();
		if(rtpStream != null)
		{
			RTPSession session = rtpStream.getSession();
			if(session != null)
			{
				session.updateLoggingValues();
			}
		}
	}
	
	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}
	
	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}
	
	/**
	 * The receiver picks the stored config that applies at absTC; the transcoder runner sends it
	 * ahead of packets.
	 */
	public AMFPacket getAudioCodecConfigPacket(long absTC)
	{
		return liveReceiver.getAudioCodecConfigPacket(absTC);
	}

	public AMFPacket getVideoCodecConfigPacket(long absTC)
	{
		return liveReceiver.getVideoCodecConfigPacket(absTC);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, packet);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, packet);
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String liveStreamPacketizerName)
	{
		return liveReceiver.getLiveStreamPacketizer(liveStreamPacketizerName);
	}

	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}

	public boolean isPublishStreamReady(boolean audioReady, boolean videoReady)
	{
		return liveReceiver.isPublishStreamReady(audioReady, videoReady);
	}

}
