/*
 * Rebuilds AAC audio frames from RTP packets whose payload begins with an AU-header section, and
 * writes each frame to the track with a timecode converted by RTCP time sync. handleRTPPacket
 * reads the header field bit widths from the track info until they are usable, then walks the AU
 * headers of each packet with a BitReader. For each access unit it works out the payload offset
 * and timecode, and wraps the unit in an RTPPacket. A 7-byte frame header at the start of a unit
 * is stripped when its size matches, and it seeds a 2-byte codec config if the track has none.
 * startup registers an RTCP listener with this object as its timecode provider, and getAdjTimecode
 * converts the last timecode through the same time sync.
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

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	/**
	 * Starts true. It is cleared on the first time-synced write, which first writes the track's
	 * codec config if there is one; it clears even when no config exists.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Packet being built. It is created for the first unit that fits, and cleared after each write
	 * or time-sync miss, so each written packet carries one access unit.
	 */
	private RTPPacket currentPacket = null;
	/**
	 * Set only when the track info gives a nonzero size or index width. Until then the track info
	 * is read again on every packet and no units are written.
	 */
	private boolean configParsed = false;
	/**
	 * Bit width taken from track info; when positive it sets auHeaderBytes, which is added into
	 * every unit's payload offset.
	 */
	private int auHeaderSizeBits = 0;
	private int auHeaderBytes = 0;
	private int constantSize = 0;
	private int constantDuration = 0;
	private int maxDisplacementLength = 0;
	private int streamStateLength = 0;
	private int sizeLength = 0;
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int randomAccessLength = 0;
	private int auxiliaryDataSizeLength = 0;
	/**
	 * -1 means no packet has been processed yet; getAdjTimecode returns -1 in that case.
	 */
	private long lastTimecode = -1;
	/**
	 * Running timecode in track timescale units. Each packet sets it from the 32-bit RTP
	 * timestamp, and it advances for each later access unit in that packet.
	 */
	private RolloverLong timecodeCounter = new RolloverLong(32);
	private boolean autoCodecConfig = false;

	public void init(RTPContext connCtx, RTPDePacketizerItem item)
	{
		super.init(connCtx, item);

		if (this.debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(445 / 92, ""));
		}

		// The current field value (false) is the default when the property is absent.
		this.autoCodecConfig = this.properties.getPropertyBoolean(FileChunk.substring(45 * 25, ""), this.autoCodecConfig);
	}

	public boolean canHandle(RTPTrack track)
	{
		// Accepts any audio track without checking the codec.
		return track.isAudio();
	}

	public void handleRTCPPacket(SocketAddress originAddress, RTPTrack track, byte[] packet, int offset, int length)
	{
		if (this.debugLog)
		{
			int bytes = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 311 / 103) + track.getTrackId() + "" + length + Base64.endsWith("", -2 - 43) + DebugUtils.formatBytesShort(packet, offset, bytes) + "");
		}
		// Packets that fail the SSRC check never reach rtcpHandler.
		if (!this.checkRTCPSSRC(originAddress, track, packet, offset, length))
			return;

		this.rtcpHandler.handleRTCPPacket(originAddress, track, packet, offset, length);
	}

	/**
	 * Returns defaultValue when the key is absent or the value does not parse as an int; for
	 * example "abc" yields the default.
	 */
	private final int getTrackInfoInt(RTPTrack track, String key, int defaultValue)
	{
		int retv = defaultValue;
		String val = track.getTrackInfo(key);
		if (val != null)
		{
			try
			{
				retv = Integer.parseInt(val);
			}
			catch (Exception e)
			{
				retv = defaultValue;
			}
		}
		return retv;
	}

	/**
	 * Processes one RTP packet. It checks the SSRC, strips padding, updates sequence tracking and
	 * the timecode, then splits the payload into access units using the AU headers.
	 */
	public void handleRTPPacket(SocketAddress packetAddress, RTPTrack track, byte[] packet, int offset, int length)
	{
		if (this.debugLog)
		{
			int bytes = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 5 * 59) + track.getTrackId() + "" + length + FileChunk.substring(68 - 27, "") + DebugUtils.formatBytesShort(packet, offset, bytes) + "");
		}

		if (!this.checkRTPSSRC(packetAddress, track, packet, offset, length))
			return;

		// remove padding
		int chunkLength = this.removeRTPPadding(packet, offset, length);

		this.sequence.handleRTPPacket(track, packet, offset, chunkLength);

		// The RTP timestamp sits at bytes 4 to 7 of the fixed header.
		long timecodeRaw = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		this.timecodeCounter.set(timecodeRaw);

		this.setAudioCodecId(track, 10);

		try
		{
			int packetStart = offset;
			int packetLength = chunkLength;

			// The marker is the top bit of the second header byte; here it is only logged.
			boolean dropMarker = ((packet[offset + 1] >> 7) & 0x01) == 1;

			// Returns an offset relative to offset, past the 12-byte fixed header and any
			// extension.
			int headerOffset = this.skipRTPExtensions(packet, offset, chunkLength, 12);

			if (!this.configParsed)
			{
				auHeaderSizeBits = this.getTrackInfoInt(track, Base64.endsWith("", 9 * 13), 0);
				constantSize = this.getTrackInfoInt(track, FileChunk.substring(-27 - -49, ""), 0);
				constantDuration = this.getTrackInfoInt(track, FileChunk.substring(78 + 66, ""), 0);
				maxDisplacementLength = this.getTrackInfoInt(track, FileChunk.substring(371 / 116, ""), 0);
				streamStateLength = this.getTrackInfoInt(track, Base64.endsWith("", 13 - -16), 0);
				sizeLength = this.getTrackInfoInt(track, Base64.endsWith("", 19 * 49), 0);
				indexLength = this.getTrackInfoInt(track, Base64.endsWith("", 4 - -23), 0);
				indexDeltaLength = this.getTrackInfoInt(track, FileChunk.substring(5 * 59, ""), 0);
				ctsDeltaLength = this.getTrackInfoInt(track, Base64.endsWith("", -53 - 23), 0);
				dtsDeltaLength = this.getTrackInfoInt(track, FileChunk.substring(59 * 37, ""), 0);
				randomAccessLength = this.getTrackInfoInt(track, FileChunk.substring(97 + 10, ""), 0);
				auxiliaryDataSizeLength = this.getTrackInfoInt(track, FileChunk.substring(732 / 157, ""), 0);

				if (this.auHeaderSizeBits > 0)
				{
					// Rounds bits up to whole bytes plus 2: 16 bits gives 2+2+0 = 4, and 13 bits
					// gives 2+1+1 = 4.
					this.auHeaderBytes = 2 + (this.auHeaderSizeBits / 8) + ((this.auHeaderSizeBits % 8) > 0 ? 1 : 0);
				}

				if ((this.sizeLength + this.indexLength) > 0)
				{
					this.configParsed = true;
				}

				if (this.configParsed && this.debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(45 * 51, "") + this.auHeaderSizeBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 433 / 71) + this.constantSize);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 41 * 19) + this.constantDuration);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 20 + 53) + this.maxDisplacementLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(31 + 1, "") + this.streamStateLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(5 * 29, "") + this.sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 715 / 196) + this.sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 1307 / 223) + this.indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 473 / 125) + this.ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(41 * 41, "") + this.dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 63 * 53) + this.randomAccessLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", -16 - 25) + this.auxiliaryDataSizeLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(208 / 32, "") + this.auHeaderSizeBits);
				}
			}

			if (this.configParsed)
			{
				int packetPayloadSize = 0;

				int auHeadersLengthHigh = ((packet[packetStart + headerOffset] & 0xff) << 8);
				// only the low byte of the AU-headers-length field is used
				int auHeadersLength = (packet[packetStart + headerOffset + 1] & 0xff);

				int auHeaderOffset = 2;
				// This local shadows the field of the same name. Example: a length of 16 bits
				// gives 2+2 = 4 bytes, and 13 bits gives 2+1+1 = 4.
				int auHeaderBytes = auHeaderOffset + (auHeadersLength / 8) + ((auHeadersLength % 8) > 0 ? 1 : 0);

				BitReader auHeaderReader = null;
				// If the header section would run past the payload, the reader stays null and the
				// loop exits at once, so nothing from this packet is written.
				if ((auHeaderBytes) <= (packetLength - headerOffset))
				{
					byte[] auHeaderInfo = new byte[auHeaderBytes - auHeaderOffset];
					System.arraycopy(packet, packetStart + headerOffset + auHeaderOffset, auHeaderInfo, 0, auHeaderBytes - auHeaderOffset);
					auHeaderReader = new BitReader(auHeaderInfo);
				}

				int timeScale = track.getTimescale();
				boolean isFirstRun = true;
				int index = 0;
				int auCount = 0;
				int payloadSize = 0;

				long timecode = this.timecodeCounter.get();
				// Each pass reads one AU header in this field order: size, index or index delta,
				// CTS flag and delta, DTS flag and delta, random-access bit, auxiliary size. Any
				// read without enough bits left ends the loop, and the partial header is ignored.
				while (true)
				{

					if (auHeaderReader == null)
						break;

					int size = 0;

					if (sizeLength > 0)
					{
						if (auHeaderReader.remaining() < sizeLength)
							break;
						size = auHeaderReader.getInt(sizeLength);
					}
					else if (constantSize > 0)
					{
						size = constantSize;
					}

					// Only the first header carries a full index; later headers add a delta to the
					// running index.
					if (isFirstRun && indexLength > 0)
					{
						if (auHeaderReader.remaining() < indexLength)
							break;
						index = auHeaderReader.getInt(indexLength);
					}
					else if (!isFirstRun && indexDeltaLength > 0)
					{
						if (auHeaderReader.remaining() < indexDeltaLength)
							break;
						index += (auHeaderReader.getInt(indexDeltaLength));
					}

					int cts = 0;
					int ctsFlag = 0;
					if (ctsDeltaLength > 0)
					{
						if (auHeaderReader.remaining() < 1)
							break;
						ctsFlag = auHeaderReader.getBit();

						if (ctsFlag > 0)
						{
							if (auHeaderReader.remaining() < ctsDeltaLength)
								break;
							cts = auHeaderReader.getIntSigned(ctsDeltaLength);
						}
					}

					int dts = 0;
					int dtsFlag = 0;
					if (dtsDeltaLength > 0)
					{
						if (auHeaderReader.remaining() < 1)
							break;
						dtsFlag = auHeaderReader.getBit();

						if (dtsFlag > 0)
						{
							if (auHeaderReader.remaining() < dtsDeltaLength)
								break;
							dts = auHeaderReader.getIntSigned(dtsDeltaLength);
						}
					}

					int randomAccess = 0;
					if (randomAccessLength > 0)
					{
						if (auHeaderReader.remaining() < 1)
							break;
						randomAccess = auHeaderReader.getBit();
					}

					int auxiliaryData = 0;
					if (auxiliaryDataSizeLength > 0)
					{
						if (auHeaderReader.remaining() < this.auxiliaryDataSizeLength)
							break;
						auxiliaryData = auHeaderReader.getInt(this.auxiliaryDataSizeLength);
					}

					// The first unit keeps the packet's RTP timestamp. Each later unit with no CTS
					// flag advances by constantDuration, or else by the track's samples per frame;
					// with 1024 this gives T, T+1024, T+2048.
					if (!isFirstRun)
					{
						long curTimecode = this.timecodeCounter.get();
						if (ctsFlag == 0)
						{
							curTimecode += (constantDuration > 0 ? constantDuration : track.getSamplesPerFrame());
						}
						else
						{
							curTimecode += (timecode + cts);
						}
						this.timecodeCounter.setAbs(curTimecode);
					}

					if (dtsFlag > 0)
					{
						// The DTS delta is added to the counter itself, so later units in the
						// packet inherit the shift.
						this.timecodeCounter.setAbs(this.timecodeCounter.get() + dts);
					}

					if (this.debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(40 + 77, "") + dropMarker + FileChunk.substring(937 / 185, "") + this.timecodeCounter.get() + Base64.endsWith("", 616 / 107) + size + FileChunk.substring(355 / 81, "") + index + FileChunk.substring(16 + 44, "") + cts + Base64.endsWith("", 65 + 118) + dts + Base64.endsWith("", -9 - -23) + randomAccess + FileChunk.substring(25 - -22, "") + auxiliaryData);
					}


					// A unit of size 0 is not written, but it still counts toward auCount.
					if (size > 0)
					{
						// The unit starts after the AU header section, the field auHeaderBytes and
						// the summed sizes of earlier units in this packet.
						int fragmentPayloadStart = packetStart + headerOffset + auHeaderBytes + this.auHeaderBytes + payloadSize;
						int fragmentLen = packetStart + packetLength - fragmentPayloadStart;
						// A unit larger than the bytes left in this packet is not written, but
						// payloadSize still advances past it.
						if (fragmentLen >= size)
						{
							if (this.currentPacket == null)
							{
								this.currentPacket = new RTPPacket();
								this.currentPacket.setType(8);
								this.currentPacket.setCodec(10);
								this.currentPacket.setFrameType(15);

								// The timecode is captured when the packet is created, before any
								// time-sync conversion.
								this.currentPacket.setTimecode(this.timecodeCounter.get());
							}

							RTPPacketFragment fragment = new RTPPacketFragment(packet, fragmentPayloadStart, size);
							this.currentPacket.addFragment(fragment);

							RTPPacketFragment f0 = this.currentPacket.getFragments().get(0);

							// A frame header needs at least 7 bytes before decoding is attempted.
							if (f0 != null && f0.getLen() >= 7)
							{
								AACFrame frameHeader = AACUtils.decodeFrame(f0.getBuffer(), f0.getOffset());
								if (frameHeader != null)
								{
									if (this.debugLog)
									{
										WMSLoggerFactory.getLogger(null).info(FileChunk.substring(211 / 37, "") + this.currentPacket.getSize() + Base64.endsWith("", 1 + 121) + frameHeader.toString());
									}

									// The header is stripped only when its declared size equals
									// the whole packet size; then 7 bytes are trimmed from both
									// the fragment and the packet.
									if (frameHeader.getSize() == this.currentPacket.getSize())
									{
										// get the codec config information if necessary
										if (track.getCodecConfig() == null)
										{
											// A 2-byte config is built from the decoded header and
											// is set only when the track has none.
											byte[] codecConfig = new byte[2];
											AACUtils.encodeAACCodecConfig(frameHeader, codecConfig, 0);
											track.setCodecConfig(codecConfig);
										}

										f0.setOffset(f0.getOffset() + 7);
										f0.setLen(f0.getLen() - 7);
										this.currentPacket.setSize(this.currentPacket.getSize() - 7);
									}
								}
							}

							// Until time sync is ready, the unit is discarded rather than queued,
							// and the missing-RTCP warning check runs instead.
							boolean timeSyncReady = this.rtcpHandler.isTimeSyncReady(track, this.currentPacket.getTimecode());

							if (!timeSyncReady)
							{
								this.currentPacket = null;
								if (!timeSyncReady)
								{
									this.checkRTCPMissingWarning();
								}
							}
							else
							{
								// adjust the timecode for timesync
								long adjTimecode = this.rtcpHandler.convertTimeSyncTimecode(this.timecodeCounter.get(), timeScale);

								if (this.codecConfigPending)
								{
									byte[] config = track.getCodecConfig();
									if (config != null)
									{
										if (this.debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", -45 - 47) + DebugUtils.formatBytesShort(config));
											AACFrame frameHeader = AACUtils.decodeAACCodecConfig(config, 0);
											if (frameHeader != null)
											{
												WMSLoggerFactory.getLogger(null).info(FileChunk.substring(25 * 17, "") + frameHeader.toString());
											}
										}
										// The config is written at the same adjusted timecode,
										// ahead of the first frame.
										RTPUtils.writeCodecConfig(track, adjTimecode, config);
									}
									this.codecConfigPending = false;
								}

								if (this.debugLog)
								{
									this.currentPacket.setDebugLog(true);
								}

								this.currentPacket.write(track, adjTimecode);
								this.currentPacket = null;
							}
						}
					}
					payloadSize += size;
					auCount++;

					isFirstRun = false;
					// Stops when the bits read reach the declared header length. For example,
					// 16-bit headers with a length of 32 yield two units.
					if (auHeaderReader.count() >= auHeadersLength)
					{
						break;
					}
				}
			}

			// Stores the timecode of the last unit processed; getAdjTimecode converts it on
			// request.
			this.lastTimecode = this.timecodeCounter.get();
		}
		catch (Exception e)
		{
			// An exception ends work on this packet only. currentPacket may stay set and carry
			// over to the next packet.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.substring(39 * 53, "") + e.toString());
			e.printStackTrace();
		}

	}

	public void startup(RTPTrack track)
	{
		// The provider is set before the listener is registered, so it is in place when events
		// arrive.
		rtcpEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(rtcpEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a packet has been processed and time sync is ready for that timecode.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (this.lastTimecode != -1 && this.rtcpHandler.isTimeSyncReady(track, this.lastTimecode))
			return this.rtcpHandler.convertTimeSyncTimecode(this.lastTimecode, track.getTimescale());
		return -1;
	}
}
