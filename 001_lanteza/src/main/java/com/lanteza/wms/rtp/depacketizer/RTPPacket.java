/*
 * Holds one media access unit reassembled from RTP as an ordered list of buffer fragments, and
 * writes it into an IMediaStream as a tag with a short header followed by the payload. The
 * fragments list and the running size field must stay in step: addFragment and clearFragments
 * update both, and the H.264 rewriting code rebuilds both together. write is the main path. It
 * loads per-stream properties once, and for H.264 video it walks the 4-byte length-prefixed NAL
 * units to choose the frame type, collect SPS/PPS and optionally filter units. It then updates the
 * track's codec config and emits the header and every fragment's bytes. getH264CodecConfigInfo and
 * decodeAud reuse the same NAL parsing to pull out configuration without writing anything.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RTPPacket
{
	/**
	 * Result of decodeAud: whether any NAL unit found after an access unit delimiter marks a key
	 * frame, plus any SPS/PPS found there. It defaults to not key and a null config.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}
	   
	/**
	 * Each fragment names a region of some buffer by offset and length, so several fragments may
	 * share one array; size is expected to equal the sum of their lengths.
	 */
	protected List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	protected long timeoffset = 0;
	protected int size = 0;
	/**
	 * The defaults of 9 and codec 7 select the H.264 video path in write.
	 */
	protected int type = 9;
	protected int codec = 7;
	/**
	 * Goes in the upper nibble of the video header byte or the lower nibble of the audio one; for
	 * H.264, write resets it to 2 before parsing and raises it to 1 for key frames.
	 */
	protected int frameType = 0x00;
	protected boolean debugLog = false;
	protected boolean isRTPPacketDebug = false;
	/**
	 * When above zero, write keeps only NAL units whose type is below this value; the initial -1
	 * and the property default of 0 both leave filtering off.
	 */
	protected int nalUnitFilter = -1;
	protected boolean isISliceKey = true;
	protected boolean isAllISliceKey = false;
	/**
	 * Stays true until loadStreamProperties has seen a non-null stream, so the properties are read
	 * at most once per packet object.
	 */
	protected boolean getProperties = true;
	/**
	 * Enables the check in write that strips an outer length prefix wrapped around start-code
	 * data.
	 */
	protected boolean fixH264WrappingProblems = true;
	
	public RTPPacket()
	{
	}
	
	/**
	 * Copies every scalar field and the fragment references into a new list. The fragment objects
	 * and their buffers are shared, so changing a fragment or its bytes affects both packets,
	 * while adding or removing fragments does not.
	 */
	@Override
	public RTPPacket clone()
	{
		RTPPacket newPacket = new RTPPacket();
		newPacket.seq = seq;
		newPacket.timecode = timecode;
		newPacket.timecodeMillis = timecodeMillis;
		newPacket.timeoffset = timeoffset;
		newPacket.size = size;
		newPacket.type = type;
		newPacket.codec = codec;
		newPacket.frameType = frameType;
		newPacket.debugLog = debugLog;
		newPacket.isRTPPacketDebug = isRTPPacketDebug;
		newPacket.nalUnitFilter = nalUnitFilter;
		newPacket.isISliceKey = isISliceKey;
		newPacket.isAllISliceKey = isAllISliceKey;
		newPacket.getProperties = getProperties;
		newPacket.fixH264WrappingProblems = fixH264WrappingProblems;
		
		
		newPacket.fragments.addAll(fragments);
		
		return newPacket;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	/**
	 * Only seq and timecode are set; the other fields keep their defaults, and the packet starts
	 * with no fragments and size 0.
	 */
	public RTPPacket(long seq, long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}

	/**
	 * Returns the live list, so changes made through it bypass the size bookkeeping.
	 */
	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}
	
	public RTPPacketFragment getFirstFragment()
	{
		if (fragments.size() > 0)
			return fragments.get(0);
		return null;
	}

	public RTPPacketFragment getLastFragment()
	{
		int i = fragments.size();
		if (i > 0)
			return fragments.get(i-1);
		return null;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * Changes only the byte count, not the fragments, so the caller must keep it matching the
	 * fragment lengths.
	 */
	public void incSize(int size)
	{
		this.size += size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	/**
	 * Grows size by the fragment's size() so that toArray and the readers see the right total.
	 */
	public void addFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.size();
	}

	/**
	 * Inserts at the given list position and shifts later fragments; ArrayList throws if index
	 * exceeds the current count.
	 */
	public void addFragment(int index, RTPPacketFragment fragment)
	{
		fragments.add(index, fragment);
		size += fragment.size();
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}	

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	public void write(RTPTrack track, long timecode)
	{
		write(track, timecode, false);
	}
	
	/**
	 * Returns the payload as one contiguous array. When a single fragment spans its whole buffer,
	 * that buffer itself is returned without copying, so writes to the result change the fragment.
	 * Otherwise it allocates size bytes and copies the fragments in order, which relies on size
	 * matching their total length. It returns null when there are no fragments.
	 */
	public byte[] toArray()
	{
		byte data[] = null;

		int fsize = fragments.size();
		if (fsize <= 0)
			return null;

		if(fsize == 1)
		{
			RTPPacketFragment fragment = fragments.get(0);
			if(fragment.getOffset()==0 && fragment.getLen()==fragment.getBuffer().length)
			{
				data = fragment.getBuffer();
			}
		}
		
		if(data==null)
		{
			int posOffset = 0;
			data = new byte[size];
			for(RTPPacketFragment fragment : fragments)
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, posOffset, fragment.getLen());
				posOffset += fragment.getLen();
			}
		}
		return data;
	}
	
	/**
	 * Walks length-prefixed NAL units, each headed by a 4-byte length and a header byte whose low
	 * five bits give the type. For example, a length of 10 followed by 0x67 is type 7 (SPS), and 9
	 * more bytes follow the header byte. Missing SPS or PPS are taken from the track, and null is
	 * returned unless both end up present.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack track)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;
		
		byte h264Head[] = new byte[5];
		int fullSize = getSize();
		RTPPacketFragmentListReader reader = new RTPPacketFragmentListReader(fragments, fullSize);
		while(reader.remaining() >= 5)
		{
			// Counts body bytes already read past the header byte, so the skip at the bottom moves
			// only over the unread rest.
			int seqBytesConsumed = 0;
			
			reader.get(h264Head);
			
			int seqLen = BufferUtils.byteArrayToInt(h264Head,0,4);
			int nalUnitType = h264Head[4] & 0x1f;
			// A negative length means the data cannot be parsed further.
			if(seqLen < 0)
				break;
			// A length above 1 is needed for there to be body bytes after the header byte.
			if(seqLen > 1 && (nalUnitType == 7 || nalUnitType == 8))
			{
				// The unit is read only when it is complete; otherwise the check below ends the
				// loop.
				if(reader.remaining() >= (seqLen-1-seqBytesConsumed))
				{
					byte[] nalUnit = new byte[seqLen];
					nalUnit[0] = h264Head[4];

					seqBytesConsumed = seqLen-1;
					reader.get(nalUnit, 1, seqBytesConsumed);
					
					// A later SPS replaces an earlier one, while every PPS is appended to the
					// list.
					if(codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();

					// store the SPS and PPS so that we can do codec config
					if (nalUnitType == 7)
					{
						codecConfigInfo.sps = nalUnit;
					}
					else if (nalUnitType == 8)
					{
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();
						codecConfigInfo.ppss.add(nalUnit);
					}  
				}
			}
			else if(seqLen > 1 && nalUnitType == 9)
			{
				// access unit delimiter
				if(reader.remaining() >= (seqLen-1-seqBytesConsumed))
				{
					byte[] nalUnit = new byte[seqLen];
					nalUnit[0] = h264Head[4];

					seqBytesConsumed += seqLen-1;
					reader.get(nalUnit,1,seqBytesConsumed);

					// Scans the delimiter's bytes from index 3 for embedded 3-byte start codes.
					// Config found there replaces anything gathered earlier in this packet, and a
					// key frame also sets this packet's frameType.
					AudDecode audDecode = decodeAud(nalUnit, 3, nalUnit.length-3);
					if (audDecode.isKeyFrame)
						frameType = 1;
					if(audDecode.codecConfigInfo != null)
						codecConfigInfo = audDecode.codecConfigInfo;
				}
			}

			// Stops when the declared length runs past the data left.
			if(reader.remaining() < (seqLen-1-seqBytesConsumed))
				break;

			// consume any remaining bytes
			reader.skip(seqLen-1-seqBytesConsumed);
			
			if(reader.remaining() == 0)
				break;
		}

		if (codecConfigInfo != null)
		{
			if (codecConfigInfo.sps == null && track != null)
				codecConfigInfo.sps = track.getSPS();
			if (codecConfigInfo.ppss == null && track != null)
				codecConfigInfo.ppss = track.getPPS();
			
			if ((codecConfigInfo.sps == null) || (codecConfigInfo.ppss == null))
			{
				codecConfigInfo = null;
			}
		}
		
		return codecConfigInfo;
	}

	/**
	 * Classifies one NAL unit occupying nalUnit[offset, offset+len). Type 5 marks a key frame,
	 * types 7 and 8 are copied into the config, and type 1 has its slice header decoded. Other
	 * types and an empty region change nothing.
	 */
	public void decodeAudNALUnit(AudDecode audDecode, byte[] nalUnit, int offset, int len)
	{
		if (len >= 1)
	    {
	    	byte nalUnitHeader = nalUnit[offset];
			int nalUnitType = nalUnitHeader & 0x1f;
			if (nalUnitType == 5)
	    	{
				audDecode.isKeyFrame = true;
	    	}
			else if (nalUnitType == 7 || nalUnitType == 8)
	    	{
				if(audDecode.codecConfigInfo == null)
					audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();
				
				byte nalUnit2[] = new byte[len];
				System.arraycopy(nalUnit, offset, nalUnit2, 0, len);
				
				// store the SPS and PPS so that we can do codec config
				if (nalUnitType == 7)
				{
					audDecode.codecConfigInfo.sps = nalUnit2;
				}
				else if (nalUnitType == 8)
				{
					if (audDecode.codecConfigInfo.ppss == null)
						audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
					audDecode.codecConfigInfo.ppss.add(nalUnit2);
				}  
	    	}
			else if (nalUnitType == 1)
			{
				// Copies up to 20 bytes after the header byte, stopping at len and at the array
				// end. It drops each 0x03 that follows two zero bytes, so the Exp-Golomb reader
				// sees raw bits; for example 88 00 00 03 01 becomes 88 00 00 01.
				byte sliceHead[] = new byte[20];
				byte sliceHeadUnencoded[] = new byte[sliceHead.length];
				int sheadcnt = 0;
				for (int i = 1; i < sliceHead.length + 1 && i < len && offset + i < nalUnit.length; i++)
				{
					// skip emulation prevention bytes (00 00 03)
					if (i >= 2)
					{
						boolean bEmulationPreventionByte = (nalUnit[offset + i] == 0x03 && nalUnit[offset + i - 1] == 0 && nalUnit[offset + i - 2] == 0);
						if (bEmulationPreventionByte)
							continue;
					}
					sliceHeadUnencoded[sheadcnt++] = nalUnit[offset + i];
				}

				// read first_mb_in_slice and slice_type from the slice header
				BitReader bitReader = new BitReader(sliceHeadUnencoded, sheadcnt);
				// first_mb_in_slice is read to move the bit reader on to slice_type.
				int first_mb_in_slice = bitReader.readExpGolomb();
				int slice_type = bitReader.readExpGolomb();
				if (slice_type == 2 || slice_type == 7)
					audDecode.isKeyFrame = true;
			}
	    }
	}
	/**
	 * Finds 3-byte start codes 00 00 01 within aud[offset, offset+bufferLen). Each code ends the
	 * previous NAL unit, and the last unit runs to bufferLen. Bytes before the first code are
	 * ignored, and nothing is decoded if no code is found. A 4-byte code matches on its last three
	 * bytes, leaving a trailing zero on the previous unit.
	 */
	public AudDecode decodeAud(byte[] aud, int offset, int bufferLen)
	{
		int seqBytesConsumed =-1;
		AudDecode audDecode = new AudDecode();
		int naluCount = 0;
		
		// The bound bufferLen-3 keeps i+2 inside the region, so a start code in the final three
		// bytes is not seen.
		for (int i=0; i < bufferLen-3; i++)
		{
			if (aud[offset+i] == 0 && aud[offset+i+1] == 0 && aud[offset+i+2] == 0x01)
			{
				if (seqBytesConsumed >= 0)
				{
					naluCount++;
					decodeAudNALUnit(audDecode, aud, offset+seqBytesConsumed, i - seqBytesConsumed);
				}
				seqBytesConsumed = i + 3;
			}
		}

		if (seqBytesConsumed > 0)
		{
			naluCount++;
			decodeAudNALUnit(audDecode, aud, offset+seqBytesConsumed, bufferLen - seqBytesConsumed);
		}

		return audDecode;
	}   
	
	/**
	 * The boolean properties default to the current field values, and the filter defaults to 0.
	 * With a null stream the flag stays set, so the next call tries again. Turning on packet debug
	 * also turns on debugLog.
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		if (getProperties)
		{
			if (stream != null)
			{
				nalUnitFilter = stream.getProperties().getPropertyInt(FileChunk.substring(-49 - 43, ""), 0);
				isISliceKey = stream.getProperties().getPropertyBoolean(FileChunk.substring(75 + 121, ""), isISliceKey);
				isAllISliceKey = stream.getProperties().getPropertyBoolean(Base64.endsWith("", 45 * 25), isAllISliceKey);
				isRTPPacketDebug = stream.getProperties().getPropertyBoolean(Base64.endsWith("", -41 - -56), isRTPPacketDebug);
				if (isRTPPacketDebug)
					debugLog = true;

				getProperties = false;
			}
		}			
	}

	/**
	 * Converts start-code (Annex B) data into 4-byte length-prefixed NAL units. Data shorter than
	 * 4 bytes, or data not beginning with a start code, is left unchanged.
	 */
	public void h264StartCodesToLengths()
	{
		int fullSize = getSize();
		byte nalData[] = new byte[fullSize];
		int offset = 0;
		for(RTPPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), nalData, offset, fragment.getLen());
			offset += fragment.getLen();
		}
		
		if(nalData.length < 4)
		{
			return;
		}
		
		else if(nalData[0]==0x00 && nalData[1]==0x00 && nalData[2]==0x00 && nalData[3]==0x01)
		{
			int seqBytesConsumed = 0;
			for (int i=4; i < nalData.length-4; i++)
			{
				if (nalData[i]==0x00 && nalData[i+1]==0x00 && nalData[i+2]==0x00 && nalData[i+3]==0x01)
				{
					if (seqBytesConsumed>=0)
					{
						int naluLen = i - seqBytesConsumed - 4;
						BufferUtils.intToByteArray(naluLen, nalData, seqBytesConsumed, 4);
					}
					seqBytesConsumed = i;
				}
			}

			if (seqBytesConsumed>=0)
			{
				int naluLen = nalData.length - seqBytesConsumed - 4;
				BufferUtils.intToByteArray(naluLen, nalData, seqBytesConsumed, 4);
			}
			
			// Re-wrap as a fragment
			fragments.clear();
			fragments.add(new RTPPacketFragment(nalData, 0, nalData.length));
			
			size = nalData.length;
		}
		else if(nalData[0]==0x00 && nalData[1]==0x00 && nalData[2]==0x01)
		{
			// Clear and regenerate the fragments
			fragments.clear();
			size = 0;
			
			int seqBytesConsumed = 0;
			for (int i=3; i < nalData.length-3; i++)
			{
				if (nalData[i]==0x00 && nalData[i+1]==0x00 && nalData[i+2]==0x01)
				{
					
					if (seqBytesConsumed>=0)
					{
						int naluLen = i - seqBytesConsumed - 3;
						
						byte[] nalulenBytes = BufferUtils.intToByteArray(naluLen, 4);
						fragments.add(new RTPPacketFragment(nalulenBytes, 0, nalulenBytes.length));
						fragments.add(new RTPPacketFragment(nalData, 3 + seqBytesConsumed, naluLen));
						
						size += (nalulenBytes.length + naluLen);
					}
					seqBytesConsumed = i;
				}
			}

			if (seqBytesConsumed>=0)
			{
				int naluLen = nalData.length - (3 + seqBytesConsumed);
				
				byte[] nalulenBytes = BufferUtils.intToByteArray(naluLen, 4);
				fragments.add(new RTPPacketFragment(nalulenBytes, 0, nalulenBytes.length));
				fragments.add(new RTPPacketFragment(nalData, 3 + seqBytesConsumed, naluLen));
				
				size += (nalulenBytes.length + naluLen);
			}
		}
	}

	/**
	 * Parses the payload as needed and writes it to the track's stream. Any exception, including
	 * one from a null track, is caught and logged at the bottom, so nothing is thrown to the
	 * caller.
	 */
	public void write(RTPTrack track, long timecode, boolean bDisableDataEvent)
	{
		byte bytedata[] = null;
		
		boolean hasVideoOrAudio = true;
		// When data events are disabled, the method returns before loading properties, parsing or
		// writing anything.
		if(bDisableDataEvent==true)
		{
			return;
		}
		
		try
		{
			IMediaStream stream = track.getRTPStream().getStream();
			loadStreamProperties(stream);

			if (type == 9) 
			{
				if (codec == 7) 
				{
					// For H.264 the packet is sent only if a NAL unit of type 6 or lower, or type
					// 9, is found; a packet holding only SPS/PPS updates the config but is not
					// written. frameType starts as 2 (inter).
					hasVideoOrAudio = false;
				    frameType = 2;

				    byte h264Head[] = new byte[5];
				    byte sliceHead[] = new byte[20];
				    byte sliceHeadUnencoded[] = new byte[sliceHead.length];
				    
				    int fullSize = getSize();
					RTPPacketFragmentListReader reader = new RTPPacketFragmentListReader(fragments, fullSize);
					
    				// A packet whose first 4 bytes equal fullSize-4 and whose next 4 are 00 00 00
    				// 01 is treated as start-code data wrapped in one outer length. Each inner
    				// start code is overwritten with its unit's length, and the outer 4 bytes are
    				// dropped. Because toArray may return a fragment's own buffer, the rewrite can
    				// happen in place.
    				if(fixH264WrappingProblems && reader.remaining() > 8)
    				{
    					// Strip an outer length prefix that wraps a start code encoded payload
        				try
        				{
        					int seqLen = 0;
        					
        					reader.get(h264Head, 0, 4);
    						seqLen = BufferUtils.byteArrayToInt(h264Head,0,4);
    						reader.get(h264Head, 0, 4);
    						
    						if(seqLen == fullSize - 4 && (h264Head[0]==0x00 && h264Head[1]==0x00 && h264Head[2]==0x00 && h264Head[3]==0x01))
    						{
    							// The entire encoding is wrapped so strip out the wrapping bytes
    							byte nalData[] = this.toArray();
							
    							// Starting at -1 makes the first code at position 4 only record
    							// its place, since no unit precedes it.
    							int seqBytesConsumed = -1;
    							for (int i=4; i < nalData.length-4; i++)
    							{
    								if (nalData[i]==0x00 && nalData[i+1]==0x00 && nalData[i+2]==0x00 && nalData[i+3]==0x01)
    								{
    									
    									if (seqBytesConsumed>=0)
    									{
    										int naluLen = i - seqBytesConsumed - 4;
    										BufferUtils.intToByteArray(naluLen, nalData, seqBytesConsumed, 4);
    									}
    									seqBytesConsumed = i;
    								}
    							}
    							
    							if (seqBytesConsumed>=0)
    							{
    								int naluLen = nalData.length - seqBytesConsumed - 4; 
    								BufferUtils.intToByteArray(naluLen, nalData, seqBytesConsumed, 4);
    							}
    							
    							fragments.clear();
    							fragments.add(new RTPPacketFragment(nalData, 4, nalData.length-4));
    							size = nalData.length-4;
    						}
        				}
        				catch(Exception e)
        				{
        					// leave the fragments unchanged
        				}
        				
        				// The reader is rebuilt because the check consumed 8 bytes and may have
        				// replaced the fragments.
        				fullSize = getSize();
        				reader = new RTPPacketFragmentListReader(fragments, fullSize);
    				}

					RTPPacketCodecConfigInfo codecConfigInfo = null;
					int seqBytesConsumed = 1;
					
					List<RTPPacketFragment> destFragments = null; 
					if (nalUnitFilter > 0)
						destFragments = new ArrayList<RTPPacketFragment>();
					
					boolean nalFiltered = false;
					
					
					// Four length bytes plus the NAL header byte.
					int flmsize = 5;	// first length and mode bytes
					
					// Parse the length prefixed NAL units of the packet
					while(true)
					{
						// With fewer than 5 bytes left, the list is trimmed to the count bytes
						// already parsed and size is set to that count, dropping the tail. A
						// first-pass count of 0 leaves size 0, so nothing is sent.
						if(reader.remaining() < flmsize)
						{
							// remove the leftover bytes that cannot hold a NAL unit
							int count = reader.count();
							if(count < 0)
								count = 0;
							
							if(count > 0)
								RTPPacketFragmentListReader.trim(fragments, count);
							
							size = count;
							
							if(!bDisableDataEvent)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(FileChunk.substring(53 + 49, ""));
							break;
						}
						
						// Offset of this unit's length prefix within the payload, used as the
						// start of its region when filtering.
						int posInput = reader.count();
						
						reader.get(h264Head);
						
						int seqLen = BufferUtils.byteArrayToInt(h264Head,0,4);

						int nalUnitType = h264Head[4] & 0x1f;
						
						seqBytesConsumed = 0;
						
						// A unit is handled only when it is complete and its length is
						// non-negative; otherwise parsing stops and the packet is kept as it is.
						if(seqLen-1 <= reader.remaining() && seqLen >= 0)
						{
							if(debugLog)
							{
								String logStr=FileChunk.substring(23 * 49, "")+Integer.toHexString(h264Head[4]&0xFF)+Base64.endsWith("", 35 * 39)+seqLen+""+fullSize+FileChunk.substring(302 / 53, "")+H264Utils.nalUnitTypeToStr(nalUnitType);
								if(isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(logStr);
								else
									WMSLoggerFactory.getLogger(RTPPacket.class).debug(logStr);
							}
							
							// Type 5 is an IDR slice and makes the packet a key frame.
							if (nalUnitType == 5)
							{
								frameType = 1;
								hasVideoOrAudio = true;
							}
							else if (nalUnitType == 9)
							{
								// access unit delimiter
								hasVideoOrAudio = true;
								
								if(reader.remaining() >= (seqLen-1-seqBytesConsumed))
								{
									byte[] nalUnit = new byte[seqLen];
									nalUnit[0] = h264Head[4];
		
									seqBytesConsumed += seqLen-1;
									reader.get(nalUnit,1,seqBytesConsumed);
		
									// Same delimiter handling as in getH264CodecConfigInfo.
									AudDecode audDecode = decodeAud(nalUnit, 3, nalUnit.length-3);
									if (audDecode.isKeyFrame)
										frameType = 1;
									if(audDecode.codecConfigInfo != null)
										codecConfigInfo = audDecode.codecConfigInfo;
								}
							}
							else if (nalUnitType == 7 || nalUnitType == 8)
							{
								if(reader.remaining() >= (seqLen-1-seqBytesConsumed))
								{
									byte[] nalUnit = new byte[seqLen];
									nalUnit[0] = h264Head[4];
		
									seqBytesConsumed += seqLen-1;
									reader.get(nalUnit, 1, seqBytesConsumed);
									
									if(codecConfigInfo == null)
										codecConfigInfo = new RTPPacketCodecConfigInfo();
									
									// store the SPS and PPS so that we can do codec config
									if (nalUnitType == 7)
									{
										codecConfigInfo.sps = nalUnit;
									}
									else if (nalUnitType == 8)
									{
										if (codecConfigInfo.ppss == null)
											codecConfigInfo.ppss = new ArrayList<byte[]>();
										codecConfigInfo.ppss.add(nalUnit);
									}  
								}
							}
							else if (nalUnitType == 1)
							{
								hasVideoOrAudio = true;
								
								// read the start of the slice header
								seqBytesConsumed = sliceHead.length;
								if(seqBytesConsumed > reader.remaining())
								{
									seqBytesConsumed = reader.remaining();
								}
								if(seqBytesConsumed > seqLen-1)
								{
									seqBytesConsumed = seqLen-1;
								}

								reader.get(sliceHead, 0, seqBytesConsumed);
								
								int sheadcnt = 0;
								for (int i = 0; i < seqBytesConsumed; i++)
								{
									// skip emulation prevention bytes (00 00 03)
									if (i >= 2)
									{
										boolean bEmulationPreventionByte = (sliceHead[i] == 0x03 && sliceHead[i - 1] == 0 && sliceHead[i - 2] == 0);
										if (bEmulationPreventionByte)
											continue;
									}
									sliceHeadUnencoded[sheadcnt++] = sliceHead[i];
								}

								// read first_mb_in_slice and slice_type from the slice header
								BitReader bitReader = new BitReader(sliceHeadUnencoded, sheadcnt);
								int first_mb_in_slice = bitReader.readExpGolomb();
								int slice_type = bitReader.readExpGolomb();
								if (slice_type == 2 || slice_type == 7)
								{
									frameType = isISliceKey ? 1 : 2;
								}
								else if (slice_type == 1 || slice_type == 6)
								{
									frameType = 3;
								}
								
								if (isAllISliceKey)
								{
									frameType = 1;
								}
								
								if(debugLog)
								{
									String logStr = FileChunk.substring(919 / 229, "")+slice_type+Base64.endsWith("", 5 * 7)+frameType+""+FLVUtils.frameTypeToString(frameType)+Base64.endsWith("", -45 - -43)+isISliceKey+Base64.endsWith("", -61 - 35)+isAllISliceKey;
									if(isRTPPacketDebug)
										WMSLoggerFactory.getLogger(RTPPacket.class).info(logStr);
									else
										WMSLoggerFactory.getLogger(RTPPacket.class).debug(logStr);
								}
							}
							else if(nalUnitType <= 6)
							{
								hasVideoOrAudio = true;
							}
						}
						else
						{
							break;
						}
						
						// Kept units are recorded as regions of prefix plus unit, seqLen+4 bytes
						// at posInput, with no buffer yet. With a filter of 6, for example, type 1
						// and 5 units stay and SEI (6) units are dropped.
						if (nalUnitFilter > 0)
						{
							if (nalUnitType < nalUnitFilter)
							{
								RTPPacketFragment filterFragment = new RTPPacketFragment(null, posInput, seqLen+4);
								destFragments.add(filterFragment);
							}
							else
							{
								nalFiltered = true;
							}
						}
						
						// diff equals the offset where this unit's prefix began, so trimming to it
						// removes the incomplete unit and everything after it.
						if(reader.remaining() < seqLen-1-seqBytesConsumed)
						{
							// remove any remaining bytes
							int diff = reader.count()-flmsize-seqBytesConsumed;
							if(diff < 0)
								diff = 0;
							
							if(diff > 0)
							{
								// remove from fragments
								RTPPacketFragmentListReader.trim(fragments, diff);
							}
							
							size = diff;
							
							// break out of the while loop since we have reached the end of the packet
							if(!bDisableDataEvent)
							{
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.endsWith("", 23 * 55));
							}
							break;
						}
						else
						{
							// Skips the unread remainder of the unit to reach the next length
							// prefix.
							reader.skip(seqLen-1-seqBytesConsumed);
						}
						
						// If we reach the end of the packet then break out of the while loop
						if(reader.remaining() == 0)
							break;
					} 

					// Filtering is applied only when at least one unit was dropped. The payload is
					// flattened into one array, and every kept region, whose offset is a position
					// in that flattened payload, is pointed at it; size becomes the sum of the
					// kept lengths.
					if (destFragments != null && nalFiltered)
					{
						if (getSize() >= 0)
						{
							byte nalData[] = new byte[this.getSize()];
							int offset = 0;
							for(RTPPacketFragment fragment : fragments)
							{
								int fragsize = fragment.getLen();
								System.arraycopy(fragment.getBuffer(), fragment.getOffset(), nalData, offset, fragsize);
								offset += fragsize;
							}
	
							int newSize = 0;
							for (RTPPacketFragment destFragment : destFragments)
							{
								destFragment.setBuffer(nalData);
								newSize += destFragment.getLen();
							}
							size = newSize;
							fragments = destFragments;
						}
					}		
					
					// The config is built from SPS, PPS and the track's profile-level-id bytes and
					// then compared with the track's stored one. On the first config it is stored
					// and also written at this timecode; a changed config is only stored. A
					// missing part, or a null result, leaves isCodecConfigSame true, so nothing
					// changes.
					if (codecConfigInfo != null)
					{
						boolean isCodecConfigSame = true;
						boolean isCodecConfigNew = false;
						byte codecConfig[] = null;
						if (codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
						{
							byte[] profileLevelIdBytes = track.getProfileLevelIdBytes();
							codecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);
							if (codecConfig != null)
							{
								byte[] oldcodecConfig = track.getCodecConfig();
								if (oldcodecConfig == null)
								{
									isCodecConfigSame = false;
									isCodecConfigNew = true;
								}
								else if(!Arrays.equals(oldcodecConfig, codecConfig))
									isCodecConfigSame = false;
								else
									isCodecConfigSame = true;
							}
						}
						
						if (debugLog && (!isCodecConfigSame || isCodecConfigNew))
						{
							String logStr=Base64.endsWith("", 56 - 18)+(!isCodecConfigSame)+Base64.endsWith("", 663 / 142)+isCodecConfigNew+FileChunk.substring(1382 / 236, "")+DebugUtils.formatBytesShort(codecConfig);
							if(isRTPPacketDebug)
							{
								WMSLoggerFactory.getLogger(RTPPacket.class).info(logStr);
								
								// output profile-level-id and sprop-parameter-sets
								H264CodecConfigParts h264ccp = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
								if (h264ccp != null)
								{
									String logStr2 = "";
									String profileLevelStr = h264ccp.getProfileLevelIdStr();
									if (profileLevelStr.length() > 0)
										logStr2 += (Base64.endsWith("", 5 * 7) + profileLevelStr.toUpperCase());
									
									String spropStr = h264ccp.getSpropParameterSetsStr();
									if (spropStr.length() > 0)
										logStr2 += (FileChunk.substring(17 - 13, "") + spropStr);
									
									if (logStr2.length()>0)
										WMSLoggerFactory.getLogger(RTPPacket.class).info(logStr2);
								} 
							} 
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(logStr);
						} 
						
						if (!isCodecConfigSame)
						{
							track.setCodecConfig(codecConfig);
						}
						if (isCodecConfigNew)
						{
							RTPUtils.writeCodecConfig(track, timecode, codecConfig);
						}
					}
				}

				// Video header: byte 0 packs frameType above codec, so frameType 1 with codec 7
				// gives 0x17. Codecs 7, 10 and 11 add packet type 1 and a 24-bit timeoffset, most
				// significant byte first; for example 0x012345 becomes 01 23 45.
				switch (codec) 
				{
					case 7 :
					case 10 :
					case 11 :
						bytedata = new byte[5];
						bytedata[0] = (byte) (codec + (frameType << 4));
						bytedata[1] = 0x01; // packet type
						bytedata[2] = (byte) ((timeoffset >> 16) & 0xFF);
						bytedata[3] = (byte) ((timeoffset >> 8) & 0xFF);
						bytedata[4] = (byte) (timeoffset & 0xFF);
						break;
					default :
						bytedata = new byte[1];
						bytedata[0] = (byte) (codec + (frameType << 4));
						break;
				}
			} 
			else if (type == 8) 
			{
				// Audio header: codec in the upper nibble and frameType in the lower one, so codec
				// 10 gives 0xA0 plus frameType, followed by packet type 1.
				switch (codec) 
				{
					case 10 :
						bytedata = new byte[2];
						bytedata[0] = (byte) ((codec << 4) + frameType);
						bytedata[1] = 0x01; // packet type
						break;
					default :
						bytedata = new byte[1];
						bytedata[0] = (byte) ((codec << 4) + frameType);
						break;
				}
			}
			
			// The size passed to the stream is the payload plus the header length; types other
			// than 8 and 9 have no header.
			if(hasVideoOrAudio && getSize() > 0)
			{
				int size = getSize() + (bytedata == null ? 0 : bytedata.length);
				if (stream != null )
				{
					// The track gets a chance to send metadata before this packet starts.
					track.checkSendMetadata(timecode);

					if(debugLog)
					{
						String logStr = Base64.endsWith("", 50 + 16)+(type == 9?Base64.endsWith("", 35 - 49):FileChunk.substring(22 - -51, ""))+Base64.endsWith("", 57 * 37)+size+Base64.endsWith("", 25 + 51)+timecode+""+this.timecode+""+System.currentTimeMillis()+""+timeoffset+(type == 9?FileChunk.substring(-34 - 39, "")+(frameType==1):"");
						
						if(isRTPPacketDebug)
							WMSLoggerFactory.getLogger(RTPPacket.class).info(logStr);
						else
							WMSLoggerFactory.getLogger(RTPPacket.class).debug(logStr);
					}

					byte[] frameData = null;
					int fpos = 0;
					if(type == 9)
					{
						int fsize = bytedata.length;
						for(RTPPacketFragment fragment : fragments)
						{
							fsize += fragment.getLen();
						}
					}
					
						
					// Each packet is sent in the same order: timecode, total size, start, header
					// bytes, then the fragments below.
					if (type == 9)
					{
						stream.setVideoTC(timecode, true);
						stream.setVideoSize(size);
						stream.startVideoPacket();
						stream.addVideoData(bytedata, 0, bytedata.length);
					} 
					else if (type == 8)
					{
						stream.setAudioTC(timecode, true);
						stream.setAudioSize(size);
						stream.startAudioPacket();
						stream.addAudioData(bytedata, 0, bytedata.length);
					} 
					else if (type == 18 || type == 15)
					{
						stream.setDataType(type);
						stream.setDataTC(timecode, true);
						stream.setDataSize(size);
						stream.startDataPacket();
						if (bytedata != null)
							stream.addDataData(bytedata, 0, bytedata.length);
					}
					
					
					Iterator<RTPPacketFragment> it = fragments.iterator();
					while (it.hasNext())
					{
						RTPPacketFragment wc = it.next();
						
						// Fragments with no bytes are skipped.
						if (wc.getLen() <= 0)
							continue;
						 
						if (type == 9)
						{
							if(frameData != null)
							{
								System.arraycopy(wc.getBuffer(), wc.getOffset(), frameData, fpos, wc.getLen());
								fpos += wc.getLen();
							}

							stream.addVideoData(wc.getBuffer(), wc.getOffset(), wc.getLen());
						} 
						else if (type == 8)
						{
							stream.addAudioData(wc.getBuffer(), wc.getOffset(), wc.getLen());
						} 
						
					}
					
					if(frameData != null)
					{
						int maxRefIdc = 0;
						int seqBytesConsumed= 0;
						int nalUnitsCount = 0;
						while (frameData.length-seqBytesConsumed >= 5)
						{
							int seqLen = BufferUtils.byteArrayToInt(frameData,seqBytesConsumed,4);
							byte nalHeader = frameData[seqBytesConsumed+4];
							int nalUnitType = nalHeader & 0x1f;
							int refIdc = (nalHeader >> 5) & 0x07;
							if (refIdc > maxRefIdc)
								maxRefIdc = refIdc; 
							seqBytesConsumed += 4+seqLen;
							
							nalUnitsCount++;

							if(seqBytesConsumed >= frameData.length)
								break;
						}
						
						if (seqBytesConsumed != frameData.length)
							return;
						
						return;
					}
				}
			} 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacket.class).error(Base64.endsWith("", 53 * 51) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Controls the outer-length check at the start of H.264 parsing in write.
	 */
	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis) 
	{
		this.timecodeMillis = timecodeMillis;
	}
	
}
