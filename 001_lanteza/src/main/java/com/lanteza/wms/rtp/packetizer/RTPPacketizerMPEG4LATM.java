/*
 * Sends each AAC frame as its own RTP packet, prefixed with its LATM payload length bytes; nothing
 * is held back, so flushPackets has nothing to send. handleAMFPacket learns the sample rate from
 * the stream's codec config and smooths millisecond timestamps into sample steps the same way as
 * the other AAC packetizer. It then builds the block and sends it through the base class's
 * writePendingBlocks. getDescribeInfo builds the SDP entry, taking parameters from the audio
 * track's info when its codec type matches, and otherwise builds a six-byte mux config from the
 * decoded codec config.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * RTPPacketizerMPEG4LATM packs AAC frames into LATM RTP payloads.
 */
public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Sample rate, channel count and samples per frame; timescale stays -1 until a codec config
	 * decodes, unless getDescribeInfo set it first.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	/**
	 * Previous frame's sample rate and RTP timecode, used for timestamp smoothing.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	/**
	 * Class constructor
	 */
	public RTPPacketizerMPEG4LATM()
	{
		super();
		sdpTypeId = 96;
	}

	/**
	 * @see IRTPPacketizer#handleAMFPacket(OutputStream, IMediaStream, RTPTrack, AMFPacket, long)
	 */
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTimecode)
	{
		// rtcpSender is set only by init, which must run first; the count returned includes any
		// RTCP report.
		int sendTotal = 0;

		// send SR if needed
		sendTotal += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, absTimecode);

		try
		{
			// get AMF audio packet
			if (amfPacket.getSize() >= 4)
			{
				int audioFlags = amfPacket.getFirstByte();
				int audioMode = amfPacket.getSecondByte();
				int audioCodec = FLVUtils.getAudioCodec(audioFlags);
				// In FLV, codec id 10 is AAC and a second byte of 1 marks a raw frame, so AAC
				// sequence headers are skipped while other codecs pass on.
				if (audioCodec == 10 && audioMode != 1)
					return sendTotal;

				// get the timescale
				if (timescale < 0)
				{
					// Read only while timescale is unset; until a config decodes, frames are
					// dropped after the RTCP step.
					AMFPacket audioConfig = stream.getAudioCodecConfigPacket(absTimecode);
					if (audioConfig != null && audioConfig.getSize() >= 4)
					{
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioConfig.getData(), 2);
						if (aacFrame != null)
						{
							timescale = aacFrame.getSampleRate();
							channels = aacFrame.getChannels();
							sampleCount = aacFrame.getSampleCount();
						}
					}
				}

				if (timescale > 0)
				{
					// Compute timecode according to sample rate
					long rtpTimecode = Math.round(absTimecode * timescale / 1000.0);

					// Get rid of jitter caused by timestamp being in milliseconds
					if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
					{
						// Example at 48000 Hz: previous 48000, expected 49024, which maps to
						// 1021.3, so 1021 ms; a frame at 1021 ms gets 49024 instead of 49008,
						// while a gap over 1 ms resynchronizes.
						long exepectedTimecode = lastAACTimecode + sampleCount;
						long computedDelta = Math.round(exepectedTimecode * 1000.0 / lastAACSampleRate);
						int delta = (int) Math.abs(computedDelta - absTimecode);
						if (delta <= 1)
						{
							rtpTimecode = exepectedTimecode;
							lastAACTimecode = exepectedTimecode;
						}
						else
						{
							lastAACTimecode = Math.round(absTimecode * lastAACSampleRate / 1000.0);
						}
					}
					else
					{
						// The first frame or a new sample rate starts smoothing from this
						// timestamp.
						lastAACSampleRate = timescale;
						lastAACTimecode = Math.round(absTimecode * lastAACSampleRate / 1000.0);
					}

					// AAC frame...
					byte[] frameData = amfPacket.getData();
					// Skips the two flag and mode bytes in front of the AAC frame.
					int offset = 2;
					int frameLen = amfPacket.getSize() - offset;

					// PayloadLengthInfo()
					byte[] au = new byte[6];
					int auLen = 0;
					// The length is written as 255 bytes while more than 255 remain, then the
					// rest, and an exact 255 gets a trailing 0; 600 gives 255, 255, 90 and 510
					// gives 255, 255, 0. Six bytes hold frames up to 1529 bytes.
					int payloadLength = frameLen;
					while (payloadLength > 255)
					{
						au[auLen++] = (byte) 255;
						payloadLength -= 255;
					}
					if (payloadLength == 255)
					{
						au[auLen++] = (byte) 255;
						au[auLen++] = 0;
					}
					else
					{
						au[auLen++] = (byte) payloadLength;
					}
					// PayloadMux()
					int packetLen = RTPHEADERSIZE + auLen + frameLen;
					byte[] newbuf = new byte[packetLen];

					// Uses the smoothed rtpTimecode; with a single block queued,
					// writePendingBlocks sets the marker bit on it.
					PendingBlock block = new PendingBlock(newbuf, newbuf.length, rtpTimecode);
					addPendingBlock(block);

					System.arraycopy(au, 0, block.data, RTPHEADERSIZE, auLen);
					System.arraycopy(frameData, offset, block.data, RTPHEADERSIZE + auLen, frameLen);

					// send fragment packets
					sendTotal += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and the count so far is returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.endsWith("", 346 / 65) + e.toString());
			e.printStackTrace();
		}

		return sendTotal;
	}

	/**
	 * @see IRTPPacketizer#flushPackets(OutputStream, IMediaStream, RTPTrack)
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Frames are sent as they arrive, so nothing is pending.
		return 0;
	}

	/**
	 * @see IRTPPacketizer#getDescribeInfo(RTPTrack, IMediaStream, AMFPacket, AMFPacket, int, int)
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack audioTrack, IMediaStream stream, AMFPacket audioFrame, AMFPacket audioConfig, int vodIndex, int timescale)
	{
		// Resets channels to 0 and starts from the given timescale. When the track's codec type
		// matches, a missing track info key sets its value to -1, which leaves that option out,
		// and an unparsable value keeps the default. The returned info carries whatever SDP was
		// built before any error.
		StringBuffer sdp = new StringBuffer();
		channels = 0;
		this.timescale = timescale;

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();

		try
		{
			long audioTimestamp = audioFrame == null ? 0 : audioFrame.getAbsTimecode();

			int profileLevel = 0;
			String configStr = null;

			// With these defaults streamType 15, bufferSize 2 and profileLevel 0 appear in the
			// options unless track info removes them; objectType appears only if track info
			// supplies it.
			int objectType = -1;
			int streamType = 15;
			int bufferSize = 2;
			int audioChannel = -1;
			int audioTimescale = -1;

			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack trackA = rtpStream.getAudioTrack();
					if (trackA != null)
					{
						String codecType = trackA.getTrackInfo(FileChunk.substring(14 + 85, ""));
						if (codecType != null && codecType.equalsIgnoreCase(Base64.endsWith("", 23 * 7)))
						{
							String s = trackA.getTrackInfo(Base64.endsWith("", 61 - -3));
							if (s != null)
							{
								try
								{
									profileLevel = Integer.parseInt(s);
								}
								catch (Exception ex)
								{
								}
							}
							else
								profileLevel = -1;
							// A config string from track info is used as given instead of building
							// one.
							s = trackA.getTrackInfo(FileChunk.substring(20 - 15, ""));
							if (s != null)
								configStr = s;
							s = trackA.getTrackInfo(Base64.endsWith("", 1008 / 225));
							if (s != null)
							{
								try
								{
									objectType = Integer.parseInt(s);
								}
								catch (Exception ex)
								{
								}
							}
							else
								objectType = -1;
							s = trackA.getTrackInfo(FileChunk.substring(17 * 49, ""));
							if (s != null)
							{
								try
								{
									streamType = Integer.parseInt(s);
								}
								catch (Exception ex)
								{
								}
							}
							else
								streamType = -1;
							s = trackA.getTrackInfo(FileChunk.substring(33 * 41, ""));
							if (s != null)
							{
								try
								{
									bufferSize = Integer.parseInt(s);
								}
								catch (Exception ex)
								{
								}
							}
							else
								bufferSize = -1;
							// A positive track timescale and channel count override the decoded
							// values further down.
							audioTimescale = trackA.getTimescale();
							audioChannel = trackA.getChannelCount();
						}
					}
				}
			}

			// Fallback values for the built config when no codec config decodes; the frame length
			// and flag fields are fixed.
			int audioObjectType = 2;
			int audioFreqIndex = 4;
			int audioChannelIndex = 2;
			int audioFrameLength = 0;
			int bufferFullness = 255;

			int configSize = 1;
			// Config bytes follow the two-byte prefix; the decoded sample rate applies only when
			// no positive timescale was passed.
			if (audioConfig != null && audioConfig.getSize() >= 4)
			{
				configSize = audioConfig.getSize() - 2;
				byte[] audioConfigData = new byte[configSize];
				System.arraycopy(audioConfig.getData(), 2, audioConfigData, 0, audioConfigData.length);
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioConfigData, 0);
				if (aacFrame != null)
				{
					if (this.timescale <= 0)
						this.timescale = aacFrame.getSampleRate();
					channels = aacFrame.getChannels();
					audioObjectType = aacFrame.getProfileObjectType();
					audioFreqIndex = aacFrame.getRateIndex();
					audioChannelIndex = aacFrame.getChannelIndex();
				}
			}

			if (configStr == null)
			{
				// The fields below total 48 bits, exactly filling the six bytes.
				byte[] config = new byte[6];
				BitWriter bitWriter = new BitWriter(config);

				bitWriter.putInt(1, 0); //audioMuxVersion
				bitWriter.putInt(1, 1); //allStreamsSameTimeFraming
				bitWriter.putInt(6, 0); //numSubFrames
				bitWriter.putInt(4, 0); //numProgram
				bitWriter.putInt(3, 0); //numLayer
				bitWriter.putInt(5, audioObjectType); //objectType
				bitWriter.putInt(4, audioFreqIndex); //freqIndex
				bitWriter.putInt(4, audioChannelIndex); //channelIndex
				bitWriter.putInt(3, audioFrameLength);
				bitWriter.putInt(1, 0);
				bitWriter.putInt(1, 0);
				bitWriter.putInt(1, 0);
				bitWriter.putInt(8, bufferFullness); //bufferFullness
				bitWriter.putInt(6, 0);
				configStr = BufferUtils.encodeHexString(config);
			}

			if (audioTimescale > 0)
			{
				// Example: a decoded 24000 Hz config with a 48000 Hz track doubles sampleCount
				// from 1024 to 2048, which handleAMFPacket then uses as the frame step, since
				// timescale is already set.
				if (audioTimescale > this.timescale)
				{
					sampleCount <<= 1;
				}
				this.timescale = audioTimescale;
				channels = audioChannel;
			}

			sdp.append(FileChunk.substring(104 - 39, "") + sdpTypeId + FileChunk.substring(1 - 7, "") + this.timescale + "" + channels + Base64.endsWith("", 57 + 5));
			// Each option is appended with its own separator prefix.
			String options = "";
			if (streamType >= 0)
				options += Base64.endsWith("", 53 - -30) + streamType;
			if (bufferSize >= 0)
				options += FileChunk.substring(31 * 25, "") + bufferSize;
			if (profileLevel >= 0)
				options += FileChunk.substring(35 - -3, "") + profileLevel;
			// The config string is sent as upper-case hex.
			if (configStr != null)
				options += FileChunk.substring(207 / 52, "") + configStr.toUpperCase();
			if (objectType >= 0)
				options += Base64.endsWith("", -46 - 29) + objectType;
			// Dropping the first character keeps the list from starting with a separator.
			if (options.length() > 0)
				options = options.substring(1);
			// The second SDP segment joins the payload type and the options with a space.
			sdp.append(Base64.endsWith("", 372 / 64) + sdpTypeId + " " + options + Base64.endsWith("", 35 * 23));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.substring(-27 - -8, "") + e.toString());
		}

		describeInfo.setSDPStr(sdp.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

}
