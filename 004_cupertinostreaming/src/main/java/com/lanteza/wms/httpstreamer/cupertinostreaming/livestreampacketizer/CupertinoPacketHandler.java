/*
 * Turns a live stream's incoming audio, video and data packets into chunks that are handed to an
 * ICupertinoChunkWriter. handlePacket can reorder packets through a LiveReceiverPacketSorter. The
 * three-argument handlePacket then reads codec config, drops timecodes that go backwards, works
 * out a 90 kHz presentation time and wraps each packet in a CupertinoPacketHolder for
 * handleHolder. handleHolder keeps a pending list: handleHolderInternal either writes a holder
 * straight into the open chunk or asks for it to be held, and when it signals a flush the pending
 * list is replayed in arrival order. All chunk state lives in fields shared across calls and the
 * code takes no locks, so calls for one stream need to come one at a time, after setChunkWriter.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> CLASS = CupertinoPacketHandler.class;
	
	/**
	 * Set by resetStream; the next chunk-break decision forces a new chunk and then clears the
	 * flag.
	 */
	private boolean forceNewChunk = false;
	/**
	 * Until a key frame arrives, video packets are rejected; a codec config packet seen meanwhile
	 * is kept in videoConfigPacket.
	 */
	private boolean	awaitingVideoKey = true;
	/**
	 * -1 means no packet seen yet; a packet whose timecode is lower than the last accepted one of
	 * its type is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean logVideoConfig = true;
	private boolean	logAudioConfig = true;
	
	/**
	 * Last decoded AAC config; its sample rate and sample count drive the AAC sample clock.
	 */
	private AACFrame aacFrame = null;
	private int aacSampleRate = -1;
	/**
	 * Running sample counters for AAC and MP3, used to derive a 90 kHz timestamp finer than the
	 * millisecond timecode.
	 */
	private long aacSampleTimecode = -1;
	private int mp3SampleRate = -1;
	private long mp3SampleTimecode = -1;
	/**
	 * Collects audio holders until audioGroupCount of them can be passed to handleHolder as one.
	 */
	private CupertinoPacketHolder audioGroupHolder = null;
	/**
	 * Codec ids taken from the publisher; codecsDetected ends the wait phase in
	 * handleHolderInternal and is not cleared by any reset here.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean	codecsDetected = false;
	/**
	 * Timecode of the first holder seen while waiting for codecs, start of the waitForCodecTime
	 * window.
	 */
	private long firstTimecode = -1;
	/**
	 * Passed to startChunk; set to 2 for MP3 or 3 for AAC when there is no video or the writer
	 * does not packetize video.
	 */
	private int chunkType = 1;
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	
	/**
	 * Timecodes are milliseconds (the code multiplies them by 90 for 90 kHz), so the wait and
	 * chunk target here are 9 s and 10 s.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10*1000;
	private int chunkDurationTolerance = 500;
	/**
	 * Cap on pending holders; passing it ends the codec wait or forces a flush.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	
	/**
	 * When set, chunk-break checks on video add the FLV composition offset to the timecode.
	 */
	private boolean chunkBreakOnPTS = true;
	
	/**
	 * 0 or less sends packets straight through without sorting.
	 */
	private int packetSortTime = 0;

	private boolean debugAACTimecodes = false;
	private boolean	debugMP3Timecodes = false;
	/**
	 * Reused for every MP3 audio packet so the header decode allocates only once.
	 */
	private byte mp3HeaderBytes[] = null;
	private MP3HeaderData mp3Header = null;

	/**
	 * Codec info for the current chunk and whether it has been passed to the writer; both are
	 * cleared when a chunk ends, so each chunk gets its own.
	 */
	private MediaCodecInfoAudio	audioCodecInfo = null;
	private boolean	audioCodecInfoSent = false;
	private MediaCodecInfoVideo	videoCodecInfo = null;
	private boolean	videoCodecInfoSent = false;
	
	/**
	 * End timecode of the latest audio holder, compared against chunkStartTimecode to decide when
	 * audio has caught up with a video cut.
	 */
	private long audioEndTimecode = -1;
	private long chunkStartTimecode = -1;
	private boolean	chunkStarted = false;
	private long firstChunkTimecode = -1;
	private long	firstKeyTimecode = -1;
	private long	chunkEndTimecode = -1;
	private long keyCount = 0;
	/**
	 * chunkOpen means startChunk has run; chunkEndPending means the chunk is to be closed when the
	 * next holder is processed.
	 */
	private boolean	chunkOpen = false;
	private boolean	chunkEndPending = false;
	
	private ICupertinoChunkWriter chunkWriter = null;
	
	/**
	 * Config packet that arrived before the first key frame; it is emitted just ahead of the first
	 * accepted video packet.
	 */
	private AMFPacket videoConfigPacket = null;
	
	private boolean	audioEnabled = true;
	/**
	 * Recorded in handlePacketSorted and used only in the codec warnings of handleHolderInternal.
	 */
	private String streamName = null;
	
	/**
	 * Count of consecutive dropped packets per type; more than 10 triggers resetStream.
	 */
	private int audioDropCount = 0;
	private int videoDropCount = 0;
	private boolean	logAudioDrop = true;
	private boolean	logVideoDrop = true;

	/**
	 * Latest decoded configs, attached to each holder; the MP3 path fills audioConfigInfo only
	 * while it is still null.
	 */
	private MediaCodecInfoAudio	audioConfigInfo = null;
	private MediaCodecInfoVideo	videoConfigInfo = null;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Clears drop counters and timecodes and replaces the sorter; codec ids, pending holders and
	 * chunk state are kept.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(60 - -6, "")+ getStreamId(stream) + "");
	}
	
	/**
	 * Same as resetState plus forceNewChunk, so the next break decision starts a fresh chunk after
	 * a timeline jump.
	 */
	public void resetStream(IMediaStream stream)
	{
		videoDropCount = 0;
		audioDropCount = 0;
		logAudioDrop = true;
		logVideoDrop = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		awaitingVideoKey = true;
		forceNewChunk = true;
		// A fresh sorter discards any packets still buffered in the old one.
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetState()
	{
		videoDropCount = 0;
		audioDropCount = 0;
		logAudioDrop = true;
		logVideoDrop = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		awaitingVideoKey = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final String getStreamId(IMediaStream stream)
	{
		// Concatenates application name, instance name and stream name.
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();		
	}
	
	/**
	 * With sorting on, each packet is stored with its arrival time, and a call may pass zero, one
	 * or several sorted packets on.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long currentTime = System.currentTimeMillis();
			
			packetSorter.addPacket(packet, currentTime);
			
			List<AMFPacket> sortedPackets = packetSorter.getPackets(currentTime, packetSortTime);
			
			if (sortedPackets.size() > 0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
				{
					handlePacketSorted(stream, sortedPacket);
				}
			}
			
		}
	}
	
	
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		// Refreshed before each packet so later warnings carry the current stream's id.
		streamName = getStreamId(stream);
		handlePacket(stream, packet, false);
	}
	
	/**
	 * Classifies the packet, records codec config, filters bad or out-of-order packets and turns
	 * accepted ones into holders for handleHolder.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isSorted)
	{
		try
		{
			long absTimecode = packet.getAbsTimecode();
			int type = packet.getType();
			boolean isCodecData = false;
			boolean isKeyFrame = false;
			int videoCodec = -1;
			int audioCodec = -1;
			boolean validMediaType = true;
			
			int dataSize = packet.getSize();
			// Empty packets are skipped, but still reach the drop check after the try.
			if (dataSize > 0)
			{
				validMediaType = true;
				
				// Publisher codec ids are read only until the wait phase ends, and each id is
				// taken only once.
				if (!codecsDetected)
				{
					if (videoCodecId == -1)
					{
						int publishVideoCodecId = stream.getPublishVideoCodecId();
						if (publishVideoCodecId != -1)
						{
							videoCodecId = publishVideoCodecId;
							
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 52 + 6)+getStreamId(stream)+FileChunk.substring(100 - 73, "")+FLVUtils.videoCodecToString(publishVideoCodecId)+Base64.endsWith("", -5 - 31)+isValidVideoCodec(videoCodecId));
						}
					}
					if (audioCodecId == -1)
					{
						int publishAudioCodecId = stream.getPublishAudioCodecId();
						if (publishAudioCodecId != -1)
						{
							audioCodecId = publishAudioCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 434 / 102)+getStreamId(stream)+FileChunk.substring(14 + 113, "")+FLVUtils.audioCodecToString(publishAudioCodecId)+Base64.endsWith("", 22 - -30)+isValidAudioCodec(audioCodecId));
						}
					}
				}
				
				if (type == 9) // video
				{
					// check for avc0
					isCodecData = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
					
					if (isCodecData)
					{
						// Switches on the publisher's video codec id, not on the codec byte of
						// this packet.
						switch(videoCodecId)
						{
							case 7: // H.264
								H264CodecConfigInfo h264CodecConfigInfo = null;
								// The FLV video tag header is 5 bytes (flags, AVC packet type,
								// 3-byte composition time), so the AVC decoder config starts at
								// offset 5; a 40-byte packet yields a 35-byte codec config.
								if (packet.getSize() > 5)
									h264CodecConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);
								
								if (h264CodecConfigInfo != null)
								{
									byte codecConfig[] = new byte[packet.getSize()-5];
									System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
									
									videoConfigInfo = new MediaCodecInfoVideo();
									videoConfigInfo.setCodecId(7);
									videoConfigInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
									videoConfigInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
									videoConfigInfo.setVideoWidth(h264CodecConfigInfo.width);
									videoConfigInfo.setVideoHeight(h264CodecConfigInfo.height);
									videoConfigInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
									videoConfigInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
									videoConfigInfo.setFrameRate(h264CodecConfigInfo.frameRate);
									videoConfigInfo.setCodecConfig(codecConfig);
									
									if (logVideoConfig)
									{
										String profileInfo = FileChunk.substring(84 + 46, "")+h264CodecConfigInfo.profileIDC+""+h264CodecConfigInfo.levelIDC;
										
										// Baseline profile (66) at level 3.0 or lower logs one
										// message, anything else another; logVideoConfig limits
										// this to the first config.
										if (h264CodecConfigInfo.profileIDC == 66 && h264CodecConfigInfo.levelIDC <= 30)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(270 / 52, "")+getStreamId(stream)+FileChunk.substring(62 + 71, "")+profileInfo+Base64.endsWith("", 37 + 81)+h264CodecConfigInfo.toString());
										}
										else
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 11 * 43)+getStreamId(stream)+FileChunk.substring(35 * 3, "")+profileInfo+Base64.endsWith("", 55 * 11)+h264CodecConfigInfo.toString());
										}
										logVideoConfig = false;
									}
								}
								break;
							default:
								break;
						}
					}
					
					// only allow I frame start
					if (awaitingVideoKey)
					{
						// Only a key frame ends the wait; everything before it is marked invalid
						// and never becomes a holder.
						if (isKeyFrame)
							awaitingVideoKey = false;
						else
						{
							validMediaType = false;
							
							if (isCodecData)
								videoConfigPacket = packet;
						}
					}
				}
				else if (type == 8) // audio
				{
					// check for aac0
					isCodecData = FLVUtils.isAudioCodecConfig(packet);
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

					// The FLV AAC header is 2 bytes (flags, AAC packet type), so the config is
					// decoded from offset 2; 4 bytes ensures at least two config bytes.
					if (isCodecData && audioCodec == 10)
					{
						aacFrame = null;
						
						if (packet.getSize() >= 4)
						{
							aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
						}
						
						if (aacFrame != null)
						{
							byte codecConfig[] = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
							
							audioConfigInfo = new MediaCodecInfoAudio();
							audioConfigInfo.setCodecId(10);
							audioConfigInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioConfigInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioConfigInfo.setAudioChannels(aacFrame.getChannels());
							audioConfigInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioConfigInfo.setCodecConfig(codecConfig);
							
							if (logAudioConfig)
							{
								String profileInfo = Base64.endsWith("", 35 * 37)+aacFrame.getProfileObjectType();
								// Up to 2 channels and 48000 Hz logs one message, anything else
								// another.
								if (aacFrame.getChannels() <= 2 && aacFrame.getSampleRate() <= 48000)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 31 * 17)+getStreamId(stream)+Base64.endsWith("", 7 * 19)+profileInfo+FileChunk.substring(5 - -58, "")+aacFrame.toString());
								}
								else
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(-62 - -12, "")+getStreamId(stream)+FileChunk.substring(3 * 23, "")+profileInfo+FileChunk.substring(41 * 17, "")+aacFrame.toString());
								}
								logAudioConfig = false;
							}
						}
					}
					
					// check for mp3
					if (audioCodec == 2 && audioConfigInfo == null)
					{
						if (packet.getSize() >= 5)
						{
							byte headerBytes[] = new byte[4];
							MP3HeaderData mp3Header = new MP3HeaderData();
							
							// the first byte contains flags
							System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
							// A non-zero result means a valid MPEG audio header was found in the 4
							// bytes after the flags byte.
							int test = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, mp3Header);

							if (test != 0)
							{
								MP3BufferedDecoder.decodeHeader(test, 0, mp3Header);
								
								int channelCount = 2;
								
								// Mode 3 is single channel; every other mode, including unknown
								// ones, keeps 2 channels.
								switch(mp3Header.h_mode)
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
									case 3: // single channel
										channelCount = 1;
										break;
									default:
										break;
								}
								
								audioConfigInfo = new MediaCodecInfoAudio();
								audioConfigInfo.setCodecId(2);
								audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
								audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
								audioConfigInfo.setAudioChannels(channelCount);
								audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
								
								if (logAudioConfig)
								{
									String profileInfo = audioConfigInfo.toCodecsStr();
									// Any object type other than 34 logs a warning instead of
									// info.
									if (audioConfigInfo.getAudioObjectType() != 34)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.substring(35 * 41, "")+getStreamId(stream)+FileChunk.substring(45 + 119, "")+profileInfo+Base64.endsWith("", 11 + 126));
									}
									else
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 86 - 63)+getStreamId(stream)+FileChunk.substring(377 / 100, "")+profileInfo+Base64.endsWith("", 57 - 51));										
									}
									logAudioConfig = false;
								}
							}
						}
					}
				}
				else if (type != 18) // not data
				{
					validMediaType = false;
				}
				
				if (validMediaType)
				{
	
					if (type == 9)
					{
						// A timecode equal to the last one is accepted; only a strictly lower one
						// is dropped.
						if (lastVideoTimecode >= 0 && absTimecode < lastVideoTimecode)
						{
							if (logVideoDrop)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(8 - 63, "")+getStreamId(stream)+Base64.endsWith("", 51 * 51)+absTimecode+""+lastVideoTimecode);
								logVideoDrop = false;
							}
							videoDropCount++;
						}
						else
						{
							lastVideoTimecode = absTimecode;
							videoDropCount = 0;
							
							if (validMediaType)
							{
								// send av0 at the start of video
								if (videoConfigPacket != null)
								{
									// The stored config is marked as codec data and takes the
									// timecode of the packet it precedes.
									CupertinoPacketHolder holder = new CupertinoPacketHolder(videoConfigPacket, 9, videoCodec, true, absTimecode, absTimecode*90);
									videoConfigPacket = null;
									handleHolder(holder);
								}
								
								// A video PTS is the millisecond timecode times 90, e.g. 1000 ms
								// gives 90000.
								CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, videoCodec, isCodecData, absTimecode, absTimecode*90);
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(videoConfigInfo);
								handleHolder(holder);
							}
						}
					}
					else if (type == 8)
					{
						if (lastAudioTimecode >= 0 && absTimecode < lastAudioTimecode)
						{
							if (logAudioDrop)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(653 / 122, "")+getStreamId(stream)+FileChunk.substring(-14 - 35, "")+absTimecode+""+lastAudioTimecode);
								logAudioDrop = false;
							}
							audioDropCount++;
						}
						else
						{
							lastAudioTimecode = absTimecode;
							audioDropCount = 0;
							
							// calculate actual time from sample counts for MP3 and AAC
							long pts90 = absTimecode*90;
							// The counter is seeded from the timecode on the first packet or on a
							// rate change: 2000 ms at 44100 Hz gives 88200 and the PTS stays
							// 180000. The next 1152-sample frame makes 89352, exactly 2026.12 ms;
							// if the packet says 2025 to 2027 ms, the PTS becomes 182351 instead
							// of 182340, otherwise the counter is reseeded from the timecode.
							if (dataSize >= 5 && audioCodec == 2)
							{
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3Header = new MP3HeaderData();
								}
								
								// the first byte contains flags
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								int test = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
								
								if (test != 0)
								{
									MP3BufferedDecoder.decodeHeader(test, 0, mp3Header);

									int samples = MP3BufferedDecoder.samples_per_frame(mp3Header);
									int frq = MP3BufferedDecoder.frequency(mp3Header);
									
									if (mp3SampleRate == -1 || mp3SampleRate != frq)
									{
										mp3SampleRate = frq;
										mp3SampleTimecode = Math.round((double)(absTimecode * mp3SampleRate) / 1000.0);
									}
									else
									{
										mp3SampleTimecode += samples;
										
										double exactPTS = (double)(mp3SampleTimecode * 1000.0) / mp3SampleRate;
										long exactRnd = Math.round(exactPTS);
											
										int diffms = (int)Math.abs(exactRnd-absTimecode);
											
										if (debugMP3Timecodes)
										{
											System.out.println(Base64.endsWith("", 19 * 23)+diffms+FileChunk.substring(43 * 53, "")+exactRnd+""+absTimecode+""+mp3SampleRate);
										}
											
										if (diffms <= 1)
										{
											pts90 = Math.round((double)(mp3SampleTimecode*90000) / mp3SampleRate);
										}
										else
										{
											mp3SampleTimecode = Math.round((double)(absTimecode * mp3SampleRate) / 1000.0);
											if (debugMP3Timecodes)
											{
												System.out.println(Base64.endsWith("", -51 - -63)+mp3SampleTimecode);
											}
										}
									}
									
								}
							}
							else if (!isCodecData && audioCodec == 10 && aacFrame != null)
							{
								if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
								{
									aacSampleRate = aacFrame.getSampleRate();
									aacSampleTimecode = Math.round((double)(absTimecode * aacSampleRate) / 1000.0);
								}
								else
								{
									aacSampleTimecode+= aacFrame.getSampleCount();
									
									double exactPTS = (double)(aacSampleTimecode * 1000.0) / aacSampleRate;
									long exactRnd = Math.round(exactPTS);
									
									int diffms = (int)Math.abs(exactRnd-absTimecode);
									
									if (debugAACTimecodes)
									{
										System.out.println(Base64.endsWith("", 1379 / 229)+diffms+FileChunk.substring(100 / 33, "")+exactRnd+""+absTimecode+""+aacSampleRate);
									}
									
									if (diffms <= 1)
									{
										pts90 = Math.round((double)(aacSampleTimecode*90000) / aacSampleRate);
									}
									else
									{
										aacSampleTimecode = Math.round((double)(absTimecode * aacSampleRate) / 1000.0);
										if (debugAACTimecodes)
										{
											System.out.println(Base64.endsWith("", 1091 / 230)+aacSampleTimecode);
										}
									}
								}
							}
							
							if (validMediaType)
							{
								CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8, audioCodec, isCodecData, absTimecode, pts90);
								holder.setCodecInfo(audioConfigInfo);
								
								if (audioGroupHolder == null)
								{
									// The group holder carries no packet of its own; it takes the
									// timecode and PTS of the first audio in the group.
									audioGroupHolder = new CupertinoPacketHolder(null, 8, audioCodec, false, absTimecode, pts90);
									audioGroupHolder.setCodecInfo(audioConfigInfo);
								}
								
								audioGroupHolder.addHolder(holder);
								
								// Audio is released in groups once the count reaches
								// audioGroupCount; a partial group waits for more audio.
								if (audioGroupHolder.getPacketCount() >= audioGroupCount)
								{
									handleHolder(audioGroupHolder);
									audioGroupHolder = null;
								}
							}
						}
					}
					else if (type == 18)
					{
						// Data packets with a lower timecode are skipped without counting as
						// drops.
						if (lastDataTimecode < 0 || absTimecode >= lastDataTimecode)
						{
							lastDataTimecode = absTimecode;
							if (validMediaType)
							{
								CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 18, -1, isCodecData, absTimecode, absTimecode*90);
								holder.setKey(isKeyFrame);
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.substring(92 - 90, "")+e.toString());
			e.printStackTrace();
		}
		
		// The counters reset on each accepted packet, so this fires only after more than 10 drops
		// in a row; resetStream then accepts the new timeline and forces a new chunk.
		if (audioDropCount > 10 || videoDropCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(-22 - 53, "")+getStreamId(stream)+Base64.endsWith("", 49 * 53)+audioDropCount+""+videoDropCount+FileChunk.substring(528 / 130, ""));
			audioDropCount = 0;
			videoDropCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * A holder that handleHolderInternal asks to hold joins the pending list; on a flush every
	 * pending holder, the new one included, is replayed with a pending count of 0, and those
	 * asking to be held again form the new list.
	 */
	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{
			int pendingCount = pendingHolders.size();
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingCount);
			
			if (result.addHolder)
				pendingHolders.add(holder);
			
			if (result.flush)
			{
				List<CupertinoPacketHolder>	newHolderList = new ArrayList<CupertinoPacketHolder>();
				for(CupertinoPacketHolder pendingHolder : pendingHolders)
				{
					result = handleHolderInternal(pendingHolder, true, 0);
					
					if (result.addHolder)
						newHolderList.add(pendingHolder);
				}
				pendingHolders.clear();
				pendingHolders = newHolderList;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.substring(57 * 17, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isValidVideoCodec(int videoCodecId)
	{
		return videoCodecId == 7;
	}
	
	public boolean isValidAudioCodec(int audioCodecId)
	{
		return audioCodecId == 10 || audioCodecId == 2;
	}
	
	/**
	 * addHolder means hold the holder in the pending list instead of writing it now; flush means
	 * replay the pending list.
	 */
	class HandlerHolderResult
	{
		boolean	addHolder = false;
		boolean	flush = false;
	}
	
	/**
	 * Decides for one holder whether to hold it, write it into the current chunk, or mark the
	 * chunk for ending, in three modes: audio and video, video only, or neither video codec valid.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean fromHolderQueue, int pendingCount)
	{
		HandlerHolderResult	result = new HandlerHolderResult();
		
		long timecode = holder.getTimecode();
		// Starts from the millisecond timecode, not the holder's 90 kHz PTS, so chunkEndTimecode
		// is in milliseconds too.
		long pts90 = holder.getTimecode();
		int holderType = holder.getType();
		
		long cts = 0;
		
		if (holderType == 9 && holder.getPacket() != null)
		{
			// Only video holders with a packet carry a composition offset; audio groups and data
			// use 0.
			cts = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		
		if (chunkBreakOnPTS)
			pts90 += cts;
		
		long timecodeEnd = timecode + holder.getDuration();
		int codec = holder.getCodec();

		// Every holder is held while codecs are unknown. The wait ends when both ids are known,
		// when pending holders exceed maxSaveHolderSize, or when the timecode passes
		// waitForCodecTime from the first one: with the first at 5000 ms, a holder at 14001 ms
		// ends it. Ending sets flush so the saved holders are replayed.
		if (!codecsDetected)
		{
			boolean	finishedWaiting = false;
			
			// while waiting, save all holders
			if (firstTimecode == -1)
				firstTimecode = timecode;
			
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				codecsDetected = true;
				
				result.addHolder = true;
				result.flush = true;
				finishedWaiting = true;
			}
			else if (pendingCount <= maxSaveHolderSize && (timecode-firstTimecode) <= waitForCodecTime)
			{
				result.addHolder = true;
				finishedWaiting = true;
			}
			else
			{
				codecsDetected = true;
				
				result.addHolder = true;
				result.flush = true;
				finishedWaiting = true;
			}
			
			if (finishedWaiting)
			{
				if (codecsDetected)
				{
					if (videoCodecId != -1)
					{
						if (videoCodecId != 7)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.endsWith("", 359 / 52), Base64.endsWith("", 31 - -4), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
					}
					
					if (videoCodecId == 7)
					{
						if (audioCodecId != -1)
						{
							if (audioCodecId != 10 && audioCodecId != 2)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.endsWith("", 108 - 96), Base64.endsWith("", 12 + 23), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)+Base64.endsWith("", 49 - 37)+FLVUtils.audioCodecToString(audioCodecId)));
						}
					}
					
					if (audioCodecId != -1)
					{
						if (audioCodecId != 10 && audioCodecId != 2)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.endsWith("", 35 * 41), Base64.endsWith("", -45 - -56), StringUtils.valueOf(streamName), FLVUtils.audioCodecToString(audioCodecId)));
					}

					// chunkWriter is only read here when a video codec id is known.
					if (audioCodecId == 2)
					{
						if (videoCodecId == -1 || !chunkWriter.isPacketizeVideo())
						{
							chunkType = 2;
						}
					}
					else if (audioCodecId == 10)
					{
						if (videoCodecId == -1 || !chunkWriter.isPacketizeVideo())
						{
							chunkType = 3;
						}
					}
				}
				return result;
			}
		}
		
		// A holder with an unsupported codec returns an empty result, so it is neither written nor
		// held; with chunkType 2 all video is dropped.
		if (holderType == 8)
		{
			if (!isValidAudioCodec(codec))
				return result;
		}
		else if (holderType == 9)
		{
			if (!isValidVideoCodec(codec) || chunkType == 2)
				return result;
		}
		
		// The chunk is closed with the timecode of the holder that follows the flush, then all
		// per-chunk state is cleared so the next chunk re-sends codec info and counts key frames
		// afresh.
		if (chunkEndPending)
		{
			endChunk(timecode);
			audioEndTimecode = -1;
			chunkStartTimecode = -1;
			firstChunkTimecode = -1;
			
			firstKeyTimecode = -1;
			chunkEndTimecode = -1;
			chunkStarted = false;
			audioCodecInfo = null;
			audioCodecInfoSent = false;
			videoCodecInfo = null;
			videoCodecInfoSent = false;

			keyCount = 0;
			chunkEndPending = false;
		}
		
		// First holder after a chunk end; startChunk uses it as the chunk's start timecode.
		if (firstChunkTimecode == -1)
			firstChunkTimecode = timecode;
		
		boolean flush = false;
		
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean	isChunkBoundary = false;
			
			if (holderType == 9)
			{
				// Once a cut is chosen, all video is held; a key frame also marks a boundary that
				// triggers a flush.
				if (chunkStarted)
				{
					isChunkBoundary = holder.isKey();
					
					result.addHolder = true;
				}
				else
				{
					// if matched start otherwise dont even send video
					if (holder.isKey())
					{
						boolean newChunk = false;
						
						MediaCodecInfoVideo newVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (newVideoCodecInfo != null)
						{
							if (videoCodecInfo != null)
							{
								if (!videoCodecInfo.equals(newVideoCodecInfo))
									newChunk = true;
							}

							// set initial codec info
							if (videoCodecInfo == null)
							{
								videoCodecInfo = newVideoCodecInfo;
							}
						}
						
						if (forceNewChunk)
						{
							newChunk = true;
							forceNewChunk = false;
						}
						keyCount++;
						if (firstKeyTimecode < 0)
						{
							firstKeyTimecode = pts90;
							// Rounds up to the next multiple of the target: 23400 with a 10000
							// target gives (2 + 1) * 10000 = 30000.
							chunkEndTimecode = (pts90 / chunkDurationTarget+1) * (chunkDurationTarget);
						}
						
						if (newChunk || (keyCount > maxChunkKeyCount) || (timecode < firstChunkTimecode) || (pts90 >= chunkEndTimecode))
						{
							chunkStartTimecode = timecode;
							chunkStarted = true;
							result.addHolder = true;
						}
					}
				}
			}
			else if (holderType == 8)
			{
				// Audio is written, not held, here; it only advances audioEndTimecode.
				if (audioCodecInfo == null)
				{
					audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				}
				
				audioEndTimecode = timecodeEnd;
			}
			
			if (chunkStarted)
			{
				// The flush waits until audio reaches the cut, so earlier audio still lands in the
				// closing chunk; the audio holder that reaches it is held for the next chunk. On
				// replay the chunk ends on the first pending holder and the held key frame starts
				// the new chunk.
				if (pendingCount > maxSaveHolderSize || isChunkBoundary || audioEndTimecode >= chunkStartTimecode)
				{
					flush = true;
					if (holderType == 8)
						result.addHolder = true;
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId)) // video only
		{
			// Video only: a key frame meeting the cut rules is held and flushes at once; every
			// other holder is written.
			if (holder.isKey())
			{
				boolean newChunk = false;
				
				MediaCodecInfoVideo newVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (newVideoCodecInfo != null)
				{
					if (videoCodecInfo != null)
					{
						if (!videoCodecInfo.equals(newVideoCodecInfo))
							newChunk = true;
					}
					
					// set initial codec info
					if (videoCodecInfo == null)
					{
						videoCodecInfo = newVideoCodecInfo;
					}
				}
				
				if (forceNewChunk)
				{
					newChunk = true;
					forceNewChunk = false;
				}
				keyCount++;
				if (firstKeyTimecode < 0)
				{
					firstKeyTimecode = pts90;
					chunkEndTimecode = (pts90 / chunkDurationTarget+1) * (chunkDurationTarget);
				}
				
				if (newChunk || keyCount > maxChunkKeyCount || (timecode < firstChunkTimecode) || (pts90 >= chunkEndTimecode))
				{
					chunkStartTimecode = timecode;
					chunkStarted = true;
					flush = true;
					result.addHolder = true;
				}
			}
		}
		else
		{
			boolean newChunk = false;

			if (forceNewChunk)
			{
				newChunk = true;
				forceNewChunk = false;
			}
			
			// Audio only: flush when forced, when too many holders are pending, or when a holder
			// ends a full target past the chunk start; starting at 20000 ms, a holder ending at
			// 30000 ms flushes. That holder is still written, so it closes the current chunk.
			if (newChunk || pendingCount > maxSaveHolderSize) // audio only
				flush = true;
			else if (timecodeEnd < firstChunkTimecode || (timecodeEnd-firstChunkTimecode) >= chunkDurationTarget)
				flush = true;
		}
		
		if (!result.addHolder)
		{
			// The chunk is opened lazily by the first holder actually written.
			if (!chunkOpen)
			{
				startChunk(firstChunkTimecode);
				chunkOpen = true;
			}
	
			if  (holder.getType() == 8)
			{
				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}
			
			// Codec info goes to the writer once per chunk, before its first packet.
			if (audioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioCodecInfoSent = true;
			}
			
			if (videoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoCodecInfoSent = true;
			}
			
			// The writer may decline a media type; the packet is then skipped, though the chunk is
			// still opened.
			boolean addToChunk = true;
			switch (holder.getType())
			{
				case 8:
				{
					if (!chunkWriter.isPacketizeAudio())
						addToChunk = false;
					break;
				}
				case 9:
				{
					if (!chunkWriter.isPacketizeVideo())
						addToChunk = false;
					break;
				}
				case 18:
				{
					if (!chunkWriter.isPacketizeData())
						addToChunk = false;
					break;
				}
				default:
					break;
			}
			
			// add packet
			if (addToChunk)
				addToChunk(holder);
		}
		
		if (flush)
		{
			// The open chunk is not closed here but on the next holder processed, which on a flush
			// is the first replayed one.
			if (chunkOpen)
			{
				chunkEndPending = true;
				chunkOpen = false;
			}

			result.flush = true;
		}
		
		return result;
	}

	private final void startChunk(long startTimecode)
	{
		// Passes the chunk type and publisher codec ids with the start timecode.
		chunkWriter.startChunk(chunkType, videoCodecId, audioCodecId, startTimecode);
	}
	
	private final void endChunk(long endTimecode)
	{
		chunkWriter.endChunk(endTimecode);
	}
	
	private final void addToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Number of audio holders grouped before they are passed to handleHolder.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Milliseconds of timecode to keep holding packets while a codec id is still unknown.
	 */
	public void setWaitForCodecTime(int timeout)
	{
		this.waitForCodecTime = timeout;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Chunk target in milliseconds of timecode; video cuts fall on multiples of it.
	 */
	public void setChunkDurationTarget(int targetDuration)
	{
		this.chunkDurationTarget = targetDuration;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int tolerance)
	{
		this.chunkDurationTolerance = tolerance;
	}

	/**
	 * Needs to be set before codec detection completes, since chunk type and all chunk calls use
	 * it.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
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

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Pending-list size that ends the codec wait and forces flushes.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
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

	/**
	 * Key frames counted in a chunk before a cut is forced.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A value above 0 buffers packets in the sorter for that window before they are processed.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Whether video cuts use timecode plus composition offset instead of the timecode alone.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
