/*
 * Adds two UUID atoms to the fragments written by SmoothStreamingFragmentWriter: a DVR chunk
 * header holding timing, length, bitrate and encryption data, and a codec info atom. Callers size
 * the destination array with getFragmentSize, then write each atom at a position and carry on from
 * the position it returns. Each writer opens its atom with startAtom and closes it with stopAtom,
 * passing the start offset.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class DvrChunkCreator extends SmoothStreamingFragmentWriter
{
	public static final String CODEC_INFO_GUID = "";
	public static final byte[] CODEC_INFO_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.substring(-5, ""));
	public static final String DVR_HEADER_INFO_GUID = "";
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.endsWith("", 2301));
	
	/**
	 * The result must cover everything the two writers below emit. 68 is the fixed part of the
	 * header atom, 4 is its encryption length field and 36 is the fixed part of the codec info
	 * atom. The encryption and codec info sizes come from their own getSerializeSize.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia streamMedia, DvrPacketHolder dvrMedia, boolean restructureMdat)
	{
		int len = SmoothStreamingFragmentWriter.getFragmentSize(streamMedia, restructureMdat);
		
		// add size of DVR header atom
		len += 68;
		len += 4; // add size of encryption param holder
		DvrEncryptionInfoHolder encryptionHolder = dvrMedia.getEncryptions();
		//add encryption params
		if (encryptionHolder != null)
			len += encryptionHolder.getSerializeSize();
		
		// add atom for dvr chunk codec info
		len += 36;
		
		IMediaCodecInfo mediaInfo = dvrMedia.getCodecInfo();
		if (mediaInfo != null)
			len += mediaInfo.getSerializeSize();
		
		return len;
	}
	
	/**
	 * Writes the header atom at pos and returns the position after it. Without encryption, the
	 * body after the GUID is 1+3+4*8+4+4+4 = 48 bytes: version 2, three zero flag bytes, four
	 * longs, length, bitrate and a zero encryption length.
	 */
	public static int writeAtomUUIDDvrChunkHeader(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context, DvrPacketHolder dvrMedia, long segmentDuration, int length, int bitrate)
	{
		int start = startAtom(dest, pos, context);
		pos = start;
		
		byte[] guidBytes = BufferUtils.decodeHexString(Base64.endsWith("", -31));
		System.arraycopy(guidBytes, 0, dest, pos, guidBytes.length);
		pos += guidBytes.length;
		
		// set version/flags
		dest[pos] = 2; pos++;
		BufferUtils.intToByteArray(0, dest, pos, 3); pos += 3;
		
		// set segment duration
		BufferUtils.longToByteArray(segmentDuration, dest, pos, 8); pos += 8;
		// set real start
		BufferUtils.longToByteArray(dvrMedia.getRealTimecode(), dest, pos, 8); pos += 8;
		// set packetStart
		BufferUtils.longToByteArray(dvrMedia.getPacketTimecode(), dest, pos, 8); pos += 8;
		// set packetStart90
		BufferUtils.longToByteArray(dvrMedia.getPacketTimecode90(), dest, pos, 8); pos += 8;
		// set length
		BufferUtils.intToByteArray(length, dest, pos, 4); pos += 4;
		// set bit rate
		BufferUtils.intToByteArray(bitrate, dest, pos, 4); pos += 4;
		
		
		// build encrypt params
		DvrEncryptionInfoHolder encryptionHolder = dvrMedia.getEncryptions();
		byte[] bytes = null;
		int bytesLen = 0;
		// A null or empty holder writes a zero length and no bytes.
		if (encryptionHolder != null && !encryptionHolder.isEmpty())
		{
			bytes = encryptionHolder.serialize();
			bytesLen = bytes.length;
		}
		
		// set bytes size
		BufferUtils.intToByteArray(bytesLen, dest, pos, 4); pos += 4;
		//set bytes
		if (bytesLen > 0)
		{
			System.arraycopy(bytes, 0, dest, pos, bytesLen); pos += bytesLen;
		}
		
		stopAtom(dest, pos, context, FileChunk.substring(5,""), start);
		return pos;
	}
	
	/**
	 * Writes version 1, zero flags, a 2-byte codecType, a 4-byte codecId and a 2-byte length, then
	 * the codec info itself. The codec info is written by mediaInfo.serialize, which returns the
	 * next position. Because the length field is two bytes, the serialized size must fit in it.
	 */
	public static int writeAtomUUIDCodecInfo(byte[] dest, int pos, SmoothStreamingFragmentWriterContext context, IMediaCodecInfo mediaInfo, int codecType, int codecId)
	{
		int start = startAtom(dest, pos, context);
		pos = start;
		
		byte[] guidBytes = BufferUtils.decodeHexString(FileChunk.substring(-95,""));
		
		System.arraycopy(guidBytes, 0, dest, pos, guidBytes.length);
		pos += guidBytes.length;
		
		// set version/flags
		dest[pos] = 1; pos++;
		BufferUtils.intToByteArray(0, dest, pos, 3); pos += 3;
		
		BufferUtils.intToByteArray(codecType, dest, pos, 2); pos += 2;
		BufferUtils.intToByteArray(codecId, dest, pos, 4); pos += 4;
		
		int mediaBytesLen = 0;
		if (mediaInfo != null)
			mediaBytesLen = mediaInfo.getSerializeSize();

		// set bytes size
		BufferUtils.intToByteArray(mediaBytesLen, dest, pos, 2); pos += 2;
		//set code config
		if (mediaBytesLen > 0)
		{
			pos = mediaInfo.serialize(dest, pos);
		}
		
		stopAtom(dest, pos, context, Base64.endsWith("", 133), start);
		return pos;
	}
}
