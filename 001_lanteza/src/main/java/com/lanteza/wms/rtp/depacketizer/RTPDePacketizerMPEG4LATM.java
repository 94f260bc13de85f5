/*
 * Turns RTP packets that carry MPEG-4 LATM audio into AAC frames written to the track.
 * handleRTPPacket checks the SSRC, strips padding, records the sequence and loads the 32-bit RTP
 * timestamp into a rollover counter. On the first packet it builds a StreamMuxConfig from the
 * track's hex config info, or a default one, and stores a two-byte codec config on the track. Once
 * RTCP time sync is ready, it splits the payload into frames using LATM length bytes or a fixed
 * frame length, writes the codec config once, then writes each frame with a synced timecode,
 * advancing the timestamp by samples per frame. startup must register the RTCP event handler, and
 * getAdjTimecode reads the last timestamp stored by handleRTPPacket.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

/**
 * Reads RTP packets with an audio stream using MPEG-4 LATM encoding.
 */
public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Stays true until the frame loop first reaches a writable frame; it is cleared even when the
	 * track has no codec config, so the config is written at most once.
	 */
	private boolean codecConfigPending = true;

	/**
	 * Uses this depacketizer as its timecode provider and is added to rtcpHandler in startup.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence packetSequence = new RTPSequence();
	/**
	 * -1 means no RTP packet has been handled yet, so getAdjTimecode returns -1.
	 */
	private long lastTimecode = -1;

	/**
	 * Set on the first RTP packet, from track info or from the default config, so configuration is
	 * attempted only once per depacketizer.
	 */
	private boolean configReady = false;
	private boolean usingDefaultConfig = false;
	/**
	 * Null until the first RTP packet; its frameLengthType and frameLength decide how each payload
	 * is split into frames.
	 */
	private StreamMuxConfig muxConfig = null;

	/**
	 * Holds the current RTP timestamp, set from each packet header and then moved forward once per
	 * frame written.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 35 * 55));
	}

	/**
	 * Returns true only for an audio track whose lowercased sample type starts with a fixed
	 * prefix; a non-audio track or a null sample type gives false.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase();
				if (sampleType.startsWith(Base64.endsWith("", 348 / 116)))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Packets that fail the SSRC check are dropped; the rest go to the shared rtcpHandler, whose
	 * time sync gates frame output in handleRTPPacket.
	 */
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			// Caps the debug dump at 16 bytes so a short packet is printed only up to its own
			// length.
			int dataLenStart = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(15 - 29, "") + rtpTrack.getTrackId() + "" + length + Base64.endsWith("", 664 / 126) + DebugUtils.formatBytesShort(buffer, offset, dataLenStart) + "");
		}

		if(!checkRTCPSSRC(remoteAddress, rtpTrack, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, buffer, offset, length);
	}

	// reads a 2-bit byte count followed by that many (plus one) bytes as a big-endian value
	private final int readEscapedValue(BitReader bitReader)
	{
		int val = 0;
		// Example: head 1 with next bytes 0x01 and 0x02 loops twice and yields 0x0102, which is
		// 258.
		int head = bitReader.getInt(2);
		for (int i = 0; i <= head; i++)
		{
			val <<= 8;
			val += bitReader.getInt(8);
		}
		return val;
	}

	/**
	 * Reads bits in a fixed order: frame length flag, depends-on-core-coder flag, a 14-bit delay
	 * only when that flag is 1, the extension flag, and a 3-bit layer number only for object types
	 * 6 and 20. Channel configuration 0 and extension flag 1 produce only warnings, and any
	 * exception leaves a partly filled object that is still returned.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader bitReader, AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		try
		{
			gaSpecificConfig.frameLengthFlag = bitReader.getInt(1);
			gaSpecificConfig.dependsOnCoreCoder = bitReader.getInt(1);
			if (gaSpecificConfig.dependsOnCoreCoder == 1)
				gaSpecificConfig.coreCoderDelay = bitReader.getInt(14);
			gaSpecificConfig.extensionFlag = bitReader.getInt(1);

			if (audioSpecificConfig.channelConfiguration == 0)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 47 * 45));
			}
			if (audioSpecificConfig.audioObjectType == 6 || audioSpecificConfig.audioObjectType == 20)
				gaSpecificConfig.layerNr = bitReader.getInt(3);
			if (gaSpecificConfig.extensionFlag == 1)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 2 - -6));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(18 + 90, "") + e.toString());
			e.printStackTrace();
		}

		return gaSpecificConfig;
	}

	/**
	 * Fields stay 0 when not read; gaSpecificConfig stays null unless the object type is in the
	 * list handled by readAudioSpecificConfig.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;		//for SBR
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0; 		//for SBR
		int extensionSamplingFrequency = 0;		//for SBR
		int channelConfiguration = 0;
		int sbrPresent = 0;
		int reservedValue = 0;
		GASpecificConfig gaSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer debugLogString = new StringBuffer();
			debugLogString.append(FileChunk.substring(870 / 236, ""));
			debugLogString.append(FileChunk.substring(43 * 23, "") + audioObjectType);
			debugLogString.append(Base64.endsWith("", 1100 / 240) + extensionAudioObjectType);
			debugLogString.append(Base64.endsWith("", 22 + 118) + samplingFrequencyIndex);
			debugLogString.append(Base64.endsWith("", 119 + 17) + samplingFrequency);
			debugLogString.append(Base64.endsWith("", 35 * 5) + extensionSamplingFrequencyIndex);
			debugLogString.append(Base64.endsWith("", 29 * 47) + extensionSamplingFrequency);
			debugLogString.append(Base64.endsWith("", -11 - 17) + channelConfiguration);
			debugLogString.append(Base64.endsWith("", 746 / 198) + sbrPresent);
			debugLogString.append(FileChunk.substring(62 - 49, "") + reservedValue);
			// A null GA config is printed as fixed placeholder text instead of being dereferenced.
			debugLogString.append(FileChunk.substring(858 / 133, "") + (gaSpecificConfig == null ? Base64.endsWith("", 29 - 35) : gaSpecificConfig.toString()));
			debugLogString.append("");
			return debugLogString.toString();
		}
	}

	/**
	 * Reads a 5-bit object type, where 31 escapes to 32 plus 6 more bits (31 then 3 gives 35),
	 * then a 4-bit frequency index, where 15 means an explicit 24-bit frequency and any other
	 * index is looked up in the AAC rate table, then 4 bits of channel configuration. Exceptions
	 * are caught and logged, and the partly filled object is returned.
	 */
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader bitReader)
	{
		AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();
		try
		{
			audioSpecificConfig.audioObjectType = bitReader.getInt(5);
			if (audioSpecificConfig.audioObjectType == 0x1f)
				audioSpecificConfig.audioObjectType = 32 + bitReader.getInt(6);

			audioSpecificConfig.samplingFrequencyIndex = bitReader.getInt(4);

			if (audioSpecificConfig.samplingFrequencyIndex == 15)
				audioSpecificConfig.samplingFrequency = bitReader.getInt(24);
			else
				audioSpecificConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];

			audioSpecificConfig.channelConfiguration = bitReader.getInt(4);

			// Object type 5 marks SBR: the extension frequency follows, then the real object type
			// is read again, with the same escape rule.
			if (audioSpecificConfig.audioObjectType == 5)
			{
				// Saves the value 5 before the object type is overwritten by the second read
				// below.
				audioSpecificConfig.extensionAudioObjectType = audioSpecificConfig.audioObjectType;

				audioSpecificConfig.sbrPresent = 1;

				audioSpecificConfig.extensionSamplingFrequencyIndex = bitReader.getInt(4);

				if (audioSpecificConfig.extensionSamplingFrequencyIndex == 15)
					audioSpecificConfig.extensionSamplingFrequency = bitReader.getInt(24);
				else
					audioSpecificConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.extensionSamplingFrequencyIndex];

				audioSpecificConfig.audioObjectType = bitReader.getInt(5);

				if (audioSpecificConfig.audioObjectType == 0x1f)
					audioSpecificConfig.audioObjectType = 32 + bitReader.getInt(6);
			}

			// Only these object types get a GASpecificConfig; any other type is logged and leaves
			// it null.
			switch (audioSpecificConfig.audioObjectType)
			{
				case 1:			//aac main
				case 2:			//aac lc
				case 3:			//aac ssr
				case 4:			//aac ltp
				case 6:			//aac scalable
				case 7:			//TwinVQ
				case 17:		//ER AAC LC
				case 19:		//ER AAC LTP
				case 20:		//ER Scalable
				case 21:		//ER Twin VQ
				case 22:		//ER BSAC
				case 23:		//ER LD
					audioSpecificConfig.gaSpecificConfig = readGASpecificConfig(bitReader, audioSpecificConfig);
					break;

				default:
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 45 * 19) + audioSpecificConfig.audioObjectType);
					break;
			}

			//check for error resiliency...
			switch (audioSpecificConfig.audioObjectType)
			{
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 13 * 39));
					break;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 100 - 47) + e.toString());
			e.printStackTrace();
		}

		return audioSpecificConfig;
	}

	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNr = 0;		//for audio object types 6 and 20

		@Override
		public String toString()
		{
			StringBuffer debugLogString = new StringBuffer();
			debugLogString.append(Base64.endsWith("", 1157 / 166));
			debugLogString.append(Base64.endsWith("", 81 + 45) + frameLengthFlag);
			debugLogString.append(FileChunk.substring(39 * 23, "") + dependsOnCoreCoder);
			debugLogString.append(Base64.endsWith("", 24 + 22) + coreCoderDelay);
			debugLogString.append(FileChunk.substring(580 / 124, "") + extensionFlag);
			debugLogString.append(Base64.endsWith("", 1513 / 249) + layerNr);
			debugLogString.append("");
			return debugLogString.toString();
		}
	}

	/**
	 * With its defaults, frameLengthType 0 selects length-byte framing and a null
	 * audioSpecificConfig makes getCodecConfig fall back to index 5 and 2 channels;
	 * handleRTPPacket relies on this when no track info is usable.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int taraBufferFullness = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numProgram = 0;
					
		int frameLengthType = 0;
		int frameLength = 0;
		int latmBufferFullness = 0;

		AudioSpecificConfig audioSpecificConfig = null;

		public int getNumberSubFrames()
		{
			return numSubFrames;
		}
		
		// returns a two-byte AAC codec config built from the sampling frequency index and channel configuration
		public byte[] getCodecConfig()
		{
			byte codecConfig[] = new byte[2];
			
			// Falls back to index 5 and channel configuration 2 when no audio specific config was
			// parsed.
			int samplingFrequencyIndex = audioSpecificConfig == null ? 5: audioSpecificConfig.samplingFrequencyIndex;
			int channelConfiguration = audioSpecificConfig == null ? 2: audioSpecificConfig.channelConfiguration;
			
			// 16 puts object type 2 in the top five bits; the index's upper three bits fill the
			// low bits of byte 0. Byte compound assignment keeps only the low 8 bits, so index <<
			// 7 leaves just the index's lowest bit in bit 7. Example: index 5 and 2 channels give
			// 0x12 and 0x90.
			codecConfig[0] = 16;
			codecConfig[0] += samplingFrequencyIndex >> 1;
			codecConfig[1] = 0;
			codecConfig[1] += samplingFrequencyIndex << 7;
			codecConfig[1] += channelConfiguration << 3;
			
			return codecConfig;
		}
		
		@Override
		public String toString()
		{
			StringBuffer debugLogString = new StringBuffer();
			debugLogString.append(Base64.endsWith("", 71 + 23));
			debugLogString.append(FileChunk.substring(1283 / 236, "") + audioMuxVersion);
			debugLogString.append(FileChunk.substring(-41 - 9, "") + audioMuxVersionA);
			debugLogString.append(Base64.endsWith("", -56 - -61) + taraBufferFullness);
			debugLogString.append(Base64.endsWith("", 80 + 95) + allStreamsSameTimeFraming);
			debugLogString.append(Base64.endsWith("", 122 + 122) + numSubFrames);
			debugLogString.append(FileChunk.substring(3 * 61, "") + numProgram);
			debugLogString.append(FileChunk.substring(7 + 76, "") + frameLengthType);
			debugLogString.append(FileChunk.substring(1274 / 196, "") + frameLength);
			debugLogString.append(Base64.endsWith("", 80 + 33) + latmBufferFullness);
			debugLogString.append(FileChunk.substring(-10 + 98, "") + (audioSpecificConfig == null ? FileChunk.substring(46 + 67, "") : audioSpecificConfig.toString()));
			debugLogString.append("");
			return debugLogString.toString();
		}
	}

	/**
	 * Reads one named track-info entry as hex and parses it as a StreamMuxConfig, then sets the
	 * track codec config. Returns false when the entry is missing or undecodable, or when parsing
	 * throws, leaving the caller to use the default config.
	 */
	private final boolean configureFromTrackInfo(RTPTrack rtpTrack)
	{
		boolean configDataReady = false;

		String config = rtpTrack.getTrackInfo(FileChunk.substring(105 + 20, ""));
		if (config != null)
		{
			byte[] configData = BufferUtils.decodeHexString(config);
			if (configData != null)
			{
				BitReader bitReader = new BitReader(configData);
				try
				{
					muxConfig = readStreamMuxConfig(bitReader);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(68 + 124, "") + e.toString());
					return configDataReady;
				}
				if (muxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 9 * 47) + muxConfig.toString());
					byte codecConfig[] = muxConfig.getCodecConfig();
					rtpTrack.setCodecConfig(codecConfig);
					configDataReady = true;
				}
			}

		}
		return configDataReady;
	}

	/**
	 * Handles only audioMuxVersionA 0; otherwise every field keeps its default. Program and layer
	 * counts are stored minus one, so the loops are inclusive, yet each loop stops after its first
	 * pass when more than one entry exists. Only the last values read are kept, and exceptions are
	 * logged, returning what was parsed so far.
	 */
	private final StreamMuxConfig readStreamMuxConfig(BitReader bitReader)
	{
		StreamMuxConfig streamMuxConfig = new StreamMuxConfig();

		try
		{
			streamMuxConfig.audioMuxVersion = bitReader.getInt(1);

			streamMuxConfig.audioMuxVersionA = 0;
			if (streamMuxConfig.audioMuxVersion == 1)
			{
				streamMuxConfig.audioMuxVersionA = bitReader.getInt(1);
			}

			streamMuxConfig.taraBufferFullness = 0;

			if (streamMuxConfig.audioMuxVersionA == 0)
			{
				if (streamMuxConfig.audioMuxVersion == 1)
				{
					// Only mux version 1 carries the escaped taraBufferFullness value.
					streamMuxConfig.taraBufferFullness = readEscapedValue(bitReader);
				}

				streamMuxConfig.allStreamsSameTimeFraming = bitReader.getInt(1) == 1;
				if (!streamMuxConfig.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 123 + 96) + streamMuxConfig.allStreamsSameTimeFraming);

				streamMuxConfig.numSubFrames = bitReader.getInt(6);
				streamMuxConfig.numProgram = bitReader.getInt(4);

				// Example: numProgram 0 and numLayer 0 run each loop once, reading no
				// useSameConfig bit because both indexes are 0.
				for (int prog = 0; prog <= streamMuxConfig.numProgram; prog++)
				{
					int numLayer = bitReader.getInt(3);

					for (int lay = 0; lay <= numLayer; lay++)
					{
						int useSameConfig = 0;

						if (prog > 0 || lay > 0)
							useSameConfig = bitReader.getInt(1) == 1 ? 1 : 0;

						if (useSameConfig == 0)
						{
							// Under mux version 1 no audio specific config is read, so it stays
							// null and getCodecConfig uses its defaults.
							if (streamMuxConfig.audioMuxVersion == 0)
							{
								streamMuxConfig.audioSpecificConfig = readAudioSpecificConfig(bitReader);
							}
							else
							{
								WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(282 / 92, ""));
							}
						}

						// Type 0 frames use per-frame length bytes and type 1 uses a fixed 9-bit
						// length; any other type is only logged, and handleRTPPacket then writes
						// no frames.
						streamMuxConfig.frameLengthType = bitReader.getInt(3);

						if (streamMuxConfig.frameLengthType == 0)
						{
							streamMuxConfig.latmBufferFullness = bitReader.getInt(8);
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							streamMuxConfig.frameLength = bitReader.getInt(9);
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(39 * 31, "") + streamMuxConfig.frameLengthType);
						}

						if (numLayer > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(3 * 25, "") + numLayer);
							break;
						}
					}
					if (streamMuxConfig.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 58 - 14) + streamMuxConfig.numProgram);
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(35 - 14, "") + e.toString());
			e.printStackTrace();
		}

		return streamMuxConfig;
	}

	/**
	 * Packs the caller's index and channel configuration the same way as getCodecConfig. Example:
	 * index 4 and configuration 1 give 0x12 and 0x08.
	 */
	public byte[] getFakeCodecConfig(int samplingFrequencyIndex, int channelConfiguration)
	{
		byte codecConfig[] = new byte[2];
		
		codecConfig[0] = 16;
		codecConfig[0] += samplingFrequencyIndex >> 1;
		codecConfig[1] = 0;
		codecConfig[1] += samplingFrequencyIndex << 7;
		codecConfig[1] += channelConfiguration << 3;
		
		return codecConfig;
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int dataLenStart = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 672 / 126) + rtpTrack.getTrackId() + "" + length + Base64.endsWith("", 57 * 15) + DebugUtils.formatBytesShort(buffer, offset, dataLenStart) + "");
		}

		// A packet from an unexpected SSRC returns before any timestamp, sequence or config state
		// changes.
		if(!checkRTPSSRC(remoteAddress, rtpTrack, buffer, offset, length))
			return;

		//remove any padding...
		length = removeRTPPadding(buffer, offset, length);

		// The sequence tracker sees the length after padding removal.
		packetSequence.handleRTPPacket(rtpTrack, buffer, offset, length);
		
		//get timecode (timestamp)...
		long timecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		// set unlimited 32 bit rollover for the timestamp
		timestamp.set(timecode);

		//set audio codec id...
		setAudioCodecId(rtpTrack, 10);

		// Runs only for the first packet: track info is tried first, and a default StreamMuxConfig
		// is used otherwise, so frames can still be written.
		if (!configReady)
		{
			configReady = configureFromTrackInfo(rtpTrack);
			if (!configReady)
			{
				//unable to determine mux config...
				muxConfig = new StreamMuxConfig();
				rtpTrack.setCodecConfig(muxConfig.getCodecConfig());
				configReady = true;
				usingDefaultConfig = true;
			}
		}

		try
		{
			// The marker bit is the top bit of the second RTP header byte.
			boolean mBitSet = ((buffer[offset + 1] >> 7) & 1) == 1;
			int muxSectionSize = skipRTPExtensions(buffer, offset, length, 12);	//size of the rtp header including any extensions

			if (configReady)
			{
				int timescale = rtpTrack.getTimescale();

				// Until RTCP gives a time sync for this timestamp, the packet's frames are
				// dropped, yet the timestamp and lastTimecode are still updated.
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, timestamp.get());
				if (!isTimeSyncReady)
				{
					//discard packet until we get an rtcp packet to sync time...
					if (!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
				else if (muxConfig.frameLengthType <= 1)
				{
					// n is the byte offset past the RTP header; dataSize counts payload bytes not
					// yet consumed.
					int n = 0;
					int dataSize = length - muxSectionSize - (mBitSet ? 0 : 0);
					while (true)
					{
						int codecBytesSize = 0;
						if (muxConfig.frameLengthType == 0)
						{
							// the payload length is the sum of the length bytes, continued while a byte is 0xff
							int payload;
							// Example: length bytes 0xFF then 0x2A sum to 297, consume two bytes
							// and reduce dataSize by 2.
							do
							{
								payload = buffer[offset + muxSectionSize + n] & 0xff;
								codecBytesSize += payload;
								n++;
								dataSize--;
							}
							while (payload == 0xff && codecBytesSize <= dataSize && dataSize > 0);
						}
						else if (muxConfig.frameLengthType == 1)
						{
							// Fixed-length framing has no length bytes, so each frame takes
							// frameLength bytes.
							codecBytesSize = muxConfig.frameLength;
						}

						// A frame longer than the remaining data is logged and the rest of the
						// packet is dropped.
						if(codecBytesSize > dataSize)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 1334 / 208) + codecBytesSize + "" + dataSize);
							break;
						}
						
						// audio timecodes always use timescale
						long frameTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
						
						// The codec config is written with the first frame's timecode so it comes
						// ahead of any audio frame on the track.
						if (codecConfigPending)
						{
							byte codecConfig[] = rtpTrack.getCodecConfig();
							if (codecConfig != null)
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 37 * 31) + DebugUtils.formatBytesShort(codecConfig));
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
										WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 332 / 48) + aacFrame.toString());
								}

								RTPUtils.writeCodecConfig(rtpTrack, frameTimecode, codecConfig);
							}
							codecConfigPending = false;
						}
						
						RTPPacket rtpPacket = new RTPPacket();
						rtpPacket.setType(8);
						rtpPacket.setCodec(10);
						rtpPacket.setFrameType(15);
						rtpPacket.setTimecode(timestamp.get());
						// The fragment spans codecBytesSize bytes starting past the RTP header and
						// any length bytes already consumed.
						rtpPacket.addFragment(new RTPPacketFragment(buffer, offset + muxSectionSize + n, codecBytesSize));
						if (debugLog)
							rtpPacket.setDebugLog(true);
						
						rtpPacket.write(rtpTrack, frameTimecode);
						
						// advance the timestamp by the number of samples per frame
						long nextTimecode = timestamp.get() + rtpTrack.getSamplesPerFrame();
						// Example: with 1024 samples per frame, a packet stamped 9000 with three
						// frames writes them at 9000, 10024 and 11048.
						timestamp.setAbs(nextTimecode);
						
						// Moves past the frame; the loop ends once no payload bytes are left.
						dataSize -= codecBytesSize;
						n += codecBytesSize;
						if (dataSize <= 0)
							break;
					}
				}
			}

			// Stores the timestamp after every per-frame advance, which getAdjTimecode converts
			// later.
			lastTimecode = timestamp.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.endsWith("", 127 + 29) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Must run before time sync can be reached, since it registers this object as the timecode
	 * provider and wires the application instance to the same rtcpHandler.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	/*
	 * Returns the last written timecode converted with the rtcp time sync, or -1 when
	 * no timecode was written yet or the time sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long adjTimecode = -1;
		if (lastTimecode != -1)
		{
			// Uses the same conversion and track timescale as the frame timecodes in
			// handleRTPPacket.
			if (rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			{
				int timescale = rtpTrack.getTimescale();
				adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, timescale);
			}
		}
		return adjTimecode;
	}



}
