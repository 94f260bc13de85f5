/*
 * Turns an H.264 file reader into a source of timed chunks for segmented HTTP delivery. indexFile
 * reads codec details and bitrates from the moov atom's audio and video tracks. It then cuts the
 * timeline into index items at video key frames, or into fixed-length spans when there are none.
 * fillChunk then seeks the shared cursor to an item's start and wraps each sample into an AMF
 * packet stamped on a 90 kHz clock, adding a configuration packet whenever the sample description
 * changes; it passes the list to a chunker built on first use. Both methods hold the inherited
 * lock because they move the same cursor, and the settings reach the chunker only if indexFile has
 * loaded them before the first fillChunk builds it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264Cupertino extends MediaReaderH264 implements IMediaReaderCupertino
{
	/**
	 * Allowed shortfall in milliseconds: a key-frame split happens once an item reaches
	 * chunkDurationTarget minus this value, so with the defaults any key frame at least 9500 ms
	 * after the item start closes it.
	 */
	private int chunkDurationSlack = 500;
	/**
	 * Desired chunk length in milliseconds; it is also the fixed item length for files without
	 * video key frames, and half of it is the tolerance fillChunk allows before reseeking
	 * audio-only chunks.
	 */
	private int chunkDurationTarget = 10000;
	/**
	 * Distance in milliseconds within which the first key frame at or after playStart is used as
	 * the start; beyond it, the preceding key frame is used.
	 */
	private int keyFrameSnapThreshold = 500;
	/**
	 * Passed to the chunker only when getChunker first builds it.
	 */
	private int audioGroupCount = 3;
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Cleared after the first loadProperties call, whether or not an application context was
	 * found, so settings are read once per reader.
	 */
	private boolean propertiesPending = true;
	/**
	 * Cleared after the first video configuration packet is built, so that configuration is
	 * decoded only once per reader.
	 */
	private boolean videoConfigPending = true;
	/**
	 * Cleared once the first audio configuration is decoded, or on the first MP3 packet with at
	 * least five payload bytes.
	 */
	private boolean audioConfigPending = true;
	private boolean forceH264BaselineProfile = false;
	private boolean debugAudioTiming = false;
	/**
	 * Learned from the first decoded AAC configuration; while it is -1 or equals the track
	 * timescale, audio timestamps are taken from the cursor unchanged.
	 */
	private int audioSampleRate = -1;
	private int audioSamplesPerFrame = -1;
	private boolean debugMp3Timing = false;
	/**
	 * Learned from the first MP3 frame header that syncs; it stays -1 until then, and the header
	 * is retried on each qualifying packet.
	 */
	private int mp3SampleRate = -1;
	private int mp3SamplesPerFrame = -1;
	private int mp3AudioObjectType = -1;
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	/**
	 * Rate at which audioBaseTimeMillis counts; -1 until the first audio sample sets the base.
	 */
	private long audioTimescaleRate = -1;
	/**
	 * Holds the running position of the audio stream in samples at audioTimescaleRate, advanced
	 * one frame per packet while timing stays in step.
	 */
	private long audioBaseTimeMillis = -1;
	/**
	 * MP3 counterparts of the two fields above, driven by the decoded MP3 header instead of the
	 * AAC configuration.
	 */
	private long mp3TimescaleRate = -1;
	private long mp3BaseTimeMillis = -1;

	/**
	 * Reads chunk, key-frame, audio-group, profile and debug settings. Each lookup passes the
	 * field's current value as its fallback, so the lookups chain from the application properties
	 * to the HTTP streamer properties and the field default survives when none supply a value.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext httpCtx = cupertinoIndex.getApplicationContext();
			// Without an application context the defaults stay, and propertiesPending is still
			// cleared below, so they are never reread.
			if (httpCtx != null)
			{
				WMSProperties pmtProps = httpCtx.getProperties();
				WMSProperties httpStreamerProps = httpCtx.getAppInstance().getHTTPStreamerProperties();
				chunkDurationSlack = pmtProps.getPropertyInt(FileChunk.substring(20 - 37, ""), chunkDurationSlack);
				chunkDurationSlack = httpStreamerProps.getPropertyInt(FileChunk.substring(-60 - 9, ""), chunkDurationSlack);
				chunkDurationSlack = pmtProps.getPropertyInt(Base64.endsWith("", 1375 / 244), chunkDurationSlack);
				chunkDurationSlack = httpStreamerProps.getPropertyInt(FileChunk.substring(-42 - 49, ""), chunkDurationSlack);
				keyFrameSnapThreshold = pmtProps.getPropertyInt(FileChunk.substring(41 * 39, ""),
						keyFrameSnapThreshold);
				keyFrameSnapThreshold = httpStreamerProps.getPropertyInt(Base64.endsWith("", 755 / 217),
						keyFrameSnapThreshold);
				chunkDurationTarget = pmtProps.getPropertyInt(Base64.endsWith("", 28 + 27),
						chunkDurationTarget);
				chunkDurationTarget = httpStreamerProps.getPropertyInt(Base64.endsWith("", 22 - 49),
						chunkDurationTarget);
				chunkDurationTarget = pmtProps.getPropertyInt(FileChunk.substring(594 / 110, ""),
						chunkDurationTarget);
				chunkDurationTarget = httpStreamerProps.getPropertyInt(FileChunk.substring(416 / 91, ""),
						chunkDurationTarget);
				audioGroupCount = pmtProps.getPropertyInt(FileChunk.substring(31 + 35, ""), audioGroupCount);
				audioGroupCount = httpStreamerProps.getPropertyInt(FileChunk.substring(104 + 39, ""),
						audioGroupCount);
				audioGroupCount = pmtProps.getPropertyInt(FileChunk.substring(17 * 5, ""), audioGroupCount);
				audioGroupCount = httpStreamerProps
						.getPropertyInt(Base64.endsWith("", 231 / 77), audioGroupCount);
				forceH264BaselineProfile = pmtProps.getPropertyBoolean(Base64.endsWith("", -31 - 21),
						forceH264BaselineProfile);
				forceH264BaselineProfile = pmtProps.getPropertyBoolean(Base64.endsWith("", -40 - -52),
						forceH264BaselineProfile);
				forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(Base64.endsWith("", 103 + 48),
						forceH264BaselineProfile);
				forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(FileChunk.substring(116 + 87, ""),
						forceH264BaselineProfile);
				debugAudioTiming = pmtProps.getPropertyBoolean(FileChunk.substring(92 + 122, ""), debugAudioTiming);
				debugAudioTiming = httpStreamerProps.getPropertyBoolean(Base64.endsWith("", 924 / 159),
						debugAudioTiming);
				debugMp3Timing = pmtProps.getPropertyBoolean(FileChunk.substring(1307 / 187, ""), debugMp3Timing);
				debugMp3Timing = httpStreamerProps.getPropertyBoolean(Base64.endsWith("", 3 * 19),
						debugMp3Timing);
			}

			propertiesPending = false;
		}
	}

	/**
	 * Fills the index with audio and video codec details and bitrates, the overall duration and
	 * the list of index items, then records file info on the session. Settings are loaded first,
	 * outside the lock. Any exception is only logged, leaving whatever items were already added.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		loadProperties(cupertinoIndex);
		synchronized (lock)
		{
			try
			{
				cupertinoIndex.setAudioCodec(audioCodec);

				QTAtommoov moovAtom = container.getMoovAtom();

				QTAtomtrak trak = null;
				QTAtomstbl stbl = null;
				long totalTrackSize = 0;
				double durationAudio = 0.0;
				double durationVideo = 0.0;
				long timeScale = 0;
				AVCCData avccData = null;

				// The audio track is read first; when both tracks exist, video values overwrite
				// timeScale and totalTrackSize, but each track sets its own bitrate.
				trak = moovAtom.getAudioTrack(trackIndexAudio);
				if (trak != null)
				{
					timeScale = trak.getMdiaAtom().getTimescale();
					// Track duration in seconds from the media duration and timescale, e.g. 441000
					// units at timescale 44100 gives 10.0 s.
					double duration = (double) trak.getMdiaAtom().getDuration() / timeScale;
					totalTrackSize = cursor.audioGetTotalTrackSize();

					if (duration >= 0.0)
					{
						durationAudio = duration;
						// Bits per second over the whole track: 1,250,000 bytes over 10.0 s gives
						// round(10,000,000 / 10.0) = 1,000,000.
						cupertinoIndex.setAudioBitrate(
								(int) Math.round((double) (totalTrackSize * 8) / duration));
					}

					stbl = trak == null ? null : trak.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						MediaCodecInfoAudio codecInfoAudio = cupertinoIndex.getCodecInfoAudio();

						codecInfoAudio.setCodecId(audioCodec);
						codecInfoAudio.setAudioChannels(stbl.getAudioChannels());
						codecInfoAudio.setAudioSampleFrequency((int) trak.getMdiaAtom().getTimescale());
						// 1024 samples per frame and the object type are starting values; for
						// audioCodec 10 they are replaced below by values decoded from the track's
						// configuration bytes.
						codecInfoAudio.setAudioSamplesPerFrame(1024);
						// The object type depends only on whether audioCodec is 2, the value this
						// class also treats as MP3 when choosing the stream mode.
						if (audioCodec == 2)
							codecInfoAudio.setAudioObjectType(34);
						else
							codecInfoAudio.setAudioObjectType(2);
						avccData = stbl.getAVCCData();
						if (avccData != null)
						{
							byte[] avccBytes = avccData.getAvccBytes();
							if (avccBytes != null)
							{
								codecInfoAudio.setCodecConfig(avccBytes);
								if (audioCodec == 10)
								{
									AACFrame frame = AACUtils.decodeAACCodecConfig(avccBytes, 0);
									if (frame != null)
									{
										codecInfoAudio.setAudioObjectType(frame.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(frame.getSampleCount());
										codecInfoAudio.setAudioChannels(frame.getChannels());
										codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
									}
								}
							}
						}

						// Logs the codec string under one of two messages, chosen by whether the
						// stream has at most two channels and at most 48000 Hz.
						if (codecInfoAudio.getAudioChannels() <= 2 && codecInfoAudio.getAudioSampleFrequency() <= 48000)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", -61 - 62)
									+ stream.getContextStr() + FileChunk.substring(53 * 25, "") + codecInfoAudio.toCodecsStr() + Base64.endsWith("", 17 * 15)
									+ FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + FileChunk.substring(58 - 57, "") + codecInfoAudio.toString());
						else
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", -20 - 30)
									+ stream.getContextStr() + Base64.endsWith("", 45 - -46) + codecInfoAudio.toCodecsStr() + FileChunk.substring(15 + 50, "")
									+ FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + Base64.endsWith("", 15 * 45) + codecInfoAudio.toString());
					}
				}

				trak = moovAtom.getVideoTrack(trackIndexVideo);
				if (trak != null)
				{
					timeScale = trak.getMdiaAtom().getTimescale();
					double duration = (double) trak.getMdiaAtom().getDuration() / timeScale;
					totalTrackSize = cursor.videoGetTotalTrackSize();

					if (duration >= 0.0)
					{
						durationVideo = duration;
						cupertinoIndex.setVideoBitrate(
								(int) Math.round((double) (totalTrackSize * 8) / duration));
					}

					stbl = trak == null ? null : trak.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						avccData = stbl.getAVCCData();

						if (avccData != null)
						{
							MediaCodecInfoVideo codecInfoVideo = cupertinoIndex.getCodecInfoVideo();

							// Codec ID 7 is set only for video tracks that carry AVC configuration
							// data; tracks without it leave the video codec info untouched.
							codecInfoVideo.setCodecId(7);
							codecInfoVideo.setVideoLevel(avccData.getAvcLevel());
							codecInfoVideo.setVideoProfile(avccData.getAvcProfile());
							codecInfoVideo.setVideoWidth(stbl.getFrameWidth());
							codecInfoVideo.setVideoHeight(stbl.getFrameHeight());
							codecInfoVideo.setDisplayWidth(stbl.getDisplayWidth());
							codecInfoVideo.setDisplayHeight(stbl.getDisplayHeight());
							codecInfoVideo.setFrameRate(stbl.getFrameRate());

							byte[] avccBytes = avccData.getAvccBytes();
							if (avccBytes != null)
							{
								codecInfoVideo.setCodecConfig(avccBytes);
							}

							// The log message is chosen by whether the profile is 66 with level at
							// most 30.
							if (codecInfoVideo.getVideoProfile() == 66 && codecInfoVideo.getVideoLevel() <= 30)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(930 / 204, "")
										+ stream.getContextStr() + Base64.endsWith("", 8 + 11) + codecInfoVideo.toCodecsStr() + Base64.endsWith("", 21 * 59) + codecInfoVideo.toString());
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 79 - 45)
										+ stream.getContextStr() + FileChunk.substring(7 * 43, "") + codecInfoVideo.toCodecsStr() + Base64.endsWith("", 40 - 61) + codecInfoVideo.toString());
						}
					}
				}

				// Overall duration in seconds is the longer of the two tracks; a missing track
				// contributes 0.0.
				cupertinoIndex.setDuration(Math.max(durationAudio, durationVideo));

				long playStart = cupertinoIndex.getPlayStart();
				long playDuration = cupertinoIndex.getPlayDuration();

				// Files with video key frames are cut only at key frames; files without them take
				// the fixed-length path below.
				int keyframeCount = cursor.getVideoKeyFrameCount();

				if (keyframeCount > 0)
				{
					long startTime = 0;
					long startSample = 0;
					boolean started = false;

					long keyframeTime = 0;
					long keyframeSample = 0;
					long prevKeyframeTime = 0;
					long prevKeyframeSample = 0;

					// Stays true unless the end of the play window is reached, in which case that
					// item already closes the index.
					boolean indexLast = true;

					HTTPStreamerCupertinoIndexItemH264 indexItem = null;

					int itemIndex = 0;

					for (int i = 0; i < keyframeCount; i++)
					{
						keyframeSample = cursor.getVideoKeyFrameSample(i);

						// Negative sample numbers are skipped, leaving the start and previous
						// key-frame values unchanged.
						if (keyframeSample >= 0)
						{
							keyframeTime = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(keyframeSample));

							// With a playStart, key frames before it are only remembered and the
							// first one at or after it decides the start. With playStart 5000 and
							// the 500 ms threshold, key frames at 4000 and 8000 start the index at
							// 4000, since 8000 is 3000 ms away, while a key frame at 5200 would be
							// used directly.
							if (!started && playStart > 0)
							{
								if (keyframeTime < playStart)
								{
									prevKeyframeTime = keyframeTime;
									prevKeyframeSample = keyframeSample;
									continue;
								}
								else if (Math.abs(keyframeTime - playStart) < keyFrameSnapThreshold)
								{
									startTime = keyframeTime;
									startSample = keyframeSample;
								}
								else
								{
									startTime = prevKeyframeTime;
									startSample = prevKeyframeSample;
								}
							}
							// When playStart is 0 or less, the first item starts at time 0 and
							// sample 0.
							started = true;

							// Reaching the end of the play window closes one last item whose stop
							// is clamped to the reader's duration; lastVideoSample -2 tells
							// fillChunk to stop by time rather than by sample.
							if (playDuration > 0 && keyframeTime >= (playStart + playDuration))
							{
								indexItem = new HTTPStreamerCupertinoIndexItemH264();
								itemIndex++;
								indexItem.setIndex(itemIndex);
								indexItem.setStartTimecode(startTime);
								indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
								indexItem.setStartVideoSample(startSample);
								indexItem.setLastVideoSample(-2); // last - to end of playDuration
								cupertinoIndex.addIndexItem(indexItem);
								indexLast = false;

								break;
							}

							// Cut at this key frame once the current item is long enough. With
							// target 10000 and slack 500, key frames at 0, 4000, 8000 and 9600
							// give a first item from 0 to 9600, and 9600 starts the next.
							if ((keyframeTime - startTime) >= (chunkDurationTarget - chunkDurationSlack))
							{
								indexItem = new HTTPStreamerCupertinoIndexItemH264();
								itemIndex++;
								indexItem.setIndex(itemIndex);
								indexItem.setStartTimecode(startTime);
								indexItem.setStopTimecode(keyframeTime);
								indexItem.setStartVideoSample(startSample);
								indexItem.setLastVideoSample(keyframeSample);
								cupertinoIndex.addIndexItem(indexItem);

								startTime = keyframeTime;
								startSample = keyframeSample;
							}
						}
					}

					// Covers the tail after the last cut; lastVideoSample -1 lets fillChunk read
					// to the end of the file.
					if (indexLast && keyframeCount > 0)
					{
						indexItem = new HTTPStreamerCupertinoIndexItemH264();
						itemIndex++;
						indexItem.setIndex(itemIndex);
						indexItem.setStartTimecode(startTime);
						if (playDuration > 0)
							indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
						else
							indexItem.setStopTimecode(duration);
						indexItem.setStartVideoSample(startSample);
						indexItem.setLastVideoSample(-1); // last - to end of file
						cupertinoIndex.addIndexItem(indexItem);
					}
				}
				else
				{
					// No key frames: items are fixed spans of chunkDurationTarget within the play
					// window, with no video sample bounds.
					cupertinoIndex.setStreamMode(audioCodec == 2 ? LiveStreamPacketizerCupertino.STREAMMODE_MP3 : LiveStreamPacketizerCupertino.STREAMMODE_AAC);

					int itemIndex = 0;
					long currentTime = 0;
					if (playStart > 0)
						currentTime = playStart;

					long endTime = duration;
					if (playDuration > 0)
						endTime = Math.min(duration, playStart + playDuration);

					// With duration 25000 and target 10000 the items are 0 to 10000, 10000 to
					// 20000 and 20000 to 25000; the len check ends the loop when playStart already
					// lies at or past the end.
					do
					{
						long len = chunkDurationTarget;
						if (currentTime + len > endTime)
							len = endTime - currentTime;
						if (len <= 0)
							break;

						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						itemIndex++;

						indexItem.setIndex(itemIndex);
						indexItem.setStartTimecode(currentTime);
						indexItem.setStopTimecode(currentTime + len);
						// A start sample of -1 sends fillChunk down its audio-only path for this
						// item.
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);

						cupertinoIndex.addIndexItem(indexItem);

						currentTime += len;
					}
					while (currentTime < endTime);
				}

				// File info stores the reader's length and its duration divided by 1000, the same
				// duration value the items were clamped to.
				IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfoOrg = new HTTPStreamerFileInfo(cupertinoIndex.getStreamName(), length,
							(double) duration / 1e3);
					httpSession.putFileInfo(cupertinoIndex.getStreamName(), fileInfoOrg);
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.substring(7 - 5, "") + e.toString());
			}
		}
	}

	/**
	 * Builds the chunker once and keeps it for the reader's lifetime, so audioGroupCount and
	 * forceH264BaselineProfile must be loaded by indexFile before the first fillChunk call to have
	 * any effect.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			if (forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(848 / 219, "") + appInstance.getContextStr() + "" + mediaName + FileChunk.substring(124 + 105, ""));
		}
		return chunker;
	}

	/**
	 * Collects the packets for one index item and hands them to the chunker, which writes the
	 * chunk. The video path runs for items with a key-frame start sample when not audio-only;
	 * otherwise only audio samples between the item's start and stop times are taken. Both paths
	 * advance the shared cursor, so consecutive items continue where the previous call stopped.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer serverContext, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioOnly, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter)
	{
		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();

				long itemStartTime = indexItem.getStartTimecode();
				long itemStopTime = indexItem.getStopTimecode();
				long itemStartVideoSample = ((HTTPStreamerCupertinoIndexItemH264) indexItem).getStartVideoSample();
				long itemLastVideoSample = ((HTTPStreamerCupertinoIndexItemH264) indexItem).getLastVideoSample();

				// Start and duration are set before any reading, so a failure later still leaves
				// them on the chunk.
				chunk.setStartTimecode(itemStartTime);
				chunk.setDuration(itemStopTime - itemStartTime);

				if (!isAudioOnly && itemStartVideoSample >= 0)
				{
					// position the cursor on the chunk's first key frame and the audio and data samples at that time
					if (cursor.getVideoSample() != itemStartVideoSample)
					{
						long videoTimecode = cursor.videoSampleToTimecode(itemStartVideoSample);
						long videoTime = cursor.videoTimecodeToTimeMillis(videoTimecode);
						// Audio and data samples are located from the key frame's time in
						// milliseconds, since each track has its own timescale.
						long audioTimecode = cursor.audioTimeMillisToTimecode(videoTime);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						long dataTimecode = cursor.dataTimeMillisToTimecode(videoTime);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
						// If the audio sample found begins before the key frame's timecode and a
						// following sample exists, the next one is used instead.
						if (cursor.audioSampleToTimecode(audioSample) < videoTimecode && cursor.getAudioSampleValid(audioSample + 1))
						{
							audioSample += 1;
							cursor.audioSampleToTimecode(audioSample);
						}
						setStreamPosition(new H264StreamPosition(audioSample, itemStartVideoSample, dataSample));
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}

					// Description trackers start at -1, so a configuration packet precedes the
					// first sample of each type in every chunk whenever its description yields
					// configuration bytes.
					long lastAudioSampleDesc = -1;
					long lastVideoSampleDesc = -1;
					long audioTimescale = cursor.getAudioTimescale();

					do
					{
						int sampleType = cursor.getCurrentType();
						long absTime = cursor.getTimeMillis();
						// The cursor's time on a 90 kHz clock; for audio it may be rebuilt below.
						long absTimeTS = cursor.getTimeScaled(90000);
						long absSample = cursor.getSample();
						long sampleDesc = getSampleDesc(cursor, absSample, sampleType);
						AMFPacket amfPacket = null;
						// Counts header bytes before the payload: 1 by default, 2 for audioCodec
						// 10 audio, 5 for video.
						int dataOffset = 1;
						int compositionTime = 0;

						switch (sampleType)
						{
							case 8:
								if (lastAudioSampleDesc != sampleDesc)
								{
									byte[] codecBytes = getAudioCodecConfig(sampleDesc);
									if (codecBytes != null)
									{
										// Configuration packet layout: a leading header byte, a
										// zero byte at offset 1, then the configuration bytes from
										// offset 2.
										amfPacket = new AMFPacket(8, 0, codecBytes.length + 2);
										amfPacket.setAbsTimecode(absTime);
										packets.add(new CupertinoPacketHolder(amfPacket, absTimeTS));
										byte[] outputBytes = amfPacket.getData();
										outputBytes[0] = -81;
										System.arraycopy(codecBytes, 0, outputBytes, 2, codecBytes.length);
										if (audioConfigPending)
										{
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecBytes, 0);
											if (aacFrame != null)
											{
												audioSampleRate = aacFrame.getSampleRate();
												audioSamplesPerFrame = aacFrame.getSampleCount();
											}
											audioConfigPending = false;
										}

									}
									lastAudioSampleDesc = sampleDesc;
								}
								// derive audio timestamps from the running sample count while they stay within a millisecond of the file's
								if (audioSampleRate > 0 && audioTimescale != audioSampleRate)
								{
									// On the first audio sample, or after a rate change, the base
									// is set from the cursor time: 1000 ms at 44100 Hz gives 44100
									// samples.
									if (audioTimescaleRate != -1
											&& audioTimescaleRate == audioSampleRate)
									{
										// The next frame is expected one frame later: 44100 + 1024
										// = 45124 samples, or round(45124 × 1000 / 44100) = 1023
										// ms.
										long targetMillis = audioBaseTimeMillis + audioSamplesPerFrame;
										long targetTimeMillis = Math.round((double) targetMillis * 1e3 / (double) audioTimescaleRate);
										int timestampDelta = (int) Math.abs(targetTimeMillis - absTime);
										if (debugAudioTiming)
											System.out.println(FileChunk.substring(1092 / 197, "") + timestampDelta
													+ Base64.endsWith("", -20 - -30) + targetTimeMillis + "" + absTime + "" + audioTimescaleRate);
										// Within 1 ms of the cursor time, the 90 kHz stamp comes
										// from the sample count, round(45124 × 90000 / 44100) =
										// 92090, and the base advances; otherwise the base is
										// resynchronised to the cursor and the cursor's stamp is
										// kept.
										if (timestampDelta <= 1)
										{
											absTimeTS = Math.round((double) ((targetMillis * 90000l)) / (double) audioTimescaleRate);
											audioBaseTimeMillis = targetMillis;
										}
										else
										{
											audioBaseTimeMillis = Math.round((double) ((absTime * audioTimescaleRate)) / (double) (1e3));
											if (debugAudioTiming)
												System.out.println(Base64.endsWith("", 114 + 44)
														+ audioBaseTimeMillis);
										}
									}
									else
									{
										audioTimescaleRate = audioSampleRate;
										audioBaseTimeMillis = Math.round((double) ((absTime * audioTimescaleRate)) / (double) (1e3));
									}
								}
								// AAC audio packets carry one extra header byte, set to 1 below.
								if (audioCodec == 10)
								{
									dataOffset += 1;
								}
								break;

							case 9:
								if (lastVideoSampleDesc != sampleDesc)
								{
									byte[] codecBytes = getVideoCodecConfig(sampleDesc);
									if (codecBytes != null)
									{
										// Video configuration packets carry five header bytes,
										// byte 0 set here and bytes 1 to 4 left zero, followed by
										// the configuration bytes.
										amfPacket = new AMFPacket(9, 0, codecBytes.length + 5);
										amfPacket.setAbsTimecode(absTime);
										packets.add(new CupertinoPacketHolder(amfPacket, absTimeTS));
										byte[] outputBytes = amfPacket.getData();
										outputBytes[0] = 23;
										System.arraycopy(codecBytes, 0, outputBytes, 5, codecBytes.length);
										// Checked only for the first configuration seen by this
										// reader; videoConfigPending is cleared whatever the
										// decode outcome.
										if (videoConfigPending)
										{
											try
											{
												if (H264Utils.decodeAVCC(amfPacket.getData(), 5) != null)
												{
												}
											}
											catch (Exception e)
											{
											}
											videoConfigPending = false;
										}

									}
									lastVideoSampleDesc = sampleDesc;
								}
								dataOffset += 4;
								// Composition time offset in milliseconds, written into bytes 2 to
								// 4 of the video packet.
								compositionTime = cursor.getCTTSMillis();
								break;

							default:
								break;
						}

						int len = 0;
						// Samples with no read-ahead data or a zero size produce no payload packet
						// but still advance the cursor.
						H264ReadAheadPacket readAheadPacket = getReadAheadPacket(sampleType, absSample);
						if (readAheadPacket != null)
							len = (int) readAheadPacket.getSize();

						if (len > 0)
						{
							amfPacket = new AMFPacket(sampleType, 0, len + dataOffset);
							amfPacket.setAbsTimecode(absTime);
							byte[] outputBytes = amfPacket.getData();
							outputBytes[0] = getFirstByte(cursor);

							// Byte 1 is 1 for AAC audio and for video, and video bytes 2 to 4
							// carry the composition time as a 24-bit big-endian value, e.g. 66 ms
							// becomes 0x00 0x00 0x42.
							if (dataOffset > 1)
								outputBytes[1] = 1;
							if (dataOffset > 2)
							{
								outputBytes[2] = (byte) ((compositionTime >> 16) & 0xff);
								outputBytes[3] = (byte) ((compositionTime >> 8) & 0xff);
								outputBytes[4] = (byte) ((compositionTime) & 0xff);
							}

							System.arraycopy(readAheadPacket.getBuffer(), readAheadPacket.boffset, outputBytes, dataOffset, len);

							// MP3 audio: the frame header is decoded from the four payload bytes
							// after the header byte to learn sample rate and frame size; this
							// repeats on later packets until a header syncs.
							if (len >= 5 && sampleType == 8 && audioCodec == 2)
							{
								if (mp3SampleRate < 0)
								{
									if (mp3HeaderBytes == null)
									{
										mp3HeaderBytes = new byte[4];
										mp3HeaderData = new MP3HeaderData();
									}

									System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
									int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
									if (header != 0)
									{
										MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
										mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
										mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
										mp3AudioObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
									}

								}

								if (audioConfigPending)
									audioConfigPending = false;

								// Same one-frame-ahead timestamp rebuild as for AAC above, using
								// the MP3 rate and frame size; e.g. 1152 samples at 44100 Hz moves
								// the expected time by about 26 ms per packet.
								if (mp3SampleRate > 0 && audioTimescale != mp3SampleRate)
								{
									if (mp3TimescaleRate != -1 && mp3TimescaleRate == mp3SampleRate)
									{
										long targetMillis = mp3BaseTimeMillis + mp3SamplesPerFrame;
										long targetTimeMillis = Math.round((double) targetMillis * 1e3 / (double) mp3TimescaleRate);
										int timestampDelta = (int) Math.abs(targetTimeMillis - absTime);
										if (debugMp3Timing)
											System.out.println(FileChunk.substring(21 * 23, "") + timestampDelta
													+ Base64.endsWith("", (29 * 13)) + targetTimeMillis + "" + absTime + "" + mp3TimescaleRate + "" + audioTimescale);
										if (timestampDelta <= 1)
										{
											absTimeTS = Math.round((double) ((targetMillis * 90000l)) / (double) mp3TimescaleRate);
											mp3BaseTimeMillis = targetMillis;
										}
										else
										{
											mp3BaseTimeMillis = Math.round((double) ((absTime * mp3TimescaleRate)) / (double) (1e3));
											if (debugMp3Timing)
												System.out.println(Base64.endsWith("", 39 * 43)
														+ mp3BaseTimeMillis);
										}
									}
									else
									{
										mp3TimescaleRate = mp3SampleRate;
										mp3BaseTimeMillis = Math.round((double) ((absTime * mp3TimescaleRate)) / (double) (1e3));
									}
								}

							}

							// The payload packet follows any configuration packet added for the
							// same sample, keeping configuration ahead of data in the list.
							packets.add(new CupertinoPacketHolder(amfPacket, absTimeTS));
						}

						cursor.moveNextSample();

						// After each step, reading stops at end of file; for a -2 item once the
						// cursor time passes the stop time; for a cut item once the video sample
						// reaches the next item's first key frame, which is left for that item.
						if (cursor.isAtEnd() || (itemLastVideoSample == -2 && (cursor.getTimeMillis() > itemStopTime)))
							break;
						if (itemLastVideoSample >= 0 && (cursor.getVideoSample() >= itemLastVideoSample))
							break;
					}
					while (true);

					chunker.fillChunk(serverContext, cupertinoIndex, indexItem, isAudioOnly, chunk, packets, videoCodec, audioCodec, id3FramesHeader, id3FramesFooter);
				}
				else
				{
					// Audio-only path: taken for audio-only requests and for items without a start
					// key frame; the stream mode follows audioCodec 2 as in indexFile.
					chunk.setStreamMode(audioCodec == 2 ? LiveStreamPacketizerCupertino.STREAMMODE_MP3 : LiveStreamPacketizerCupertino.STREAMMODE_AAC);

					long lastAudioSampleDesc = -1;

					long streamTime = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
					long streamTimeTS = cursor.isAtEnd() ? 0 : cursor.getTimeScaled(90000);
					// The cursor is reused when its time is within half a target chunk after the
					// item start; with target 10000 and start 20000, times 20000 to 24999 are kept
					// and anything else seeks to the audio sample at 20000.
					if (streamTime < itemStartTime || streamTime >= (itemStartTime + (chunkDurationTarget / 2)))
					{
						long audioTimecode = cursor.audioTimeMillisToTimecode(itemStartTime);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						cursor.setAudioSample(audioSample);
					}

					do
					{
						// Non-audio samples produce no packets; the loop ends at end of file or
						// once the cursor time reaches the stop time, so a sample exactly at the
						// stop time belongs to the next item.
						int sampleType = cursor.getCurrentType();
						long absTime = cursor.getTimeMillis();
						long absTimeTS = cursor.getTimeScaled(90000);
						long absSample = cursor.getSample();
						long sampleDesc = getSampleDesc(cursor, absSample, sampleType);
						AMFPacket amfPacket = null;
						int dataOffset = 1;
						int compositionTime = 0;

						switch (sampleType)
						{
							case 8:
								if (lastAudioSampleDesc != sampleDesc)
								{
									byte[] codecBytes = getAudioCodecConfig(sampleDesc);
									if (codecBytes != null)
									{
										amfPacket = new AMFPacket(8, 0, codecBytes.length + 2);
										amfPacket.setAbsTimecode(absTime);
										packets.add(new CupertinoPacketHolder(amfPacket, absTimeTS));
										byte[] outputBytes = amfPacket.getData();
										outputBytes[0] = -81;
										System.arraycopy(codecBytes, 0, outputBytes, 2, codecBytes.length);

										// The first decoded configuration is only logged here,
										// under one of two messages by channel count and rate; it
										// does not set audioSampleRate, so audio stamps on this
										// path are the cursor's own.
										if (audioConfigPending)
										{
											AACFrame frameInfo = AACUtils.decodeAACCodecConfig(codecBytes, 0);
											if (frameInfo != null)
											{
												if (frameInfo.getChannels() <= 2 && frameInfo.getSampleRate() <= 48000)
													WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(1306 / 245, "") + stream.getContextStr() + FileChunk.substring(33 + 4, "") + frameInfo.toString());
												else
													WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", -72 + 103) + stream.getContextStr() + Base64.endsWith("", 37 * 53) + frameInfo.toString());
											}

											audioConfigPending = false;
										}

									}
									lastAudioSampleDesc = sampleDesc;
								}

								if (audioCodec == 10)
									dataOffset += 1;

								int len = 0;
								H264ReadAheadPacket readAheadPacket = getReadAheadPacket(sampleType, absSample);
								if (readAheadPacket != null)
									len = (int) readAheadPacket.getSize();

								// The packet is added before its bytes are filled; the list holds
								// the same object, so the chunker sees the filled contents.
								// compositionTime stays 0 and dataOffset never exceeds 2 here, so
								// only bytes 0 and 1 are set.
								if (len > 0)
								{
									amfPacket = new AMFPacket(sampleType, 0, len + dataOffset);
									amfPacket.setAbsTimecode(absTime);
									packets.add(new CupertinoPacketHolder(amfPacket, absTimeTS));
									byte[] outputBytes = amfPacket.getData();
									outputBytes[0] = getFirstByte(cursor);

									if (dataOffset > 1)
										outputBytes[1] = 1;
									if (dataOffset > 2)
									{
										outputBytes[2] = (byte) ((compositionTime >> 16) & 0xff);
										outputBytes[3] = (byte) ((compositionTime >> 8) & 0xff);
										outputBytes[4] = (byte) ((compositionTime) & 0xff);
									}

									System.arraycopy(readAheadPacket.getBuffer(), readAheadPacket.boffset, outputBytes, dataOffset, len);
								}
								break;

							default:
								break;
						}

						cursor.moveNextSample();

					}
					while (!cursor.isAtEnd() && cursor.getTimeMillis() < itemStopTime);

					// -1 is passed in place of the video codec.
					chunker.fillChunk(serverContext, cupertinoIndex, indexItem, isAudioOnly, chunk, packets, -1, audioCodec, id3FramesHeader, id3FramesFooter);
				}
			}
			catch (Exception e)
			{
				// Errors are logged with a stack trace and the chunker is not called, leaving the
				// chunk with only its start and duration.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.substring(-16 - 13, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
