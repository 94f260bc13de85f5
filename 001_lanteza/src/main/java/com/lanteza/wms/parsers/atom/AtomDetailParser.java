/*
 * Turns the payload of a leaf atom into one of the plain data holders. Every reader walks a
 * position through the payload and reads big-endian fields of fixed width. The full boxes start
 * with one version byte and three flag bytes. The uuid readers first skip the 16 byte extended
 * type and then skip four bytes, of which only the version byte is kept.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

// payloads of the fragment atoms (version and flags first; uuid atoms start with their 16 byte uuid)
public class AtomDetailParser
{
	public static final int UUID_SIZE = 16;

	/**
	 * Reads the sequence number from bytes 4 to 7, after version and flags.
	 */
	public static MfhdData parseMfrdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		MfhdData mfhd = new MfhdData();
		mfhd.version = data[0] & 0xFF;
		mfhd.flags = BufferUtils.byteArrayToInt(data, 1, 3);
		mfhd.sequenceNumber = BufferUtils.byteArrayToInt(data, 4, 4);
		return mfhd;
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		TfhdData tfhd = new TfhdData();
		tfhd.version = data[0] & 0xFF;
		tfhd.flags = BufferUtils.byteArrayToInt(data, 1, 3);
		// Only the track id is fixed. Each optional field is present only when its flag bit is
		// set, and the fields follow in this order, so the position advances only for the fields
		// read. Example: flags 0x000028 put the track id at 4, the default duration at 8 and the
		// default flags at 12.
		int pos = 4;
		tfhd.trackId = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		if ((tfhd.flags & 0x01) != 0)
		{
			tfhd.baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		if ((tfhd.flags & 0x02) != 0)
		{
			tfhd.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((tfhd.flags & 0x08) != 0)
		{
			tfhd.defaultSampleDuration = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((tfhd.flags & 0x10) != 0)
		{
			tfhd.defaultSampleSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((tfhd.flags & 0x20) != 0)
		{
			tfhd.defaultSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		return tfhd;
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		TrunData trun = new TrunData();
		trun.version = data[0] & 0xFF;
		trun.flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int pos = 4;
		// The sample count is read first, but the records come only after the optional data offset
		// and first sample flags.
		int sampleCount = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		if ((trun.flags & 0x01) != 0)
		{
			trun.dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((trun.flags & 0x04) != 0)
		{
			trun.firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		// Each record holds only the fields whose flag bits are set, the same set for every
		// sample, and unset fields stay zero. With flags 0x000301 and two samples, the header
		// takes 12 bytes and each record takes 8 bytes, starting at offset 12.
		for(int i=0;i<sampleCount;i++)
		{
			TrunDataRecord record = new TrunDataRecord();
			if ((trun.flags & 0x100) != 0)
			{
				record.duration = BufferUtils.byteArrayToLong(data, pos, 4);
				pos += 4;
			}
			if ((trun.flags & 0x200) != 0)
			{
				record.size = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((trun.flags & 0x400) != 0)
			{
				record.flags = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((trun.flags & 0x800) != 0)
			{
				record.ctts = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			trun.records.add(record);
		}
		return trun;
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		SdtpData sdtp = new SdtpData();
		sdtp.version = data[0] & 0xFF;
		sdtp.flags = BufferUtils.byteArrayToInt(data, 1, 3);
		// Copies everything after version and flags unchanged.
		sdtp.data = new byte[data.length - 4];
		System.arraycopy(data, 4, sdtp.data, 0, sdtp.data.length);
		return sdtp;
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		UUIDDurationData duration = new UUIDDurationData();
		int pos = UUID_SIZE;
		// Version 1 widens both times to 8 bytes; any other version reads them as 4 bytes.
		duration.version = data[pos] & 0xFF;
		pos += 4;
		int fieldSize = (duration.version == 1) ? 8 : 4;
		duration.startTime = BufferUtils.byteArrayToLong(data, pos, fieldSize);
		pos += fieldSize;
		duration.duration = BufferUtils.byteArrayToLong(data, pos, fieldSize);
		return duration;
	}

	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		UUIDReadAheadData readAhead = new UUIDReadAheadData();
		int pos = UUID_SIZE;
		readAhead.version = data[pos] & 0xFF;
		pos += 4;
		int fieldSize = (readAhead.version == 1) ? 8 : 4;
		// The entry count is a single byte, so there are at most 255 pairs; each pair is a start
		// time and a duration of the width that the version sets.
		int count = data[pos] & 0xFF;
		pos++;
		readAhead.startTimes = new long[count];
		readAhead.durations = new long[count];
		for(int i=0;i<count;i++)
		{
			readAhead.startTimes[i] = BufferUtils.byteArrayToLong(data, pos, fieldSize);
			pos += fieldSize;
			readAhead.durations[i] = BufferUtils.byteArrayToLong(data, pos, fieldSize);
			pos += fieldSize;
		}
		return readAhead;
	}

	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		UUIDCodecInfoData codecData = new UUIDCodecInfoData();
		int pos = UUID_SIZE;
		codecData.version = data[pos] & 0xFF;
		pos += 4;
		codecData.type = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;
		codecData.codec = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		// The codec info is deserialized from the bytes after the two byte size only when the size
		// is positive and the type is 8 or 9; otherwise codecInfo stays null.
		int codecInfoSize = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;
		if (codecInfoSize > 0)
		{
			MediaCodecInfoBase codecInfo = null;
			if (codecData.type == 9)
				codecInfo = new MediaCodecInfoVideo();
			else if (codecData.type == 8)
				codecInfo = new MediaCodecInfoAudio();
			if (codecInfo != null)
			{
				codecInfo.deserialize(data, pos, codecInfoSize);
				codecData.codecInfo = codecInfo;
			}
		}
		return codecData;
	}

	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		UUIDDvrHeaderData header = new UUIDDvrHeaderData();
		int pos = UUID_SIZE;
		header.version = data[pos] & 0xFF;
		pos += 4;
		// After the version the layout is fixed: four 8 byte values, then three 4 byte values, so
		// the encryption bytes start at payload offset 64 and are copied only when their size is
		// positive.
		header.segmentDuration = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		header.realStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		header.packetStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		header.packetStart90 = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		header.length = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		header.bitrate = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int encryptionSize = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		if (encryptionSize > 0)
		{
			header.encryptionBytes = new byte[encryptionSize];
			System.arraycopy(data, pos, header.encryptionBytes, 0, encryptionSize);
		}
		return header;
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		UUIDMetadataData metadata = new UUIDMetadataData();
		int pos = UUID_SIZE;
		metadata.version = data[pos] & 0xFF;
		pos += 4;
		// The four bytes after the version give the length of the metadata copied out.
		int size = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		metadata.data = new byte[size];
		System.arraycopy(data, pos, metadata.data, 0, size);
		return metadata;
	}
}
