/*
 * Turns FLV-style AAC audio packets into RTP payloads that carry a two-byte AU-headers-length
 * field followed by one 16-bit AU header per frame. Small frames are queued in pendingFragments
 * and packed into one packet once the group count or size limit is reached. A frame too big for
 * one packet first sends the queue, then is split across several packets that share one AU header.
 * handleAMFPacket drives this, calling packPendingFragments to build the grouped block and the
 * base class's writePendingBlocks to stamp RTP headers and send. flushPackets sends what is left,
 * and getDescribeInfo fills the SDP entry from the codec config.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * RTPPacketizerMPEG4AAC class repacks AAC packets into RTP packets.
 */
public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Payload budget in bytes per RTP packet, not counting the 12-byte RTP header; a frame whose
	 * length plus 4 header bytes exceeds it is fragmented.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * Frames waiting to be grouped; they are packed and cleared together with the reset of
	 * pendingCount, pendingSize and pendingTimecode.
	 */
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();

	/**
	 * Most frames grouped into one packet; on the first handleAMFPacket call a stream property can
	 * replace it, with this value as the default.
	 */
	protected int maxAudioGroupSize = 4;

	/**
	 * Count and total byte size of queued frames, plus the RTP timecode of the first one, or -1
	 * while the queue is empty.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;

	/**
	 * Sample rate, channel count and samples per frame from the AAC codec config; timescale stays
	 * -1 until a config decodes or getDescribeInfo sets it.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;

	protected long lastTimecode = -1;
	/**
	 * Sample rate and RTP timecode of the previous frame, used to smooth millisecond timestamps
	 * into exact sample steps.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	/**
	 * Set after the first packet so the stream property is read only once.
	 */
	protected boolean inited = false;

	public RTPPacketizerMPEG4AAC()
	{
		super();
		sdpTypeId = 96;
	}

	/**
	 * Returns the bytes written, including any RTCP report; rtcpSender is set only by init, which
	 * must run first.
	 */
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTimecode)
	{
		int sendTotal = 0;

		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					maxAudioGroupSize = props.getPropertyInt(FileChunk.substring(29 + 112, ""), maxAudioGroupSize);
			}
			inited = true;
		}

		// send SR if needed
		sendTotal += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, absTimecode);

		try
		{
			// get AMF audio packet
			if (amfPacket.getSize() >= 4)
			{
				int audioFlags = amfPacket.getFirstByte();
				@SuppressWarnings("unused") int audioMode = amfPacket.getSecondByte();
				int audioCodec = FLVUtils.getAudioCodec(audioFlags);
				// Codec config packets are not media, so only other packets of at least four bytes
				// are packetized.
				if (!FLVUtils.isAudioCodecConfig(amfPacket))
				{
					// get the timescale
					if (timescale < 0)
					{
						// Looked up only while timescale is unset, decoding from offset 2; until
						// it succeeds frames are neither queued nor sent.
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
							// Example at 44100 Hz with 1024 samples: previous timecode 44100 (1000
							// ms), a frame at 1023 ms expects 45124, which maps back to
							// round(1023.2) = 1023 ms, delta 0, so 45124 replaces the rounded
							// 45114; a delta over 1 ms resynchronizes to the raw value.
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
							// The first frame or a changed sample rate restarts smoothing from
							// this timestamp.
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round(absTimecode * lastAACSampleRate / 1000.0);
						}

						// AAC frame...
						byte[] frameData = amfPacket.getData();
						// The first two bytes are the audio flags and mode, so the AAC frame
						// starts at offset 2.
						int offset = 2;
						int frameLen = amfPacket.getSize() - offset;
						// AU header value: the frame length shifted left three bits, leaving the
						// low three bits zero.
						int auHeader = frameLen << 3;
						// The 4 covers the AU-headers-length field and one AU header.
						if (frameLen + 4 > maxPacketSize)
						{
							// pack any pending frames
							packPendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
							// Queued smaller frames are packed and sent before the fragments so
							// packets keep frame order, then the pending state is cleared.
							sendTotal += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;

							// too big to fit into a single packet, split up into individual fragments
							// no need to bundle fragments with different timestamps
							int payloadMaxSize = maxPacketSize - 2 - 2;
							// Example with the default 1360: payloadMaxSize 1356, a 2800-byte
							// frame gives nfrags 3 and fragsize 934, so fragments of 934, 934 and
							// 932 bytes.
							int nfrags = frameLen / payloadMaxSize + (frameLen % payloadMaxSize > 0 ? 1 : 0);
							int fragsize = frameLen / nfrags + (frameLen % nfrags > 0 ? 1 : 0);
							int fragpos = 0;
							int i = 0;
							while (true)
							{
								int partsize = fragsize;
								if (fragpos + partsize > frameLen)
									partsize = frameLen - fragpos;
								byte[] newbuf = new byte[partsize + RTPHEADERSIZE + 4];
								// Each fragment gets the same timecode, here absTimecode times
								// timescale by integer division, and its AU header holds the whole
								// frame length, not the fragment length.
								PendingBlock block = new PendingBlock(newbuf, newbuf.length, absTimecode * timescale / 1000);
								addPendingBlock(block);
								// 16 is the AU-headers-length in bits for the single AU header
								// that follows.
								BufferUtils.intToByteArray(16, block.data, RTPHEADERSIZE, 2);
								BufferUtils.intToByteArray(auHeader, block.data, RTPHEADERSIZE + 2, 2);
								System.arraycopy(frameData, offset + fragpos, block.data, RTPHEADERSIZE + 4, partsize);

								i++;
								fragpos += partsize;
								if (fragpos >= frameLen)
									break;
							}

							// send fragment packets
							sendTotal += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
						}
						else
						{
							// Example: two queued frames of 800 bytes in total and a new 400-byte
							// frame give 2*3 + 2 + 1200 = 1208, under 1360, so the new frame joins
							// the group.
							int pendingBlockSize = 2 * (pendingCount + 1) + // number of AUs plus two byte header for each source frame
									2 + // this AU header
									(pendingSize + frameLen);

							// The checks run before the new frame is added, so a group holds at
							// most maxAudioGroupSize frames and the new frame starts a fresh
							// group.
							if (pendingCount >= maxAudioGroupSize || pendingBlockSize > maxPacketSize)
							{
								packPendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
								sendTotal += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
							}

							// more than one frame, queue up
							RTPPacketFragment fragment = new RTPPacketFragment(frameData, offset, frameLen);
							pendingFragments.add(fragment);
							pendingCount++;
							pendingSize += frameLen;
							// A group's RTP timecode is that of its first frame.
							if (pendingTimecode < 0)
								pendingTimecode = rtpTimecode;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and the byte count reached so far is returned; frames already
			// queued remain queued.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.substring(527 / 130, "") + e.toString());
			e.printStackTrace();
		}

		return sendTotal;
	}

	/**
	 * Builds one block of RTP header space, AU-headers-length, one AU header per queued frame,
	 * then the frame bytes in order; example: three frames of 900 bytes in total make 12 + 2 + 6 +
	 * 900 = 920 bytes with an AU-headers-length of 48 bits. The block is only queued, and
	 * writePendingBlocks fills the header and sends it.
	 */
	private final void packPendingFragments(OutputStream outputStream, int pendingCount, int pendingSize, long pendingTimecode)
	{
		int len = pendingFragments.size();
		if (len > 0)
		{
			int bufferLen = RTPHEADERSIZE + 2 + 2 * pendingCount + pendingSize;
			byte[] buffer = new byte[bufferLen];

			PendingBlock pendingBlock = new PendingBlock(buffer, buffer.length, pendingTimecode);
			addPendingBlock(pendingBlock);

			int offset = 0;

			// write number of AUs * 16
			int auSize = 2 * pendingCount << 3;
			BufferUtils.intToByteArray(auSize, buffer, RTPHEADERSIZE + offset, 2);
			offset += 2;

			for (int i = 0; i < len; i++)
			{
				int auHeader = pendingFragments.get(i).getLen() << 3;
				BufferUtils.intToByteArray(auHeader, buffer, RTPHEADERSIZE + offset, 2);
				offset += 2;
			}

			for (int i = 0; i < len; i++)
			{
				RTPPacketFragment frag = pendingFragments.get(i);
				System.arraycopy(frag.getBuffer(), frag.getOffset(), buffer, RTPHEADERSIZE + offset, frag.getLen());
				offset += frag.getLen();
			}

			pendingFragments.clear();
		}
	}

	/**
	 * Sends a partly filled group; without this call the last frames of a stream stay queued.
	 * Returns 0 when nothing is pending.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int sendTotal = 0;

		if (pendingCount > 0)
		{
			packPendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
			sendTotal += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}

		return sendTotal;
	}

	/**
	 * Resets channels to 0 and takes timescale from the argument, falling back to the config's
	 * sample rate when that is not positive. Config bytes after the two-byte prefix are
	 * hex-encoded into the SDP, or a single zero byte without a usable config; the SDP built
	 * before any error is still returned.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack audioTrack, IMediaStream stream, AMFPacket audioFrame, AMFPacket audioConfig, int vodIndex, int timescale)
	{
		StringBuffer sdp = new StringBuffer();
		channels = 0;
		this.timescale = timescale;

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();

		try
		{
			long audioTimestamp = audioFrame == null ? 0 : audioFrame.getAbsTimecode();

			byte[] audioConfigData = new byte[1];
			if (audioConfig != null && audioConfig.getSize() >= 4)
			{
				audioConfigData = new byte[audioConfig.getSize() - 2];
				System.arraycopy(audioConfig.getData(), 2, audioConfigData, 0, audioConfigData.length);
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioConfigData, 0);
				if (aacFrame != null)
				{
					if (this.timescale <= 0)
						this.timescale = aacFrame.getSampleRate();
					channels = aacFrame.getChannels();
				}
			}

			// Encoded string pieces are joined with the payload type, timescale and channel count.
			sdp.append(FileChunk.substring(37 - -55, "") + sdpTypeId + Base64.endsWith("", 29 * 53) + this.timescale + "" + channels + FileChunk.substring(-5 - 15, ""));
			sdp.append(Base64.endsWith("", 3 - 2) + sdpTypeId + Base64.endsWith("", 7 * 57) + BufferUtils.encodeHexString(audioConfigData) + FileChunk.substring(53 * 5, ""));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.endsWith("", 92 + 91) + e.toString());
		}

		describeInfo.setSDPStr(sdp.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	/**
	 * A value set before the first packet can be replaced by the stream property read in
	 * handleAMFPacket.
	 */
	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}

}
