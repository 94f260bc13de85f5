/*
 * Groups a live stream's audio and video packets into timed fragments and hands each fragment's
 * samples and finished headers to the owning LiveStreamPacketizerSmoothStreaming. handlePacket can
 * reorder packets through a LiveReceiverPacketSorter, then handlePacketSorted reads codec
 * configuration into the media-info objects, opens and closes one pending fragment per track, and
 * adds each accepted frame to both the packetizer and the pending fragment. Closed fragments wait
 * in per-track lists until enough later fragments exist to fill the read-ahead entries. At that
 * point buildAudioFragmentHeaders or buildVideoFragmentHeaders writes their box headers. init must
 * run before startStream, because clearState calls into the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * Parsed AVC configuration, set from a video sequence header or fetched from the stream on the
	 * first accepted frame; no video sample is fragmented while it stays null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;

	/**
	 * Track descriptions filled from codec headers and bitrate estimates, passed along with every
	 * header set on the packetizer.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();

	/**
	 * Fragment currently collecting frames; null before the track's first accepted sample and
	 * right after a fragment closes, so the packet that closed one opens the next.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;

	/**
	 * Closed fragments whose headers are not yet written; each stays here until readAheadSize
	 * later fragments are queued behind it.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * Video frames are ignored until a key frame arrives, so each video sequence starts on one;
	 * only clearState sets this back to true.
	 */
	protected boolean waitingForKeyFrame = true;

	/**
	 * Last accepted timecode per track, in 100-nanosecond units; -1 means none yet, so the first
	 * packet is never treated as going backwards.
	 */
	protected long lastAdjAudioTimecode = -1L;
	protected long lastAdjVideoTimecode = -1L;

	/**
	 * True while the next backwards timecode on the track should be logged, which limits that
	 * warning to once per reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	/**
	 * Consecutive rejected backwards packets per track; more than 10 on either track triggers
	 * resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean videoExists = false;
	protected boolean videoHitKeyFrame = false;
	/**
	 * Consecutive key frames not used as a cut because the fragment was still shorter than the
	 * minimum video duration.
	 */
	protected int videoMinDurationSkipBreakCount = 0;

	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;

	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	/**
	 * Durations of closed video fragments, kept for a one-time summary log; fragmentDurationIndex
	 * counts closed fragments since clearState.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;
	/**
	 * Holds packets back when packetSortTime is positive; it is replaced on every reset, which
	 * discards anything it still buffers.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	

	public SmoothStreamingPacketHandler()
	{
	}
	
	/**
	 * Must be called before startStream or any packet, since the other methods use the packetizer
	 * without a null check.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}

	/**
	 * Each stream starts from a clean state, including empty fragment sets on the packetizer.
	 */
	public void startStream(IMediaStream stream)
	{
		clearState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.substring(104 - 55, "") + smoothStreamingPacketizer.getContextStr() + "");
	}

	/**
	 * Recovers from runaway backwards timecodes. It resets timecode tracking and the sorter but
	 * keeps pending fragments, queued fragments, waitingForKeyFrame and media info, so fragmenting
	 * resumes with the next packet.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1L;
		lastAdjVideoTimecode = -1L;

		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;

		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;

		videoMinDurationSkipBreakCount = 0;
		
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Full reset used at stream start. Beyond what resetStream does, it forgets key frame state
	 * and the duration log, drops all pending and queued fragments, and clears the packetizer's
	 * audio and video fragments.
	 */
	private final void clearState()
	{
		waitingForKeyFrame = true;

		lastAdjAudioTimecode = -1L;
		lastAdjVideoTimecode = -1L;

		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;

		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;

		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		videoHitKeyFrame = false;

		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		
		packetSorter = new LiveReceiverPacketSorter();

		pendingAudioFragment = null;
		pendingVideoFragment = null;

		pendingAudioFragments.clear();
		pendingVideoFragments.clear();

		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}

	/**
	 * Used when end minus start came out negative. It sums the gaps between consecutive frame
	 * timecodes plus the gap to the closing timecode, and each negative gap is replaced by the
	 * last non-negative one. Example: frames at 0, 400000, 300000 and 700000, closed at 1100000,
	 * give 400000 + 400000 + 400000 + 400000 = 1600000. A fragment with no frames yields 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment fragment, long timecode)
	{
		long duration = 0;
		long lastTimecode = -1;
		long lastTimecodeDiff = 0;		
		long timecodeDiff = 0;		
		for (SmoothStreamingMediaPacket smpkt : fragment.frames)
		{
			long smpktTimecode = smpkt.getTimecode();
			
			// The first frame has no predecessor, so it adds no gap.
			if (lastTimecode >= 0)
			{
				timecodeDiff = smpktTimecode - lastTimecode;
				
				if (timecodeDiff < 0)
					timecodeDiff = lastTimecodeDiff;
				else
					lastTimecodeDiff = timecodeDiff;
				
				duration += timecodeDiff;
			}
			lastTimecode = smpktTimecode;
		}

		// Skipped when the fragment has no frames.
		if (lastTimecode >= 0)
		{
			timecodeDiff = timecode - lastTimecode;
			
			if (timecodeDiff < 0)
				timecodeDiff = lastTimecodeDiff;

			duration += timecodeDiff;
		}

		return duration;
	}


	/**
	 * With packetSortTime at zero or below, packets pass straight through. Otherwise the sorter
	 * buffers each packet and releases those it returns for the current ts, in the order it
	 * returns them.
	 */
	public void handlePacket(long ts, IMediaStream stream, AMFPacket packet)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(ts, stream, packet);
		}
		else
		{
			packetSorter.addPacket(packet, ts);
			List<AMFPacket> packets = packetSorter.getPackets(ts, smoothStreamingPacketizer.packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket sortedPacket : packets)
				{
					handlePacketSorted(ts, stream, sortedPacket);
				}
			}
		}
	}

	/**
	 * Audio packets (type 8) and video packets (type 9) each either update codec info from a
	 * sequence header or become a sample in the track's pending fragment, opening and closing
	 * fragments as timecodes advance; other types are ignored. Exceptions are logged, and the
	 * backwards-timecode check at the end runs either way.
	 */
	public void handlePacketSorted(long ts, IMediaStream stream, AMFPacket packet)
	{
		int packetType = packet.getType();
		int packetSize = packet.getSize();
		long packetTimecode = packet.getAbsTimecode();

		// milliseconds to 100-nanosecond units
		long packetTimecode100ns = packetTimecode * 10000L;

		// Labeled so the MP3 path can abandon the packet with break when it is too short to hold a
		// frame header.
		processPacket:
		try
		{
			if (packetType == 8)
			{
				// Two bytes are needed for the flags byte and the packet type byte read below.
				if (packetSize >= 2)
				{
					byte[] packetData = packet.getData();

					int flags = packetData[0] & 0xFF;
					int audioPacketType = packetData[1] & 0xFF;
					int audioCodecID = FLVUtils.getAudioCodec(flags);

					// Only codec ID 10, handled with the AAC helpers, and codec ID 2, handled with
					// the MP3 helpers, are processed; other audio is dropped.
					if ((audioCodecID == 10) || (audioCodecID == 2))
					{
						// AAC packets of any type other than 1 never become samples; type 0
						// carries the codec configuration read from byte 2 on.
						if ((audioCodecID == 10) && (audioPacketType != 1))
						{
							if (audioPacketType == 0)
							{
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(packetData, 2);
								if (aacFrame != null)
								{
									mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
									mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
									mediaInfoAudio.setAudioBitsPerSample(16);
									// Bytes per sample frame at 16 bits, two per channel: stereo
									// gives 4.
									mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
								}
								mediaInfoAudio.setAudioFourCC(Base64.endsWith("", -10 - -15));
								mediaInfoAudio.setAudioTag(Base64.endsWith("", 33 - 32));
								// The wave format is set even when the sample rate and channels
								// could not be decoded, and its presence is what lets audio
								// samples through below.
								byte[] codecConfig = AACUtils.codecConfigToWaveFormatEX(packetData, 2, packetSize-2);
								mediaInfoAudio.setAudioWaveFormatEx(codecConfig);
							}
						}
						else
						{
							// MP3 format info is derived only from the first frame, since the
							// block runs only while the wave format is still null.
							if ((audioCodecID == 2) && (mediaInfoAudio.getAudioWaveFormatEx() == null))
							{
								// Needs the flags byte plus four frame-header bytes starting at
								// byte 1.
								if (packetSize < 5)
									break processPacket;

								byte[] mp3HeaderData = new byte[4];
								System.arraycopy(packetData, 1, mp3HeaderData, 0, mp3HeaderData.length);

								byte[] wfx = MP3Utils.mp3FrameToWaveFormatEX(mp3HeaderData);
								if (wfx != null)
									mediaInfoAudio.setAudioWaveFormatEx(wfx);

								MP3HeaderData header = new MP3HeaderData();
								int result = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderData, header);
								
								if (result != 0)
								{
									MP3BufferedDecoder.decodeHeader(result, 0, header);
	
									int channels = 2;
									
									int sampleRate = MP3BufferedDecoder.frequency(header);
									// Mode 3 is the only one mapped to mono; every other mode
									// leaves the default of 2 channels.
									switch (header.h_mode) 
									{
										case 0:
											channels = 2;
											break;
										case 1:
											channels = 2;
											break;
										case 2:
											channels = 2;
											break;
										case 3:
											channels = 1;
											break;
									} 
	
									mediaInfoAudio.setAudioSamplingRate(sampleRate);
									mediaInfoAudio.setAudioChannels(channels);
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize(channels << 1);
								}

								mediaInfoAudio.setAudioFourCC(FileChunk.substring(331 / 106, ""));
								
								if (header.h_layer < 3)
									mediaInfoAudio.setAudioTag(FileChunk.substring(60 - 43, ""));
								else
									mediaInfoAudio.setAudioTag(Base64.endsWith("", 11 + 19));

								if (header.h_layer < 3)
								{
									String layerStr = FileChunk.substring(1071 / 172, "") + MP3Utils.layerToObjectType(header.h_layer);
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.substring(878 / 189, "") + stream.getContextStr() + FileChunk.substring(60 + 28, "") + layerStr + FileChunk.substring(3 * 41, ""));
								}
							}

							// Samples are taken only once a wave format exists, so AAC audio waits
							// for its configuration packet.
							if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							{
								boolean createFragment = false;
								// Closes the fragment when this timecode is earlier than its start
								// or more than the target duration past it. The target is in
								// milliseconds, hence the factor 10000. Example: with a target of
								// 2000 and a start of 0, a packet at 20000001 closes the fragment,
								// but one at exactly 20000000 does not.
								if ((pendingAudioFragment != null) && (pendingAudioFragment.startTime >= 0L) && ((packetTimecode100ns < pendingAudioFragment.startTime) || (packetTimecode100ns - pendingAudioFragment.startTime > smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000)))
								{
									createFragment = true;
								}

								if (createFragment)
								{
									if (videoHitKeyFrame)
										videoHitKeyFrame = false;

									// Duration runs up to the first packet of the next fragment,
									// not to the last sample inside this one.
									pendingAudioFragment.duration = (packetTimecode100ns - pendingAudioFragment.startTime);

									// A negative span, from a jump back in time, falls back to the
									// sum of frame gaps.
									if (pendingAudioFragment.duration < 0L)
										pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, packetTimecode100ns);

									pendingAudioFragments.add(pendingAudioFragment);

									// The fragment is queued and ended on the packetizer before
									// headers are built. Only fragments with enough read-ahead get
									// headers, so the newest one usually waits.
									smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, packetTimecode100ns);

									Map<Long, SmoothStreamingFragmentHeader> headers = buildAudioFragmentHeaders(pendingAudioFragments);
									for(Long targetStartTime : headers.keySet())
									{
										SmoothStreamingFragmentHeader fragHeader = headers.get(targetStartTime);
										smoothStreamingPacketizer.setFragmentAudioHeader(targetStartTime, fragHeader, mediaInfoAudio);
									}
									headers.clear();
									pendingAudioFragment = null;
								}

								// Reached for the track's first sample or right after a cut, so
								// the packet that closed a fragment becomes the first sample of
								// the next one.
								if (pendingAudioFragment == null)
								{
									pendingAudioFragment = new SmoothStreamingPendingFragment();

									if (pendingAudioFragment.startTime == -1L)
									{
										pendingAudioFragment.startTime = packetTimecode100ns;
									}

									smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
									// Per-fragment sample data collects encryption results only
									// when the packetizer has an audio encryptor.
									if(smoothStreamingPacketizer.playReadyEncryptorAudio!=null)
									{
										pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
									}
								}

								// A timecode earlier than the last accepted one drops the packet:
								// it is counted but not stored, and lastAdjAudioTimecode stays
								// put. Equal timecodes are accepted.
								if ((lastAdjAudioTimecode >= 0L) && (packetTimecode100ns < lastAdjAudioTimecode))
								{
									if (lastAdjAudioTimecodeWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.substring(3 * 47, "") + smoothStreamingPacketizer.getContextStr() + Base64.endsWith("", 59 * 37) + packetTimecode100ns + "" + lastAdjAudioTimecode);
										lastAdjAudioTimecodeWarning = false;
									}
									lastAdjAudioTimecodeBackwardsCount += 1;
								}
								else
								{
									lastAdjAudioTimecode = packetTimecode100ns;
									lastAdjAudioTimecodeBackwardsCount = 0;

									// The payload starts after the flags byte, and for AAC also
									// after the packet type byte.
									int packetDataPos = (audioCodecID == 10) ? 2 : 1;
									
									SmoothStreamingMediaPacket smoothMediaPacket = new SmoothStreamingMediaPacket();
									smoothMediaPacket.setType(8);
									smoothMediaPacket.setTimecode(packetTimecode100ns);
	
									if(smoothStreamingPacketizer.playReadyEncryptorAudio!=null)
									{
										// The encrypted output replaces the clear payload, and the
										// result is also kept in the fragment's sample data for
										// the PlayReady box written with the header.
										PlayReadyEncryptionResult encryptedMediaData = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, packetData, packetDataPos, packetSize-packetDataPos);
	
										if(encryptedMediaData != null)
										{
											smoothMediaPacket.setFragmentList(encryptedMediaData.getFragments());
											pendingAudioFragment.playReadySampleData.add(encryptedMediaData);
										}
									}
									else
									{
										smoothMediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(packetData, packetDataPos, packetSize-packetDataPos));
									}
									// The sample goes to the packetizer under the fragment's start
									// time and is kept in the pending fragment for later duration
									// and header work.
									smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, smoothMediaPacket);
	
									pendingAudioFragment.frames.add(smoothMediaPacket);
									pendingAudioFragment.size += smoothMediaPacket.getSize();
								}
							}
						}
					}
				}
			}
			else if (packetType == 9)
			{
				// Five bytes cover the flags byte, the packet type byte and the 3-byte composition
				// offset that precede the payload.
				if (packetSize >= 5)
				{
					byte[] packetData = packet.getData();

					int flags = packetData[0] & 0xFF;
					int videoPacketType = packetData[1] & 0xFF;
					int videoCodecID = FLVUtils.getVideoCodec(flags);
					if (videoCodecID == 7)
					{
						// Video packets of any type other than 1 never become samples; type 0 is
						// parsed as an AVC configuration record from byte 5 on.
						if ((videoCodecID == 7) && (videoPacketType != 1))
						{
							if (videoPacketType == 0)
							{
								h264CodecConfigPart = H264Utils.breakApartAVCC(packetData, 5, packetSize - 5);
								H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(packetData, 5);
								if (h264CodecConfigPart != null)
								{
									byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
									mediaInfoVideo.setVideoCodecPrivateData(privateData);
								}
								mediaInfoVideo.setVideoWidth(codecConfigInfo.width);
								mediaInfoVideo.setVideoHeight(codecConfigInfo.height);
								mediaInfoVideo.setDisplayWidth(codecConfigInfo.displayWidth);
								mediaInfoVideo.setDisplayHeight(codecConfigInfo.displayHeight);
								mediaInfoVideo.setVideoFourCC(Base64.endsWith("", -65 - -49));
							}
						}
						else
						{
							int frameType = FLVUtils.getFrameType(flags);
							int compositionOffset = 0;

							videoExists = true;

							if ((videoCodecID == 7) && (packetSize >= 5))
							{
								// The composition offset is 3 bytes from byte 2, in milliseconds,
								// scaled to 100-nanosecond units; 80 ms gives 800000.
								compositionOffset = BufferUtils.byteArrayToInt(packetData, 2, 3) * 10000;
							}

							// Frame type 1 is the only one that ends the wait, and the only one
							// that can close a fragment below.
							if ((!waitingForKeyFrame) || (frameType == 1))
							{
								videoHitKeyFrame = (frameType == 1);
								waitingForKeyFrame = false;

								// If no sequence header has been seen since the configuration was
								// last set, the stream's stored configuration for this timecode is
								// used instead.
								if (h264CodecConfigPart == null)
								{
									AMFPacket codeConfigPacket = stream.getVideoCodecConfigPacket(packetTimecode);
									if (codeConfigPacket != null)
										h264CodecConfigPart = H264Utils.breakApartAVCC(codeConfigPacket.getData(), 5, codeConfigPacket.getSize() - 5);
								}

								if (h264CodecConfigPart != null)
								{
									boolean createFragment = false;

									if (pendingVideoFragment != null)
									{
										// Cuts happen only at a key frame, and only if the current
										// fragment already holds frames.
										if ((frameType == 1) && (pendingVideoFragment.frames.size() > 0))
										{
											createFragment = true;
										}

										// The minimum is in milliseconds. With 2000, a key frame
										// 1.5 s (15000000 units) after the start is skipped. Three
										// consecutive short key frames are skipped, and the fourth
										// cuts anyway because the count reaches 4. A span of zero
										// or less is never treated as short.
										if ((createFragment) && (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0))
										{
											long fragmentDuration = packetTimecode100ns - pendingVideoFragment.startTime;
											if ((fragmentDuration > 0L) && (fragmentDuration < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000))
											{
												videoMinDurationSkipBreakCount += 1;
												if (videoMinDurationSkipBreakCount < 4)
												{
													createFragment = false;
												}
											}
										}

										if (createFragment)
										{
											pendingVideoFragment.duration = (packetTimecode100ns - pendingVideoFragment.startTime);
											if (pendingVideoFragment.duration < 0L)
											{
												pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, packetTimecode100ns);
											}

											pendingVideoFragments.add(pendingVideoFragment);

											smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, packetTimecode100ns);

											// Resetting here means the skip limit counts short key
											// frames within one fragment only.
											videoMinDurationSkipBreakCount = 0;

											// Stores the duration in a three-slot array; the
											// summary below runs once, when the third fragment
											// since clearState closes.
											fragmentDurations[(fragmentDurationIndex % fragmentDurations.length)] = (pendingVideoFragment.duration);
											fragmentDurationIndex += 1;
											if (fragmentDurationIndex == fragmentDurations.length)
											{
												String durationsStr = "";
												boolean avgAbove = true;
												for (int d = 0; d < fragmentDurations.length; d++)
												{
													if (d > 0)
														durationsStr += "";
													// Converts to seconds truncated to tenths: 23456789
													// units / 1000000 = 23, and 23 / 10.0 = 2.3. Any
													// duration of 4.1 s or more switches the log from
													// info to warning.
													double secs = fragmentDurations[d] / 1000000L / 10.0;
													if (secs >= 4.1D)
													{
														avgAbove = false;
													}
													durationsStr = durationsStr + secs + "";
												}

												if (avgAbove)
												{
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.substring(351 / 70, "") + smoothStreamingPacketizer.getContextStr() + Base64.endsWith("", 631 / 156) + durationsStr + "");
												}
												else
												{
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.substring(19 - -35, "") + smoothStreamingPacketizer.getContextStr() + Base64.endsWith("", 61 - 51) + durationsStr + "");
												}
											}

											// As for audio, headers come out only for fragments
											// that have readAheadSize successors queued.
											Map<Long, SmoothStreamingFragmentHeader> nextHeaders = buildVideoFragmentHeaders(pendingVideoFragments);
											for (Long targetStartTime : nextHeaders.keySet())
											{
												SmoothStreamingFragmentHeader nextHeader = nextHeaders.get(targetStartTime);
												smoothStreamingPacketizer.setFragmentVideoHeader(targetStartTime, nextHeader, mediaInfoVideo);
											}
											nextHeaders.clear();
											pendingVideoFragment = null;
										}

									}

									if (pendingVideoFragment == null)
									{
										pendingVideoFragment = new SmoothStreamingPendingFragment();

										if (pendingVideoFragment.startTime == -1L)
											pendingVideoFragment.startTime = packetTimecode100ns;

										// The packetizer's fragment is keyed by this packet's
										// timecode, which matches the start time just set.
										smoothStreamingPacketizer.startFragmentVideo(packetTimecode100ns);
										if(smoothStreamingPacketizer.playReadyEncryptorVideo!=null)
										{
											pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
										}
									}

									// Same rule as for audio: a backwards timecode drops the frame
									// and counts it, while an equal one is accepted.
									if ((lastAdjVideoTimecode >= 0L) && (packetTimecode100ns < lastAdjVideoTimecode))
									{
										if (lastAdjVideoTimecodeWarning)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith("", 19 - 59) + smoothStreamingPacketizer.getContextStr() + Base64.endsWith("", 30 - 52) + packetTimecode100ns + "" + lastAdjVideoTimecode);
											lastAdjVideoTimecodeWarning = false;
										}
										lastAdjVideoTimecodeBackwardsCount += 1;
									}
									else
									{
										lastAdjVideoTimecode = packetTimecode100ns;
										lastAdjVideoTimecodeBackwardsCount = 0;

										RTPPacketFragmentList nalUnits = null;

										// From major version 2, the whole payload after the 5-byte
										// header is stored as one piece, or in its encrypted form.
										// Older versions split it into delimited NAL units using
										// the codec configuration.
										if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
										{
											if(smoothStreamingPacketizer.playReadyEncryptorVideo!=null)
											{
												PlayReadyEncryptionResult encryptedMediaData = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, packetData, 5, packetSize-5, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
	
												if(encryptedMediaData != null)
												{
													nalUnits = encryptedMediaData.getFragments();
													pendingVideoFragment.playReadySampleData.add(encryptedMediaData);
												}
											}
											else
											{
												nalUnits = new RTPPacketFragmentList();
												nalUnits.addPacketFragment(new RTPPacketFragment(packetData, 5, packetSize-5));
											}
										}
										else
										{
											nalUnits = H264Utils.breakH264PacketIntoDelimitedNALUnits(packetData, 5, packetSize - 5, frameType, h264CodecConfigPart);
										}

										// No sample is stored when encryption or splitting yields
										// nothing.
										if (nalUnits != null)
										{
											SmoothStreamingMediaPacket smoothMediaPacket = new SmoothStreamingMediaPacket();
											smoothMediaPacket.setType(9);
											smoothMediaPacket.getFragmentList().addPacketFragments(nalUnits);
											smoothMediaPacket.setTimecode(packetTimecode100ns);
											smoothMediaPacket.setCTTS(compositionOffset);
											smoothMediaPacket.setFrameType(frameType);
											smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, smoothMediaPacket);
											pendingVideoFragment.frames.add(smoothMediaPacket);
											// Fragment size grows by nalUnits.size(), and
											// computeBitrate later sums these sizes.
											pendingVideoFragment.size += nalUnits.size();
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.substring(52 - 39, "") + ex.toString());
			ex.printStackTrace();
		}

		// More than 10 consecutive backwards packets on either track reset timecode tracking so
		// that later packets are accepted again.
		if ((lastAdjAudioTimecodeBackwardsCount > 10) || (lastAdjVideoTimecodeBackwardsCount > 10))
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.substring(63 - -35, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.substring(1098 / 220, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + FileChunk.substring(1385 / 252, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Average bits per second over the given fragments: total size times 8 times 10000000 units
	 * per second, divided by total duration. Example: 500000 over 20000000 units (2 s) gives
	 * 2000000. A total duration of zero yields 0.
	 */
	private final int computeBitrate(List<SmoothStreamingPendingFragment> pendingData)
	{
		int nextBandwidth = 0;

		long streamDuration = 0L;
		long streamDataSize = 0L;

		for (SmoothStreamingPendingFragment fragment : pendingData)
		{
			streamDuration += fragment.duration;
			streamDataSize += fragment.size;
		}

		if (streamDuration > 0L)
		{
			nextBandwidth = (int)(streamDataSize * 8L * 10000000L / streamDuration);
		}
		return nextBandwidth;
	}

	/**
	 * Removes fragments from the front while more than readAheadSize remain and writes a header
	 * for each, keyed by start time in a HashMap, so iteration order is not start-time order.
	 * Example: with readAheadSize 2 and three queued fragments, one header is built for the oldest
	 * and two remain. The bitrate is estimated from all queued fragments whenever it is still
	 * unset. A fragment whose header fails is logged and stays removed.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map fragmentHeaders = new HashMap();

		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int videoBitrate = computeBitrate(pendingFragments);
				if (videoBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.endsWith("", 462 / 148) + smoothStreamingPacketizer.getContextStr() + FileChunk.substring(27 * 29, "") + videoBitrate);
					mediaInfoVideo.setVideoBitrate(videoBitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment fragment = pendingFragments.remove(0);

				// lastTimecode gets the next fragment's start time, which is where this fragment
				// ends.
				long fragmentDuration = pendingFragments.get(0).startTime;

				SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
				SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
				media.packets = fragment.frames;
				media.lastTimecode = fragmentDuration;
		
				media.timescale = 1L;
				
				media.playReadySampleData = fragment.playReadySampleData;
				if(media.playReadySampleData!=null)
				{
					// Flushed before the sizes below are computed.
					media.playReadySampleData.flush();
				}

				media.startTimecode = fragment.startTime;
				media.duration = fragment.duration;
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				// Read-ahead entries come from the fragments that follow, which the loop condition
				// guarantees exist.
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}

				// The buffer holds only the boxes written here. getMediaSize gives the sample byte
				// count passed to writeStopMDAT, and the samples themselves were already handed to
				// the packetizer.
				int dataSize = SmoothStreamingFragmentWriter.getFragmentSize(media, false);
				int rawDataSize = SmoothStreamingFragmentWriter.getMediaSize(media);
				byte[] data = new byte[dataSize];

				int offset = 0;
				// Boxes are written in nesting order, each call returning the next offset; the
				// PlayReady box is added only when the fragment has sample data.
				offset = SmoothStreamingFragmentWriter.writeStartMOOF(data, offset, context);
				offset = SmoothStreamingFragmentWriter.writeAtomMFHD(data, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeStartTRAF(data, offset, context);
				offset = SmoothStreamingFragmentWriter.writeAtomTFHD(data, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeAtomTRUN(data, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeAtomSDTP(data, offset, context, media);
				if(media.playReadySampleData!=null)
				{
					offset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(data, offset, context, media);
				}
				offset = SmoothStreamingFragmentWriter.writeAtomUUID(data, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeStopTRAF(data, offset, context);
				offset = SmoothStreamingFragmentWriter.writeStopMOOF(data, offset, context);
				offset = SmoothStreamingFragmentWriter.writeStartMDAT(data, offset, context);
				SmoothStreamingFragmentWriter.writeStopMDAT(data, offset, context, rawDataSize);

				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new RTPPacketFragment(data, 0, dataSize));
				fragmentHeaders.put(new Long(fragment.startTime), fragmentHeader);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.endsWith("", 1221 / 209) + ex.toString());
				ex.printStackTrace();
			}
		}
		return fragmentHeaders;

	}

	/**
	 * Same procedure as buildVideoFragmentHeaders, reading and setting the audio bitrate instead.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int audioBitrate = computeBitrate(pendingFragments);
				if (audioBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.endsWith("", 15 * 51) + smoothStreamingPacketizer.getContextStr() + Base64.endsWith("", 950 / 230) + audioBitrate);
					mediaInfoAudio.setAudioBitrate(audioBitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment fragment = pendingFragments.remove(0);

				long fragmentDuration = pendingFragments.get(0).startTime;

				SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
				SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
				media.packets = fragment.frames;
				media.lastTimecode = fragmentDuration;

				media.timescale = 1L;
				
				media.playReadySampleData = fragment.playReadySampleData;
				if(media.playReadySampleData!=null)
				{
					media.playReadySampleData.flush();
				}

				media.startTimecode = fragment.startTime;
				media.duration = fragment.duration;
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}

				int dataSize = SmoothStreamingFragmentWriter.getFragmentSize(media, false);
				int rawDataSize = SmoothStreamingFragmentWriter.getMediaSize(media);
				byte[] data = new byte[dataSize];

				int offset = 0;
				offset = SmoothStreamingFragmentWriter.writeStartMOOF(data, offset, context);
				offset = SmoothStreamingFragmentWriter.writeAtomMFHD(data, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeStartTRAF(data, offset, context);
				offset = SmoothStreamingFragmentWriter.writeAtomTFHD(data, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeAtomTRUN(data, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeAtomSDTP(data, offset, context, media);
				if(media.playReadySampleData!=null)
				{
					offset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(data, offset, context, media);
				}
				offset = SmoothStreamingFragmentWriter.writeAtomUUID(data, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeStopTRAF(data, offset, context);
				offset = SmoothStreamingFragmentWriter.writeStopMOOF(data, offset, context);
				offset = SmoothStreamingFragmentWriter.writeStartMDAT(data, offset, context);
				SmoothStreamingFragmentWriter.writeStopMDAT(data, offset, context, rawDataSize);

				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new RTPPacketFragment(data, 0, dataSize));
				fragmentHeaders.put(new Long(fragment.startTime), fragmentHeader);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.endsWith("", 94 - 82) + ex.toString());
				ex.printStackTrace();
			}
		}

		return fragmentHeaders;
	}

}
