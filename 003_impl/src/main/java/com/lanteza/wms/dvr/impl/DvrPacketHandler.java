/*
 * Turns a live stream's AMF packets into DVR chunks and hands them to an IDvrPacketWriter; the
 * packets are audio (type 8), video (type 9) and data (type 18). handlePacket can reorder packets
 * through a LiveReceiverPacketSorter. handlePacketSorted then filters them, pulls codec details
 * from config packets, drops packets whose timecode goes backwards, and wraps the rest in
 * DvrPacketHolder objects, with audio grouped several to a holder. handleHolder passes each holder
 * to handleHolderInternal, which opens, fills and ends chunks, and replays the pendingHolders
 * queue when a chunk ends or the codecs become known. setChunkWriter has to be called before
 * holders are written, and initCapabilities before startStream so the key-frame wait matches
 * whether video is recorded.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	/**
	 * Outcome of one handleHolderInternal call. shouldQueue means the holder was not written and
	 * must wait in pendingHolders. shouldFlush means the pending queue should be replayed right
	 * away.
	 */
	class HandlerHolderResult
	{
		boolean shouldQueue = false;
		boolean shouldFlush = false;

		@Override
		public String toString()
		{
			// Joins the two flags with fixed labels for log output.
			return Base64.endsWith("", 52 - -22) + shouldQueue + FileChunk.substring(52 + 67, "") + shouldFlush;
		}

	}

	private static final Class<DvrPacketHandler> CLASS = DvrPacketHandler.class;
	/**
	 * Static switch that turns on info logging at stream start and at each chunk start and end.
	 */
	private static boolean DEBUG_DVR = false;

	/**
	 * Set by resetStream and cleared once used, by the next video key frame or, when no valid
	 * video codec is known, by the next holder. It forces a chunk break at that point.
	 */
	private boolean resetRequested = false;
	/**
	 * While true, video packets are not recorded until a key frame arrives. It starts true only
	 * when video can be recorded.
	 */
	private boolean waitingForVideoKeyFrame = true;
	/**
	 * Last accepted timecode for each track; -1 means none yet. An audio or video packet with a
	 * smaller timecode counts as a drop.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private long lastAudioMediaTimecode = -1;
	private long lastVideoMediaTimecode = -1;

	/**
	 * AAC config decoded from the latest AAC config packet. It supplies the sample rate and
	 * samples per frame used to predict audio holder timecodes.
	 */
	private AACFrame aacCodecConfig = null;
	/**
	 * The sample rate and the running sample position used to predict AAC timecodes. The rate is
	 * -1 until the first non-config AAC frame after a config packet.
	 */
	private int audioSampleRate = -1;
	private long audioSampleTimecode = -1;

	/**
	 * Same running sample clock as for AAC, but for MP3 frames, whose rate is read from each frame
	 * header.
	 */
	private int mp3SampleRate = -1;
	private long mp3SampleTimecode = -1;

	/**
	 * Collects audio holders until audioGroupCount packets have been added, then goes to
	 * handleHolder as one holder.
	 */
	private DvrPacketHolder pendingAudioHolder = null;

	/**
	 * Codec ids taken from the publisher. -1 means not known yet.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Once true, holders are no longer held back to wait for codec ids.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first audio or video holder seen while codecs were unresolved, used for the
	 * waitForCodecTime timeout.
	 */
	private long firstTimecode = -1;

	/**
	 * Mode passed to the writer's startChunk. It stays 1 unless codec resolution finds MP3-only
	 * audio (2) or AAC-only audio (3).
	 */
	private int chunkMode = 1;

	/**
	 * Holders not yet written, kept in arrival order. They are replayed from the front when a
	 * flush is requested.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	/**
	 * Tuning values. The durations are compared with packet timecodes, so they are in the same
	 * millisecond units. maxSaveHolderSize caps how long the pending queue may grow before a break
	 * or resolution is forced.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int chunkDurationMinimum = 500;
	private int chunkTargetDuration = 2000;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;

	// MP3 audio
	private byte[] mp3HeaderBytes = null;
	/**
	 * Reused buffers for decoding the 4-byte MP3 frame header of each MP3 packet. They are
	 * allocated on the first MP3 packet.
	 */
	private MP3HeaderData mp3HeaderData = null;

	/**
	 * Codec info for the chunk being written, and whether it has been passed to the writer. Both
	 * are cleared when a chunk ends, so each chunk gets its own codec info.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoInfoSent = false;
	/**
	 * Timecode of the last audio holder that was processed, passed to the writer's endChunk.
	 * During a pending break it is compared with keyFrameTimecode.
	 */
	private long lastAudioPacketTimecode = -1;
	/**
	 * Timecode of the key frame that triggered the pending break.
	 */
	private long keyFrameTimecode = -1;
	/**
	 * A key frame has asked for a break, but the chunk stays open until audio catches up.
	 */
	private boolean chunkBreakPending = false;
	/**
	 * Start of the current chunk in break-timecode terms. -1 means the next holder processed sets
	 * it.
	 */
	private long chunkStartTimecode = -1;
	private long keyFrameCount = 0;
	/**
	 * chunkOpen means startChunk has been called and not yet ended. chunkEndPending defers
	 * endChunk until the next holder is processed, so that holder's timecode becomes the end time.
	 */
	private boolean chunkOpen = false;
	private boolean chunkEndPending = false;
	private IDvrPacketWriter chunkWriter = null;
	private String streamName = null;
	private int consecutiveAudioDrops = 0;
	private int consecutiveVideoDrops = 0;
	/**
	 * True means the next out-of-order packet on that track is logged. The flag then stays false
	 * until resetState.
	 */
	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;

	/**
	 * Codec info decoded from the most recent config packet or MP3 header. It is attached to every
	 * new holder of that track.
	 */
	private MediaCodecInfoAudio latestAudioCodecInfo = null;
	private MediaCodecInfoVideo latestVideoCodecInfo = null;

	/**
	 * Video codec config packet seen while still waiting for the first key frame.
	 */
	private AMFPacket firstVideoPacket = null;
	
	private boolean metadataSent = false;

	/**
	 * Most recent data packet whose leading strings matched the metadata names checked in
	 * handlePacketSorted. sendInitialMetadata prefers it over the provider's packet.
	 */
	private AMFPacket pendingMetadataPacket;

	private boolean audioRecordingSupported = true;
	private boolean videoRecordingSupported = true;
	private boolean dataRecordingSupported = true;

	/**
	 * Raw packet logging. A limit of 0 logs every packet; otherwise logging stops after
	 * debugRawPacketLimit packets.
	 */
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int rawPacketsLogged = 0;
	private boolean debugTossedHolders = false;

	/**
	 * Reorder window in milliseconds. Zero or less bypasses the packet sorter.
	 */
	private int packetSortTime = 0;

	/**
	 * Replaced on every reset, so packets still buffered in the old sorter are discarded.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Sets which tracks are recorded. Packets of a disabled type are ignored by
	 * shouldIgnorePacket, and the codec resolution rules depend on these flags.
	 */
	public void initCapabilities(boolean recordAudio, boolean recordVideo, boolean recordData)
	{
		this.audioRecordingSupported = recordAudio;
		this.videoRecordingSupported = recordVideo;
		this.dataRecordingSupported = recordData;
		// Recomputed here so that turning off video also turns off the key-frame wait; otherwise
		// audio-only recording would never clear it.
		this.waitingForVideoKeyFrame = canRecordVideo();
	}

	
	/**
	 * Resets the recording state when a stream starts.
	 */
	public void startStream(IMediaStream stream)
	{
		// Clears timecode, drop and queue state for a new stream. Codec ids and chunk state are
		// kept.
		resetState();
		if (DEBUG_DVR)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			logger.info(Base64.endsWith("", 63 - 33) + describeStream(stream) + "");
		}
	}

	
	/**
	 * Resets the recording state so it doesn't mix 
	 * content in the same chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		// resetRequested makes the next key frame, or the next holder when there is no valid video
		// codec, break the chunk. That keeps content from before and after the reset in separate
		// chunks.
		resetState();
		resetRequested = true;
	}

	
	/**
	 * Resets all of the recording state.
	 */
	final private void resetState()
	{
		// Does not touch the codec ids, codecsResolved, chunk state, pendingAudioHolder,
		// lastDataTimecode, the sample clocks or pendingMetadataPacket.
		consecutiveAudioDrops = 0;
		consecutiveVideoDrops = 0;
		audioDropWarned = true;
		videoDropWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastAudioMediaTimecode = -1;
		lastVideoMediaTimecode = -1;
		waitingForVideoKeyFrame = canRecordVideo();
		metadataSent = false;
		// Queued holders are discarded here without being written.
		pendingHolders.clear();
		packetSorter = new LiveReceiverPacketSorter();
	}

	
	/**
	 * Helper function for logging
	 */
	final private void logPacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Builds one info line per packet. Video lines carry the key-frame and config flags and
		// the codec id, audio lines the config flag and codec id; data and other types carry less.
		String streamName = String.format(Base64.endsWith("", -36 - -44), describeStream(stream));
		int type = amfPacket.getType();
		if (type == 9)
		{
			boolean kf = FLVUtils.isVideoKeyFrame(amfPacket);
			boolean cc = FLVUtils.isVideoCodecConfig(amfPacket);
			int videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.endsWith("", 61 * 7),
					streamName, amfPacket.getAbsTimecode(), kf ? FileChunk.substring(40 - -57, "") : Base64.endsWith("", 27 * 57),
					cc ? FileChunk.substring(342 / 114, "") : FileChunk.substring(480 / 140, "#$%&'"), videoCodec, amfPacket));
		}
		else if (type == 8)
		{
			boolean cc = FLVUtils.isAudioCodecConfig(amfPacket);
			int audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

			WMSLoggerFactory.getLogger(CLASS)
					.info(String.format(FileChunk.substring(38 - 63, ""),
							streamName, amfPacket.getAbsTimecode(),
							cc ? FileChunk.substring(-102 + 119, "") : FileChunk.substring(-56 - 21, "34567"), audioCodec, amfPacket));
		}
		else if (type == 18)
		{
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.endsWith("", 28 + 62),
					streamName, amfPacket.getAbsTimecode(), amfPacket));
		}
		else
		{
			WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.substring(249 / 52, ""), amfPacket.getAbsTimecode(), streamName, amfPacket.getAbsTimecode(), amfPacket));
		}
	}

	
	final private String describeStream(IMediaStream stream)
	{
		// Identifies the stream in logs by joining the application name, the instance name and the
		// stream name.
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	
	/**
	 * Handles a generic packet from the stream.  The packet might be 
	 * routed through a packet sorter.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// A limit of 0 means every packet is logged.
		if (debugRawPackets && (debugRawPacketLimit == 0 || rawPacketsLogged < debugRawPacketLimit))
		{
			rawPacketsLogged++;
			logPacket(stream, amfPacket);
		}

		// No sorting: the packet is processed at once on the caller's thread.
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket);
		}
		else
		{
			// The sorter is keyed by wall-clock arrival time. getPackets returns the packets whose
			// window has passed, and they are processed in the order returned; packets not yet
			// ready stay buffered until a later call.
			long curTime = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, curTime);
			List<AMFPacket> readyPackets = packetSorter.getPackets(curTime, packetSortTime);
			if (readyPackets.size() > 0)
			{
				for (int i = 0; i < readyPackets.size(); i++)
				{
					amfPacket = readyPackets.get(i);
					handlePacketSorted(stream, amfPacket);
				}
			}
		}
	}

	
	/**
	 * Handle a packet from the packet sorter.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket)
	{
		// Main per-packet pipeline: skip disabled types, update codec info, check timecode order,
		// predict audio timecodes, then build holders. Any exception is logged and the drop check
		// below still runs.
		try
		{
			int type = amfPacket.getType();

			if (shouldIgnorePacket(amfPacket, type))
				return;

			long timecode = amfPacket.getAbsTimecode();
			int size = amfPacket.getSize();
			// Converts the millisecond timecode to a 90 kHz clock, for example 1000 ms becomes
			// 90000. For MP3 and AAC audio this may be replaced below by a value derived from
			// sample counts.
			long holderTimecode = timecode * 90L;
			boolean validPacket = false;
			// Stays true unless the packet passes its track's timecode check.
			boolean dropped = true;

			// Empty packets build no holder, but they still reach the consecutive-drop check at
			// the end.
			if (size > 0)
			{
				boolean key = false;
				boolean codecConfig = false;
				validPacket = true;
				int videoCodec = -1;
				int audioCodec = -1;

				// Data packet: skips one leading zero byte, then reads the AMF list. If the first
				// item is a string equal to a fixed name it is removed. If the next string matches
				// another fixed name, ignoring case, the packet is kept as pendingMetadataPacket.
				if (type == 18)
				{
					try
					{
						byte[] data = amfPacket.getData();
						if (data != null && data.length > 0)
						{
							int offset = 0;
							if (data[0] == 0x00)
								offset++;

							AMFDataList amfList = new AMFDataList(data, offset, data.length - offset);

							if (amfList.size() > 1 && amfList.get(0).getType() == 2)
							{
								String name = amfList.getString(0);
								if (name.equals(Base64.endsWith("", 736 / 138)))
								{
									amfList.remove(0);
								}

								if (amfList.size() > 1 && amfList.get(0).getType() == 2)
								{
									String name2 = amfList.getString(0);

									if (name2.equalsIgnoreCase(FileChunk.substring(25 - 55, "")))
									{
										pendingMetadataPacket = amfPacket;
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						// A parse failure is only logged; the packet still goes on as a data
						// holder.
						WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith("", -65 - -52) + e.toString());
					}
				}

				// Publisher codec ids are read only while unresolved, and only for tracks being
				// recorded. Each id is set once, the first time the stream reports one other than
				// -1.
				if (!codecsResolved)
				{
					if (videoCodecId == -1 && canRecordVideo())
					{
						int publishVideoCodecId = stream.getPublishVideoCodecId();
						if (publishVideoCodecId != -1)
						{
							videoCodecId = publishVideoCodecId;
							WMSLoggerFactory
									.getLogger(CLASS)
									.info(FileChunk.substring(956 / 209, "") + describeStream(stream) + FileChunk.substring(-42 - -37, "")
											+ FLVUtils.videoCodecToString(publishVideoCodecId) + Base64.endsWith("", 24 - 13) + isValidVideoCodec(publishVideoCodecId));
						}
					}
					if (audioCodecId == -1 && canRecordAudio())
					{
						int publishAudioCodecId = stream.getPublishAudioCodecId();
						if (publishAudioCodecId != -1)
						{
							audioCodecId = publishAudioCodecId;
							WMSLoggerFactory
									.getLogger(CLASS)
									.info(FileChunk.substring(559 / 84, "") + describeStream(stream) + Base64.endsWith("", -12 - 47)
											+ FLVUtils.audioCodecToString(publishAudioCodecId) + Base64.endsWith("", -61 - 7) + isValidAudioCodec(publishAudioCodecId));
						}
					}
				}

				if (type == 9)
				{
					// FLV video: the H.264 decoder config starts after the 5-byte video tag
					// header. So packets of 5 bytes or fewer give no config info.
					codecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					key = FLVUtils.isVideoKeyFrame(amfPacket);
					videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
					if (codecConfig)
					{
						H264CodecConfigInfo h264CodecConfig = null;

						if (amfPacket.getSize() > 5)
							h264CodecConfig = H264Utils.decodeAVCC(amfPacket.getData(), 5);

						if (h264CodecConfig != null)
						{
							// Copies the AVC config bytes for the writer; 7 is the FLV codec id
							// for H.264.
							byte[] configData = new byte[amfPacket.getSize() - 5];
							System.arraycopy(amfPacket.getData(), 5, configData, 0, configData.length);
							latestVideoCodecInfo = new MediaCodecInfoVideo();
							latestVideoCodecInfo.setCodecId(7);
							latestVideoCodecInfo.setVideoLevel(h264CodecConfig.levelIDC);
							latestVideoCodecInfo.setVideoProfile(h264CodecConfig.profileIDC);
							latestVideoCodecInfo.setVideoWidth(h264CodecConfig.width);
							latestVideoCodecInfo.setVideoHeight(h264CodecConfig.height);
							latestVideoCodecInfo.setDisplayWidth(h264CodecConfig.displayWidth);
							latestVideoCodecInfo.setDisplayHeight(h264CodecConfig.displayHeight);
							latestVideoCodecInfo.setFrameRate(h264CodecConfig.frameRate);
							latestVideoCodecInfo.setCodecConfig(configData);
						}
					}
					// Before the first key frame every video packet is marked invalid and not
					// recorded. A config packet seen in that time is kept in firstVideoPacket.
					if (waitingForVideoKeyFrame)
					{
						if (key == true)
						{
							waitingForVideoKeyFrame = false;
						}
						else
						{
							validPacket = false;
							
							// keep the codec config packet seen before the first key frame
							if (codecConfig)
							{
								firstVideoPacket = amfPacket;
							}
						}
					}
				}
				else if (type == 8)
				{
					codecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

					if (codecConfig)
					{
						// AAC config follows the 2-byte FLV audio header. At least 4 bytes are
						// needed to decode it; shorter packets clear aacCodecConfig, which also
						// turns off AAC timecode prediction.
						if (audioCodec == 10)
						{
							if (amfPacket.getSize() >= 4)
								aacCodecConfig = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
							else
								aacCodecConfig = null;

							if (aacCodecConfig != null)
							{
								byte[] configData = new byte[amfPacket.getSize() - 2];
								System.arraycopy(amfPacket.getData(), 2, configData, 0, configData.length);
								latestAudioCodecInfo = new MediaCodecInfoAudio();
								latestAudioCodecInfo.setCodecId(10);
								latestAudioCodecInfo.setAudioObjectType(aacCodecConfig.getProfileObjectType());
								latestAudioCodecInfo.setAudioSamplesPerFrame(aacCodecConfig.getSampleCount());
								latestAudioCodecInfo.setAudioChannels(aacCodecConfig.getChannels());
								latestAudioCodecInfo.setAudioSampleFrequency(aacCodecConfig.getSampleRate());
								latestAudioCodecInfo.setCodecConfig(configData);
							}
						}
					}
					else
					{
						// MP3 has no config packet, so the first MP3 frame header, at offset 1,
						// builds the codec info once. The 4 header bytes serve as the config data.
						if (audioCodec == 2)
						{
							if (latestAudioCodecInfo == null)
							{
								if (amfPacket.getSize() >= 5)
								{
									byte[] headerSync = new byte[4];
									MP3HeaderData mp3Header = new MP3HeaderData();
									System.arraycopy(amfPacket.getData(), 1, headerSync, 0, 4);

									int header = MP3BufferedDecoder.syncHeader((byte) 0, headerSync, mp3Header);
									if (header != 0)
									{
										MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);

										int h_mode = mp3Header.h_mode;
										// Header mode 3 gives 1 channel; every other mode gives 2.
										int channelCount = 2;
										switch (h_mode)
										{
											case 0:
												channelCount = 2;
												break;
											case 1:
												channelCount = 2;
												break;
											case 2:
												channelCount = 2;
												break;
											case 3:
												channelCount = 1; // 'Mono'
												break;
										}

										latestAudioCodecInfo = new MediaCodecInfoAudio();
										latestAudioCodecInfo.setCodecId(2);
										latestAudioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
										latestAudioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
										latestAudioCodecInfo.setAudioChannels(channelCount);
										latestAudioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
										latestAudioCodecInfo.setCodecConfig(headerSync);
									}
								}
							}
						}
					}
				}
				else if (type != 18)
				{
					validPacket = false;
				}

				if (!validPacket)
				{
					// do nothing
				}
				else if (type == 9)
				{
					// Each track's timecodes must not go backwards; an equal timecode is accepted.
					if (lastVideoTimecode < 0 || timecode >= lastVideoTimecode)
					{
						// A non-config packet whose getTimecode() exceeds 3000 is printed and not
						// recorded. It is not counted as a drop.
						if (!codecConfig && amfPacket.getTimecode() > 3000L)
						{
							System.out.println(FileChunk.substring(39 * 23, "") + amfPacket);
						}
						else
						{
							dropped = false;
							lastVideoTimecode = timecode;
							if (!codecConfig)
								lastVideoMediaTimecode = timecode;

							consecutiveVideoDrops = 0;
						}
					}
					else
					{
						// An out-of-order packet is warned about once, then only counted. More
						// than 10 in a row on either track resets the stream.
						if (videoDropWarned)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(
									FileChunk.substring(9 * 59, "") + describeStream(stream) + FileChunk.substring(53 + 62, "") + timecode + ""
											+ lastVideoTimecode);
							videoDropWarned = false;
						}
						consecutiveVideoDrops++;
					}

					if (validPacket && !dropped)
					{
						// Before the first holder after a reset, the initial metadata is written.
						sendInitialMetadata(stream, timecode);

						// The holder carries both the millisecond timecode and the 90 kHz holder
						// timecode, plus the latest video codec info.
						DvrPacketHolder holder = new DvrPacketHolder(amfPacket, 9, videoCodec, codecConfig, timecode, holderTimecode);
						holder.setKey(key);
						holder.setCodecInfo(latestVideoCodecInfo);
						handleHolder(holder);
					}
				}
				else if (type == 8)
				{
					if (lastAudioTimecode < 0 || timecode >= lastAudioTimecode)
					{
						if (!codecConfig && amfPacket.getTimecode() > 3000L)
						{
							System.out.println(Base64.endsWith("", 47 * 47) + amfPacket);
						}
						else
						{
							dropped = false;
							lastAudioTimecode = timecode;
							if (!codecConfig)
								lastAudioMediaTimecode = timecode;

							consecutiveAudioDrops = 0;
						}
					}
					else
					{
						if (audioDropWarned)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(
									FileChunk.substring(15 * 19, "") + describeStream(stream) + Base64.endsWith("", 236 / 75) + timecode + Base64.endsWith("", 684 / 134)
											+ lastAudioTimecode);
							audioDropWarned = false;
						}
						consecutiveAudioDrops++;
					}

					// for MP3/AAC, predict the holder timecode from the sample count and sample rate
					if (validPacket && !dropped)
					{
						// MP3 sample clock example at 44100 Hz with 1152 samples per frame. A
						// frame at 1000 ms sets the position to 44100. The next frame at 1026 ms
						// predicts 45252, which rounds to 1026 ms, so delta is 0 and
						// holderTimecode becomes round(45252*90000/44100) = 92351.
						if (size >= 5 && audioCodec == 2)
						{
							if (mp3HeaderBytes == null)
							{
								this.mp3HeaderBytes = new byte[4];
								this.mp3HeaderData = new MP3HeaderData();
							}

							System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);

							int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
							if (header != 0)
							{
								MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
								if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
								{
									mp3SampleRate = sampleRate;
									mp3SampleTimecode = Math.round(timecode * mp3SampleRate / 1000.0);
								}
								else
								{
									long predMp3SampleTimecode = mp3SampleTimecode + samplesPerFrame;
									long predTimecode = Math.round(predMp3SampleTimecode * 1000.0 / mp3SampleRate);

									int delta = (int) Math.abs(predTimecode - timecode);
									if (debugMP3Timecodes)
									{
										System.out.println(Base64.endsWith("", 429 / 76) + delta + FileChunk.substring(43 * 7, "") + predTimecode + "" + timecode + ""
												+ mp3SampleRate);
									}

									// If the prediction is within 1 ms, the sample-exact value is
									// used. Otherwise the clock restarts from the packet's own
									// timecode, and this packet keeps timecode*90.
									if (delta <= 1)
									{
										holderTimecode = Math.round((double) (predMp3SampleTimecode * 90000L) / mp3SampleRate);
										mp3SampleTimecode = predMp3SampleTimecode;
									}
									else
									{
										mp3SampleTimecode = Math.round(timecode * mp3SampleRate / 1000.0);
										if (debugMP3Timecodes)
										{
											System.out.println(Base64.endsWith("", 29 + 26) + mp3SampleTimecode);
										}
									}
								}
							}
						}
						else if (!codecConfig && audioCodec == 10 && aacCodecConfig != null)
						{
							// Same scheme for AAC, for example 48000 Hz with 1024 samples per
							// frame: 0 ms gives position 0, and the next frame at 21 ms predicts
							// 1024, or 21.33 ms, giving holderTimecode 1920 instead of 21*90 =
							// 1890.
							if (audioSampleRate == -1 || audioSampleRate != aacCodecConfig.getSampleRate())
							{
								audioSampleRate = aacCodecConfig.getSampleRate();
								audioSampleTimecode = Math.round(timecode * audioSampleRate / 1000.0);
							}
							else
							{
								long predAudioSampleTimecode = audioSampleTimecode + aacCodecConfig.getSampleCount();
								long predTimecode = Math.round(predAudioSampleTimecode * 1000.0 / audioSampleRate);

								int delta = (int) Math.abs(predTimecode - timecode);
								if (debugAACTimecodes)
								{
									System.out.println(FileChunk.substring(540 / 97, "") + delta + FileChunk.substring(243 / 47, "") + predTimecode + "" + timecode + ""
											+ audioSampleRate);
								}

								if (delta <= 1)
								{
									holderTimecode = Math.round((double) (predAudioSampleTimecode * 90000L) / audioSampleRate);
									audioSampleTimecode = predAudioSampleTimecode;
								}
								else
								{
									audioSampleTimecode = Math.round(timecode * audioSampleRate / 1000.0);
									if (debugAACTimecodes)
									{
										System.out.println(Base64.endsWith("", -58 - -44) + audioSampleTimecode);
									}
								}
							}

						}
					}

					if (validPacket && !dropped)
					{

						sendInitialMetadata(stream, timecode);

						// The group holder takes the timecodes and codec info of its first packet.
						// Each packet is also added as its own holder.
						if (pendingAudioHolder == null)
						{
							pendingAudioHolder = new DvrPacketHolder(null, 8, audioCodec, false, timecode, holderTimecode);
							pendingAudioHolder.setCodecInfo(latestAudioCodecInfo);
						}

						DvrPacketHolder doubleAudioHolder = new DvrPacketHolder(amfPacket, 8, audioCodec, codecConfig, timecode, holderTimecode);
						doubleAudioHolder.setCodecInfo(latestAudioCodecInfo);

						pendingAudioHolder.addHolder(doubleAudioHolder);

						// With the default of 3, every third accepted audio packet sends the group
						// on. A partly filled group waits for more audio and is not cleared by a
						// reset.
						if (pendingAudioHolder.getPacketCount() >= audioGroupCount)
						{
							handleHolder(pendingAudioHolder);
							pendingAudioHolder = null;
						}
					}
				}
				else if (type == 18)
				{
					// Data packets are also kept in timecode order, but their drops are neither
					// warned about nor counted.
					if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
					{
						dropped = false;
						lastDataTimecode = timecode;
					}
					else
					{
						dropped = true;
					}

					if (!dropped)
					{
						sendInitialMetadata(stream, timecode);

						if (validPacket)
						{
							DvrPacketHolder holder = new DvrPacketHolder(amfPacket, 18, -1, codecConfig, timecode, holderTimecode);
							holder.setKey(key);
							handleHolder(holder);
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith("", 668 / 101) + e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive drops on either track is treated as a timeline jump. Counters
		// are zeroed and resetStream clears the queue and forces a chunk break.
		if (consecutiveAudioDrops > 10 || consecutiveVideoDrops > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(
					Base64.endsWith("", 592 / 124) + describeStream(stream) + FileChunk.substring(1018 / 232, "") + consecutiveAudioDrops + "" + consecutiveVideoDrops
							+ FileChunk.substring(68 - 36, ""));
			consecutiveAudioDrops = 0;
			consecutiveVideoDrops = 0;

			resetStream(stream);
		}
	}

	/**
	 * Audio, video and data are skipped only when their recording flag is off. Other types pass
	 * here and are marked invalid later.
	 */
	protected boolean shouldIgnorePacket(AMFPacket amfPacket, int type)
	{
		if (type == 8 && !canRecordAudio())
			return true;
		if (type == 9 && !canRecordVideo())
			return true;
		if (type == 18 && !canRecordData())
			return true;
		return false;
	}

	
	/**
	 * If the metadata hasn't been sent yet, send the pending onMetaData packet
	 * or the one from the stream's metadata provider, and set metadataSent=true.
	 */
	final private void sendInitialMetadata(IMediaStream stream, long timecode)
	{
		// metadataSent is set even when no packet is found, so the provider is asked only once
		// until resetState clears the flag.
		if (!metadataSent)
		{
			AMFPacket metaDataPacket = null;

			if (pendingMetadataPacket != null)
			{
				metaDataPacket = pendingMetadataPacket;
			}
			else
			{
				metaDataPacket = findStartMetadata(stream, timecode);
			}

			if (metaDataPacket != null)
			{
				sendMetadata(timecode, metaDataPacket);
			}
			metadataSent = true;
		}
	}

	
	/**
	 * Returns the first metadata packet from the stream meta data provider, or null.
	 */
	final private AMFPacket findStartMetadata(IMediaStream stream, long timecode)
	{
		// Lets the stream's metadata provider fill a list at the given timecode and returns its
		// first entry, or null if it adds nothing.
		if (stream == null)
			return null;

		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;

		List<AMFPacket> providedOnStart = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(providedOnStart, timecode);
		if (providedOnStart.size() <= 0)
			return null;
		return providedOnStart.get(0);
	}

	
	/**
	 * Handle a packet holder that is ready for the chunk writer.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		// The holder is processed with the current queue size. It is appended if queued, and a
		// flush then replays the whole queue from the front, new holder included, with a count of
		// 0.
		try
		{
			HandlerHolderResult res = handleHolderInternal(holder, pendingHolders.size());
			if (res.shouldQueue)
			{
				pendingHolders.add(holder);
			}

			DvrPacketHolder lastHolder = null;
			if (res.shouldFlush)
			{
				// A holder that is queued again is put back at the front and tried once more. If
				// it is queued on that second try it is dropped with a warning, so each holder
				// gets at most two attempts and the loop always ends.
				while (!pendingHolders.isEmpty())
				{
					DvrPacketHolder tmpHolder = pendingHolders.remove(0);
					HandlerHolderResult res2 = handleHolderInternal(tmpHolder, 0);
					if (res2.shouldQueue)
					{
						if (tmpHolder != lastHolder)
						{
							pendingHolders.add(0, tmpHolder);
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
							logger.warn(Base64.endsWith("", 49 * 53) + tmpHolder);
							if (debugTossedHolders)
							{
								logger.warn(Base64.endsWith("", 4 - -10));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", tmpHolder);
								logger.warn(Base64.endsWith("", 725 / 115));
								for (DvrPacketHolder remaining : pendingHolders)
								{
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", remaining);
								}
							}
						}
					}
					lastHolder = tmpHolder;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(25 * 63, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isValidVideoCodec(int videoCodec)
	{
		return videoCodec == 7;
	}

	public boolean isValidAudioCodec(int audioCodec)
	{
		return audioCodec == 10 || audioCodec == 2;
	}

	/**
	 * Decides for one holder whether to wait, write it, or end the chunk. It goes through codec
	 * resolution, codec checks, then steps 0 to 3 below, and it changes the chunk state shared
	 * with handleHolder's replay loop.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHoldersCount)
	{
		HandlerHolderResult res = new HandlerHolderResult();

		WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);

		long timecode = holder.getPacketTimecode();
		// With chunkBreakOnPTS the video composition offset is added, so chunk start and duration
		// checks use presentation time.
		long breakTimecode = holder.getPacketTimecode();
		int type = holder.getType();
		int codec = holder.getCodec();

		long ptsOffset = 0;
		if (type == 9 && holder.getPacket() != null)
		{
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}

		if (chunkBreakOnPTS)
			breakTimecode += ptsOffset;

		if (!codecsResolved)
		{
			boolean wait = false;

			// While codecs are unresolved, data holders always wait in the queue.
			if (type == 18)
			{
				wait = true;
				res.shouldQueue = true;
			}
			else
			{
				if (firstTimecode == -1)
					firstTimecode = timecode;

				// Resolved once every recorded track has a publisher codec id. Otherwise it
				// resolves when the queue exceeds maxSaveHolderSize or the timecode passes
				// firstTimecode plus waitForCodecTime; for example, 13001 - 5000 = 8001 > 8000.
				// The resolving holder is queued and a flush replays everything.
				if ((canRecordAudio() && canRecordVideo() && (videoCodecId != -1 && audioCodecId != -1))
						|| (canRecordAudio() && !canRecordVideo() && audioCodecId != -1)
						|| (!canRecordAudio() && canRecordVideo() && videoCodecId != -1))
				{
					codecsResolved = true;
					wait = true;
					res.shouldQueue = true;
					res.shouldFlush = true;
				}
				else if (pendingHoldersCount > maxSaveHolderSize || timecode - firstTimecode > waitForCodecTime)
				{
					codecsResolved = true;
					wait = true;
					res.shouldQueue = true;
					res.shouldFlush = true;
				}
				else
				{
					wait = true;
					res.shouldQueue = true;
				}
			}

			if (wait)
			{
				if (codecsResolved)
				{
					// Audio-only chunk modes: MP3 gives 2 and AAC gives 3 when there is no video
					// codec id or the writer cannot record video. The writer is asked only when a
					// video codec id exists.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkMode = 2;
						return res;
					}

					if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkMode = 3;
						return res;
					}

				}

				return res;
			}
		}

		//
		// validate codec information
		//
		if (type == 8)
		{
			if (!isValidAudioCodec(codec))
				return res;
		}
		else if (type == 9)
		{
			if (!isValidVideoCodec(codec))
				return res;
			else if (chunkMode == 2)
			{
				logger.warn(FileChunk.substring(1042 / 154, ""));
				return res;
			}
		}

		//
		// step 0 - end the pending chunk
		//
		if (chunkEndPending)
		{
			if (DEBUG_DVR)
			{
				logger.info(FileChunk.substring(41 * 63, "") + streamName + Base64.endsWith("", 27 * 57) + timecode);
			}
			endChunk(timecode, lastAudioPacketTimecode);
			lastAudioPacketTimecode = -1;
			keyFrameTimecode = -1;
			chunkStartTimecode = -1;
			chunkBreakPending = false;
			audioCodecInfo = null;
			audioInfoSent = false;
			videoCodecInfo = null;
			videoInfoSent = false;
			keyFrameCount = 0;
			chunkEndPending = false;
		}

		// The first holder processed after a chunk end sets the new chunk's start.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = breakTimecode;
		}

		//
		// step 1 - determine if the chunk should be ended
		//

		boolean endChunk = false;

		// Audio and video: a key frame at least 500 ms into the chunk (by default) sets the break
		// pending; for example, start 10000 and key frame at 10600 gives 600 > 500. Video waits in
		// the queue while audio keeps going into the old chunk. The first key frame of a chunk
		// never breaks it.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean flushEarly = false;

			if (type == 9)
			{

				if (chunkBreakPending)
				{
					res.shouldQueue = true;
					flushEarly = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean breakOnKeyFrame = false;

					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (videoCodecInfo != null)
					{
						// A change in video codec info between key frames forces a break, so each
						// chunk keeps one video configuration.
						if (this.videoCodecInfo != null && !this.videoCodecInfo.equals(videoCodecInfo))
							breakOnKeyFrame = true;
						if (this.videoCodecInfo == null)
							this.videoCodecInfo = videoCodecInfo;
					}

					if (resetRequested)
					{
						breakOnKeyFrame = true;
						resetRequested = false;
					}

					keyFrameCount++;

					if (keyFrameCount > 1 && (breakOnKeyFrame || keyFrameCount > maxChunkKeyCount || timecode < chunkStartTimecode || isPastMinimumDuration(breakTimecode)))
					{
						keyFrameTimecode = timecode;
						chunkBreakPending = true;
						res.shouldQueue = true;
					}
				}

			}
			else if (type == 8)
			{
				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				lastAudioPacketTimecode = timecode;
			}

			if (chunkBreakPending)
			{
				// The pending break ends the chunk when audio passes the key frame's timecode,
				// when the queue exceeds its limit, or when another key frame arrives. Audio past
				// the key frame is queued so it lands in the new chunk.
				if (lastAudioPacketTimecode > keyFrameTimecode || pendingHoldersCount > maxSaveHolderSize || flushEarly)
				{
					endChunk = true;
					if (type == 8)
					{
						// queue the audio packet so it isn't written to the chunk being ended
						res.shouldQueue = true;
					}
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			if (holder.isKey())
			{
				boolean breakOnKeyFrame = false;

				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					if (this.videoCodecInfo != null && !this.videoCodecInfo.equals(videoCodecInfo))
						breakOnKeyFrame = true;

					if (this.videoCodecInfo == null)
						this.videoCodecInfo = videoCodecInfo;
				}

				if (resetRequested)
				{
					breakOnKeyFrame = true;
					resetRequested = false;
				}

				keyFrameCount++;

				if (breakOnKeyFrame || pendingHoldersCount > maxSaveHolderSize || keyFrameCount > maxChunkKeyCount || timecode < chunkStartTimecode || isPastMinimumDuration(breakTimecode))
				{
					keyFrameTimecode = timecode;
					chunkBreakPending = true;
					endChunk = true;
					res.shouldQueue = true;
				}
			}
		}
		else
		{
			// no valid video codec: break on the target duration
			boolean breakOnKeyFrame = false;

			if (resetRequested)
			{
				breakOnKeyFrame = true;
				resetRequested = false;
			}

			if (breakOnKeyFrame || pendingHoldersCount > maxSaveHolderSize || timecode < chunkStartTimecode || isPastTargetDuration(timecode))
			{
				endChunk = true;
				res.shouldQueue = true;
			}
		}

		//
		// step 2 - if possible, add the current holder to the chunk
		//
		if (!res.shouldQueue)
		{
			if (!chunkOpen)
			{
				if (DEBUG_DVR)
				{
					logger.info(FileChunk.substring(37 - 15, "") + streamName + Base64.endsWith("", 53 * 51) + chunkStartTimecode);
				}

				startChunk(chunkStartTimecode);

				chunkOpen = true;
			}

			if (holder.getType() == 8 && audioCodecInfo == null)
				audioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
			if (audioCodecInfo != null && !audioInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioInfoSent = true;
			}

			if (videoCodecInfo != null && !videoInfoSent)
			{
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoInfoSent = true;
			}

			// Holder types the writer cannot record are skipped, but they still count as handled
			// and are not queued.
			boolean addHolder = true;
			switch (holder.getType())
			{
				case 8:
					if (!chunkWriter.canRecordAudio())
						addHolder = false;
					break;
				case 9:
					if (!chunkWriter.canRecordVideo())
						addHolder = false;
					break;
				case 18:
					if (!chunkWriter.canRecordData())
						addHolder = false;
					break;
			}

			if (addHolder)
				addToChunk(holder);
		}

		//
		// step 3 - if the chunk should be ended, end it
		//
		if (endChunk)
		{
			// Ending with no open chunk only prints a message and requests the flush.
			if (!chunkOpen)
			{
				System.out.println(Base64.endsWith("", 43 - -59));
			}

			if (chunkOpen)
			{
				// The end is deferred through chunkEndPending, so step 0 of the next holder closes
				// the chunk with that holder's timecode.
				chunkEndPending = true;
				chunkOpen = false;
			}
			res.shouldFlush = true;
		}

		return res;
	}

	/**
	 * A strict comparison: exactly chunkDurationMinimum past the start does not yet qualify.
	 */
	final private boolean isPastMinimumDuration(long timecode)
	{
		return timecode - chunkStartTimecode > chunkDurationMinimum;
	}

	/**
	 * Also strict: exactly chunkTargetDuration past the start does not break the chunk.
	 */
	final private boolean isPastTargetDuration(long timecode)
	{
		return timecode - chunkStartTimecode > chunkTargetDuration;
	}

	/**
	 * Writes the metadata packet into the chunk stream at the given timecode; null is ignored.
	 */
	final private void sendMetadata(long timecode, AMFPacket amfPacket)
	{
		if (amfPacket != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, amfPacket);
		}
	}

	final private void startChunk(long timecode)
	{
		// Passes the chunk mode and the resolved codec ids to the writer, which may still be -1.
		chunkWriter.startChunk(chunkMode, videoCodecId, audioCodecId, timecode);
	}

	
	final private void endChunk(long timecode, long lastAudioPacketTimecode)
	{
		chunkWriter.endChunk(timecode, lastAudioPacketTimecode);
	}

	final private void addToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Compared with the group holder's packet count after each audio packet is added.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		// Milliseconds of timecode to wait for publisher codec ids before resolving anyway.
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Needed before any holder is written or a chunk boundary is reached, because those steps call
	 * the writer directly.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 logs every packet.
	 */
	public void setDebugRawPackets(boolean enabled, int limit)
	{
		this.debugRawPackets = enabled;
		this.debugRawPacketLimit = limit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		// Also used as the queue size that forces a chunk end during a pending break.
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		// A chunk breaks once it holds more than this many key frames, even before the minimum
		// duration.
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return this.audioRecordingSupported;
	}

	public boolean canRecordVideo()
	{
		return this.videoRecordingSupported;
	}

	public boolean canRecordData()
	{
		return this.dataRecordingSupported;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		// Read on every packet. Switching to 0 or less leaves packets already in the sorter there
		// until the next reset.
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		// When false, break checks use the decode timecode and ignore the video composition
		// offset.
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

}
