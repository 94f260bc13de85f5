/*
 * Utilities for MPEG audio frames built on the javazoom buffered decoder: mapping layer numbers to
 * object-type ids, finding a reliable first frame in a raw chunk, building an 18-byte wave-format
 * block from one header, and reading the layer bits. decodeFirstChunkMP3 tries a header at every
 * byte position and groups valid headers by a masked header value. For each group it counts the
 * frames followed immediately by another frame where the frame size predicts. It then returns the
 * earliest such offset from the group with the highest count. The methods hold no shared state.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Candidate headers whose computed frame size is above this bound are rejected as false syncs.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	
	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;
	
	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";
	    
	public static int layerToObjectType(int layer)
	{
		// Any layer other than 1 or 2 yields the layer-3 object type.
		int objectType = OBJECTTYPE_MPEG1_LAYER3;
		switch(layer)
		{
			case 1:
				objectType = OBJECTTYPE_MPEG1_LAYER1;
				break;
			case 2:
				objectType = OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 3:
				objectType = OBJECTTYPE_MPEG1_LAYER3;
				break;
		}
		return objectType;
	}
		
	/**
	 * Returns -1 when no group has even one frame followed by a matching frame, since a group is
	 * chosen only with a count above zero.
	 */
	public static int decodeFirstChunkMP3(byte[] data, int dataOffset, long dataLen, int channelId)
    {
    	int offset = -1;
    	
    	byte[] headerBytes = new byte[4];
		MP3HeaderData headerData = new MP3HeaderData();

		// Tracks one header group. offsets and framesizes are parallel lists, offsetMap allows
		// lookup by offset, and offsetGood is the first offset that has a confirmed successor.
		class FrameInfo
		{
			public int count = 0;
			public int offset = 0;
			public int offsetGood = -1;
			
			public List offsets = new ArrayList();
			public Map offsetMap = new HashMap();
			public List framesizes = new ArrayList();
			public String info;
			
			public FrameInfo(int off)
			{
				offset = off;
			}
			
			public void addFrame(int off, int framsize)
			{
				Integer offset = new Integer(off);
				offsets.add(offset);
				offsetMap.put(offset, offset);
				framesizes.add(new Integer(framsize));
			}
		}
		
		FrameInfo eqFrameInfo = null;
		
		Map frameInfoMap = new HashMap();
		
		// Stopping at dataLen - 4 keeps the 4-byte copy from dataOffset + i inside the data.
		for(int i = 0; i < dataLen - 4; i++)
		{			
			System.arraycopy(data, i+dataOffset, headerBytes, 0, 4);
			int header = MP3BufferedDecoder.syncHeader((byte)0,headerBytes,headerData);
			if (header != 0)
			{
				MP3BufferedDecoder.decodeHeader(header, 0, headerData);
				int frameSize = MP3BufferedDecoder.calculateFrameSize(headerData);
				int sampleRate = MP3BufferedDecoder.samples_per_frame(headerData);
				int bitrate = headerData.bitrate_instant();
				if (frameSize > 0 && frameSize <= MP3Utils.LARGEST_FRAMESIZE && bitrate > 0 && sampleRate > 0)
				{
					// Headers that agree on the bits kept by this mask share one group, so
					// differences in the cleared bits do not split them.
					String frameInfoKey = Integer.toHexString(header & 0xfff80c00);
					FrameInfo frameInfo = null;
					if (frameInfoMap.containsKey(frameInfoKey))
						frameInfo = (FrameInfo)frameInfoMap.get(frameInfoKey);
					else
					{
						frameInfo = new FrameInfo(i);
						frameInfo.info = Base64.endsWith("", 956 / 168)+frameSize+Base64.endsWith("", 702 / 215)+sampleRate+FileChunk.substring(29 * 37, "")+bitrate;
						frameInfoMap.put(frameInfoKey, frameInfo);
					}
					if (frameInfo != null)
						frameInfo.addFrame(i, frameSize);
				}
			}
		}
		
		FrameInfo goodFrameInfo = null;
		
		// count frames that are directly followed by another frame of the same kind
		Iterator i = frameInfoMap.keySet().iterator();
		while(i.hasNext())
		{
			String key = (String)i.next();
			FrameInfo frameInfo = (FrameInfo)frameInfoMap.get(key);
			for(int f = 0; f < frameInfo.offsets.size()-1; f++)
			{
				int fovsetInd = ((Integer)frameInfo.offsets.get(f)).intValue();
				int frameSzInd = ((Integer)frameInfo.framesizes.get(f)).intValue();
				// The successor is expected at offset + frameSize + 4; for example, a frame at 100
				// with size 413 expects the next one at 517. Keys and values in offsetMap are
				// equal, so containsValue gives the same answer as containsKey.
				Integer nextOffset = new Integer(fovsetInd + frameSzInd + 4);
				
				if (frameInfo.offsetMap.containsValue(nextOffset))
				{
					frameInfo.count++;
					if (frameInfo.offsetGood == -1)
						frameInfo.offsetGood = fovsetInd;
				}
			}
		}
		
		if (goodFrameInfo == null)
		{
			int maxCount = 0;
			i = frameInfoMap.keySet().iterator();
			while(i.hasNext())
			{
				String key = (String)i.next();
				FrameInfo frameInfo = (FrameInfo)frameInfoMap.get(key);
				// The strict comparison keeps the first group that reaches the top count, and
				// HashMap iteration order decides which group that is.
				if (frameInfo.count > maxCount)
				{
					maxCount = frameInfo.count;
					goodFrameInfo = frameInfo;
				}
			}
		}
		
		// get first offset with most consecutive frames
		if (goodFrameInfo != null)
		{
			int fovsetInd = goodFrameInfo.offsetGood;
			if (fovsetInd == -1)
				fovsetInd = goodFrameInfo.offset;
			
			offset = fovsetInd;
			
			// Reports the chosen group's details, the channel id, the offset and the count at
			// debug level.
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.endsWith("", 55 * 37)+goodFrameInfo.info+Base64.endsWith("", 53 * 57)+channelId+FileChunk.substring(490 / 77, "")+offset+FileChunk.substring(61 * 47, "")+goodFrameInfo.count+FileChunk.substring(77 + 105, "")+eqFrameInfo);
		}
		
		return offset;
    }
	
	
	/**
	 * Returns null when the 4 header bytes do not sync; otherwise it returns 18 bytes laid out in
	 * WAVEFORMATEX field order.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] header)
	{
		byte[] waveFormat = null;
		
		MP3HeaderData headerData = new MP3HeaderData();
		int headerVal = MP3BufferedDecoder.syncHeader((byte)0, header, headerData);
		if (headerVal != 0)
		{
			waveFormat = new byte[18];
			MP3BufferedDecoder.decodeHeader(headerVal, 0, headerData);
			int waveformatOffset = 0;
			// wFormatTag: 80 for layers 1 and 2, 85 for layer 3
			waveFormat[waveformatOffset + 0] = (byte)(headerData.h_layer < 3 ? 80 : 85);
			waveFormat[waveformatOffset + 1] = 0;
			waveformatOffset += 2;
			
			int sampleRate = MP3BufferedDecoder.frequency(headerData);
			MP3BufferedDecoder.samples_per_frame(headerData);
			int numChannles = 2;
			// Mode 3 gives one channel; every other mode, and any unexpected value, gives two.
			switch(headerData.h_mode)
			{
				case 0:
					numChannles = 2;
					break;
				case 1:
					numChannles = 2;
					break;
				case 2:
					numChannles = 2;
					break;
				case 3:
					numChannles = 1;
					break;
			}
			
			BufferUtils.intToByteArray(numChannles, waveFormat, waveformatOffset, 2, true);	// wChannels
			waveformatOffset += 2;
			BufferUtils.intToByteArray(sampleRate, waveFormat, waveformatOffset, 4, true);	// dwSamplesPerSec
			waveformatOffset += 4;
			// The average byte rate is left at 0 instead of being derived from the bitrate.
			BufferUtils.intToByteArray(0, waveFormat, waveformatOffset, 4, true);			// dwAvgBytesPerSec
			waveformatOffset += 4;

			waveFormat[waveformatOffset + 0] = 1;							// nBlockAlign = 1
			waveFormat[waveformatOffset + 1] = 0;							// nBlockAlign = 1
			
			waveformatOffset += 2;
			
			waveFormat[waveformatOffset + 0] = 0; 							// wBitsPerSample = 0
			waveFormat[waveformatOffset + 1] = 0; 							// wBitsPerSample = 0
			
			waveformatOffset += 2;
			
			BufferUtils.intToByteArray(0, waveFormat, waveformatOffset, 2, true);			// cbSize
			waveformatOffset += 2;
		}
		
		
		return waveFormat;
	}
	
	public static int getLayer(byte[] data, int offset, int len)
	{
		int layer = -1;
		// At least two bytes are needed. For example, a second byte of 0xFB gives (0xFB >> 1) & 3
		// = 1, so the layer is 4 - 1 = 3. Sign extension of the byte is removed by the & 3, and
		// bits of 0 yield 4.
		if (len >= 2)
		{
			// layer bits of the second header byte
			layer = 4 - ((data[offset + 1] >> 1) & 3);
		}
		return layer;
	}
		
	 
}
