/*
 * Parses one hint sample into reusable QTHintEntry objects, one per packet it describes. For each
 * packet it reads a fixed header, an optional TLV table that may set a timecode offset, then a
 * table of 16-byte data entries. The pools of entries only grow, so the same objects are
 * overwritten on each parse, and entryCount and each dataCount mark how many are valid. Each
 * QTHintEntry can then size and build its packet.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{
	/**
	 * Bit masks tested against the second flags byte of each packet.
	 */
	public static final int FLAG_HASTLV = 0x0004;
	public static final int FLAG_ISBFRAME = 0x0002;
	public static final int FLAG_ISRFRAME = 0x0001;
	
	public int entryCount = 0;
	public QTHintEntry[] hintEntries = null;
	
	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];
		for(int d=0;d<hintEntries.length;d++)
			hintEntries[d] = new QTHintEntry();
	}
	
	/**
	 * Grows the pool to exactly entryCount when it is too small, keeping the existing objects.
	 * With 8 entries and a count of 10, the first 8 are reused and 2 new ones are added.
	 */
	private final void growHintEntries()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry[] tmp = new QTHintEntry[entryCount];
			for(int d=0;d<tmp.length;d++)
			{
				if (d<hintEntries.length)
					tmp[d] = hintEntries[d];
				else
					tmp[d] = new QTHintEntry();
			}
			
			hintEntries = tmp;
		}
	}
	
	public void setEntryCount(int count)
	{
		entryCount = count;
		growHintEntries();
	}
	
	public void parseEntry(byte[] buf, int offset, int sz)
	{
		int pos = offset;

		// The two-byte packet count is followed by two bytes that are skipped, so pos moves by 4.
		int pktCount = BufferUtils.byteArrayToInt(buf, pos, 2);
		pos += 4;
		
		setEntryCount(pktCount);
		
		for(int p=0;p<pktCount;p++)
		{
			QTHintEntry hintEntry = hintEntries[p];
			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(buf, pos, 4);
			pos += 4;
			
			// The first two RTP header bytes are taken as stored, apart from the version bits
			// forced below.
			System.arraycopy(buf, pos, hintEntry.headerInfo, 0, 2);
			pos += 2;
			
			// Force RTP version 2
			hintEntry.headerInfo[0] |= 0x80;
			
			hintEntry.seqNum = BufferUtils.byteArrayToInt(buf, pos, 2);
			pos += 2;
			
			System.arraycopy(buf, pos, hintEntry.flags, 0, 2);
			pos += 2;
			
			int dataCount = BufferUtils.byteArrayToInt(buf, pos, 2);
			pos += 2;
			// Grows the data pool before the loop below indexes it.
			hintEntry.setDataCount(dataCount);
			
			// If flags[1] is 0x05, then hasTLV and isRFrame are true and isBFrame is false.
			hintEntry.hasTLV = ((hintEntry.flags[1]&QTHintEntries.FLAG_HASTLV) == QTHintEntries.FLAG_HASTLV);
			hintEntry.isBFrame = ((hintEntry.flags[1]&QTHintEntries.FLAG_ISBFRAME) == QTHintEntries.FLAG_ISBFRAME);
			hintEntry.isRFrame = ((hintEntry.flags[1]&QTHintEntries.FLAG_ISRFRAME) == QTHintEntries.FLAG_ISRFRAME);
			// Reset here because entry objects are reused, and a packet without the matching TLV
			// must not keep an old value.
			hintEntry.timecodeOffset=0;
			if (hintEntry.hasTLV)
			{
				// read the header length
				int headerLen = BufferUtils.byteArrayToInt(buf, pos, 4);
				pos += 4;
				
				// The header length counts its own 4 bytes, so parsing starts at 4.
				int headerLenParsed = 4;
				
				// Each TLV is laid out as [len][type][data], and len covers all three. The loop
				// stops once headerLen bytes are accounted for, or at the first TLV that fails the
				// check below.
				do
				{
					// read the TLV length
					int tlvLen = BufferUtils.byteArrayToInt(buf, pos, 4);
					pos += 4;
					headerLenParsed += 4;
					
					// a TLV covers at least its own length and type and lies within the buffer
					if (tlvLen < 8 || tlvLen - 4 > buf.length - pos)
						break;
					

					// read the TLV type
					byte[] typeBuf = new byte[4];
					System.arraycopy(buf, pos, typeBuf, 0, 4);
					String type = new String(typeBuf);
					pos += 4;
					headerLenParsed += 4;
					
					// Only this one type is read, and it sets timecodeOffset from the first 4 data
					// bytes.
					if (type.equals(Base64.endsWith("", -54 - -34)))
					{
						hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(buf, pos, 4);
					}
					

					// movement should be in the header + TLV length
					// byte[]=[tlvLen][tlvType][tlvData]
					headerLenParsed += tlvLen-8;
					// Skips the data that follows the 8 bytes already consumed. A tlvLen of 12
					// moves past 4 data bytes, whether or not they were read.
					pos += tlvLen-8;
					
					
				} while(headerLenParsed < headerLen);
				
			}
			
			// Immediate (1+1+14), sample (1+1+2+4+4+2+2) and sample description (1+1+2+4+4+4)
			// entries each take 16 bytes including the source byte.
			for(int d=0;d<dataCount;d++)
			{
				QTHintDataEntry dataEntry = hintEntry.dataEntries[d];
				
				
				dataEntry.dataSource = buf[pos];
				pos++;
				switch(dataEntry.dataSource)
		    	{
			    	case QTHintEntry.DATAMODE_IMMEDIATE:
			    		// The size of the inline data comes from a single byte.
			    		dataEntry.dataSize = (int) BufferUtils.byteArrayToShort(buf, pos, 1);
			    		pos += 1;
			    		
			    		System.arraycopy(buf, pos, dataEntry.data, 0, 14);
			    		pos += 14;
			    		
			    		break;
			    	case QTHintEntry.DATAMODE_SAMPLE:
			    		dataEntry.trackRefIndex = buf[pos];
			    		pos++;
			    		
			    		dataEntry.length = BufferUtils.byteArrayToInt(buf, pos, 2);
			    		pos += 2;

			    		dataEntry.sampleNumber = BufferUtils.byteArrayToInt(buf, pos, 4);
			    		pos += 4;
			    		// Converts one-based sample numbers to zero-based. A value of 0 is left
			    		// unchanged.
			    		if (dataEntry.sampleNumber > 0)
			    			dataEntry.sampleNumber--;
			    		
			    		dataEntry.offset = BufferUtils.byteArrayToInt(buf, pos, 4);
			    		pos += 4;

			    		dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(buf, pos, 2);
			    		pos += 2;

			    		dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(buf, pos, 2);
			    		pos += 2;
			    		
			    		break;
			    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			    		dataEntry.trackRefIndex = buf[pos];
			    		pos++;

			    		dataEntry.length = BufferUtils.byteArrayToInt(buf, pos, 2);
			    		pos += 2;

			    		dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(buf, pos, 4);
			    		pos += 4;

			    		dataEntry.offset = BufferUtils.byteArrayToInt(buf, pos, 4);
			    		pos += 4;

			    		dataEntry.reserved = BufferUtils.byteArrayToInt(buf, pos, 4);
			    		pos += 4;
			    		
			    		break;
		    	}
			}
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sw = new StringBuffer();
		
		sw.append(Base64.endsWith("", -47 - -51)+entryCount+"\n");

		// Only the entries from the last parse are printed. Spare pool slots are skipped.
		for(int p=0;p<entryCount;p++)
		{
			sw.append(FileChunk.substring(21 * 17, "")+p+"\n");
	
			QTHintEntry hintEntry = hintEntries[p];
			sw.append(hintEntry.toString());
		}
		
		return sw.toString();
	}


}
