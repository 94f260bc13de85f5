/*
 * Holds one packet description from a hint sample and builds that packet. fillPacket writes a
 * 12-byte RTP header, made of two stored header bytes, the sequence number, the caller's timestamp
 * and the SSRC, then appends each data entry's bytes in table order. getPacketSize gives the
 * buffer size this needs, and getPacketOffset gives the first nonzero sample offset. Fields are
 * set by QTHintEntries.parseEntry.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
    /**
     * Values of QTHintDataEntry.dataSource, as read from the first byte of each data table entry.
     */
    public static final byte DATAMODE_NOOP = 0;
    public static final byte DATAMODE_IMMEDIATE = 1;
    public static final byte DATAMODE_SAMPLE = 2;
    public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;
    
    /**
     * Pool of data entries, of which the first dataCount are valid. It only grows, through
     * setDataCount.
     */
    public QTHintDataEntry[] dataEntries = null;
    public int dataCount;
    public int relativeTransmissionTime;
    public int timecodeOffset;
    /**
     * The first two RTP header bytes, written as-is to the start of each packet.
     */
    public byte[] headerInfo;
    public int seqNum;
    public byte[] flags;
    public boolean hasTLV;
    public boolean isBFrame;
    public boolean isRFrame;

    public QTHintEntry()
    {
    	this.dataEntries = null;
    	this.dataCount = 0;
    	this.relativeTransmissionTime = 0;
    	this.timecodeOffset = 0;
	    this.headerInfo = new byte[2];
	    this.seqNum = 0;
	    this.flags = new byte[2];
	    this.hasTLV = false;
	    this.isBFrame = false;
	    this.isRFrame = false;
	    
		// Eight preallocated entries, so most packets need no new allocation while being parsed.
		dataEntries = new QTHintDataEntry[8];
		for(int d=0;d<dataEntries.length;d++)
			dataEntries[d] = new QTHintDataEntry();
		
    }
	
	private final void growDataEntries()
	{
		// Reallocates only when more entries are needed. Existing objects are carried over so they
		// can be reused.
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry[] tmp = new QTHintDataEntry[dataCount];
			for(int d=0;d<tmp.length;d++)
			{
				if (d<dataEntries.length)
					tmp[d] = dataEntries[d];
				else
					tmp[d] = new QTHintDataEntry();
			}
			
			dataEntries = tmp;
		}
	}
	
	public void setDataCount(int count)
	{
		dataCount = count;
		growDataEntries();
	}

	public int getPacketSize()
	{
		// Each packet is 12 header bytes plus the size of each entry. An immediate entry of 4
		// bytes and a sample entry of 1000 bytes give 1016.
		int size = 12; // RTP header
    	for(int d=0;d<dataCount;d++)
    	{
			QTHintDataEntry dataEntry = dataEntries[d];
			size += dataEntry.getPacketSize();
		}

		return size;
	}
	
	/**
	 * Returns the first nonzero in-sample offset, or 0 if every entry gives 0.
	 */
	public int getPacketOffset()
	{
		int pktOffset = 0;
		
    	for(int d=0;d<dataCount;d++)
    	{
			QTHintDataEntry dataEntry = dataEntries[d];
			int tmpOffset = dataEntry.getPacketOffset();
			if (tmpOffset > 0)
			{
				pktOffset = tmpOffset;
				break;
			}
		}

		return pktOffset;
	}

	/**
	 * The packet must have room for getPacketSize bytes from offsetIn onward. Values are written
	 * big-endian.
	 */
	public void fillPacket(byte[] packet, byte[] sampleData, int offsetIn, long timeStamp, int SSRC, RandomAccessFile ras, QTMediaCursor moovCursor)
	{
		int offset = offsetIn;
		
		System.arraycopy(headerInfo, 0, packet, offset, headerInfo.length);
		offset += headerInfo.length;

		// A seqNum of 0x1234 becomes the bytes 0x12 and 0x34. Bits above 16 are dropped.
		packet[offset+0] = (byte)((seqNum>>8)&0xff);
		packet[offset+1] = (byte)((seqNum>>0)&0xff);
		offset += 2;
		
		// Only the low 32 bits of timeStamp are written.
		packet[offset+0] = (byte)((timeStamp>>24)&0xff);
		packet[offset+1] = (byte)((timeStamp>>16)&0xff);
		packet[offset+2] = (byte)((timeStamp>>8)&0xff);
		packet[offset+3] = (byte)((timeStamp>>0)&0xff);
		offset += 4;

		packet[offset+0] = (byte)((SSRC>>24)&0xff);
		packet[offset+1] = (byte)((SSRC>>16)&0xff);
		packet[offset+2] = (byte)((SSRC>>8)&0xff);
		packet[offset+3] = (byte)((SSRC>>0)&0xff);
		offset += 4;

    	for(int d=0;d<dataCount;d++)
    	{
			QTHintDataEntry dataEntry = dataEntries[d];
			try{
				// A thrown entry is printed and the loop continues without advancing offset for
				// that entry.
				offset += dataEntry.fillPacket(packet, sampleData, offset, ras, moovCursor);
			}
			catch(Exception e)
			{
				System.out.println(Base64.endsWith("", -8 - -15)+e.toString());
			}
		}

	}
	
	@Override
	public String toString()
	{
		StringBuffer sw = new StringBuffer();
		// Prints the packet fields, then each valid data entry after its index.
		sw.append(Base64.endsWith("", 13 * 11)+relativeTransmissionTime+"\n");
		sw.append(FileChunk.substring(51 * 13, "")+DebugUtils.formatBytesShort(headerInfo)+"\n");
		sw.append(FileChunk.substring(53 * 57, "")+seqNum+"\n");
		sw.append(Base64.endsWith("", 667 / 193)+DebugUtils.formatBytesShort(flags)+"\n");
		sw.append(Base64.endsWith("", 378 / 106)+hasTLV+"\n");
		sw.append(FileChunk.substring(40 + 91, "")+isBFrame+"\n");
		sw.append(FileChunk.substring(25 * 3, "")+isRFrame+"\n");
		sw.append(FileChunk.substring(35 - -61, "")+timecodeOffset+"\n");
		sw.append(Base64.endsWith("", 33 * 57)+dataCount+"\n");

    	for(int d=0;d<dataCount;d++)
    	{
			sw.append(Base64.endsWith("", 54 - 59)+d+"\n");
			QTHintDataEntry dataEntry = dataEntries[d];
			sw.append(dataEntry.toString());
		}

		return sw.toString();
	}

}
