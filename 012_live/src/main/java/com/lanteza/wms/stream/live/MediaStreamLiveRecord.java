/*
 * Records an incoming live stream and also feeds every packet to a LiveReceiver. The receiver
 * holds the live state: latency and rate limits, timecodes, codec config packets, packetizers and
 * the packets kept for playback. Each add call first lets the recording superclass handle the
 * bytes, then passes the same bytes plus this object's size and timecode fields to the receiver.
 * init must run before any add call so the receiver is bound to this stream and configured. Apart
 * from init and the add, close, trim, logging and reset overrides, every method just delegates to
 * the receiver.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.List;

public class MediaStreamLiveRecord extends MediaStreamRecord implements IMediaStreamTimecodeControl
{
	protected LiveReceiver liveReceiver = new LiveReceiver();	// this object has the bulk of the live stream receiver logic
	/**
	 * Only decides whether data packets are recorded; the receiver gets them either way.
	 */
	protected boolean recordDataPackets = true;
	

	@Override
	public void init(MediaStreamMap map, int srcIn, WMSProperties props)
	{
		// The superclass init runs first so that getProperties() returns this stream's properties
		// for the lookups below.
		super.init(map, srcIn, props);
		liveReceiver.init(this);
		// Reads an integer property for the receiver's maximum live latency; 8000 is used when the
		// property is absent.
		int maximumLiveLatency = getProperties().getPropertyInt(FileChunk.substring(-42 - -28, "?2,9?!=8/?522>tdl`}"),8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		// Same lookup pattern for the maximum packets per second, with a default of 200.
		int maxPacketsPerSecond = getProperties().getPropertyInt(FileChunk.substring(1503 / 242, "kfpYkhghz|@t`@qvyy|"),200);
		liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);
		liveReceiver.setSrc(srcIn);
		// The receiver also answers metadata requests for this stream.
		setMetaDataProvider(liveReceiver);
		// Boolean property whose default is the field's current value, true.
		recordDataPackets = getProperties().getPropertyBoolean(FileChunk.substring(650 / 152, "v`ehzmNjxl^nszwgg"),recordDataPackets);
	}

	@Override
	public void addVideoData(byte[] videoData, int offset, int size)
	{
		super.addVideoData(videoData, offset, size);
		// videoSize and videoTC are read after the superclass call returns, so the receiver sees
		// any change that call made to them.
		liveReceiver.addVideoData(videoData, offset, size, this.videoSize, this.videoTC);
	}

	@Override
	public void addDataData(byte[] data, int offset, int size)
	{
		// When data recording is off, the bytes skip the recording superclass but still reach the
		// receiver below, so live consumers keep receiving data packets.
		if (recordDataPackets==true)
			super.addDataData(data, offset, size);
		liveReceiver.addDataData(data, offset, size, this.dataSize, this.dataTC);
	}

	@Override
	public void addAudioData(byte[] audioData, int offset, int size)
	{
		super.addAudioData(audioData, offset, size);
		liveReceiver.addAudioData(audioData, offset, size, this.audioSize, this.audioTC);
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

	@Override
	public void close()
	{
		super.close();
		// The recording side is closed before the receiver.
		liveReceiver.close();
	}
	
	@Override
	public void trim()
	{
		super.trim();
		liveReceiver.trim();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		// The receiver's logging values are refreshed only when isPlay() is false.
		if (!isPlay())
			liveReceiver.updateLoggingValues();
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
	
	public void resetTimecodes()
	{
		// Clears the recording state first, then the receiver's timecodes, so both restart
		// together.
		super.resetRecord();
		liveReceiver.resetTimecodes();
	}
	
	public AMFPacket getAudioCodecConfigPacket(long inTC)
	{
		return liveReceiver.getAudioCodecConfigPacket(inTC);
	}

	public AMFPacket getVideoCodecConfigPacket(long inTC)
	{
		return liveReceiver.getVideoCodecConfigPacket(inTC);
	}

	public void addAudioCodecConfigPacket(long inTC, AMFPacket amfPacket)
	{
		liveReceiver.addAudioCodecConfigPacket(inTC, amfPacket);
	}

	public void addVideoCodecConfigPacket(long inTC, AMFPacket amfPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(inTC, amfPacket);
	}

	public void flush()
	{
		// Only the receiver is flushed here; the recording superclass is not called.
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
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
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
	
	public boolean isPublishStreamReady(boolean videoReady, boolean audioReady) 
	{
		// The caller supplies the video and audio readiness flags, and the receiver decides from
		// them.
		return liveReceiver.isPublishStreamReady(videoReady, audioReady);
	}


}
