/*
 * Describes one entry of a hint packet's data table and copies its bytes into an outgoing packet
 * buffer. The dataSource mode decides which fields matter: inline bytes held in data, or a span of
 * length bytes taken from sample data or read from the file. QTHintEntries.parseEntry fills the
 * fields, and QTHintEntry sums getPacketSize over its entries before calling fillPacket on each
 * one in turn.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	/**
	 * Holds one of the QTHintEntry DATAMODE values. Any other value, NOOP included, makes the
	 * getters return 0 and makes fillPacket copy nothing.
	 */
	public byte dataSource = 0;
	
	public int dataSize = 0; // 1 byte value
	/**
	 * The parser always copies 14 bytes here, but only the first dataSize of them go into a
	 * packet.
	 */
	public byte[] data = new byte[14]; // 14 bytes reserved
	
	public byte trackRefIndex = 0;
	public int length = 0;  // 2 byte value
	/**
	 * Stored zero-based, because the parser subtracts one from any nonzero value it reads.
	 */
	public int sampleNumber = 0;
	/**
	 * Byte position inside the referenced sample. It is not a position in the packet.
	 */
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;
	
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;
	
	public QTHintDataEntry()
	{
		
	}
	
	/**
	 * Counts the bytes this entry adds to a packet. An immediate entry with dataSize 4 gives 4,
	 * and a sample entry with length 1000 gives 1000.
	 */
	public int getPacketSize()
	{
		int size = 0;
		
		switch(dataSource)
    	{
	    	case QTHintEntry.DATAMODE_IMMEDIATE:
	    		size += dataSize;
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLE:
	    		size += length;
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	    		size += length;
	    		break;
    	}
		
		return size;
	}
	
	/**
	 * Unlike getPacketSize, an immediate entry counts 0 here, so only bytes taken from sample data
	 * are counted.
	 */
	public int getDataSize()
	{
		int size = 0;
		
		switch(dataSource)
    	{
	    	case QTHintEntry.DATAMODE_SAMPLE:
	    		size += length;
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	    		size += length;
	    		break;
    	}
		
		return size;
	}

	/**
	 * Returns the in-sample offset for sample-based modes and 0 for the others.
	 */
	public int getPacketOffset()
	{
		int pktOffset = 0;
		
		switch(dataSource)
    	{
	    	case QTHintEntry.DATAMODE_SAMPLE:
	    		pktOffset += offset;
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	    		pktOffset += offset;
	    		break;
    	}
		
		return pktOffset;
	}

	/**
	 * Writes at offsetIn and returns how many bytes the packet position moved. For sample mode
	 * that is length even when the copy failed, so later entries keep their planned positions.
	 */
	public int fillPacket(byte[] packet, byte[] sampleData, int offsetIn, RandomAccessFile ras, QTMediaCursor moovCursor) throws Exception
	{
		int offset = offsetIn;
		
		switch(dataSource)
    	{
	    	case QTHintEntry.DATAMODE_IMMEDIATE:
	    		System.arraycopy(data, 0, packet, offset, dataSize);
	    		offset += dataSize;
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLE:
	    		try
	    		{
	    			// negative track reference: copy from the supplied sample data
	    			if (trackRefIndex < 0)
	    			{
	    				// this.offset indexes sampleData, while the local offset indexes packet.
	    				System.arraycopy(sampleData, this.offset, packet, offset, length);
	    			}
	    			else
	    			{
		    			boolean moveToSample = moovCursor.moveToSample(this.sampleNumber);
		    			// The file position is the start of the sample as located by the cursor,
		    			// plus the in-sample offset.
		    			ras.seek(moovCursor.getFileLoc()+(long)this.offset);
		    			int sampleSize = (int)moovCursor.getSize();
		    			if (moveToSample)
		    			{
		    				// Refuses to read more bytes than the sample holds.
		    				if (length > sampleSize)
		    					throw new Exception(Base64.endsWith("", 1185 / 172) + length+""+sampleSize);
		    				ras.read(packet, offset, length);
		    			}
		    			else
		    				throw new Exception(Base64.endsWith("", 20 - 30));
	    			}
	    		}
				catch(Exception e)
				{
					System.out.println(FileChunk.substring(-28 - 6, "")+e.toString());
				}
	    		// Advances by length after any outcome of the copy above.
	    		offset += length;
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	    		// The caller, QTHintEntry.fillPacket, catches this and moves on without advancing
	    		// its offset.
	    		throw new Exception(FileChunk.substring(29 * 53, ""));
    	}
		
		return offset-offsetIn;
	}

	@Override
	public String toString()
	{
		StringBuffer sw = new StringBuffer();
		// Prints only the fields that belong to the current mode.
		sw.append(FileChunk.substring(-38 - 59, "")+dataSource+"\n");
		switch(dataSource)
    	{
	    	case QTHintEntry.DATAMODE_IMMEDIATE:
	    		sw.append(FileChunk.substring(50 - -19, "")+dataSize+"\n");
	    		sw.append(Base64.endsWith("", 13 * 53)+DebugUtils.formatBytesShort(data)+"\n");
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLE:
	    		sw.append(FileChunk.substring(15 + 43, "")+trackRefIndex+"\n");
	    		sw.append(FileChunk.substring(805 / 142, "")+length+"\n");
	    		sw.append(FileChunk.substring(-21 - -60, "")+sampleNumber+"\n");
	    		sw.append(Base64.endsWith("", 39 * 33)+offset+"\n");
	    		sw.append(Base64.endsWith("", 9 * 51)+bytesPerCompressionBlock+"\n");
	    		sw.append(FileChunk.substring(52 - 42, "")+samplesPerCompressionBlock+"\n");
	    		break;
	    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	    		sw.append(FileChunk.substring(25 * 31, "")+trackRefIndex+"\n");
	    		sw.append(Base64.endsWith("", 27 * 17)+length+"\n");
	    		sw.append(FileChunk.substring(64 + 56, "")+sampleDescriptionIndex+"\n");
	    		sw.append(Base64.endsWith("", 53 * 63)+offset+"\n");
	    		sw.append(FileChunk.substring(9 * 5, "")+reserved+"\n");
	    		break;
    	}
		return sw.toString();
	}

}
