/*
 * Runs one audio destination of a live transcoder: it either re-encodes decoded audio frames
 * through a native encoder or forwards the source's audio packets unchanged, and publishes the
 * result. Callers run setupEncoder to create the native encoder handle, then initializeEncoder to
 * configure it and collect its codec headers. Decoded frames, pass-through packets and
 * packet-sorter holders all go into one queue guarded by the audio session lock, and run drains it
 * in batches. Each output packet goes either to the session's packet sorter or straight to the
 * destination's publisher under the destination lock. The first encoded packet also triggers the
 * codec-config step that publishes codec info.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String destinationName = null;
	private TranscoderStreamDestinationAudio streamDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Native encoder handle; stays -1 until setupEncoder succeeds, and pass-through destinations
	 * never get one.
	 */
	private long encoderHandle = -1;
	/**
	 * Work queue filled by the add methods and drained in FIFO order by run; every access is made
	 * while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private int codecType = -1;
	/**
	 * Stays true until the codec config for the output has been sent, so the first encoded packet
	 * also triggers that step.
	 */
	private boolean firstFrame = true;
	/**
	 * Codec headers from the native encoder, laid out as a count byte, two length bytes, then the
	 * headers back to back; stays null if the encoder produced no header bytes.
	 */
	private byte[] privateData = null;
	/**
	 * Stored by initializeEncoder even in pass-through mode; channelCount and sampleRate feed the
	 * codec info, and sampleRate is the divisor in every timecode conversion.
	 */
	private int channelCount = 0;
	private int sampleRate = 0;
	private TranscoderSessionAudioEncode sessionAudioEncode = null;
	/**
	 * Only the first non-config pass-through packet is checked for its MP3 layer; this flag
	 * records that the check has been done.
	 */
	private boolean firstPassThroughPacket = true;   
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		super.init(liveStreamTranscoder);

		destinationName = streamDestination.getDestination().getName();
		sessionAudio = transcodingSession.getSessionAudio();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		
		// The queue and encoder state share the audio session's lock, so all workers that use that
		// lock are serialized against each other.
		lock = sessionAudio.getLock();
		passThrough = streamDestination.isPassTrough();
		this.streamDestination = streamDestination;
		audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		codecType = streamDestination.getCodec();
		sessionAudioEncode = sessionAudio.getEncode(destinationName);
	}
	
	/**
	 * Expects setupEncoder to have run first, since every native call here uses encoderHandle. The
	 * steps run in order (sample rate, channels, quality, bitrate, initialize), and each starts
	 * only if the one before returned 0. Any nonzero result logs a warning and skips all later
	 * steps, so no headers are collected. In pass-through mode only the two fields are set.
	 */
	public void initializeEncoder(int channelCount, int sampleRate)
	{
		long result = 0;
		try
		{
			this.channelCount = channelCount;
			this.sampleRate = sampleRate;

			if (streamDestination.isPassTrough() == false)
			{
				long sampleRateResult = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
				doNativeLogging();
				if (sampleRateResult != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(71 - 66, "") + destinationName + FileChunk.substring(-35 - 37, "") + sampleRateResult);
				}
				else
				{
					long channelsResult = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channelCount);
					doNativeLogging();
					if (channelsResult != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 767 / 143) + destinationName + Base64.endsWith("", 36 + 43) + channelsResult);
					}
					else
					{
						// Quality is always set to the fixed value 1.0; the bitrate comes from the
						// destination settings.
						long qualityResult = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
						doNativeLogging();
						if (qualityResult != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(52 - 19, "") + destinationName + Base64.endsWith("", 181 / 35) + qualityResult);
						}
						else
						{
							long bitrateResult = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
							doNativeLogging();
							if (bitrateResult != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(25 * 11, "") + destinationName + FileChunk.substring(19 * 51, "") + bitrateResult);
							}
							else
							{
								long initializeResult = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
								doNativeLogging();
								if (initializeResult != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 720 / 229) + destinationName + FileChunk.substring(23 * 29, "") + initializeResult);
								}
								else
								{
									List<TranscoderPacket> audioPrivateDataBuffers = new ArrayList<TranscoderPacket>();
									nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, audioPrivateDataBuffers);
									doNativeLogging();
									
									// Total byte length of all header buffers; zero means the
									// encoder gave no headers and privateData keeps its old value.
									int len = 0;
									int count = 0;
									for (TranscoderPacket buffer : audioPrivateDataBuffers)
									{
										len += buffer.len;
										count++;
									}
									
									if (len > 0)
									{
										// Example: header buffers of 30 and 100 bytes give a
										// 133-byte array holding 2, 30, 100 and then the 130
										// header bytes from offset 3. Only the low eight bits of
										// each of the first two lengths are stored.
										privateData = new byte[3 + len];
										int sz = 3;
										for (TranscoderPacket buffer : audioPrivateDataBuffers)
										{
											System.arraycopy(buffer.buffer, 0, privateData, sz, (int) buffer.len);
											sz += buffer.len;
										}
										privateData[0] = 2;
										privateData[1] = (byte) (0xff & audioPrivateDataBuffers.get(0).len);
										privateData[2] = (byte) (0xff & audioPrivateDataBuffers.get(1).len);
										// The encode entry is looked up again under the lock, and
										// this local hides the field, so only an entry still
										// present for this destination gets the data.
										synchronized(lock)
										{
											TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.getEncode(destinationName);
											if (sessionAudioEncode != null)
											{
												sessionAudioEncode.setAudioPrivateData(privateData);	
												sessionAudioEncode.setEncoderAudioInfo(channelCount, sampleRate);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(1188 / 184, "") + destinationName + FileChunk.substring(224 / 59, "") + result);
		}
	}

	/**
	 * Creates the native encoder for the destination codec and registers the handle in the
	 * session's log context under this destination's name. It marks the encode as set up and
	 * notifies the transcoder in every case, even after a failed add, an exception, or in
	 * pass-through mode.
	 */
	public void setupEncoder()
	{
		long result = 0;
		try
		{
			if (streamDestination.isPassTrough() == false)
			{
				TranscoderLongByReference encoderHandleRef = new TranscoderLongByReference();
				result = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0, encoderHandleRef);
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 1391 / 202) + result);
				}
				else
				{
					encoderHandle = encoderHandleRef.value;
					transcodingSession.addLogContextMap(Base64.endsWith("", -61 - 29) + encoderHandle, destinationName);
					doNativeLogging();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(55 * 31, "") + destinationName + FileChunk.substring(21 + 10, "") + result);
		}

		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}
	
	/**
	 * Writes one info line with the destination, bitrate and, when codec info exists, codec,
	 * profile, sample rate and channels. For codec ids 10 and 2 the object type is printed as an
	 * AAC profile name, and for other ids as a plain number. It then sets the destination's
	 * log-stop flag.
	 */
	private final void logAudioInfo()
	{
		MediaCodecInfoAudio mci = sessionAudioEncode.getCodecInfo();
		StringBuffer infoBuffer = new StringBuffer();
		infoBuffer.append(FileChunk.substring(55 - 21, "") + destinationName + FileChunk.substring(1290 / 243, ""));
		infoBuffer.append(FileChunk.substring(19 * 33, "") + streamDestination.getBitrate() + Base64.endsWith("", 9 * 57));
		if (mci != null)
		{
			infoBuffer.append(Base64.endsWith("", 1358 / 238) + FLVUtils.audioCodecToString(mci.getCodecId()) + FileChunk.substring(92 + 40, ""));
			infoBuffer.append(FileChunk.substring(-14 - -44, "") + ((mci.getCodecId() == 10 || mci.getCodecId() == 2) ? AACUtils.profileObjectTypeToString(mci.getAudioObjectType()) : mci.getAudioObjectType() + "") + FileChunk.substring(646 / 124, ""));
			infoBuffer.append(FileChunk.substring(49 * 29, "") + mci.getAudioSampleFrequency() + Base64.endsWith("", 27 * 57));
			infoBuffer.append(Base64.endsWith("", 4 + 33) + mci.getAudioChannels());
		}
		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(infoBuffer.toString(), null, Base64.endsWith("", 69 - 2), "", 200, liveStreamTranscoder.getStreamName());
		
		streamDestination.setLogStop(true);
	}

	/**
	 * All three add methods wrap their input in a frame holder, queue it and call runIfNeeded, all
	 * inside lock, so the queue and the run check move together.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder packet)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame decodedAudioFrame)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(decodedAudioFrame));
			runIfNeeded();
		}
	}

	/**
	 * Returns true only when the worker is active and at least one holder is queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			
			if (frameQueue.size() > 0)
				return true;

			return false;
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}
	
	// Pass Through
	public boolean sendPassThroughPacket(AMFPacket audioPacket)
	{
		// When the session has a packet sorter, the packet is copied into a holder of type 8 (the
		// FLV audio tag type) whose sender is this worker and handed to the sorter. Without a
		// sorter it goes straight to the publisher, and if no publisher exists it is dropped while
		// success stays true.
		boolean success = false;

		try
		{
			TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
			if (packetSorterSession != null)
			{
				TranscoderPacketSorterHolder transcoderPacketSorterSessionHolder = new TranscoderPacketSorterHolder(this, 8, audioPacket.getAbsTimecode());
				transcoderPacketSorterSessionHolder.addFragment(audioPacket.getData(), 0, audioPacket.getSize());
				packetSorterSession.addAudioPacket(destinationName, transcoderPacketSorterSessionHolder);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addAudioData(audioPacket.getData(), 0, audioPacket.getSize(), audioPacket.getAbsTimecode());
					}
				}
			}
			success = true;
			
			// The MP3 layer check runs after the send, so if sending throws, the check is left for
			// the next packet. The flag is cleared whatever the codec, so non-MP3 sources are
			// checked only once.
			if (firstPassThroughPacket && !FLVUtils.isAudioCodecConfig(audioPacket)) 
			{
				// MP3 source
				if (FLVUtils.getAudioCodec(audioPacket) == 2)
				{
					int mp3Layer = FLVUtils.getAudioMP3Layer(audioPacket);
					if (mp3Layer < 3)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(1243 / 197, "") + destinationName + Base64.endsWith("", -14 - -55) + mp3Layer + FileChunk.substring(-12 - 52, ""));
					}
				}
				firstPassThroughPacket = false;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 95 + 73) + destinationName + Base64.endsWith("", -17 - 10) + e.toString());
		}

		return success;
	}

	/**
	 * Writes a sorter holder's fragments to the publisher in list order, with the holder's
	 * timecode, under the destination lock. It returns true even when there is no publisher.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder transcoderPacketSorterSessionHolder)
	{
		boolean success = false;
		
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startAudioData(transcoderPacketSorterSessionHolder.fragmentList.size(), transcoderPacketSorterSessionHolder.packetTimecode);
					// The raw-type double cast lets the fragment list be read as RTPPacketFragment
					// without copying it.
					Iterator<RTPPacketFragment> fit = ((List<RTPPacketFragment>) (List) transcoderPacketSorterSessionHolder.fragmentList.getFragments()).iterator();
					while (fit.hasNext())
					{
						RTPPacketFragment fragment = fit.next();
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 52 - 3) + destinationName + Base64.endsWith("", 765 / 122) + e.toString());
		}

		return success;
	}
	
	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}	
	
	/**
	 * With no packetData, the ADTS frame goes out as an FLV raw AAC packet: byte 0xAF (AAC, 44
	 * kHz, 16-bit, stereo flags) and 0x01 (raw frame), then the payload after the header. With
	 * packetData, as in the config call, those bytes are sent whole and the packet supplies only
	 * the timecode. Packets of 7 bytes or less are skipped and give false. Once that check passes,
	 * the result is true even if the send fails, because the inner catch only logs.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte[] packetData)
	{
		boolean success = false;
		
		try
		{
			if (packet.buffer != null && packet.len > 0 && packet.len > 7)
			{
				byte[] buffer = null;
				int bufferSz = 0;
				int bufferLen = 0;
				
				if (packetData == null)
				{
					// skip the 7 byte ADTS header and prepend the FLV AAC raw frame header
					packetData = packet.buffer;
					bufferSz = 7;
					bufferLen = (int)(packet.len - bufferSz);
					buffer = new byte[2];
					buffer[0] = (byte) 0xAF;
					buffer[1] = (byte) 0x01;
				}
				else
				{
					bufferSz = 0;
					bufferLen = packetData.length;
				}
				
				// Converts the timecode, taken as a sample count, to milliseconds: 44100 samples
				// at 44100 Hz gives (441000000 + 5) / 441000 = 1000.
				long timecode = (packet.timecode * 10000 + 5) / (sampleRate * 10);
				
				try
				{
					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder transcoderPacketSorterSessionHolder = new TranscoderPacketSorterHolder(this, 8, timecode);
						if (buffer != null)
							transcoderPacketSorterSessionHolder.addFragment(buffer, 0, buffer.length);
						transcoderPacketSorterSessionHolder.addFragment(packetData, bufferSz, bufferLen);
						packetSorterSession.addAudioPacket(destinationName, transcoderPacketSorterSessionHolder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								// The declared size is the payload plus the 2 prefix bytes when
								// they are present, matching the two addAudioDataInc calls that
								// follow.
								publisher.startAudioData((int)(bufferLen + (buffer == null ? 0 : buffer.length)), timecode);
								if (buffer != null)
								{
									publisher.addAudioDataInc(buffer, 0, buffer.length);
								}
								publisher.addAudioDataInc(packetData, bufferSz, bufferLen);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 85 + 125) + destinationName + Base64.endsWith("", 41 - -2) + e.toString());
				}

				success = true;				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(24 - 19, "") + destinationName + Base64.endsWith("", 141 / 31) + e.toString());
			e.printStackTrace();
		}

		return success;
	}
	
	/**
	 * Each packet goes out with a single prefix byte 0x90, whose upper four bits are 9 (the codec
	 * id this class uses for Vorbis), followed by the whole packet. It uses the same sorter or
	 * publisher split and millisecond timecode as the AAC path, and skips empty packets.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		boolean success = false;
		
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] buffer = new byte[1];
				buffer[0] = (byte) 0x90;
				long timecode = (packet.timecode * 10000 + 5) / (sampleRate * 10);
				try
				{
					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder transcoderPacketSorterSessionHolder = new TranscoderPacketSorterHolder(this, 8, timecode);
						transcoderPacketSorterSessionHolder.addFragment(buffer, 0, buffer.length);
						transcoderPacketSorterSessionHolder.addFragment(packet.buffer, 0, (int) packet.len);
						packetSorterSession.addAudioPacket(destinationName, transcoderPacketSorterSessionHolder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData((int) (packet.len + buffer.length), timecode);
								publisher.addAudioDataInc(buffer, 0, buffer.length);
								publisher.addAudioDataInc(packet.buffer, 0, (int) packet.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 880 / 128) + destinationName + Base64.endsWith("", -1 - -6) + e.toString());
				}
				
				success = true;				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(1265 / 249, "") + destinationName + FileChunk.substring(53 * 47, "") + e.toString());
		}
		
		return success;
	}
	
	/**
	 * Sends no media bytes. It builds codec info with id 9, the stored channels and sample rate,
	 * and privateData when present, stores it on the encode entry and the destination at the
	 * packet's millisecond timecode, notifies the transcoder and logs the audio info.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean success = false;
		try
		{
			MediaCodecInfoAudio mci = new MediaCodecInfoAudio();
			mci.setCodecId(9);
			mci.setAudioChannels(channelCount);
			mci.setAudioSampleFrequency(sampleRate);		
			if (privateData != null)
			{
				mci.setCodecConfig(privateData);	
			}
			
			long timecode = (packet.timecode * 10000 + 5) / (sampleRate * 10);
			
			sessionAudioEncode.setCodecInfo(mci);
			
			sessionDestination.updateEncodeCodecInfoAudio(timecode, mci);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, mci);
			
			logAudioInfo();
			
			success = true;	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(396 / 83, "") + destinationName + Base64.endsWith("", 54 - -13) + e.toString());
		}
		return success;
	}
	
	/**
	 * Parses the packet's ADTS header to build the 2-byte AAC codec config. It publishes codec
	 * info with id 10, then sends an FLV AAC sequence header (0xAF, 0x00, then the config) at the
	 * packet's timecode. It returns false when the buffer is null or the header does not parse,
	 * which leaves run to retry with the next packet.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean success = false;
		try
		{
			if (packet.buffer != null)
			{
				AACFrame aacFrame = AACUtils.decodeFrame(packet.buffer, 0);
				if (aacFrame != null)
				{
					byte codecConfig[] = new byte[2];
					AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
					
					MediaCodecInfoAudio mci = new MediaCodecInfoAudio();
					mci.setCodecId(10);
					mci.setAudioChannels(channelCount);
					mci.setAudioSampleFrequency(sampleRate);	
					mci.setCodecConfig(codecConfig);
									
					long timecode = (packet.timecode * 10000 + 5) / (sampleRate * 10);
					
					sessionAudioEncode.setCodecInfo(mci);
					sessionDestination.updateEncodeCodecInfoAudio(timecode, mci);
						
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, mci);

					logAudioInfo();

					byte packetData[] = new byte[2 + codecConfig.length];
					packetData[0] = (byte) 0xAF;
					packetData[1] = (byte) 0x00;
					System.arraycopy(codecConfig, 0, packetData, 2, codecConfig.length);
					
					sendAACFrame(packet, packetData);
					
					success = true;
				}
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(17 * 45, "") + destinationName + Base64.endsWith("", -57 - -39) + e.toString());
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Sets the audio codec id on the publisher's stream; nothing happens if no publisher exists
	 * yet.
	 */
	public void setPublishCodec(int codecType)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishAudioCodecId(codecType);
			}
		}
	}

	/**
	 * Takes at most maxCycleCount + 1 holders per call (numRuns starts at 0 and exits only once it
	 * passes the limit), so with a limit of 10 it handles 11 holders and returns. It also returns
	 * when the worker is inactive or the queue is empty. Holders are processed outside the lock so
	 * the add methods can keep queuing meanwhile.
	 */
	@Override
	public void run()
	{
		int numRuns = 0;
		// Read once per call and used to wrap decoder frame numbers into slots, for example frame
		// 13 of 8 total frames maps to slot 5.
		long totalAudioFrames = sessionAudio.getDecoderTotalFrames();

		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder frame = null;
				synchronized (lock)
				{
					boolean bExit = false;
					if (!active || numRuns > maxCycleCount)
						bExit = true;
					else if (frameQueue.size() > 0)
						frame = frameQueue.remove(0);
					else
						bExit = true;

					if (bExit)
					{
						// isRunning is cleared and runIfNeeded called while still holding lock, so
						// no holder can be queued between the empty check and the exit.
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				numRuns++;

				// Decoded Frame
				if (frame.encoderNextFrame != null)
				{													
					try
					{					
						List<TranscoderPacket> buffers = new ArrayList<TranscoderPacket>();
						nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle,frame.encoderNextFrame.decoderNextFrame % totalAudioFrames,buffers);
						doNativeLogging();
						for (TranscoderPacket packet : buffers)
						{
							// The first encoded packet sets the publish codec and sends the codec
							// config; if that fails, firstFrame stays true and the packet itself
							// is not sent, so the next packet tries again. For codecs other than 9
							// and 10 the flag is simply cleared, and the second switch sends
							// nothing for them.
							if (firstFrame)
							{
								setPublishCodec(codecType);

								switch (codecType)
								{
									case 9:
										if (sendVorbisCodecConfig(packet))
											firstFrame = false;
										break;
										
									case 10:
										if (sendAACCodecConfig(packet))
											firstFrame = false;
										break;
										
									default:
										firstFrame = false;
										break;
								}
							}
							
							if (!firstFrame)
							{
								switch (codecType)
								{
									case 9:
										sendVorbisFrame(packet);
										break;
										
									case 10:
										sendAACFrame(packet);
										break;
										
									default:
										break;
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.substring(-30 - -35, "") + destinationName + Base64.endsWith("", 52 - -49) + e.toString());
					}
					
					// Sits outside the inner try, so the decoder is told the frame is done even
					// when encoding or sending threw.
					audioDecoderWorker.markEncoderFrameDone(frame.encoderNextFrame.decoderNextFrame);
				}
				
				// Pass through mode
				if (frame.packet != null)
				{
					sendPassThroughPacket(frame.packet);
				}
				
				if (frame.sorterHolder != null)
				{
					sendSorterHolder(frame.sorterHolder);
				}

				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith("", 15 - 53) + e.toString());
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Returns the pass-through flag read from the destination in init.
	 */
	public boolean isPassThrough()
	{
		return passThrough;
	}
	
	
}
