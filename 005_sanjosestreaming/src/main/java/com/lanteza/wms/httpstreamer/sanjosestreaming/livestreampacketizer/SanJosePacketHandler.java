/*
 * Groups the packets of a live stream into chunks and passes them to an ISanJoseChunkWriter.
 * Packets are FLV-style AMF packets: type 9 is video, 8 is audio and 18 is data. handlePacket can
 * reorder packets through a LiveReceiverPacketSorter. handlePacketSorted then drops video until a
 * key frame, decodes H.264, AAC or MP3 codec settings, drops packets whose timecode goes backward,
 * and wraps the rest in SanJosePacketHolder objects. handleHolder asks handleHolderInternal
 * whether each holder is written now or queued in pendingHolders, and replays the queue when a
 * split or the end of the codec wait calls for it. The chunk writer must be set before the first
 * chunk opens, because chunk start, metadata and codec-info calls use it with no null check.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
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

/**
 * Holds mutable per-stream state and has no synchronization, so one instance serves one stream.
 */
public class SanJosePacketHandler
{
	/**
	 * Set by resetStream. The next key frame, or the next holder when no video codec is known,
	 * then forces a split and clears the flag.
	 */
	private boolean needChunkBreak = false;
	/**
	 * While true, video packets that are not key frames are dropped. Audio and data packets are
	 * not held back by it.
	 */
	private boolean waitingForKeyFrame = true;

	/**
	 * -1 means no packet of that type has been accepted yet. A later packet with a smaller
	 * timecode is dropped and counted.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	/**
	 * Not cleared by either reset. Older data packets are dropped silently and are not counted.
	 */
	private long lastDataTimecode = -1;
	/**
	 * Cleared the first time a codec config decodes. For audio it also limits the MP3 object-type
	 * warning to a single log line.
	 */
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	/**
	 * Last decoded AAC config, or null when that config packet was shorter than 4 bytes. Its
	 * sample rate and samples per frame drive the AAC timecode tracking.
	 */
	private AACFrame aacFrame = null;

	// aac timecode adjustment
	private int audioSampleRate = -1;
	/**
	 * Running audio position counted in samples at audioSampleRate. It grows by one frame's sample
	 * count for each AAC packet.
	 */
	private long audioSampleTimecode = -1;
	private SanJosePacketHolder pendingHolder = null;
	
	// codec ids
	private int videoCodecId = -1;
	/**
	 * Both stay -1 until the publishing stream reports a codec. They are polled only while
	 * codecWaitDone is false.
	 */
	private int audioCodecId = -1;
	
	// set when both video and audio codecs are known or the wait for codecs is over
	private boolean codecWaitDone = false;
	
	// time we started waiting for codecs
	private long waitStartTimecode = -1;
	
	// current chunk sequence number
	private int chunkSequence = 1;
	
	// holders queued until they can be written to a chunk
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();

	// time to wait for codecs to be defined and determined to create chunk
	private int waitForCodecTime = 9000;
	
	// target chunk duration
	private int chunkDurationTarget = 10000;
	
	// tolerance around the target duration
	private int chunkDurationTolerance = 500;
	
	// maximum packets to save before writing chunk
	private int maxSaveHolderSize = 500;
	
	// maximum number of key frames to keep in a chunk
	private int maxChunkKeyCount = 50;
	
	/**
	 * When true, the composition-time offset of a video packet is added to its timecode before the
	 * chunk-boundary test.
	 */
	private boolean chunkBreakOnPTS = true;
		
	/**
	 * Zero or less bypasses the packet sorter. A positive value is the window passed to
	 * packetSorter.getPackets.
	 */
	private int packetSortTime = 0;
	
	/**
	 * When true, AAC timing values are printed to standard output.
	 */
	private boolean debugAACTimecodes = false;

	// holder chunk break calculation vars
	private long audioEndTimecode = -1L;
	/**
	 * Start timecode of the key frame that requested a split. Audio keeps going into the old chunk
	 * until its end reaches this value.
	 */
	private long splitTimecode = -1L;
	private boolean splitPending = false;
	/**
	 * Start timecode of the first holder handled for the current chunk, or -1 after a chunk has
	 * ended.
	 */
	private long chunkStartTime = -1L;

	// work variables
	private long videoStartTimecode = -1L;
	/**
	 * First multiple of chunkDurationTarget above the first key frame of the chunk. For example, a
	 * start of 23500 with a target of 10000 gives (23500/10000+1)*10000 = 30000. It is set back to
	 * -1 at each chunk end, so each chunk computes it again.
	 */
	private long nextChunkBoundary = -1L;
	/**
	 * Key frames counted in the current chunk. A split is forced once the count passes
	 * maxChunkKeyCount.
	 */
	private long keyFrameCount = 0L;
	
	// did we start adding packets to a chunk yet
	private boolean chunkOpen = false;
	
	// we need to finish the chunk before the next packet is added
	private boolean chunkEndPending = false;
	
	private ISanJoseChunkWriter chunkWriter = null;

	/**
	 * Reset at every chunk start and end. A zero video or audio count makes addHolderToChunk
	 * insert a codec config packet first.
	 */
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	
	private boolean unusedFlag = true;
	
	// set on codec change
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Latest decoded codec info. It is attached to every holder created afterward.
	 */
	private MediaCodecInfoVideo videoCodecInfo = null;
	
	// set when first or new chunk starts
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	// set on stream start
	private AMFPacket metaDataPacket = null;

	// set when first or new chunk starts
	private boolean metaDataSent = false;

	// out-of-order packet warnings
	private int audioDropCount = 0;
	private int videoDropCount = 0;
	/**
	 * True means the next dropped packet logs a warning. The flag goes false after that warning
	 * until a reset.
	 */
	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * addHolder means the holder goes into or stays in the pending queue instead of being written.
	 * flushQueue means the queue is replayed right away.
	 */
	class HandlerHolderResult
	{
		boolean addHolder = false;
		boolean flushQueue = false;
	}
	
	/**
	 * Resets drop counters, last timecodes, the key-frame wait and the sorter, then logs the
	 * stream name. Chunk state, codec ids and the pending queue are left untouched.
	 */
	public void startStream(IMediaStream stream)
	{
		// clear pending state vars
		resetStreamState();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.substring(-66 - 39, "")+getStreamFullName(stream)+"");
	}
	
	/**
	 * Same work as resetStreamState, and it also sets needChunkBreak so the next key frame starts
	 * a new chunk. handlePacketSorted calls it after more than 10 consecutive dropped packets.
	 */
	public void resetStream(IMediaStream stream)
	{
		// reset state vars
		
		audioDropCount = 0;
		videoDropCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;
		
		lastAudioTimecode = -1L;
		lastVideoTimecode = -1L;
		
		// wait for a keyframe before adding new content
		waitingForKeyFrame = true;
		
		// break chunk on new keyframe
		needChunkBreak = true;
				
		// recreate output packet sorter
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Same resets as resetStream, but it does not request a chunk break.
	 */
	private final void resetStreamState()
	{
		// reset state vars
		
		audioDropCount = 0;
		videoDropCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;
		
		lastAudioTimecode = -1L;
		lastVideoTimecode = -1L;
		
		// wait for a keyframe before adding new content
		waitingForKeyFrame = true;
				
		// recreate output packet sorter
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins the application name, the application instance name and the stream name for use in log
	 * lines.
	 */
	private final String getStreamFullName(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/**
	 * Same as the three-argument form with isReset false.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		handlePacket(stream, amfPacket, false);
	}
			
	/**
	 * With a positive sort time, the packet is stamped with wall-clock time and given to the
	 * sorter. Only the packets the sorter releases for that window are processed, in the sorter's
	 * order, so a call can handle zero, one or several packets.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean isReset)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket, isReset);
		}
		else
		{
			long timecodeNow = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, timecodeNow);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(timecodeNow, packetSortTime);
			if (sortedPackets.size() > 0)
			{				
				for (AMFPacket outputPacket : sortedPackets)
					handlePacketSorted(stream, outputPacket, isReset);
			}
		}
	}
	
	/**
	 * Classifies one packet in order. It captures metadata and polls codec ids, reads codec config
	 * and applies the key-frame gate, drops timecodes that go backward, then builds a holder.
	 * Exceptions are logged, and the drop-count check still runs afterward.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket, boolean isReset)
	{
		try
		{
			long timecode = amfPacket.getAbsTimecode();
			int packetType = amfPacket.getType();
			
			// Zero-size packets skip all processing, but the drop-count check below still runs for
			// them.
			if (amfPacket.getSize() > 0)
			{
				int codec = -1;
				boolean sendPacket = true;
				boolean videoKeyFrame = false;
				boolean configData = false;
				
				// find the associated metadata packet
				if (packetType == 18)
				{
					try
					{
						byte[] data = amfPacket.getData();
						if (data != null && data.length > 0)
						{
							int offset = 0;
							// A leading zero byte is skipped before the AMF list is parsed.
							if (data[0] == 0)
								offset++;
	
							AMFDataList notifyArray = new AMFDataList(data, offset, data.length - offset);
							if (notifyArray.size() > 1)
							{
								// If the first entry is a string equal to this value, it is
								// removed. The next entry is then compared, ignoring case, to
								// decide whether this packet becomes the stream metadata.
								if (notifyArray.get(0).getType() == 2 && notifyArray.getString(0).equals(Base64.endsWith("", 49 * 41)))
									notifyArray.remove(0);
		
								if (notifyArray.size() > 1)
								{
									if (notifyArray.get(0).getType() == 2 && notifyArray.getString(0).equalsIgnoreCase(FileChunk.substring(3 * 57, "")))
									{
										metaDataPacket = amfPacket;
									}
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(FileChunk.substring(960 / 172, "")+e.toString());
					}
				}
				
				// try getting metadata from the stream's metadata provider
				if (metaDataPacket == null)
				{
					// Used only while no metadata packet has been seen. The first non-null packet
					// the provider returns is kept.
					IMediaStreamMetaDataProvider provider = stream.getMetaDataProvider();
					if (provider != null)
					{
						List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
						provider.onStreamStart(metaDataList, timecode);
						if (metaDataList.size() > 0)
						{
							AMFPacket metaData = metaDataList.get(0);
							if (metaData != null)
							{
								metaDataPacket = metaData;
							}
						}
					}
				}
				
				// Codec ids are polled only until the codec wait ends. Codec changes reported
				// later are not picked up.
				if (!codecWaitDone)
				{
					if (videoCodecId == -1)
					{
						// if video not set then get from the publishing stream
						int videoCodecId = stream.getPublishVideoCodecId();
						if (videoCodecId != -1)
						{
							this.videoCodecId = videoCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.substring(-45 - 13, "")+getStreamFullName(stream)+FileChunk.substring(90 + 62, "")+FLVUtils.videoCodecToString(videoCodecId));
						}
					}
					
					if (audioCodecId == -1)
					{
						// if audio not set then get from the publishing stream
						int audioCodecId = stream.getPublishAudioCodecId();
						if (audioCodecId != -1)
						{
							this.audioCodecId = audioCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.substring(-48 - 5, "")+getStreamFullName(stream)+Base64.endsWith("", -33 - -17)+FLVUtils.audioCodecToString(audioCodecId));
						}
					}			
				}
				
				// process video and audio codec configuration and drop late audio and video packets
				if (packetType == 9)
				{
					videoKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
					configData = FLVUtils.isVideoCodecConfig(amfPacket);
					codec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
					if (configData)
					{
						switch (codec)
						{
							// FLV codec id 7 is H.264. The AVC configuration record starts after
							// the 5-byte FLV video header: frame/codec byte, packet type and a
							// 3-byte composition time.
							case 7:
	
								H264CodecConfigInfo h264vci = null;
								if (amfPacket.getSize() > 5)
									h264vci = H264Utils.decodeAVCC(amfPacket.getData(), 5);
	
								if (h264vci != null)
								{
									// These are the bare configuration bytes. addHolderToChunk
									// wraps them in a new 5-byte header when it rebuilds a config
									// packet for a chunk.
									byte[] codecConfig = new byte[amfPacket.getSize() - 5];
									System.arraycopy(amfPacket.getData(), 5, codecConfig, 0, codecConfig.length);
	
									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(h264vci.levelIDC); // level
									videoCodecInfo.setVideoProfile(h264vci.profileIDC); // profile
									videoCodecInfo.setVideoWidth(h264vci.width); // width
									videoCodecInfo.setVideoHeight(h264vci.height); // height
									videoCodecInfo.setDisplayWidth(h264vci.displayWidth); // display width
									videoCodecInfo.setDisplayHeight(h264vci.displayHeight); // display height
									videoCodecInfo.setFrameRate(h264vci.frameRate); // framerate
									videoCodecInfo.setCodecConfig(codecConfig);
									
									if (videoConfigPending)
									{
										videoConfigPending = false;
									}
								}
	
								break;
						}
						
						// A config packet ends the key-frame wait only if it is also flagged as a
						// key frame. Otherwise it is dropped like any other non-key video.
						if (waitingForKeyFrame)
						{
							if (videoKeyFrame && configData)
							{
								waitingForKeyFrame = false;
							}
							else
								sendPacket = false;
						}
					}
					else if (waitingForKeyFrame)
					{
						if (videoKeyFrame)
							waitingForKeyFrame = false;
						else
							sendPacket = false;
					}
				}
				else if (packetType == 8)
				{
					configData = FLVUtils.isAudioCodecConfig(amfPacket);
					codec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
					
					if (configData)
					{
						switch (codec)
						{
							// FLV codec id 10 is AAC. The audio specific config follows the 2-byte
							// FLV audio header.
							case 10:
								
								if (amfPacket.getSize() < 4)
									aacFrame = null;
								else
									aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
								
								if (aacFrame != null)
								{
									byte[] codecConfig = new byte[amfPacket.getSize() - 2];
									System.arraycopy(amfPacket.getData(), 2, codecConfig, 0, codecConfig.length);
				
									audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(10);
									audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
									audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									audioCodecInfo.setAudioChannels(aacFrame.getChannels());
									audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
									audioCodecInfo.setCodecConfig(codecConfig);
		
									
									if (audioConfigPending)
									{
										audioConfigPending = false;
									}
								}
		
								break;
								
							default:
								break;
										
						}
					}
					
					// For MP3 (codec id 2), audio info is taken once from the 4-byte frame header
					// after the FLV audio byte. This happens only while no audio codec info exists
					// yet.
					if (codec == 2 && audioCodecInfo == null && amfPacket.getSize() >= 5)
					{
						byte[] audioFrameHeader = new byte[4];
						MP3HeaderData headerData = new MP3HeaderData();

						System.arraycopy(amfPacket.getData(), 1, audioFrameHeader, 0, 4);
						
						int mpegHeaderInt = MP3BufferedDecoder.syncHeader((byte)0, audioFrameHeader, headerData);
						if (mpegHeaderInt != 0)
						{
							MP3BufferedDecoder.decodeHeader(mpegHeaderInt, 0, headerData);
							
							// MPEG header mode 3 is single channel. The other modes all carry two
							// channels.
							int channels = 2;
							switch (headerData.h_mode)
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
							
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
							audioCodecInfo.setAudioChannels(channels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
							if (audioConfigPending)
							{
								String audioCodecStr = audioCodecInfo.toCodecsStr();
								// Logs a warning when the object type derived from the MP3 layer
								// is not 34. This happens once, because audioConfigPending is
								// cleared right after.
								if (audioCodecInfo.getAudioObjectType() != 34)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.endsWith("", 38 + 20)+getStreamFullName(stream)+FileChunk.substring(61 * 55, "")+audioCodecStr+Base64.endsWith("", -35 - -42));
								audioConfigPending = false;
							}
						}
					}				
				}
				else if (packetType != 18)
				{
					// Packet types other than 8, 9 and 18 are never turned into holders.
					sendPacket = false;
				}
				
				if (sendPacket)
				{
					if (packetType == 9)
					{
						// A video timecode older than the last accepted one is dropped and
						// counted. The first accepted packet after that resets the count.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (videoDropWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.substring(60 - -39, "")+getStreamFullName(stream)+FileChunk.substring(109 - 76, "")+timecode+""+lastVideoTimecode);
								videoDropWarned = false;
							}

							videoDropCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							videoDropCount = 0;
							
							if (sendPacket)
							{
								// The holder keeps the codec info and metadata current at capture
								// time. Chunking later compares that info between key frames.
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, packetType, codec, configData, timecode);
								holder.setKey(videoKeyFrame);
								holder.setCodecInfo(videoCodecInfo); // uses MediaCodecInfoVideo
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (packetType == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (audioDropWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.substring(7 + 104, "")+getStreamFullName(stream)+Base64.endsWith("", 109 + 119)+timecode+""+lastAudioTimecode);
								audioDropWarned = false;
							}

							audioDropCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							audioDropCount = 0;
			
							// Milliseconds to 90 kHz ticks, so 1000 ms becomes 90000.
							long audioPTS = timecode * 90L; // to 90Khz resolution
							if (!configData && codec == 10 && aacFrame != null)
							{
								// Example at 44100 Hz with 1024 samples per frame: a previous
								// position of 44100 gives 45124 samples, which is 1023 ms. A
								// packet at 1023 ms (a difference of 0 or 1) keeps the sample
								// count. A packet at 1050 ms resyncs the position to
								// 1050*44100/1000 = 46305.
								if (audioSampleRate != -1 && audioSampleRate == aacFrame.getSampleRate())
								{
									long sampleTimecodeAdjusted = audioSampleTimecode + aacFrame.getSampleCount();
									
					        		long aacTimecodeByRate = Math.round(sampleTimecodeAdjusted * 1000.0 / audioSampleRate);
					        		
					        		// if within a frame of the original timecode then continue using the sample count 
									int timecodeDiffMS = (int)Math.abs(aacTimecodeByRate - timecode);
					        		if (debugAACTimecodes)
					        			System.out.println(FileChunk.substring(11 * 59, "")+timecodeDiffMS+FileChunk.substring(85 - 12, "")+aacTimecodeByRate+""+timecode+""+audioSampleRate);

									if (timecodeDiffMS <= 1)
					        		{
						        		// keep timecode 
										audioPTS = Math.round((double)(sampleTimecodeAdjusted*90000L)/audioSampleRate);
				
										audioSampleTimecode = sampleTimecodeAdjusted;
					        		}
									else
									{
										// adjust sample timecode
										audioSampleTimecode = Math.round(timecode*audioSampleRate/1000.0);
										if (debugAACTimecodes)
											System.out.println(FileChunk.substring(101 + 11, "")+audioSampleTimecode);

									}
								}
								else
								{
									// The first AAC packet, or a change of sample rate, seeds the
									// sample position from the packet's millisecond timecode.
									audioSampleRate = aacFrame.getSampleRate();
									audioSampleTimecode = Math.round(timecode*audioSampleRate/1000.0);
								}
							}

							if (sendPacket)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, packetType, codec, configData, timecode);
								holder.setCodecInfo(audioCodecInfo); // uses MediaCodecInfoAudio
								holder.setMetaDataPacket(metaDataPacket);								
								handleHolder(holder);
							}
						}
					}
					else if (packetType == 18)
					{
						// Data packets with an older timecode are dropped, with no warning and no
						// count.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;

							if (sendPacket)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, packetType, -1, false, timecode);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", 41 * 61)+e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive drops of either kind clears both counts and calls resetStream.
		// That restarts the key-frame wait and forces a chunk break.
		if (audioDropCount > 10 || videoDropCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.endsWith("", 970 / 141)+getStreamFullName(stream)+Base64.endsWith("", 784 / 165)+audioDropCount+""+videoDropCount+Base64.endsWith("", 15 * 17));
			audioDropCount = 0;
			videoDropCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * The new holder is judged against the current queue size. When a flush is requested, the new
	 * holder, if it was queued, is replayed along with the rest. Each queued holder goes through
	 * handleHolderInternal again with a queue size of 0, and those that ask to be queued again are
	 * kept in their original order.
	 */
	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
			if (result.addHolder)
				pendingHolders.add(holder);
			
			if (result.flushQueue)
			{
				List<SanJosePacketHolder> newPendingHolders = new ArrayList<SanJosePacketHolder>();
				for(SanJosePacketHolder pendingHolder : pendingHolders)
				{
					result = handleHolderInternal(pendingHolder, true, 0);
					if (result.addHolder)
						newPendingHolders.add(pendingHolder);
				}
				pendingHolders.clear();
				// The survivors replace the queue. Holders that were written during the replay
				// leave it.
				pendingHolders = newPendingHolders;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", -35 - -12)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Decides whether a holder is queued (result.addHolder) or written into the open chunk now,
	 * and whether a split ends the chunk (result.flushQueue). A split only marks the chunk for
	 * ending. The chunk is closed when the next holder arrives, so the queued holders land in the
	 * new chunk.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean isQueued, int currentQueueSize)
	{		
		HandlerHolderResult result = new HandlerHolderResult();
		
		long holderStart = holder.getTimecode();
		long holderEnd = holderStart + holder.getDuration();
		int packetType = holder.getType();
		holder.getCodec();
		// Timecode used for the boundary test. With chunkBreakOnPTS on, the video composition
		// offset is added to it.
		long timecodeWithOffset = holder.getTimecode();

		long ptsOffset = 0;
		if (packetType == 9 && holder.getPacket() != null)
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket()); 
		
		if (chunkBreakOnPTS)
			timecodeWithOffset += ptsOffset;
		
		// while waiting for codecs every holder is queued
		if (!codecWaitDone)
		{
			if (waitStartTimecode == -1)
				waitStartTimecode = holderStart;
			
			if ((videoCodecId != -1 && audioCodecId != -1))
			{
				codecWaitDone = true;
			}
			else if (currentQueueSize <= maxSaveHolderSize && 
					(holderStart - waitStartTimecode <= waitForCodecTime))
			{
				result.addHolder = true;
				return result;
			}
			else
			{
				codecWaitDone = true;
			}
			
			result.addHolder = true;
			result.flushQueue = true;
			return result;
		}
		
		// The chunk is closed using the start timecode of the holder that follows it. Per-chunk
		// state is then cleared, so metadata and codec info are sent again to the new chunk.
		if (chunkEndPending)
		{
			endChunk(holderStart);
			// reset chunk vars
			audioEndTimecode = -1;
			splitTimecode = -1;
			videoStartTimecode = -1;
			nextChunkBoundary = -1;
			chunkStartTime = -1;
			splitPending = false;
			
			chunkAudioCodecInfo = null; // uses MediaCodecInfoAudio
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null; // uses MediaCodecInfoVideo
			videoCodecInfoSent = false;

			metaDataSent = false;
			
			keyFrameCount = 0;
			chunkEndPending = false;
		}
	
		if (chunkStartTime == -1)
			chunkStartTime = holderStart;

		// first determine if chunk should be split
		
		boolean splitChunk = false;
		
		// With both codecs known, the key frame that needs a split and all video after it are
		// queued. Audio is still written to the old chunk until it reaches the split point, then
		// the triggering audio is queued, the chunk ends and the queue opens the new chunk.
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			boolean forceChunkStart = false;
			
			if (packetType == 9)
			{
				if (splitPending)
				{
					result.addHolder = true;
					
					if (holder.isKey())
						forceChunkStart = true;
				}
				else if (holder.isKey())
				{
					boolean codecInfoSplit = false;
					
					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (videoCodecInfo != null)
					{
						// A key frame whose codec info differs from the first one seen in this
						// chunk forces a split.
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
							codecInfoSplit = true;
						
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = videoCodecInfo;
					}
					
					if (needChunkBreak)
					{
						codecInfoSplit = true;
						needChunkBreak = false;
					}
					
					keyFrameCount++;
					
					if (videoStartTimecode < 0)
					{
						videoStartTimecode = timecodeWithOffset;
						nextChunkBoundary = (videoStartTimecode / chunkDurationTarget + 1) * chunkDurationTarget;
					}
					
					// A split is due on a codec change or reset break, on more than
					// maxChunkKeyCount key frames, when the holder starts before the chunk start,
					// or when the boundary is reached.
					if (codecInfoSplit ||
						keyFrameCount > maxChunkKeyCount ||
						holderStart < chunkStartTime ||
						timecodeWithOffset >= nextChunkBoundary)
					{
						splitTimecode = holderStart;
						splitPending = true;
						
						result.addHolder = true;
					}
				}
			}
			else if (packetType == 8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				audioEndTimecode = holderEnd;
			}
			
			// The pending split ends the chunk once audio has reached the split timecode, a second
			// key frame arrives, or the queue has grown past maxSaveHolderSize.
			if (splitPending &&
				(currentQueueSize > maxSaveHolderSize || (forceChunkStart || audioEndTimecode >= splitTimecode))) 
			{
				splitChunk = true;
				// The audio that ends the old chunk is queued so that it goes into the new chunk.
				if (packetType == 8)
					result.addHolder = true;
			}
		}
		else if (videoCodecId != -1)
		{
			if (holder.isKey())
			{
				boolean codecInfoSplit = false;
				
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
						codecInfoSplit = true;
					
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = videoCodecInfo;
				}
				
				if (needChunkBreak)
				{
					codecInfoSplit = true;
					needChunkBreak = false;
				}
				
				keyFrameCount++;
				
				if (videoStartTimecode < 0)
				{
					videoStartTimecode = timecodeWithOffset;
					nextChunkBoundary = (videoStartTimecode / chunkDurationTarget + 1) * chunkDurationTarget;
				}
				
				if (	codecInfoSplit ||
						keyFrameCount > maxChunkKeyCount ||
						holderStart < chunkStartTime ||
						timecodeWithOffset >= nextChunkBoundary)
				{
					splitTimecode = holderStart;
					splitPending = true;
					splitChunk = true;
					
					result.addHolder = true;
				}
			}
		}
		else
		{
			boolean codecInfoSplit = false;

			if (needChunkBreak)
			{
				codecInfoSplit = true;
				needChunkBreak = false;
			}

			if (	codecInfoSplit ||
					currentQueueSize > maxSaveHolderSize ||
					holderEnd < chunkStartTime ||
					holderEnd - chunkStartTime >= chunkDurationTarget)
			{
				splitChunk = true;
			}
		}
		
		// if we are not adding a holder to the chunk then make sure the chunk is started
		// include meta data and codec info
		if (!result.addHolder)
		{
			if (!chunkOpen)
			{
				startChunk(chunkStartTime);
				chunkOpen = true;
			}
			
			if (!metaDataSent)
			{
				AMFPacket metaDataPacket = holder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataSent = true;
				}
			}
			
			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}
			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}
			
			boolean addPacket = true;
			switch(holder.getType())
			{
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						addPacket = false;
					break;
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						addPacket = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						addPacket = false;
					break;
			}
			
			if (addPacket)
				addHolderToChunk(holder);
		}
			
		if (splitChunk)
		{
			// Prints to standard output when a split is due but no chunk was ever opened.
			if (!chunkOpen)
				System.out.println(Base64.endsWith("", -11 - -37));
			
			if (chunkOpen)
			{
				// Only an open chunk is marked for ending. The next holder processed calls
				// endChunk.
				chunkEndPending = true;
				chunkOpen = false;
			}
			
			result.flushQueue = true;
		}
		
		return result;
	}
	
	/**
	 * Starts a writer chunk with the current sequence number, codec ids and start timecode, and
	 * clears the per-chunk packet counts.
	 */
	private final void startChunk(long timecode)
	{
		chunkWriter.startChunk(chunkSequence, videoCodecId, audioCodecId, timecode);
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}
	
	/**
	 * Closes the writer's chunk at the given timecode and clears the packet counts.
	 */
	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}	
	
	/**
	 * Sends a holder to the writer. If it is the first H.264 or AAC packet of the chunk, a rebuilt
	 * codec config packet with the same timecode goes first. The packet counts are incremented
	 * even when no writer is set.
	 */
	private final void addHolderToChunk(SanJosePacketHolder holder)
	{
		int packetType = holder.getType();
		if (chunkWriter != null)
		{
			long timecode = holder.getTimecode();
								
			// first H.264 packet in a chunk is preceded by its codec config packet
			if (packetType == 9 && videoPacketCount == 0 && holder.getCodec() == 7)
			{
				MediaCodecInfoVideo chunkVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (chunkVideoCodecInfo != null)
				{
					byte[] avccBytes = chunkVideoCodecInfo.getCodecConfig();
					if (avccBytes != null)
					{
						byte[] buff = new byte[5+avccBytes.length];
						// 23 is the FLV byte for key frame plus codec 7, and 1 would be an AVC
						// sequence header marker; here 0 marks it as one. The 3 composition-time
						// bytes stay zero.
						buff[0] = 23; buff[1] = 0; 
						System.arraycopy(avccBytes, 0, buff, 5, avccBytes.length);
						AMFPacket h264CodecConfigPacket = new AMFPacket(9, 0, buff.length);
						h264CodecConfigPacket.setAbsTimecode(timecode);
						h264CodecConfigPacket.addData(buff,0,buff.length);						

						SanJosePacketHolder h264CodecConfigPacketHolder = new SanJosePacketHolder(h264CodecConfigPacket, 9, 7, false, timecode);
						chunkWriter.addToChunk(h264CodecConfigPacketHolder);
					}					
				}
			}
	
			// first AAC packet in a chunk is preceded by its codec config packet
			if (packetType == 8 && audioPacketCount == 0 && holder.getCodec() == 10)
			{
				MediaCodecInfoAudio chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				if (chunkAudioCodecInfo != null)
				{
					byte[] esdsBytes = chunkAudioCodecInfo.getCodecConfig();
					if (esdsBytes != null)
					{
						byte[] buff = new byte[2+esdsBytes.length];
						// 0xAF is the FLV audio byte for AAC, 44 kHz, 16-bit and stereo, and 0x00
						// marks an AAC sequence header.
						buff[0] = (byte)0xAF;
						buff[1] = 0x00;
						System.arraycopy(esdsBytes, 0, buff, 2, esdsBytes.length);
						AMFPacket aacCodecConfigPacket = new AMFPacket(8, 0, buff.length);
						aacCodecConfigPacket.setAbsTimecode(timecode);
						aacCodecConfigPacket.addData(buff,0,buff.length);
						
						SanJosePacketHolder aacCodecConfigPacketHolder = new SanJosePacketHolder(aacCodecConfigPacket, 8, 10, false, timecode);
						chunkWriter.addToChunk(aacCodecConfigPacketHolder);
					}
				}
			}					
			
			chunkWriter.addToChunk(holder);
		}
		
		if (packetType == 9)
			videoPacketCount++;
		else if (packetType == 8)
			audioPacketCount++;
		else
			dataPacketCount++;
	}

	public int getWaitForCodecTime() 
	{
		return waitForCodecTime;
	}

	/**
	 * Limit on how long holders are queued waiting for both codec ids, in timecode units counted
	 * from the first holder.
	 */
	public void setWaitForCodecTime(int waitForCodecTime) 
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget() 
	{
		return chunkDurationTarget;
	}

	/**
	 * Must be positive, because the chunk-boundary computation divides by it.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget) 
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance() 
	{
		return chunkDurationTolerance;
	}
	
	public void setChunkDurationTolerance(int chunkDurationTolerance) 
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}
	
	/**
	 * Must be set before the first chunk is started.
	 */
	public void setChunkWriter(ISanJoseChunkWriter writer)
	{
		this.chunkWriter = writer;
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
	 * Caps the queue during the codec wait, and forces a pending split to end the chunk once the
	 * queue grows past it.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize) 
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}
	
	public int getMaxChunkKeyCount() 
	{
		return maxChunkKeyCount;
	}
	
	/**
	 * Once a chunk holds more key frames than this, the next key frame forces a split.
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
	 * Reordering window passed to the packet sorter. Zero or less turns sorting off.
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
	 * Chooses whether chunk boundaries use video presentation time (true) or decode time (false).
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) 
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

}
