package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

// MP4 files as fragments: one fragment per run of key frames of about the chunk duration, its samples as RTMP (FLV) tags
public class MediaReaderH264SanJose extends MediaReaderH264 implements IMediaReaderSanJose
{
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		synchronized(lock)
		{
			try
			{
				int chunkDurationTarget = indexItem.getIndex().getChunkDurationTarget();

				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				if (metaData != null)
					indexItem.setMetaData(metaData);
				indexItem.setDuration(duration);
				if (length > 0 && duration > 0)
					indexItem.setCalculatedBitrate(length * 8 * 1000 / duration);

				QTAtomtrak trak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
				QTAtomstbl stbl = trak == null ? null : trak.getMdiaAtom().getMinfAtom().getStblAtom();
				if (stbl != null)
				{
					indexItem.setWidth(stbl.getFrameWidth());
					indexItem.setHeight(stbl.getFrameHeight());
				}

				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				long endTime = duration;
				if (playDuration > 0)
					endTime = Math.min(duration, playStart + playDuration);

				int chunkIdx = 0;
				int keyFrameCount = cursor.getVideoKeyFrameCount();
				if (keyFrameCount > 0)
				{
					long startTime = -1;
					long startSample = -1;
					for (int i = 0; i < keyFrameCount; i++)
					{
						long keySample = cursor.getVideoKeyFrameSample(i);
						if (keySample < 0)
							continue;
						long keyTime = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(keySample));

						// the first fragment starts at the last key frame at or before the play start
						if (startSample < 0 || keyTime <= playStart)
						{
							startTime = keyTime;
							startSample = keySample;
							continue;
						}
						if (keyTime >= endTime)
							break;

						if (keyTime - startTime >= chunkDurationTarget)
						{
							addIndexItem(indexItem, ++chunkIdx, startTime, keyTime, startSample, keySample);
							startTime = keyTime;
							startSample = keySample;
						}
					}

					// the last fragment runs to the end of the file (-1) or of the play range (-2)
					if (startSample >= 0 && startTime < endTime)
						addIndexItem(indexItem, ++chunkIdx, startTime, endTime, startSample, endTime < duration ? -2 : -1);
				}
				else
				{
					long startTime = playStart > 0 ? playStart : 0;
					while (startTime < endTime)
					{
						long stopTime = Math.min(startTime + chunkDurationTarget, endTime);
						addIndexItem(indexItem, ++chunkIdx, startTime, stopTime, -1, -1);
						startTime = stopTime;
					}
				}

				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, (double)(duration / 1000.0));
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(e.toString());
			}
		}
	}

	private final void addIndexItem(HTTPStreamerSanJoseIndexItem indexItem, int chunkIdx, long startTime, long stopTime, long startSample, long lastSample)
	{
		HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
		item.setIndex(chunkIdx);
		item.setStartTimecode(startTime);
		item.setStopTimecode(stopTime);
		item.setStartVideoSample(startSample);
		item.setLastVideoSample(lastSample);
		indexItem.addIndexItem(item);
	}

	// one RTMP (FLV) tag: its media header bytes followed by the sample data
	private final void addTag(LiveStreamPacketizerSanJoseChunk chunk, int type, long timecode, byte[] header, byte[] data, int offset, int len)
	{
		byte[] body = new byte[header.length + len];
		System.arraycopy(header, 0, body, 0, header.length);
		System.arraycopy(data, offset, body, header.length, len);
		chunk.addRTMPHeader(type, body.length, timecode);
		chunk.addBlock(body, 0, body.length);
		chunk.addRTMPFooter(body.length);
	}

	public void fillChunk(IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized(lock)
		{
			try
			{
				HTTPStreamerSanJoseIndexItemH264 item = (HTTPStreamerSanJoseIndexItemH264)indexItem;
				long startTime = item.getStartTimecode();
				long stopTime = item.getStopTimecode();
				long startVideoSample = item.getStartVideoSample();
				long lastVideoSample = item.getLastVideoSample();
				boolean hasVideo = startVideoSample >= 0;

				chunk.setStartTimecode(startTime);
				chunk.setDuration(stopTime - startTime);
				chunk.setStreamMode(hasVideo ? LiveStreamPacketizerSanJose.STREAMMODE_TS : (audioCodec == 2 ? LiveStreamPacketizerSanJose.STREAMMODE_MP3 : LiveStreamPacketizerSanJose.STREAMMODE_AAC));

				// position the cursor on the fragment's first key frame and the audio and data samples at that time
				if (hasVideo)
				{
					long videoTime = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(startVideoSample));
					long audioSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(videoTime));
					long dataSample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(videoTime));
					setStreamPosition(new H264StreamPosition(audioSample, startVideoSample, dataSample));
					cursor.resetVideoAtEnd();
					cursor.resetAudioAtEnd();
				}
				else
				{
					cursor.setAudioSample(cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(startTime)));
				}

				long lastVideoSampleDesc = -1;
				long lastAudioSampleDesc = -1;
				while (!cursor.isAtEnd())
				{
					if (hasVideo)
					{
						if (lastVideoSample >= 0 && cursor.getVideoSample() >= lastVideoSample)
							break;
						if (lastVideoSample == -2 && cursor.getTimeMillis() > stopTime)
							break;
					}
					else if (cursor.getTimeMillis() >= stopTime)
						break;

					int type = cursor.getCurrentType();
					long sample = cursor.getSample();
					long timecode = cursor.getTimeMillis();
					long sampleDesc = getSampleDesc(cursor, sample, type);

					if (type == 9)
					{
						if (sampleDesc != lastVideoSampleDesc)
						{
							// AVC sequence header
							byte[] codecConfig = getVideoCodecConfig(sampleDesc);
							if (codecConfig != null)
								addTag(chunk, 9, timecode, new byte[]{0x17, 0, 0, 0, 0}, codecConfig, 0, codecConfig.length);
							lastVideoSampleDesc = sampleDesc;
						}

						H264ReadAheadPacket packet = getReadAheadPacket(type, sample);
						int len = packet == null ? 0 : (int)packet.getSize();
						if (len > 0)
						{
							int cts = cursor.getCTTSMillis();
							byte[] header = {getFirstByte(cursor), 1, (byte)((cts >> 16) & 0xFF), (byte)((cts >> 8) & 0xFF), (byte)(cts & 0xFF)};
							addTag(chunk, 9, timecode, header, packet.getBuffer(), packet.boffset, len);
							chunk.incVideoCount();
							if (cursor.isKeyFrame())
								chunk.incVideoKeyCount();
							chunk.incDataSize(len);
						}
					}
					else if (type == 8)
					{
						if (audioCodec == 10 && sampleDesc != lastAudioSampleDesc)
						{
							// AAC sequence header
							byte[] codecConfig = getAudioCodecConfig(sampleDesc);
							if (codecConfig != null)
								addTag(chunk, 8, timecode, new byte[]{(byte)0xAF, 0}, codecConfig, 0, codecConfig.length);
							lastAudioSampleDesc = sampleDesc;
						}

						H264ReadAheadPacket packet = getReadAheadPacket(type, sample);
						int len = packet == null ? 0 : (int)packet.getSize();
						if (len > 0)
						{
							byte[] header = audioCodec == 10 ? new byte[]{getFirstByte(cursor), 1} : new byte[]{getFirstByte(cursor)};
							addTag(chunk, 8, timecode, header, packet.getBuffer(), packet.boffset, len);
							chunk.incAudioCount();
							chunk.incDataSize(len);
						}
					}

					cursor.moveNextSample();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(e.toString());
			}
		}
	}
}
