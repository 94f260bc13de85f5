/*
 * Feeds a DVR repeater stream to a client by polling a DVR stream manager and writing its items as
 * chunked packets. init records the packetizer and repeater names and whether the repeater
 * packetizer exists. On the first play call the repeater streams are locked, and close unlocks
 * them. Each later play call fetches either the initial items, when the packetizer instance is
 * new, or the items after lastSequence, then serializes them and passes each one to packetOutput.
 * packetOutput writes a chunk header and splits the payload at the client's send chunk size,
 * tracking header state in the channel's AMFObj between calls.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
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

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> LOG_CLASS = DvrLiveRepeaterPlayer.class;
	private IMediaStream stream = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	/**
	 * Next sequence to ask the manager for. -1 until items have been sent, and reset to -1
	 * whenever the packetizer instance changes.
	 */
	private long lastSequence = -1;
	/**
	 * Header scratch space that is reused across calls. checkWorkBuffer grows it to the send chunk
	 * size.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer seen on the previous poll. A different id means a new instance, so play
	 * starts again with the initial items.
	 */
	private int lastPacketizerId = -1;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasRepeaterPacketizer = false;
	private IApplicationInstance appInstance = null; 
	/**
	 * True until the first play call has tried to lock the repeater streams.
	 */
	private boolean needsInitialLock = true;
	/**
	 * True means the next "no packetizer" or "unplayable store" problem may still be logged. play
	 * clears it after logging and sets it again once items can flow, so each outage is logged
	 * once.
	 */
	private boolean warnedNoPacketizer = true;
	/**
	 * Same once-per-outage rule as warnedNoPacketizer, for encrypted storage with no shared
	 * secret.
	 */
	private boolean warnedEncryption = true;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		this.stream = stream;
		this.liveStreamPacketizer = this.stream.getLiveStreamPacketizer();
		this.liveStreamRepeater = this.stream.getLiveStreamRepeater();
		this.appInstance = streams.getAppInstance();
		// Decides once, at init, whether play will lock repeater streams.
		hasRepeaterPacketizer = appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater);
	}

	@Override
	public void close()
	{
		// Releases the locks taken in play before the base player shuts down.
		streamLock.unlockRepeaterStreams(this.appInstance);
		super.close();
	}

	/**
	 * Grows the buffer only. A larger buffer stays allocated when the chunk size later drops.
	 */
	protected void checkWorkBuffer(int bufLen)
	{
		boolean create = false;

		if (workBuffer == null)
			create = true;
		else if (workBuffer.length < bufLen)
			create = true;

		if (create)
			workBuffer = new byte[bufLen];
	}

	public int play(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		return 0;
	}
	

	public int play(OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		int bytesSent = 0;

		if (needsInitialLock)
		{
			if (hasRepeaterPacketizer) {
				String streamName = stream.getName();
				// Maps the stream name to its media caster name, which is used as the lock key.
				String cupertinoName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String streamToken = FileChunk.substring(5,"");
				streamLock.lockRepeaterStreams(cupertinoName, appInstance, liveStreamPacketizer, liveStreamRepeater, streamToken);
			}
			needsInitialLock = false;
		}

		// Reads the chunk size on every call, so a change in the client's chunk size applies to
		// the next packets.
		this.sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
		this.checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = stream.getName();
			
			// Looks up the packetizer on each poll, so a restarted packetizer is picked up. Only a
			// DvrStreamManagerBase result produces output.
			ILiveStreamPacketizer liveStreamPacketizerRef = stream.getStreams().getLiveStreamPacketizer(streamName, liveStreamPacketizer, true);

			if (liveStreamPacketizerRef == null)
			{
				if (warnedNoPacketizer)
				{
					String contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.substring(4,""), Base64.endsWith("",6), contextStr, liveStreamPacketizer));
					warnedNoPacketizer = false;
				}
			}
			else if (liveStreamPacketizerRef instanceof DvrStreamManagerBase)
			{
				IDvrStreamManager manager = (IDvrStreamManager)liveStreamPacketizerRef;
				
				IDvrStreamStore chunkStorage = manager.getDefaultStreamingStore();

				// A missing or unplayable store sends nothing this poll, and play tries again on
				// the next call.
				if (chunkStorage == null || !chunkStorage.canPlay())
				{
					if (warnedNoPacketizer)
					{
						String contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.endsWith("",1083), Base64.endsWith("",64), contextStr, chunkStorage));
						warnedNoPacketizer  = false;
					}
				}
				else
				{	
					String sharedSecretStr = manager.getEncryptionRepeaterSharedSecret();
					
					// Encrypted storage can only be repeated with a shared secret. Without one,
					// nothing is sent.
					if (StringUtils.isEmpty(sharedSecretStr) && chunkStorage.hasEncryption())
					{
						if (warnedEncryption)
						{
							String contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
							WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(FileChunk.substring(1519,""), FileChunk.substring(209,""), contextStr, FileChunk.substring(1475,"")));
							warnedEncryption  = false;
						}
					} 
					else
					{
						//reset warning flags
						warnedNoPacketizer = true;
						warnedEncryption = true;
	
						List<DvrRepeaterHolder> items = new ArrayList<DvrRepeaterHolder>();
						
						int thisPacketizerId = liveStreamPacketizerRef.getLiveStreamPacketizerId();
						if (this.lastPacketizerId != thisPacketizerId)
						{
							lastSequence = -1;
							// The first message uses one string when a previous packetizer id
							// greater than 0 existed, and a different string on the first
							// connection.
							items.add(DvrRepeaterHolder.createRepeaterMessage(lastPacketizerId > 0 ? Base64.endsWith("", 5) : Base64.endsWith("", 6)));
							manager.getInitialRepeaterItems(items);
						}
						else
							manager.getRepeaterItemsDvr(items, lastSequence);
						
						this.lastPacketizerId = thisPacketizerId;
						
						int itemCount = items.size();
						
						if (itemCount > 0)
						{
							bytesSent += sendRepeaterItems(items, sharedSecretStr, outputStream, audioObj, videoObj, dataObj, counters);
							
							// Moves past the last item sent. For example, if the last item's
							// sequence is 41, the next poll asks for items from 42.
							lastSequence = items.get(itemCount-1).getSequence() + 1;
						}
						
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.endsWith("", 1881)+e.toString());
			e.printStackTrace();
		}

		return bytesSent;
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
	 * Serializes each item with the shared secret, skips items that serialize to null, and writes
	 * the rest on the video channel's AMFObj. An exception stops the remaining items and is
	 * logged.
	 */
	private final int sendRepeaterItems(List<DvrRepeaterHolder> items, String sharedSecretStr, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		int bytesSent = 0;
		
		try {
			for(DvrRepeaterHolder item : items)
			{
				DvrRepeaterHolderSerialized itemOut = item.serialize(sharedSecretStr);
				
				if (itemOut == null)
					continue;
				
				packetOutput(
					outputStream,
					itemOut.getHeader(),
					itemOut.getHoffset(),
					itemOut.getHlen(),
					itemOut.getData(),
					itemOut.getDoffset(),
					itemOut.getDlen(),
					itemOut.getTimecode(),
					itemOut.getType(),
					videoObj,
					workBuffer,
					sendChunkSize);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.substring(-24,"")+e.toString());
		}
		
		return bytesSent;
	}
	
	/**
	 * Writes one message as an RTMP-style chunk stream. Buffer bytes 0 to 11 hold, in order: the
	 * basic header, a 3-byte timestamp, a 3-byte size, 1 type byte and a 4-byte little-endian
	 * source id. Fields are added in that order, so each header size is a prefix of the buffer: 1
	 * byte, 4 with the timestamp, 8 adding size and type, and 12 with everything. The return value
	 * counts header, extended timestamp and payload bytes.
	 */
	public int packetOutput(OutputStream outputStream, byte[] packaqueInputHeader, int packaqueInputHeaderOffset, int packaqueInputHeaderLength, byte[] packaqueInputData, int packaqueInputDataOffset, int packaqueInputDataLength, long timecode, int type, AMFObj amfObj, byte[] workBuffer, int sendChunkSizeLocal) 
	{
		int bytesSentTotal = 0;

		try
		{
			int channel = amfObj.getId();
			int src = 1;
			int size = packaqueInputHeaderLength + packaqueInputDataLength;
			boolean deltaEncoding = false;
			IFasterByteArrayWriteReference outputStreamX = null;
			if (outputStream instanceof IFasterByteArrayWriteReference)
				outputStreamX = (IFasterByteArrayWriteReference)outputStream;
			
			// A full header with an absolute timestamp is sent for a new channel or when time goes
			// backwards. Otherwise the timestamp is a delta: with a stored value of 1000 and an
			// incoming 1040, Xtimecode is 40.
			if (amfObj.isNew() )
				deltaEncoding = true;
			
			if (!deltaEncoding && timecode < amfObj.getAbsTimecode())
				deltaEncoding = true;
			
			long Xtimecode = 0;	
			if (deltaEncoding)
				Xtimecode = timecode;
			else
				Xtimecode = timecode - amfObj.getAbsTimecode();
			
			amfObj.setAbsTimecodeLong(timecode);
			
			// set once any header field has to be sent in full
			boolean headerChanged = deltaEncoding;

			amfObj.setNew(false);
			
			int firstHeaderSize = 1;
		    workBuffer[0] = (byte)(0xFF & channel);
			    
			    
			if( headerChanged || amfObj.getSrc() != src) 
			{
				workBuffer[8] = (byte)(0xFF & src);
				workBuffer[9] = (byte)(0xFF & (src >> 8));
				workBuffer[10] = (byte)(0xFF & (src >> 16));
				workBuffer[11] = (byte)(0xFF & (src >> 24));
				amfObj.setSrc(src);
				firstHeaderSize += 4;
				headerChanged = true;
			}
			
			if( headerChanged || amfObj.getSize() != size) 
			{
				workBuffer[4] = (byte)(0xFF & (size >> 16));
				workBuffer[5] = (byte)(0xFF & (size >> 8));
				workBuffer[6] = (byte)(0xFF & size);
				workBuffer[7] = (byte) type;
				amfObj.setSize(size);
				amfObj.setType(type);
				firstHeaderSize += 4;
				headerChanged = true;
			}
			
			boolean largeTimecode = false;
			// The timestamp is also resent after an absolute one, even if the value repeats.
			if( headerChanged || amfObj.getTimecode() != Xtimecode || amfObj.isLastSentAbsTimecode())
			{
				long xTimecode = 0xFFFFFF & Xtimecode;
				// The 3-byte field caps at 0xFFFFFF. The full value then follows as a 4-byte
				// extended timestamp, after the header and after every continuation header.
				if (Xtimecode >= 0xFFFFFF)
				{
					xTimecode = 0xFFFFFF;
					largeTimecode = true;
				}

				workBuffer[1] = (byte)(0xFF & (xTimecode >> 16));
				workBuffer[2] = (byte)(0xFF & (xTimecode >> 8));
				workBuffer[3] = (byte)(0xFF & xTimecode);
				
				if (deltaEncoding)
					amfObj.setTimecode(0);
				else
					amfObj.setTimecode(Xtimecode);
				firstHeaderSize += 3;
				headerChanged = true;
			}
			amfObj.setLastSentAbsTimecode(deltaEncoding);

			 // Channels of 64 or more use a 2-byte basic header, or 3 bytes when channel-64
			 // exceeds 255. The low bits of the first byte are headerLength-2. For example,
			 // channel 70 gives {format bits, 6}. The rest of the header is then copied from
			 // buffer index 1.
			 if (channel>=64){
		        int headerLength = channel-64;
		        if (headerLength>255){
		        	headerLength = 3;
		        }
		        else{
		        	headerLength = 2;
		        }
		        byte[] channelArray = new byte[headerLength];

		        switch (firstHeaderSize){
		            case 1:
		            	channelArray[0] = (byte) (0xc0 + (headerLength-2));
		                break; 
		            case 4:
		            	channelArray[0] = (byte) (0x80 + (headerLength-2));
		                break; 
		            case 8:
		            	channelArray[0] = (byte) (0x40 + (headerLength-2));
		                break; 
		            case 12:
		            	channelArray[0] = (byte) (0x00 + (headerLength-2));
		                break; 
		            default:
		                break;
		        }
		        channelArray[1] = (byte)(0xFF & (channel - 64));
		        if (headerLength==3) 
		        	channelArray[2] = (byte)(0xFF & ((channel - 64)>>8));
		        if (outputStreamX != null) {
		        	outputStreamX.write(channelArray, 0, channelArray.length, true);
		        	byte[] workBuffer2 = new byte[firstHeaderSize-1];
		        	System.arraycopy(workBuffer, 1, workBuffer2, 0, workBuffer2.length);
		        	outputStreamX.write(workBuffer2, 0, workBuffer2.length, true);
		        }
		        else {
		        	outputStream.write(channelArray, 0, channelArray.length);
		        	outputStream.write(workBuffer, 1, firstHeaderSize-1);
		        }
		        bytesSentTotal += (firstHeaderSize + channelArray.length - 1);
			 } else {
				// The top two bits choose the header format: 0xC0 for 1 byte, 0x80 for 4, 0x40 for
				// 8, and none for 12.
				switch (firstHeaderSize)
				{
				case 1:
					workBuffer[0] |= (byte) 0xC0;
					break;
				case 4:
					workBuffer[0] |= (byte) 0x80;
					break;
				case 8:
					workBuffer[0] |= (byte) 0x40;
					break;
				}
				if (outputStreamX != null) {
					// The fast write path is given its own copy each time, while workBuffer is
					// rewritten by later headers in this call.
					byte[] workBuffer2 = new byte[firstHeaderSize];
					System.arraycopy(workBuffer, 0, workBuffer2, 0, workBuffer2.length);
					outputStreamX.write(workBuffer2, 0, workBuffer2.length, true);
				}
				else
					outputStream.write(workBuffer, 0, firstHeaderSize);
				
				bytesSentTotal += firstHeaderSize;
			 }

			// extended timestamp
			if (largeTimecode)
			{
				workBuffer[0] = (byte)(0xFF & (Xtimecode >> 24));
				workBuffer[1] = (byte)(0xFF & (Xtimecode >> 16));
				workBuffer[2] = (byte)(0xFF & (Xtimecode >> 8));
				workBuffer[3] = (byte)(0xFF & Xtimecode);
				if (outputStreamX != null) {
					byte[] workBuffer2 = new byte[4];
					System.arraycopy(workBuffer, 0, workBuffer2, 0, workBuffer2.length);
					outputStreamX.write(workBuffer2, 0, workBuffer2.length, true);
				}
				else
					outputStream.write(workBuffer, 0, 4);
				
				bytesSentTotal += 4;
			}
			if (size > 0)
			{
				int offset = 0;
				int iSent = 0;
				do 
				{
					// continuation chunk header
					if (iSent + offset > 0)
					{
						if (channel < 64)
						{
							workBuffer[0] = (byte)(0xFF & channel);
							workBuffer[0] |= (byte) 0xC0;
							if (outputStreamX != null) {
								byte[] workBuffer2 = new byte[1];
								System.arraycopy(workBuffer, 0, workBuffer2, 0, workBuffer2.length);
								outputStreamX.write(workBuffer2, 0, workBuffer2.length, true);
							} else
								outputStream.write(workBuffer, 0, 1);
							
							bytesSentTotal ++;
						}
				        else {
				        	
					        int headerLength = channel-64;
					        if (headerLength>255){
					        	headerLength = 3;
					        }
					        else{
					        	headerLength = 2;
					        }
					        workBuffer[0] = (byte) (0xc0 + (headerLength-2));
					            
					        workBuffer[1] = (byte)(0xFF & (channel - 64));
					        if (headerLength==3) 
					        	workBuffer[2] = (byte)(0xFF & ((channel - 64)>>8));
					        
					        if (outputStreamX != null) {
					        	byte[] workBuffer2 = new byte[headerLength];
					        	System.arraycopy(workBuffer, 0, workBuffer2, 0, workBuffer2.length);
					        	outputStreamX.write(workBuffer2, 0, workBuffer2.length, true);
					        } else
					        	outputStream.write(workBuffer, 0, headerLength);
					        
					        bytesSentTotal += headerLength;
				        }
						
						if (largeTimecode)
						{
							workBuffer[0] = (byte)(0xFF & (Xtimecode >> 24));
							workBuffer[1] = (byte)(0xFF & (Xtimecode >> 16));
							workBuffer[2] = (byte)(0xFF & (Xtimecode >> 8));
							workBuffer[3] = (byte)(0xFF & Xtimecode);
							if (outputStreamX != null) {
								byte[] workBuffer2 = new byte[4];
								System.arraycopy(workBuffer, 0, workBuffer2, 0, workBuffer2.length);
								outputStreamX.write(workBuffer2, 0, workBuffer2.length, true);
							} else {
								outputStream.write(workBuffer, 0, 4);
							}
							bytesSentTotal += 4;
						}
					}
					

					// Each chunk carries at most sendChunkSizeLocal bytes, taking header bytes
					// first and then data. With a 5-byte header, 300 data bytes and a chunk size
					// of 128, the chunks carry 5+123, then 128, then 49 bytes.
					int payloadsize3 = sendChunkSizeLocal;
					if (payloadsize3 > (packaqueInputHeaderLength+packaqueInputDataLength) - (iSent+offset))
						payloadsize3 = (packaqueInputHeaderLength+packaqueInputDataLength) - (iSent+offset);
					if (payloadsize3 > 0 && iSent<packaqueInputHeaderLength) {
						int copysize3 = payloadsize3;
						if (copysize3 > packaqueInputHeaderLength - iSent)
							copysize3 = packaqueInputHeaderLength - iSent;
						if (outputStreamX != null) {
							outputStreamX.write(packaqueInputHeader,packaqueInputHeaderOffset+iSent, copysize3, true);
						} else
							outputStream.write(packaqueInputHeader,packaqueInputHeaderOffset+iSent, copysize3);
						payloadsize3 -= copysize3;
						bytesSentTotal += copysize3;
						iSent += copysize3;
					}
					
					if (payloadsize3 > 0 && offset<packaqueInputDataLength) {
						int copysize3 = payloadsize3;
						if (copysize3 > packaqueInputDataLength - offset)
							copysize3 = packaqueInputDataLength - offset;
						if (outputStreamX != null) {
							outputStreamX.write(packaqueInputData,packaqueInputDataOffset+offset, copysize3, true);
						} else 
							outputStream.write(packaqueInputData,packaqueInputDataOffset+offset, copysize3);
						payloadsize3 -= copysize3;
						offset += copysize3;
						bytesSentTotal += copysize3;
					}
				} while ((iSent + offset) < (packaqueInputHeaderLength+packaqueInputDataLength));
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.substring(125,"")+e.toString());
			e.printStackTrace();
		}
		
		return bytesSentTotal;
    }
	
	/**
	 * Builds application name, instance name and stream name, with a fixed string when there is no
	 * application instance.
	 */
	public String getContextStr()
	{
		String contextStr = "";
		
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+"";
		else
			contextStr = FileChunk.substring(41,"");
		
		if (stream != null)
			contextStr+=stream.getName();
		
		return contextStr;
	}
}
