/*
 * Turns a client's received bytes into complete messages. Each chunk starts with a basic header
 * byte whose top two bits choose a 12-, 8-, 4- or 1-byte header, and its body is gathered on a
 * per-channel object until the declared size is reached. Bytes kept from the previous call are
 * joined to the new data first, and any incomplete tail is stored on the client for the next call.
 * Finished media messages go to their stream, chunk-size and control messages change client state,
 * and function messages become RequestFunction entries in runQueue.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{	
	/**
	 * Window used with 12-byte headers to detect that the 24-bit timecode wrapped: the low 24 bits
	 * of the stored absolute timecode must be at most 250 and the new timecode must be above
	 * 0xFFFFFF-250.
	 */
	public static final long TIMEROLLOVERSLOP = 250;

	/**
	 * A region to parse: myData from index up to myDataLen, which is an end offset rather than a
	 * length when myData is the shared receive array.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}

	/**
	 * Logs, closes the session while swallowing any close failure, then removes the client from
	 * vhost by id; with a null argument it only logs.
	 */
	private static void disconnectClient(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith("", 52));
		if (vhost == null || client == null)
			return;
		
		IoSession session = client.getIoSession();
		if (session != null)
		{
			try
			{
				session.close();
			}
			catch(Exception e)
			{}
		}
		vhost.removeClient(client.getClientId());
	}

	/**
	 * index and inByte give the start and count of new bytes in buf's backing array; runQueue
	 * collects RequestFunction objects; buf is released before returning.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer buf, int index, int inByte, List runQueue)
	{
		boolean disconnect = false;
		try
		{
			// The stored tail and its missing-byte count are read and cleared first, so a tail
			// saved at the end of this call replaces them.
			byte[] lb = client.getLeftOverData();
			int lnb = client.getLeftOverMissing();
			client.clearLeftOverData();

			ContentChunk cc[] = null;
			buf.position(0);
			int baseindex = index;
			byte[] array = buf.array();
			if (lb != null)
			{
				// When the missing count fits in the new data, only that many bytes are appended
				// to the tail, and the rest is parsed in place. Example: 10 tail bytes, 6 missing,
				// 20 new bytes at offset 100 give cc[0] of 16 copied bytes and cc[1] covering
				// offsets 106 up to 120.
				if (lnb > 0 && lnb <= inByte)
				{
					cc = new ContentChunk[lnb < inByte ? 2 : 1];
					cc[0] = new ContentChunk();
					cc[0].myDataLen = lb.length+lnb;
					cc[0].myData = new byte[cc[0].myDataLen];
					if(cc.length > 1)
					{
						System.arraycopy(lb, 0, cc[0].myData, 0, lb.length);
						System.arraycopy(array, baseindex, cc[0].myData, lb.length, lnb);

						cc[1] = new ContentChunk();
						cc[1].myDataLen = baseindex+inByte;
						cc[1].myData = array;
						cc[1].index = baseindex+lnb;
					}
					else
					{
						System.arraycopy(lb, 0, cc[0].myData, 0, lb.length);
						System.arraycopy(array, baseindex, cc[0].myData, lb.length, lnb);
					}
				}
				else
				{
					// Missing count unknown or larger than the new data: the tail and every new
					// byte go into one copy parsed from 0.
					cc = new ContentChunk[1];
					cc[0] = new ContentChunk();
					cc[0].myDataLen = lb.length+inByte;
					cc[0].myData = new byte[cc[0].myDataLen];
					System.arraycopy(lb, 0, cc[0].myData, 0, lb.length);
					System.arraycopy(array, baseindex, cc[0].myData, lb.length, inByte);
				}
			}
			else
			{
				cc = new ContentChunk[1];
				cc[0] = new ContentChunk();
				cc[0].myDataLen = baseindex+inByte;
				cc[0].myData = array;
				cc[0].index = baseindex;
			}

			// Partial functions from earlier calls are copied into a local map by channel number
			// and queued again; the client's map is cleared and refilled at the end.
			Map<Integer, RequestFunction> localPartialFunctions = new HashMap<Integer, RequestFunction>();
			Map<Integer, RequestFunction> partialFunctions = client.getPartialFunctions();
			for (Integer lindex : partialFunctions.keySet())
			{
				localPartialFunctions.put(lindex, partialFunctions.get(lindex));
				runQueue.add(partialFunctions.get(lindex));
			}
			client.clearPartialFunctions();

			List<AMFObj> reqAMFObjsLocal = client.getReqAMFObjs();

			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();
			// Can change partway through this call when a chunk-size message arrives, which
			// affects the chunks after it in the same buffer.
			int maxChunkSize = client.getReceiveChunkSize();

			IMediaStream stream	= null;
			int lastStreamID = -1;
			AMFObj amfobj = null;
			int lastamfobjno = -1;
			
			int lastheadertype = -1;
			int ncnt = 0;
			for (int ci = 0; ci < cc.length; ci++)
			{
				index = cc[ci].index;
				array = cc[ci].myData;
				byte[] homeBufferArray = array;
				inByte = cc[ci].myDataLen;
				// Body bytes still needed when the buffer ends inside a chunk body; stays 0 when
				// parsing stops inside a header.
				int LeftOverBodyOrMin = 0;
			
				do 
				{
					int start = index;

					// Read header type
					int number = 1;
					// Header length from the top two bits: 0 gives 12, 1 gives 8, 2 gives 4, 3
					// gives 1. Example: 0x43 has type 1, so 8 bytes.
					int headertype = (int) ((array[index] & 0xc0) >> 6) & 0x03;
					switch(headertype){
						case 0x0:
							number = 12;
							break;
						case 0x1:
							number = 8;
							break;
						case 0x2:
							number = 4;
							break;
						case 0x3:
							number = 1;
							break;
						default:
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.endsWith("", 3363);
							String logs = "";
							if (start >= 0)
							{
								int dumplen = 128;
								if (dumplen > inByte-start)
									dumplen = inByte-start;
								if (dumplen > 0)
									logs = BufferUtils.encodeHexString(array, start, dumplen);
							}									
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.substring(58, "")+client.getClientId()+"" +
									flashVer+FileChunk.substring(4, "")+
									(array[index] & 0xc0)+FileChunk.substring(147, "")+
									logs);
							if(!disconnect)
								disconnect = true;
							disconnectClient(vhost, client);
							break;
					}
					int number2=0;
					// The low six bits are the channel number; 0 or 1 means one or two more bytes
					// follow, offset by 64. Example: 0x00 followed by 5 gives 64+5 = 69, and index
					// is left on the last extension byte.
					int amfobjno = array[index] & 0x03f;
					if (amfobjno <= 1) 
					{
						index++;
						number2+=amfobjno+1;
						// Extension bytes not all present: index is rewound to start so the whole
						// chunk is saved as the tail.
						if (index+number2 > inByte) 
						{
							index = start;
							break;
						}
						amfobjno = 64+BufferUtils.byteArrayToInt(array, index, number2, true);
						index+=number2-1;
					}

					if (lastamfobjno != amfobjno)
					{
						// Channel objects live in the client's list, indexed by channel number and
						// padded with nulls, so header fields and partial bodies last across
						// chunks and calls.
						amfobj = (amfobjno < reqAMFObjsLocal.size()) ? reqAMFObjsLocal.get(amfobjno) : null;
						
						if (amfobj == null)
						{
							amfobj = new AMFObj(amfobjno, client.getObjectEncoding());
							while (reqAMFObjsLocal.size() <= amfobjno)
								reqAMFObjsLocal.add(null);
							reqAMFObjsLocal.set(amfobjno, amfobj);
						}
						lastamfobjno = amfobjno;
					}

					if (index+number+number2 > inByte)
					{
						index = start;
						break;
					}
					index++;
					long timecode = -1;
					if (number >= 4)
					{
						// A 24-bit value of 0xFFFFFF marks a 4-byte extended timecode after the
						// header. The flag stays on the channel, so a following 1-byte header also
						// reads those 4 bytes.
						timecode = BufferUtils.byteArrayToInt(array, index, 3, false);
						amfobj.setLongTimecode(timecode == 0xFFFFFF);
						index+=3;
					}
				
					if (number >= 8)
					{
						int size = BufferUtils.byteArrayToInt(array, index, 3, false);
						index+=3;
						amfobj.setSize(size);
						amfobj.setType(array[index] & 0xFF);
						index++;
					}
				
					// Only 12-byte headers carry the 4-byte source id; shorter headers reuse the
					// channel's stored one.
					if (number == 12)
					{
						amfobj.setSrc(BufferUtils.byteArrayToInt(array, index, 4, true));
						index+=4;
					}

					if (amfobj.isLongTimecode())
					{
						if (index + 4 > inByte)
						{
							index = start;
							break;
						}
						timecode = BufferUtils.byteArrayToLong(array, index, 4, false);
						index+=4;
					}
				
					int src	= amfobj.getSrc();
					int type = amfobj.getType();

					int rcs = maxChunkSize;
				
					if (number >= 4)
					{
						// A header of 4 or more bytes starts a new message on this channel,
						// dropping any body gathered so far.
						amfobj.clearByteContainer();
					}

					// Body bytes still expected. A negative value means more was gathered than the
					// declared size; that case is logged with up to 128 bytes in hex and the
					// client is disconnected.
					int exectotransfer = amfobj.getSize()-amfobj.getByteContainerLevel();
					if (exectotransfer < 0)
					{
						String flashVer = client.getFlashVer();
						if (flashVer == null)
							flashVer = FileChunk.substring(1855, "");
						String logs = "";
						if (start >= 0)
						{
							int dumplen = 128;
							if (dumplen > inByte-start)
								dumplen = inByte-start;
							if (dumplen > 0)
								logs = BufferUtils.encodeHexString(array, start, dumplen);
						}
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith("", 6)+client.getClientId()+""+flashVer+FileChunk.substring(41, "")+number+""+amfobj.getByteContainerLevel()+""+logs);
						if(!disconnect)
							disconnect = true;
						disconnectClient(vhost, client);
						exectotransfer = 0;
					}
					// A chunk body is capped at the receive chunk size, or less when the message
					// ends sooner. Example: size 300, chunk size 128, 256 already gathered gives
					// rcs = 44.
					if (rcs > exectotransfer)
						rcs = exectotransfer;

					// The body is not all here: record how much is missing and rewind to start, so
					// the header is parsed again next call. Example: rcs 128 with 50 bytes left
					// gives 78.
					if ((index+rcs) > inByte)
					{
						LeftOverBodyOrMin = rcs-(inByte-index);
						index = start;
						break;
					}
				
					// A 1-byte header has no timecode, so the stored value is reused; 4- and
					// 8-byte headers store theirs as the current delta.
					if (timecode == -1)
						timecode = amfobj.getTimecode();
					else if (number < 12 && !amfobj.isLongTimecode())
						amfobj.setTimecode(timecode);
				
					// Runs only on a message's first chunk: an extended timecode is taken as
					// absolute, a 12-byte header sets it as absolute with wrap handling, and any
					// other header adds the delta.
					if (amfobj.isByteContainerEmpty())
					{
						long tmpTimecode = amfobj.getAbsTimecode();
						String extra = "";
						if (amfobj.isLongTimecode())
						{
							amfobj.setAbsTimecodeLong(timecode);
							extra = Base64.endsWith("", 113);
						}
						else if (number == 12)
						{
							long tmpATH = amfobj.getAbsTimecode();
							long ath = tmpATH & 0xFF000000;
							long atl = tmpATH & 0xFFFFFF;
							// Example: stored absolute 0x01000064 (ath 0x01000000, atl 100) and
							// new timecode 0xFFFFA0 give 0x01000000-0x1000000+0xFFFFA0 = 0xFFFFA0,
							// so the value is placed just before the wrap rather than after it.
							if (ath > 0 && atl <= TIMEROLLOVERSLOP && timecode > 0xFFFFFF-TIMEROLLOVERSLOP)
							{
								long newtimecode = ath-0x1000000+timecode;
								amfobj.setAbsTimecodeLong(newtimecode);
								extra = Base64.endsWith("", 6);
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.endsWith("", 88)+ath+Base64.endsWith("", 6)+atl+FileChunk.substring(7, "")+timecode+Base64.endsWith("", 2)+newtimecode);
							}
							else
							{
								amfobj.setAbsTimecodeShort(timecode);
								if (tmpTimecode == 0)
									amfobj.setTimecode(timecode);
								extra = Base64.endsWith("", 34);
							}
						}
						else
						{
							amfobj.incAbsTimecode(timecode);
							extra = Base64.endsWith("", 6);
						}
					}
				
					List<AMFObjChunk> chunks = null;

					// A client-wide counter stamped on the channel for each chunk, used below to
					// spot channels whose messages have stalled.
					long lcv = client.incAndGetLastReqChunkCounter();
					AMFObjChunk chunkInfo = null;
					
					amfobj.addChunk(array, index, rcs);
					amfobj.incByteContainerLevel(rcs);
					amfobj.setChunkCounter(lcv);
				
					// Once the declared size is reached, the chunks are taken and the channel is
					// reset for its next message; chunkInfo is the first chunk, where control
					// fields start.
					boolean amfBBEmpty = amfobj.isByteContainerFull();
					if (amfBBEmpty)
					{
						chunks = amfobj.getChunks();
						if (chunks.size() > 0)
							chunkInfo = chunks.get(0);
						amfobj.clearByteContainer();
						amfobj.setLongTimecode(false);
					}					

					// Every 100th chunk, pending body bytes are summed; rmb counts only channels
					// above 63 that did not receive this chunk. If rmb exceeds a positive client
					// maximum, the client is disconnected.
					if ((lcv % 100) == 0)
					{
						long pb = 0;
						long rmb = 0;
						long ors = 0;
						for (AMFObj amf : reqAMFObjsLocal)
						{
							if (amf == null)
								continue;
							long bcl = amf.getByteContainerLevel();
							if (bcl <= 0)
								continue;
							pb+=bcl;
							if (amf.getChunkCounter() == lcv)
								continue;
							if (amf.getId() <= 0x3f)
								continue;
							rmb+=bcl;
							long oor = lcv-amf.getChunkCounter();
							if (oor > ors)
								ors = oor;
						}
						long maxpendingREAD = client.getMaximumPendingReadBytes();
						if (maxpendingREAD > 0 && rmb > maxpendingREAD)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.endsWith("", 3);
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith("", -7)+client.getClientId()+""+flashVer+Base64.endsWith("", 5)+type+Base64.endsWith("", -17)+amfobj.getSize()+Base64.endsWith("", 115)+rmb+""+maxpendingREAD);
							disconnectClient(vhost, client);
						}
					}
					if (amfBBEmpty)
					{
						// Media and data messages with a nonzero source go to that stream. The
						// lookup reruns only when the id changes, and a stream owned by another
						// client is skipped.
						if ((type == 0x08 || type == 0x09 || type == 18 || type == 15) && src > 0)
						{
							if (src != lastStreamID)
							{
								stream = streams.getStream(client, src);
							}

							if (stream != null)
							{
								IClient sc = stream.getClient();
								if (sc != null && sc.getClientId() != client.getClientId())
								{
									stream = null;
								}
							}

							if (stream == null)
							{
								lastStreamID = -1;
							}
							else
							{
								lastStreamID = src;
								int size = amfobj.getSize();
								if (type == 0x08) /* Audio */
								{
									stream.setAudioSize(size);
									stream.setAudioTC(amfobj.getAbsTimecode());
									stream.setHeaderSize(number);
									stream.startAudioPacket();
									for (AMFObjChunk chunk : chunks)
										stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
								}
								else if (type == 0x09) /* Video */
								{
									stream.setVideoSize(size);
									stream.setVideoTC(amfobj.getAbsTimecode());
									stream.setHeaderSize(number);
									stream.startVideoPacket();
									for (AMFObjChunk chunk : chunks)
										stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
								}
								else if (type == 18 || type == 15) /* Data */
								{
									stream.setDataType(type);
									stream.setDataSize(size);
									stream.setDataTC(amfobj.getAbsTimecode());
									stream.setHeaderSize(number);
									stream.startDataPacket();
									for (AMFObjChunk chunk : chunks)
										stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
								}
								// Counted bytes add the header plus one byte per full chunk size.
								// Example: size 300, header 12, chunk size 128 gives 300+12+2 =
								// 314.
								int mediaInBytes = size+number+(size/maxChunkSize);
								client.incrementMediaInBytes(mediaInBytes);
								stream.incrementMediaInBytes(mediaInBytes);
							}
						}

						if (type == 0x08 || type == 0x09)  /* Audio or Video */
						{
						; // Do nothing
						}
						else
						if (type == 0x01) /* receive chunk size */
						{
							if (chunkInfo != null)
							{
								// The new size is read from the first four body bytes; a
								// non-positive value is ignored, but the current size is still
								// written back to the client.
								int newChunkSize = BufferUtils.byteArrayToInt(chunkInfo.buffer, chunkInfo.offset);
								if (newChunkSize > 0)
									maxChunkSize = newChunkSize;
							}
							client.setReceiveChunkSize(maxChunkSize);
						}
						else if (type == 0x03)
						{
							int pingr = 0;
							if (chunkInfo != null)
								pingr = BufferUtils.byteArrayToInt(chunkInfo.buffer, chunkInfo.offset);
						} 
						else
						if (type == 0x04) /* control event */
						{
							// The event type is the first two body bytes. Type 3 carries a stream
							// id and buffer length: id 0 sets the client buffer time, and any
							// other id queues a type 0x14 function for that stream with the length
							// as its fourth item. Type 6 queues a response; type 7 passes its
							// value to handlePingResult.
							int scType = 0;
							if (chunkInfo != null)
								scType = BufferUtils.byteArrayToInt(chunkInfo.buffer, chunkInfo.offset, 2);
						
							if (scType == 3) 
							{
								int streamID = 0;
								int bl = 0;
								if (chunkInfo != null)
								{
									streamID =  BufferUtils.byteArrayToInt(chunkInfo.buffer, chunkInfo.offset+2, 4);
									bl =  BufferUtils.byteArrayToInt(chunkInfo.buffer, chunkInfo.offset+6, 4);
								}
								if (streamID == 0)
									client.setBufferTime(bl);
								else
								{
									AMFDataList amfList = new AMFDataList();
									amfList.add(new AMFDataItem(Base64.endsWith("", 3)));
									amfList.add(new AMFDataItem(0.0));
									amfList.add(new AMFDataItem());
									amfList.add(new AMFDataItem((double)bl));
									byte[] amfodata = amfList.serialize();
									RequestFunction rfp = new RequestFunction();
									rfp.setSize(amfodata.length);
									rfp.setSrc(streamID);
									rfp.setType(0x14);
									rfp.setTimecode(amfobj.getAbsTimecode());
									rfp.setWmsNumber(amfobjno);
									rfp.addData(amfodata, 0, amfodata.length);
									runQueue.add((Object)rfp);
								}
							}
							else if (scType == 6)
							{
								int pingId = 0;
								if (chunkInfo != null)
									pingId = BufferUtils.byteArrayToInt(chunkInfo.buffer, chunkInfo.offset+2, 4);
								byte[] amfodata = {};
								ResponseFunction rfp = new ResponseFunction(client);
								rfp.addBytes(amfodata);
								client.getRespFunctions().add(rfp);
							} 
							else if (scType == 7)
							{
								int pingResult = 0;
								if (chunkInfo != null)
									pingResult = BufferUtils.byteArrayToInt(chunkInfo.buffer, chunkInfo.offset+2, 4);
								client.handlePingResult(pingResult, true);
							}
						} 
						else if (type == 0x14 /* 20 */ || type == 0x11 /* 17 */ || type == 18 || type == 15 || type == 0x13 || type == 0x10) /* functions */
						{
							RequestFunction rfp = null;
							Integer lindex = Integer.valueOf(amfobjno);
							rfp = localPartialFunctions.get(lindex);
							// A function message of size 0 or less is logged with its first chunk
							// in hex and the client is disconnected.
							if (amfobj.getSize() <= 0)
							{
								String flashVer = client.getFlashVer();
								if (flashVer == null)
									flashVer = FileChunk.substring(729, "");
								String logs = "";
								int dumplen = 0;
								if (start >= 0 && chunkInfo != null)
								{
									logs = BufferUtils.encodeHexString(chunkInfo.buffer, chunkInfo.offset, chunkInfo.len);
								}
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith("", -32)+client.getClientId()+""+flashVer+FileChunk.substring(15, "")+type+Base64.endsWith("", 1333)+amfobj.getSize()+""+logs);
								if(!disconnect)
									disconnect = true;
								disconnectClient(vhost, client);
							}
						
							boolean reuseRFP = rfp == null;
							if (!reuseRFP)
								reuseRFP = true;
							if (reuseRFP)
							{
								// Each finished function message gets a new RequestFunction,
								// registered under its channel and queued only when its size is
								// positive; the body chunks are then appended.
								rfp = new RequestFunction();
								rfp.setSize(amfobj.getSize());
								rfp.setSrc(amfobj.getSrc());
								rfp.setType(type);
								rfp.setTimecode(amfobj.getAbsTimecode());
								rfp.setWmsNumber(amfobjno);
								rfp.setHeaderSize(number);
							
								localPartialFunctions.put(lindex, rfp);

								if (amfobj.getSize() > 0)
									runQueue.add((Object)rfp);
							}
						
							if (rfp != null)
							{
								for (AMFObjChunk chunk : chunks)
									rfp.addData(chunk.buffer, chunk.offset, chunk.len);
								if (amfBBEmpty)
									localPartialFunctions.remove(lindex);
							}
							else
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith("", 1071));
								if(!disconnect)
									disconnect = true;
							}
						}
				
					}

					// Skip past this body; the loop continues while bytes remain before the end
					// bound.
					index+=rcs;
				
				} while (index < inByte);
				
				// Only an early break leaves bytes unparsed. They are saved from this region's own
				// array with the missing-body count, which decides how the next call splits its
				// input.
				if (index < inByte)
				{
					client.setLeftOverData(homeBufferArray, index, inByte-index, LeftOverBodyOrMin);
				}
			}

			// Queued functions still partial are moved from runQueue to the client's map under
			// their channel number, so the next call queues them first.
			for (Iterator  ci = runQueue.iterator(); ci.hasNext();)
			{
				RequestFunction fc = (RequestFunction)ci.next();
				if (fc.isPartial())
				{
					client.addPartialFunction(new Integer(fc.getWmsNumber()), fc);
					ci.remove();						
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged and printed, not rethrown; the finally block releases buf on
			// every path.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith("", 5)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			buf.release();
		}
	}
	
}
