/*
 * Feeds a live stream by pulling repeater items from a named live stream packetizer and writing
 * them to an output stream as chunked messages. init records the packetizer and repeater names and
 * whether a packetizer exists under the repeater name. The first play call then locks the repeater
 * streams, and close unlocks them. Each play call looks up the packetizer, fetches the items after
 * the last sequence sent, serializes each one and hands it to packetOutput. packetOutput keeps
 * per-channel header state in the AMFObj it is given, so successive messages on one channel must
 * pass through the same object, in order.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<CupertinoStreamerLiveRepeaterPlayer> loggerClass = CupertinoStreamerLiveRepeaterPlayer.class;

	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence to request next from the packetizer. A value of -1 requests from the start, and it
	 * is reset to -1 whenever the packetizer id changes.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch space for building chunk headers; packetOutput writes up to index 11 of it.
	 */
	private byte[] workBuffer = null;
	/**
	 * Refreshed from the client on every play call, and used both to size workBuffer and to split
	 * messages into pieces.
	 */
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer last read from. It is -1 before the first read, so the first packetizer
	 * found always counts as a change.
	 */
	private int packetizerId = -1;
	/**
	 * Limits the missing-packetizer warning to one per outage; it is set back to true when a
	 * packetizer is found again.
	 */
	private boolean warnOnMissing = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Set once in init; the first play call locks the repeater streams only when this is true.
	 */
	private boolean hasLivePacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		super.init(stream, mediaStreamMap);
		
		this.mediaStream = stream;	
    	
		packetizerName = mediaStream.getLiveStreamPacketizer();
		repeaterName = mediaStream.getLiveStreamRepeater();
		appInstance = mediaStreamMap.getAppInstance();
		
		hasLivePacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
	}
	
	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Allocates the buffer only when it is missing or shorter than newLength. A larger existing
	 * buffer is kept, so the buffer never shrinks.
	 */
	protected void checkWorkBuffer(int newLength)
	{
		boolean gen = false;
		
		if (workBuffer == null)
			gen = true;
		else if (workBuffer.length < newLength)
			gen = true;
		
		if (gen) workBuffer = new byte[newLength];		
	}
	
	/**
	 * Returns 0 without writing; output comes only from the overload that takes no stream
	 * argument.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj obj, AMFObj amfTxDecoder, AMFObj amfDecoder, long[] paramsLen)
	{
		return 0;
	}

	@SuppressWarnings("unused")
	public int play(OutputStream out, AMFObj obj, AMFObj amfTxDecoder, AMFObj amfDecoder, long[] paramsLen)
	{
		int ret = 0;

    	// The repeater lock is taken once, on the first call, and only if init found a packetizer
    	// under the repeater name; close releases it.
    	if (firstPlay)
    	{
			if (hasLivePacketizer)
			{
				String streamName = mediaStream.getName();
				String mcasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String hashKey = Base64.endsWith("", 539);
				streamLock.lockRepeaterStreams(mcasterName, appInstance, packetizerName, repeaterName, hashKey );
			}
			
			firstPlay = false;
    	}
		
		Client client = (Client) mediaStream.getClient();
		sendChunkSize = client.getSendChunkSize(); 
		
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = mediaStream.getName();
			ILiveStreamPacketizer livePacketizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
			// A missing packetizer sends nothing, and its warning is logged once and then
			// suppressed until a packetizer is found. A packetizer of any other type also sends
			// nothing.
			if(livePacketizer == null)
			{
				if (warnOnMissing)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(82,"") + 
							appInstance.getApplication().getName() + "" + 
							appInstance.getName() + "" + streamName +
							FileChunk.substring(86,"") + packetizerName);
					warnOnMissing = false;
				}
			}
			else if (livePacketizer instanceof LiveStreamPacketizerCupertino)
			{
				warnOnMissing = true;
				List<CupertinoRepeaterHolder> lst = new ArrayList<CupertinoRepeaterHolder>();
				
				int newPacketizerId = livePacketizer.getLiveStreamPacketizerId();
				// A new packetizer id means the sequence numbers restart, so lastSequence goes
				// back to -1 and a repeater message is queued ahead of the items. The message text
				// depends on whether a packetizer id above 0 was seen before.
				if(packetizerId != newPacketizerId)
				{
					lastSequence = -1;
					lst.add(CupertinoRepeaterHolder.createRepeaterMessage((packetizerId > 0 ? Base64.endsWith("", 4) : Base64.endsWith("", 6))));
				}
				packetizerId = newPacketizerId;

				LiveStreamPacketizerCupertino chunkedLivePacketizer = (LiveStreamPacketizerCupertino)livePacketizer;
				// Appends the items after lastSequence to lst, behind any queued repeater message.
				chunkedLivePacketizer.getRepeaterItems(lst, lastSequence);

				int proc = 0;
				int processed = lst.size();
				if (processed > 0)
				{
					proc = sendRepeaterHolders(lst, out, obj, amfTxDecoder, amfDecoder, paramsLen);
					ret += proc;
					// The next call asks for items starting one past the sequence of the last item
					// in the list; an empty list leaves lastSequence unchanged.
					lastSequence = lst.get(processed - 1).getSequence() + 1;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(3, "") + e.toString());
		}
		return ret;
	}

	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each holder and passes its header and data parts separately to packetOutput,
	 * using the transmit AMFObj as the channel state and the shared work buffer. Holders that
	 * serialize to null are skipped, and an exception stops the remaining holders and is logged.
	 */
	private final int sendRepeaterHolders(List<CupertinoRepeaterHolder> lst, OutputStream out, AMFObj obj, AMFObj amfTxDecoder, AMFObj amfDecoder, long[] paramsLen)
	{
		int ret = 0;
		
		try
		{
			for(CupertinoRepeaterHolder holder : lst)
			{
				CupertinoRepeaterHolderSerialized result = holder.serialize();
				if (result == null)
					continue;
				byte[] header = result.getHeader();
				int hOffset = result.getHoffset();
				int hLen = result.getHlen();
				byte[] buffer = result.getData();
				int dOffset = result.getDoffset();
				int dLen = result.getDlen();
				long timestamp = result.getTimecode();
				int timeCodeFlag = result.getType();
				
				packetOutput(out, header, hOffset, hLen, buffer, dOffset, dLen, timestamp, timeCodeFlag, amfTxDecoder, workBuffer, sendChunkSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(121, "") + e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Writes one message as a chunk header followed by its header and data bytes, split into
	 * pieces of at most sendChunkSize. The first header is shortened to 12, 8, 4 or 1 bytes by
	 * comparing the message with the state stored in obj from the previous call, and that state is
	 * then updated for the next call.
	 */
	public int packetOutput(OutputStream out, byte[] headerBytes, int headerOffset, int headerLen, byte[] dataBytes, int dataOffset, int dataLen, long timecode, int timeCodeFlag, AMFObj obj, byte[] b, int sendChunkSize)
	{
		int ret = 0;
		try 
		{
			int id = obj.getId();
			int srci = 1;
			int size = headerLen + dataLen;
			boolean isNew = true;
			
			IFasterByteArrayWriteReference out2 = null;
			if (out instanceof IFasterByteArrayWriteReference)
				out2 = (IFasterByteArrayWriteReference)out;
			
			// The timecode is sent as an absolute value when obj is new or when time went
			// backwards, and as a delta otherwise. With a previous value of 1000 and a timecode of
			// 1040, the delta is 40.
			if (!obj.isNew())
				isNew = timecode < obj.getAbsTimecode();
			long reltc = isNew ? timecode : timecode - obj.getAbsTimecode();
		
			obj.setAbsTimecodeLong(timecode);
			
			boolean hasMods = false;
	
			// An absolute timecode forces the source id, size, type and timestamp fields below all
			// to be written.
			hasMods = isNew;
			
			obj.setNew(false);
	
			int headerSize = 1;
			
			b[0] = (byte)(0xFF & id);
	
			// with an absolute timestamp the source id is always sent, otherwise only when it changes
			if (hasMods || obj.getSrc() != srci)
			{
				b[8] = (byte)(0xFF & srci);
				b[9] = (byte)(0xFF & srci >> 8);
				b[10] = (byte)(0xFF & srci >> 16);
				b[11] = (byte)(0xFF & srci >> 24);
				obj.setSrc(srci);
				headerSize += 4;
				hasMods = true;
			}
	
			// if size changes resend it
			if (hasMods || obj.getSize() != size)
			{
				b[4] = (byte)(0xFF & size >> 16);
				b[5] = (byte)(0xFF & size >> 8);
				b[6] = (byte)(0xFF & size);
				b[7] = (byte)timeCodeFlag;
				obj.setSize(size);
				obj.setType(timeCodeFlag);
				headerSize += 4;
				hasMods = true;
			}
	
			int c = 1;
			boolean writeChunkFirstTC = false;
			// The timestamp is resent when the delta changes or when the previous message carried
			// an absolute value. It is cut to 24 bits, and 0xFFFFFF is sent as 0. Only deltas are
			// stored; an absolute value is stored as 0.
			if (hasMods || obj.getTimecode() != reltc || obj.isLastSentAbsTimecode())
			{
				long tsSrc = reltc;
				long timestamp = tsSrc & 0x00FFFFFF;
				if (timestamp == 0xFFFFFF)
					timestamp = 0;
	
				b[c++] = (byte)(0xFF & (timestamp >> 16));
				b[c++] = (byte)(0xFF & (timestamp >> 8));
				b[c++] = (byte)(0xFF & timestamp);
				obj.setTimecode(isNew?0:reltc);
				headerSize += 3;
			}
	
			obj.setLastSentAbsTimecode(isNew);
	
			// Each written field forces the later ones, so headerSize is always 12, 8, 4 or 1, and
			// the top two bits of the first byte mark which: 0x00, 0x40, 0x80 or 0xC0. Ids of 64
			// and up get a separate first byte whose low bits select a 2- or 3-byte form, followed
			// by id-64 low byte first; the header fields then follow from b[1].
			if (id >= 64)
			{
				int chunkIdInfo = id - 64;
				// For example, id 100 gives 36 in the 2-byte form, while id 400 gives 336, which
				// is above 255, so it takes the 3-byte form.
				int cidLen = chunkIdInfo > 255 ? 3 : 2;
	
				byte[] cidi = new byte[cidLen];
				switch (headerSize)
				{
					case 12:
						cidi[0] = (byte)(0x00 + (cidLen - 2));
						break;
					case 8:
						cidi[0] = (byte)(0x40 + (cidLen - 2));
						break;
					case 4:
						cidi[0] = (byte)(0x80 + (cidLen - 2));
						break;
					case 1:
						cidi[0] = (byte)(0xC0 + (cidLen - 2));
						break;
				}
				
				cidi[1] = (byte)(0xFF & chunkIdInfo);
				if (cidLen == 3)
					cidi[2] = (byte)(0xFF & (chunkIdInfo >> 8));
				
				if (out2 != null)
				{
					out2.write(cidi, 0, cidLen, true);
					byte[] b2 = new byte[headerSize - 1];
					System.arraycopy(b, 1, b2, 0, b2.length);
					out2.write(b2, 0, b2.length, true);
				}
				else
				{
					out.write(cidi, 0, cidLen);
					out.write(b, 1, headerSize - 1);
				}
				
				ret += headerSize + cidLen - 1;
			}
			else
			{
				// For ids below 64 the id and the size marker share b[0]. A 12-byte header keeps
				// marker 0x00, so it needs no case.
				switch (headerSize)
				{
					case 8:
						b[0] |= 0x40;
						break;
					case 4:
						b[0] |= 0x80;
						break;
					case 1:
						b[0] |= 0xC0;
						break;
				}
	
				// With an IFasterByteArrayWriteReference, the header is written as a separately
				// allocated copy rather than as a slice of b.
				if (out2 != null)
				{
					byte[] b2 = new byte[headerSize];
					System.arraycopy(b, 0, b2, 0, b2.length);
					out2.write(b2, 0, b2.length, true);
				}
				else
					out.write(b, 0, headerSize);
				ret += headerSize;
			}
	
			if (writeChunkFirstTC)
			{
				b[0] = (byte)(0xFF & (reltc >> 24));
				b[1] = (byte)(0xFF & (reltc >> 16));
				b[2] = (byte)(0xFF & (reltc >> 8));
				b[3] = (byte)(0xFF & reltc);
	
				if (out2 != null)
				{
					byte[] b2 = new byte[4];
					System.arraycopy(b, 0, b2, 0, b2.length);
					out2.write(b2, 0, b2.length, true);
				}
				else
					out.write(b, 0, 4);
				ret = 4;
			}
	
			// A zero-length message writes only the header.
			if (size > 0)
			{
				int msgLen = headerLen + dataLen;

				int hdrLen = 0;
				int hdrCnt = 0;
				int datCnt = 0;

				// Each pass writes at most sendChunkSize bytes, taking header bytes before data
				// bytes. With headerLen 5, dataLen 300 and a chunk size of 128, the passes carry
				// 5+123, 128 and 49 bytes.
				do
				{
					// Every piece after the first gets only a continuation header: the id with
					// marker 0xC0 in the 1-byte or 2/3-byte form, carrying no timestamp or size.
					if (hdrCnt + datCnt > 0)
					{
						if (id >= 64)
						{
							int chunkIdInfo = id - 64;
							int cidLen = chunkIdInfo > 255 ? 3 : 2;
							
							b[0] = (byte)(0xC0 + (cidLen - 2));
							b[1] = (byte)(0xFF & chunkIdInfo);
							if (cidLen == 3)
								b[2] = (byte)(0xFF & (chunkIdInfo >> 8));
							
							if (out2 != null)
							{
								byte[] b2 = new byte[cidLen];
								System.arraycopy(b, 0, b2, 0, b2.length);
								out2.write(b2, 0, b2.length, true);
							}
							else
								out.write(b, 0, cidLen);
							ret += cidLen;
						}
						else
						{
							b[0] = (byte)(0xFF & (id | 0xC0));
							
							if (out2 != null)
							{
								byte[] b2 = new byte[1];
								System.arraycopy(b, 0, b2, 0, b2.length);
								out2.write(b2, 0, b2.length, true);
							}
							else
								out.write(b, 0, 1);
							ret += 1;
						}
						
						if (writeChunkFirstTC)
						{
							b[0] = (byte)(0xFF & (reltc >> 24));
							b[1] = (byte)(0xFF & (reltc >> 16));
							b[2] = (byte)(0xFF & (reltc >> 8));
							b[3] = (byte)(0xFF & reltc);
							
							if (out2 != null)
							{
								byte[] b2 = new byte[4];
								System.arraycopy(b, 0, b2, 0, b2.length);
								out2.write(b2, 0, b2.length, true);
							}
							else
								out.write(b, 0, 4);
							ret = 4;
						}
					}
	
					int len = sendChunkSize;
					if (len > (msgLen - (hdrCnt + datCnt)))
						len = msgLen - (hdrCnt + datCnt);
	
					if (len > 0 && hdrCnt < headerLen)
					{
						int len2 = len;
						if (len2 > (headerLen - hdrCnt))
							len2 = headerLen - hdrCnt;
						
						if (out2 != null)
							out2.write(headerBytes, headerOffset + hdrCnt, len2, true);
						else
							out.write(headerBytes, headerOffset + hdrCnt, len2);
						hdrCnt += len2;
						ret += len2;
						len -= len2;
					}
					if (len > 0 && datCnt < dataLen)
					{
						int len2 = len;
						if (len2 > (dataLen - datCnt))
							len2 = dataLen - datCnt;

						if (out2 != null)
							out2.write(dataBytes, dataOffset + datCnt, len2, true);
						else
							out.write(dataBytes, dataOffset + datCnt, len2);
						datCnt += len2;
						ret += len2;
						len -= len2;
					}
				}
				while (hdrCnt + datCnt < msgLen);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 84) + e.toString());
			e.printStackTrace();
		}
		return ret;
	}

}
