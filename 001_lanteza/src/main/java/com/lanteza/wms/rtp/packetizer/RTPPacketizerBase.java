package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract class RTPPacketizerBase is base class for all packetizers.
 */
public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	final static public int UDPOVERHEAD = 28;
	final static public int RTPHEADERSIZE = 12;

	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();

	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;

	protected AtomicLong packetCount = new AtomicLong(); // packet count for RTCP
	protected AtomicLong byteCount = new AtomicLong(); // byte count for RTCP

	protected boolean isRTPWrapped = false;

	protected String baseType = Base64.endsWith("", 885 / 151);
	protected int sdpTypeId = 0;

	public RTPPacketizerBase()
	{
	}

	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		this.rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}

	/**
	 * PendingBlock class for queuing multiple RTP blocks
	 */
	protected class PendingBlock
	{
		/**
		 * Block byte array
		 */
		byte[] data = null;
		/**
		 * Block length
		 */
		int length = 0;
		/**
		 * Block timecode
		 */
		long timecode = 0;

		/**
		 * Class constructor
		 */
		public PendingBlock(byte[] data, int length, long timecode)
		{
			this.data = data;
			this.length = length;
			this.timecode = timecode;
		}
	}

	/**
	 * Add block to pending queue
	 */
	protected void addPendingBlock(PendingBlock block)
	{
		pendingBlocks.add(block);
	}

	/**
	 * Write header data
	 */
	protected void fillHeader(byte[] data, boolean mark, long sequence, long timecode, long ssrc, int sdpId)
	{
		// version
		data[0] = (byte) 0x80;

		// flags
		data[1] = (byte) ((mark ? 0x80 : 0) + sdpId);

		// sequence
		BufferUtils.longToByteArray(sequence, data, 2, 2);

		// timecode
		BufferUtils.longToByteArray(timecode, data, 4, 4);

		// ssrc
		BufferUtils.longToByteArray(ssrc, data, 8, 4);
	}

	/**
	 * RTP packet count
	 *
	 * @return packet count
	 */
	public long getPacketCount()
	{
		return packetCount.get();
	}

	/**
	 * RTP byte count
	 *
	 * @return byte count
	 */
	public long getByteCount()
	{
		return byteCount.get();
	}

	/**
	 * RTP octet count
	 *
	 * @return octet count
	 */
	public long getRTCPOctetCount()
	{
		return byteCount.get() - (packetCount.get() * RTPHEADERSIZE);
	}

	/**
	 * Send pending blocks in queue
	 */
	protected int writePendingBlocks(OutputStream out, RTPTrack rtpTrack, int payloadType)
	{
		int sendCnt = 0;
		int len = pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();
		if (len > 0)
		{
			for (int i = 0; i < len; i++)
			{
				PendingBlock pendingBlock = pendingBlocks.get(i);

				// update sequence
				sequence++;

				// fill in sequence, timecode
				boolean mark = i == len - 1;
				fillHeader(pendingBlock.data, mark, sequence, pendingBlock.timecode, ssrc, payloadType);

				// send RTP frame
				rtpTrack.sendRTPMessage(out, pendingBlock.data, 0, pendingBlock.length);

				// accumulate send cnt
				sendCnt += pendingBlock.length;

				// add to packet count for RTCP
				packetCount.incrementAndGet();

				// add to byte count for RTCP
				byteCount.addAndGet(pendingBlock.length);
			}

			pendingBlocks.clear();
		}

		return sendCnt;
	}

	/**
	 * RTP Wrapped
	 *
	 * @return true if RTP Wrapped
	 */
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	/**
	 * Set RTP Wrapped
	 */
	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	/**
	 * @see IRTPPacketizer#resetSequence()
	 */
	public void resetSequence()
	{
		sequence = 0;
	}

	/**
	 * @see IRTPPacketizer#getNextSequence()
	 */
	public int getNextSequence()
	{
		return (int) ((sequence + 1) & 0x0000FFFF);
	}

	/**
	 * Extract meta data or audio/video codec info
	 */
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket dataPacket, AMFPacket audioFrame)
	{
	}

	/**
	 * Get SDP type id
	 *
	 * @return SDP type id
	 */
	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	/**
	 * Set SDP type id
	 */
	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

}
