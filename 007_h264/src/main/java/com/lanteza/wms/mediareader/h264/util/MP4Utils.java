/*
 * Parses the descriptors of an esds box payload from a random access reader, one byte at a time,
 * and keeps only the DecoderSpecificInfo bytes. Each descriptor is a one-byte tag followed by a
 * variable-length size, and the ES_Descriptor's optional fields are skipped according to its flag
 * bits. When a tag is not the one expected, parsing stops and the result keeps null specData. The
 * reader is left just past the last byte read.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	public static final int TAG_ES_DESCRIPTOR = 0x03;
	public static final int TAG_DECODERCONFIG_DESCRIPTOR = 0x04;
	public static final int TAG_DECODERSPECIFICINFO = 0x05;

	private static int readByte(IRandomAccessReader ins) throws Exception
	{
		byte[] b = new byte[1];
		ins.read(b, 0, 1);
		// Masked to 0 to 255 so the byte is read as unsigned.
		return b[0] & 0xFF;
	}

	private static long readInt(IRandomAccessReader ins, int len) throws Exception
	{
		// Big-endian unsigned value of len bytes. Example: bytes 01 02 give 258.
		long value = 0;
		for(int i=0;i<len;i++)
			value = (value << 8) | readByte(ins);
		return value;
	}

	// descriptor size: up to four bytes of seven bits, the high bit marks another byte
	private static int readDescriptorSize(IRandomAccessReader ins) throws Exception
	{
		int size = 0;
		for(int i=0;i<4;i++)
		{
			int b = readByte(ins);
			// Example: bytes 0x81 0x10 give (1 << 7) | 0x10 = 144.
			size = (size << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				break;
		}
		return size;
	}

	// esds box payload (ISO 14496-14 3.1.2) at the reader's position: ES_Descriptor, DecoderConfigDescriptor, DecoderSpecificInfo
	public static ESDSData readESDSData(IRandomAccessReader ins) throws Exception
	{
		ESDSData esdsData = new ESDSData();

		readInt(ins, 4); // version and flags

		int tag = readByte(ins);
		// The size is read only to move past it; the fields are then parsed by their layout, not
		// bounded by the size.
		readDescriptorSize(ins);
		if (tag == TAG_ES_DESCRIPTOR)
		{
			readInt(ins, 2); // ES_ID
			int flags = readByte(ins);
			if ((flags & 0x80) != 0) // streamDependenceFlag
				readInt(ins, 2);
			if ((flags & 0x40) != 0) // URL_Flag
			{
				int urlLength = readByte(ins);
				// Skips the URL string by seeking past its length.
				ins.seek(ins.getFilePointer() + urlLength);
			}
			if ((flags & 0x20) != 0) // OCRstreamFlag
				readInt(ins, 2);
			tag = readByte(ins);
			readDescriptorSize(ins);
		}

		if (tag == TAG_DECODERCONFIG_DESCRIPTOR)
		{
			readInt(ins, 1); // objectTypeIndication
			readInt(ins, 1); // streamType
			readInt(ins, 3); // bufferSizeDB
			readInt(ins, 4); // maxBitrate
			readInt(ins, 4); // avgBitrate

			tag = readByte(ins);
			int size = readDescriptorSize(ins);
			// The only size used, to allocate the spec data; a size of 0 leaves specData null.
			if (tag == TAG_DECODERSPECIFICINFO && size > 0)
			{
				esdsData.specData = new byte[size];
				ins.read(esdsData.specData, 0, size);
			}
		}

		return esdsData;
	}
}
