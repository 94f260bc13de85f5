/*
 * Reads, writes and inspects FLV data: the 13-byte file start (signature, version, flags, header
 * length, first previous-tag size), then tags made of an 11-byte header, a payload and a 4-byte
 * trailing size. Readers turn tags into AMFPacket objects, or fill an int[] of header fields
 * indexed by the FLV_CHUNKHEADER_* constants. Writers emit the file start, a type-18 script tag
 * built from AMF data, and audio, video and data tags merged in order of absolute timecode. A
 * caller-held long[] tcOffsets carries the last absolute timecode of each stream from one merge
 * call to the next, so successive calls continue one timeline. Small helpers map codec ids to and
 * from fixed name strings, test packets for key frames or codec config from their first payload
 * bytes, and patch duration or timecode values inside script data.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public final class FLVUtils
{
	/**
	 * Slots of the int[] filled by readChunkHeader and readPrevChunkHeader: 0 tag type, 1 payload
	 * size, 2 timecode, 3 and 4 the first two payload bytes; callers must pass an array of at
	 * least 5 ints.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE =0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	/**
	 * 11 is the tag header length; 13 is that header plus the two payload bytes read with it;
	 * VALUESIZE minus 1 gives the 4-byte length of the previous-tag-size field.
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;

	/**
	 * Frame types as returned by getFrameType from bits 4 and 5 of a video first byte; the
	 * key-frame checks compare against FLV_KFRAME.
	 */
	public static final int FLV_UFRAME = 0;
	public static final int FLV_KFRAME = 1;
	public static final int FLV_DFRAME = 3;
	public static final int FLV_PFRAME = 2;
	/**
	 * Per-stream slots in the order audio, video, data, the same 0/1/2 order the tcOffsets arrays
	 * use.
	 */
	public static final int FLV_TCINDEXAUDIO = 0;
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA = 2;

	// FLV codec ids (audio SoundFormat, video CodecID)
	public static final int CODEC_AUDIO_MP3 = 2;
	public static final int CODEC_AUDIO_AAC = 10;
	public static final int CODEC_VIDEO_H264 = 7;
	/**
	 * Same id under a second name; both constants compare equal to 7.
	 */
	public static final int CODEC_VID_H264 = CODEC_VIDEO_H264;
	
	/**
	 * Gives one fixed string for 0 and the default string for any other value.
	 */
	public static String streamCodecToString(int dataCode)
	{
		String out = Base64.endsWith("", 15 * 37);
		switch (dataCode)
		{
			case 0:
				out = Base64.endsWith("", 63 * 11);
				break;
			default:
				break;
		}
		return out;
	}
	
	/**
	 * Case-insensitive chain of comparisons against fixed names, first match wins: three names
	 * give 10, and single names give 2, 9, 11, 0 through 8 and 15; an unmatched name gives -1, and
	 * a null argument throws NullPointerException from equalsIgnoreCase.
	 */
	public static int audioCodecStringToId(String audioCodec)
	{
		int out=-1;
		if (audioCodec.equalsIgnoreCase(FileChunk.substring(67 - 27, ""))||audioCodec.equalsIgnoreCase(Base64.endsWith("", 35 - 29))||audioCodec.equalsIgnoreCase(FileChunk.substring(829 / 208, ""))){
			out=10;
		} else
		if (audioCodec.equalsIgnoreCase(FileChunk.substring(28 + 39, "")))
			out=2;
		else if (audioCodec.equalsIgnoreCase(FileChunk.substring(49 - 61, "")))
			out=9;
		else if (audioCodec.equalsIgnoreCase(Base64.endsWith("", 704 / 108)))
			out=11;
		else if (audioCodec.equalsIgnoreCase(FileChunk.substring(925 / 151, "")))
			out=0;
		else if (audioCodec.equalsIgnoreCase(FileChunk.substring(1133 / 202, "")))
			out=1;
		else if (audioCodec.equalsIgnoreCase(FileChunk.substring(47 * 45, "")))
			out=3;
		else if (audioCodec.equalsIgnoreCase(FileChunk.substring(31 * 53, "")))
			out=4;
		else if (audioCodec.equalsIgnoreCase(Base64.endsWith("", 39 * 23)))
			out=5;
		else if (audioCodec.equalsIgnoreCase(Base64.endsWith("", 300 / 95)))
			out=6;
		else if (audioCodec.equalsIgnoreCase(FileChunk.substring(59 * 49, "")))
			out=7;
		else if (audioCodec.equalsIgnoreCase(FileChunk.substring(737 / 124, "")))
			out=8;
		else if (audioCodec.equalsIgnoreCase(Base64.endsWith("", 13 * 37)))
			out=15;
		return out;
	}
	
	/**
	 * Ids 2 through 11 each select their own name; any other id, including 0, 1 and negatives,
	 * keeps the default string set first.
	 */
	public static String videoCodecToMetaDataString(int videoCodec)
	{
		String out = FileChunk.substring(-1 - -32, "");
		switch (videoCodec)
		{
			case 2:
				out = Base64.endsWith("", 973 / 160);
				break;
			case 3:
				out = FileChunk.substring(69 - 47, "");
				break;
			case 4:
				out = Base64.endsWith("", 519 / 80);
				break;
			case 5:
				out = FileChunk.substring(12 - 17, ""); 
				break;
			case 6:
				out = FileChunk.substring(106 + 36, "");
				break;
			case 7:
				out = FileChunk.substring(87 - 10, ""); 
				break;
			case 8:
				out = FileChunk.substring(1035 / 249, ""); 
				break;
			case 9:
				out = Base64.endsWith("", 51 - 13); 
				break;
			case 10:
				out = FileChunk.substring(41 + 8, ""); 
				break;
			case 11:
				out = Base64.endsWith("", -66 - -31);
				break;
			default:
				break;
		}

		return out;
	}
	
	/**
	 * Ids 0 through 11 and 15 each pick a name; ids 12 to 14 and anything else return the default
	 * string.
	 */
	public static String audioCodecToMetaDataString(int audioCodec)
	{
		String out = Base64.endsWith("", 70 - 13);
		switch (audioCodec)
		{
			case 0:
				out = Base64.endsWith("", 27 * 41);
				break;
			case 1:
				out = Base64.endsWith("", 915 / 185);
				break;
			case 2:
				out = Base64.endsWith("", 47 + 1);
				break;
			case 3:
				out = FileChunk.substring(17 * 59, "");
				break;
			case 4:
				out = Base64.endsWith("", 41 + 83);
				break;
			case 5:
				out = Base64.endsWith("", 57 - -26);
				break;
			case 6:
				out = FileChunk.substring(9 * 19, "");
				break;
			case 7:
				out = FileChunk.substring(-15 - -48, ""); 
				break;
			case 8:
				out = FileChunk.substring(57 * 53, "");
				break;
			case 9:
				out = Base64.endsWith("", -23 - -40);
				break;
			case 10:
				out = Base64.endsWith("", 1077 / 201); 
				break;
			case 11:
				out = FileChunk.substring(-39 - -6, ""); 
				break;
			case 15:
				out = Base64.endsWith("", 431 / 88); 
				break;
			default:
				break;
		}

		return out;
	}
	
	/**
	 * The default joins a fixed prefix with the number itself, so an id with no case, such as 12,
	 * still yields a label ending in "12".
	 */
	public static String audioCodecToString(int audioCodec)
	{
		String out = FileChunk.substring(39 + 20, "") + audioCodec + "";
		switch (audioCodec)
		{
			case 0:
				out = FileChunk.substring(35 * 63, ""); 
				break;
			case 1:
				out = FileChunk.substring(53 - 13, ""); 
				break;
			case 2:
				out = Base64.endsWith("", -45 - 59);
				break;
			case 3:
				out = FileChunk.substring(56 + 13, ""); 
				break;
			case 4:
				out = Base64.endsWith("", 39 * 23); 
				break;
			case 5:
				out = FileChunk.substring(-42 - -19, "");
				break;
			case 6:
				out = FileChunk.substring(53 * 13, "");
				break;
			case 7:
				out = Base64.endsWith("", -40 - -38); 
				break;
			case 8:
				out = FileChunk.substring(11 * 33, ""); 
				break;
			case 9:
				out = FileChunk.substring(91 + 123, ""); 
				break;
			case 10:
				out = Base64.endsWith("", 87 - 71); 
				break;
			case 11:
				out = FileChunk.substring(596 / 132, "");
				break;
			case 15:
				out = FileChunk.substring(27 * 5, ""); 
				break;
			default:
				break;
		}

		return out;
	}

	/**
	 * Case-insensitive matching, first match wins: three names give 7, four give 10, four give 11,
	 * two give 9, and single names give 2 to 6 and 8; anything else gives -1, and null throws
	 * NullPointerException.
	 */
	public static int videoCodecStringToId(String videoCodec)
	{
		int out=-1;
		if (videoCodec.equalsIgnoreCase(FileChunk.substring(-11 - 1, ""))||videoCodec.equalsIgnoreCase(Base64.endsWith("", 43 * 41))||videoCodec.equalsIgnoreCase(FileChunk.substring(5 + 83, ""))){
			out=7;
		} else
		if (videoCodec.equalsIgnoreCase(FileChunk.substring(101 + 4, "")))
			out=2;
		else if (videoCodec.equalsIgnoreCase(FileChunk.substring(-44 - -46, "")))
			out=3;
		else if (videoCodec.equalsIgnoreCase(Base64.endsWith("", 112 - 20)))
			out=4;
		else if (videoCodec.equalsIgnoreCase(Base64.endsWith("", 223 / 44)))
			out=5;
		else if (videoCodec.equalsIgnoreCase(Base64.endsWith("", 47 * 5)))
			out=6;
		else if (videoCodec.equalsIgnoreCase(FileChunk.substring(1062 / 155, "")))
			out=8;
		else if (videoCodec.equalsIgnoreCase(Base64.endsWith("", 42 - 16)) || videoCodec.equalsIgnoreCase(FileChunk.substring(11 + 52, "")) || videoCodec.equalsIgnoreCase(FileChunk.substring(90 + 33, "")) || videoCodec.equalsIgnoreCase(Base64.endsWith("", 105 + 53)))
			out=10;
		else if (videoCodec.equalsIgnoreCase(Base64.endsWith("", 1082 / 201)) || videoCodec.equalsIgnoreCase(Base64.endsWith("", 58 + 13)) || videoCodec.equalsIgnoreCase(FileChunk.substring(43 - 40, "")) || videoCodec.equalsIgnoreCase(Base64.endsWith("", 7 + 35)))
			out=11;
		else if (videoCodec.equalsIgnoreCase(FileChunk.substring(568 / 84, "")) || videoCodec.equalsIgnoreCase(FileChunk.substring(-45 - 49, "")))
			out=9;
		return out;
	}
	
	/**
	 * As in audioCodecToString, the default carries the numeric id after a fixed prefix, so ids
	 * outside 2 to 11 still produce a distinct label.
	 */
	public static String videoCodecToString(int videoCodec)
	{
		String out = FileChunk.substring(384 / 106, "") + videoCodec + "";
		switch (videoCodec)
		{
			case 2:
				out = Base64.endsWith("", 31 * 27); 
				break;
			case 3:
				out = Base64.endsWith("", 692 / 113); 
				break;
			case 4:
				out = Base64.endsWith("", -50 - -14);
				break;
			case 5:
				out = Base64.endsWith("", 47 * 37);
				break;
			case 6:
				out = Base64.endsWith("", -47 - -7); 
				break;
			case 7:
				out = Base64.endsWith("", 50 - 36);
				break;
			case 8:
				out = Base64.endsWith("", 60 + 94);
				break;
			case 9:
				out = FileChunk.substring(31 + 50, ""); 
				break;
			case 10:
				out = FileChunk.substring(450 / 78, "");
				break;
			case 11:
				out = FileChunk.substring(-26 - 24, "");
				break;
			default:
				break;
		}

		return out;
	}
	
	public static String frameTypeToString(int frameType)
	{
		String out = "";
		switch (frameType)
		{
			case 1:
				out = "";
				break;
			case 2:
				out = "";
				break;
			case 3:
				out = "";
				break;
			default:
				break;
		}

		return out;
	}
	
	/**
	 * Reads the frame type from the FIRSTBYTE slot; for a first byte of 0x17, (0x17 >> 4) & 3 = 1,
	 * a key frame.
	 */
	public static int getFrameType(int[] vals)
	{
		return (vals[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) &  0x03;
	}
	
	// based on video/first_byte
	public static int getFrameType(int val)
	{
		// Keeps bits 4 and 5 only; 0x27 gives 2.
		return (val >> 4) &  0x03;
	}
	
	// based on audio/first_byte
	public static int getAudioCodec(int val)
	{
		// Upper nibble of the audio flags byte; 0xAF gives 10 and 0x2F gives 2.
		return (val >> 4) &  0x0F;
	}

	// based on video/first_byte
	public static int getVideoCodec(int val)
	{
		// Lower nibble of the video flags byte; 0x17 gives 7. Sign-extended inputs give the same
		// result because only four low bits survive.
		return val &  0x0F;
	}
	
	/**
	 * The byte is sign-extended before shifting, but the mask keeps the right bits: 0x97 is -105,
	 * -105 >> 4 is -7 (0xFFFFFFF9), and & 3 gives 1.
	 */
	public static int getFrameType(byte db)
	{
		return (db >> 4) &  0x03;
	}
	
	/**
	 * Reads one whole tag in field order: 1 type byte, 3 size bytes, 3 timecode bytes, then 4
	 * bytes holding the extended timecode byte and the 3 stream-id bytes, then the payload, then
	 * the 4-byte trailing size, which is discarded. End of stream at any step returns null; a null
	 * stream also returns null.
	 */
	public static AMFPacket readChunk(InputStream is)
	{
		byte[] headerBytes = new byte[4];

		if (is == null)
			return null;

		AMFPacket packet = null;

		long timecode = 0;
		int streamId;
		int type = 0;
		int size = 0;
		int res = 0;

		try
		{
			// read the type
			res = is.read(headerBytes, 0, 1);

			if (res != -1)
			{
				// Masked so tag types 128 to 255 are not negative after widening from a signed
				// byte.
				type = 0xFF & headerBytes[0];

				res = is.read(headerBytes, 0, 3);

				if (res != -1)
				{
					size = BufferUtils.byteArrayToInt(headerBytes, 0, 3, false);

					res = is.read(headerBytes, 0, 3);
					if (res != -1)
					{
						timecode = BufferUtils.byteArrayToInt(headerBytes, 0, 3, false);

						// the extended timecode byte (upper 8 bits), then the stream id
						res = is.read(headerBytes, 0, 4);
						if (res != -1)
						{
							// The 0xFFL mask keeps the shift in long arithmetic, so an extended
							// byte of 0x80 or more stays positive; lower bytes 00 00 10 with
							// extended byte 01 give 0x01000010 = 16777232.
							timecode |= (0xFFL & headerBytes[0]) << 24;
							// The stream-id bytes were consumed with the extended byte but are not
							// used; every packet built here gets stream id 0.
							streamId = 0;
							packet = new AMFPacket(type, streamId, size);
							packet.setTimecode(timecode);

							// A size of 0 makes an empty array, and read on an empty array returns
							// 0 rather than -1, so an empty tag still produces a packet.
							byte[] tempBuf = new byte[size];

							res = is.read(tempBuf);
							if (res != -1)
							{
								packet.addData(tempBuf, 0, size);
								// Consumes the trailing size so the stream sits at the next tag;
								// if this read hits end of stream, res becomes -1 and the packet
								// is dropped below.
								res = is.read(headerBytes, 0, 4);
							}
						}
					}
				}
			}
			
			if (res == -1)
				packet = null;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 16 - -42) + e.toString());
		}
		
		return packet;
	}
	
	/**
	 * Same tag layout as the InputStream version, but readFully either fills each field or throws
	 * (EOFException at end of input); every exception yields null and nothing is logged.
	 */
	public static AMFPacket readChunk(DataInput dis)
	{
        byte[] headerBytes = new byte[4];
        
        if (dis == null)
            return null;

        AMFPacket packet = null;

        long timecode = 0;
        int streamId;
        int type = 0;
        int size = 0;

        try
        {
            // read the type
            
            dis.readFully(headerBytes, 0, 1);
            type = 0xFF & (int) headerBytes[0];

            dis.readFully(headerBytes, 0, 3);
            size = BufferUtils.byteArrayToInt(headerBytes, 0, 3, false);
            
            dis.readFully(headerBytes, 0, 3);
            timecode = BufferUtils.byteArrayToInt(headerBytes, 0, 3, false);
            
            // the extended timecode byte (upper 8 bits), then the stream id
            dis.readFully(headerBytes, 0, 4);
            timecode |= (0xFFL & headerBytes[0]) << 24;
            streamId = 0;
            packet = new AMFPacket(type, streamId, size);
            packet.setTimecode(timecode);

            byte[] tempBuf = new byte[size];

            dis.readFully(tempBuf);
            packet.addData(tempBuf, 0, size);
            dis.readFully(headerBytes, 0, 4);
        }
        catch (Exception e)
        {
            packet = null;
        }
        return packet;
	}

	/**
	 * Steps backwards one tag. The file pointer must sit just after a previous-tag-size field, at
	 * a tag start or at end of file. Example: pointer 1000 and stored size 111 means the size is
	 * read from 996 to 999, the pointer moves to 1000 - 115 = 885, 13 bytes are read up to 898,
	 * and the pointer ends at 896, the end of the previous tag's 11-byte header.
	 */
	public static void readPrevChunkHeader(RandomAccessFile inFile, byte[] chunkHeaderBuf, int[] headerVals)
	{
		// 0x7F in the type slot is the "nothing read" marker; it is set first so every early exit
		// leaves it in place.
		headerVals[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		
		if (inFile == null)
			return;

		boolean headerRead = false;

		int prevTagSize = 0;
		try
		{
			// read the tag size
			inFile.seek(inFile.getFilePointer() - (FLV_CHUNKHEADER_VALUESIZE-1));
			inFile.readFully(chunkHeaderBuf, 0, FLV_CHUNKHEADER_VALUESIZE-1);
			prevTagSize = BufferUtils.byteArrayToInt(chunkHeaderBuf, 0, FLV_CHUNKHEADER_VALUESIZE-1, false);

			// A size of 0 or less, such as the 0 written right after the file header, means no
			// earlier tag, so the marker stays.
			if(prevTagSize<=0){
				headerRead = false;
			} else {
				// read the tag header
				inFile.seek(inFile.getFilePointer() - (FLV_CHUNKHEADER_VALUESIZE-1+prevTagSize));
				inFile.readFully(chunkHeaderBuf, 0, FLV_CHUNKHEADER_BUFFERSIZE);

				headerRead = true;

				// The type is byte 0, and the size is bytes 1 to 3 combined most significant
				// first.
				headerVals[FLV_CHUNKHEADER_ITYPE] = (int) chunkHeaderBuf[FLV_CHUNKHEADER_ITYPE] & 0xFF;
				headerVals[FLV_CHUNKHEADER_ISIZE] = (int) chunkHeaderBuf[FLV_CHUNKHEADER_ISIZE] & 0xFF;
				headerVals[FLV_CHUNKHEADER_ISIZE] <<= 8;
				headerVals[FLV_CHUNKHEADER_ISIZE] |= (int) chunkHeaderBuf[FLV_CHUNKHEADER_ISIZE + 1] & 0xFF;
				headerVals[FLV_CHUNKHEADER_ISIZE] <<= 8;
				headerVals[FLV_CHUNKHEADER_ISIZE] |= (int) chunkHeaderBuf[FLV_CHUNKHEADER_ISIZE + 2] & 0xFF;

				// extended timecode byte holds the upper 8 bits
				headerVals[FLV_CHUNKHEADER_ITIMECODE] = (int) chunkHeaderBuf[FLV_CHUNKHEADER_ITIMECODE + 5] & 0xFF;
				headerVals[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				headerVals[FLV_CHUNKHEADER_ITIMECODE] |= (int) chunkHeaderBuf[FLV_CHUNKHEADER_ITIMECODE + 2] & 0xFF;
				headerVals[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				headerVals[FLV_CHUNKHEADER_ITIMECODE] |= (int) chunkHeaderBuf[FLV_CHUNKHEADER_ITIMECODE + 3] & 0xFF;
				headerVals[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				headerVals[FLV_CHUNKHEADER_ITIMECODE] |= (int) chunkHeaderBuf[FLV_CHUNKHEADER_ITIMECODE + 4] & 0xFF;

				// Bytes 11 and 12 are the first two payload bytes, masked here to 0 through 255.
				headerVals[FLV_CHUNKHEADER_FIRSTBYTE] = (int) chunkHeaderBuf[FLV_CHUNKHEADER_HEADERSIZE] & 0xFF;
				headerVals[FLV_CHUNKHEADER_SECONDBYTE] = (int) chunkHeaderBuf[FLV_CHUNKHEADER_HEADERSIZE + 1] & 0xFF;

				// Backs up over the two payload bytes just read, leaving the pointer at the
				// payload start of the tag found.
				inFile.seek(inFile.getFilePointer() - (FLV_CHUNKHEADER_VALUESIZE - 3));
		
			}
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(-38 - -23, "") + e.toString());
		}

		if (!headerRead)
		{
			headerVals[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		}
	}


	/**
	 * Reads the header at the current position and leaves the pointer at the payload start.
	 * Example: starting at 13 it reads bytes 13 to 25, then seeks to 24. If fewer than 13 bytes
	 * remain, readFully throws and the type slot gets the 0x7F marker.
	 */
	public static void readChunkHeader(RandomAccessFile inFile, byte[] chunkHeaderBuf, int[] headerVals)
	{
		headerVals[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		
		if (inFile == null)
			return;

		boolean headerRead = false;

		long startOffset = 0;
		try
		{

			// get original position 
			startOffset = inFile.getFilePointer();

			// read the tag header
			inFile.readFully(chunkHeaderBuf, 0, FLV_CHUNKHEADER_BUFFERSIZE);

			headerRead = true;

			headerVals[FLV_CHUNKHEADER_ITYPE] = (int) chunkHeaderBuf[FLV_CHUNKHEADER_ITYPE] & 0xFF;
			headerVals[FLV_CHUNKHEADER_ISIZE] = (int) chunkHeaderBuf[FLV_CHUNKHEADER_ISIZE] & 0xFF;
			headerVals[FLV_CHUNKHEADER_ISIZE] <<= 8;
			headerVals[FLV_CHUNKHEADER_ISIZE] |= (int) chunkHeaderBuf[FLV_CHUNKHEADER_ISIZE + 1] & 0xFF;
			headerVals[FLV_CHUNKHEADER_ISIZE] <<= 8;
			headerVals[FLV_CHUNKHEADER_ISIZE] |= (int) chunkHeaderBuf[FLV_CHUNKHEADER_ISIZE + 2] & 0xFF;

			// extended timecode byte holds the upper 8 bits
			headerVals[FLV_CHUNKHEADER_ITIMECODE] = (int) chunkHeaderBuf[FLV_CHUNKHEADER_ITIMECODE + 5] & 0xFF;
			headerVals[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			headerVals[FLV_CHUNKHEADER_ITIMECODE] |= (int) chunkHeaderBuf[FLV_CHUNKHEADER_ITIMECODE + 2] & 0xFF;
			headerVals[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			headerVals[FLV_CHUNKHEADER_ITIMECODE] |= (int) chunkHeaderBuf[FLV_CHUNKHEADER_ITIMECODE + 3] & 0xFF;
			headerVals[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			headerVals[FLV_CHUNKHEADER_ITIMECODE] |= (int) chunkHeaderBuf[FLV_CHUNKHEADER_ITIMECODE + 4] & 0xFF;

			// These two are left as signed bytes, so 0x97 arrives as -105; the bit extractors mask
			// after shifting, and isVideoKeyFrame(int[]) masks the second byte itself.
			headerVals[FLV_CHUNKHEADER_FIRSTBYTE] = (int) chunkHeaderBuf[FLV_CHUNKHEADER_HEADERSIZE];
			headerVals[FLV_CHUNKHEADER_SECONDBYTE] = (int) chunkHeaderBuf[FLV_CHUNKHEADER_HEADERSIZE + 1];

			// The seek is relative to the saved start offset, so the two extra payload bytes read
			// are given back whatever the read did to the pointer.
			inFile.seek(startOffset + FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch (Exception e)
		{
			headerVals[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		}

		if (!headerRead)
		{
			headerVals[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		}
	}
	
	/**
	 * Skips the 13-byte file start without checking its contents. It returns false only for a null
	 * stream or end of stream; after a logged exception it still returns true.
	 */
	public static boolean readHeader(InputStream is)
	{
		byte[] headerBytes = new byte[4];
		int res =0;

		if (is == null)
			return false;

		try
		{
			// read the flv signature and version
			res = is.read(headerBytes, 0, 4);
			if (res != -1)
			{
				// read the flags
				res = is.read(headerBytes, 0, 1);
				if (res != -1)
				{
					// read the header size
					res = is.read(headerBytes, 0, 4);
					if (res != -1)
					{
						// read the first previous tag size
						res = is.read(headerBytes, 0, 4);
					}
				}
			}
			
			if (res==-1)
				return false;
			else
				return true;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(21 + 76, "") + e.toString());
		}
		
		return true;
	}
		
	/**
	 * Skips the same 13 bytes with readFully; any exception, end of input included, is logged and
	 * gives false.
	 */
	public static boolean readHeader(DataInput dis)
	{
        byte[] headerBytes = new byte[4];

        if (dis == null)
            return false;

        try
        {
            // read the flv signature and version
            dis.readFully(headerBytes, 0, 4);
            // read the flags
        	dis.readFully(headerBytes, 0, 1);
            // read the header size
        	dis.readFully(headerBytes, 0, 4);
            // read the first previous tag size
        	dis.readFully(headerBytes, 0, 4);

			return true;
            
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 98 - 12) + e.toString());
        }
        
        return false;
	}
		
	/**
	 * Writes the 13-byte file start: 'F', 'L', 'V', version 1, flags 0x05 (the FLV audio bit 0x04
	 * and video bit 0x01), header length 9 (4 + 1 + 4 bytes), and a first previous-tag size of 0.
	 */
	public static void writeShortHeader(OutputStream os)
	{
		byte[] headerBytes = new byte[4];

		if (os == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(-55 - -53, ""));
			return;
		}
		
		try
		{
			// write the flv header
			headerBytes[0] = 70; // 'F'
			headerBytes[1] = 76; // 'L'
			headerBytes[2] = 86; // 'V'
			headerBytes[3] = 0x01;
			os.write(headerBytes);
			
			// write flags
			headerBytes[0] = 0x05;
			os.write(headerBytes, 0, 1);

			// write offset
			headerBytes[0] = 0x00;
			headerBytes[1] = 0x00;
			headerBytes[2] = 0x00;
			headerBytes[3] = 0x09;
			os.write(headerBytes);

			// write prevTagSize=0		
			headerBytes[0] = 0x00;
			headerBytes[1] = 0x00;
			headerBytes[2] = 0x00;
			headerBytes[3] = 0x00;
			os.write(headerBytes);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(3 * 25, "") + e.toString());
			e.printStackTrace();
		}
		
	}
		
	/**
	 * Same 13 bytes as the OutputStream version, written to a DataOutput.
	 */
	public static void writeShortHeader(DataOutput os)
	{
		byte[] headerBytes = new byte[4];

		if (os == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 31 - -52));
			return;
		}
		
		try
		{
			// write the flv header
			headerBytes[0] = 70; // 'F'
			headerBytes[1] = 76; // 'L'
			headerBytes[2] = 86; // 'V'
			headerBytes[3] = 0x01;
			os.write(headerBytes);
			
			// write flags
			headerBytes[0] = 0x05;
			os.write(headerBytes, 0, 1);

			// write offset
			headerBytes[0] = 0x00;
			headerBytes[1] = 0x00;
			headerBytes[2] = 0x00;
			headerBytes[3] = 0x09;
			os.write(headerBytes);

			// write prevTagSize=0		
			headerBytes[0] = 0x00;
			headerBytes[1] = 0x00;
			headerBytes[2] = 0x00;
			headerBytes[3] = 0x00;
			os.write(headerBytes);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 91 + 23) + e.toString());
			e.printStackTrace();
		}
		
	}
		
	/**
	 * Passes -1 for both codec ids and null for the creation date, so writeHeader leaves those
	 * three keys out of the metadata.
	 */
	public static void writeHeader(OutputStream os, double duration, Map metaData)
	{
		writeHeader(os, duration, -1, -1, null, metaData);
	}

	/**
	 * Writes the 13-byte file start, then one script tag of type 18 at timecode 0. Its payload is
	 * an AMF list of a fixed name string followed by a mixed array of duration, the formatted
	 * current time, optional codec ids and creation date, and every converted metaData entry.
	 */
	public static void writeHeader(OutputStream os, double duration, int videoCodecId, int audioCodecId, String creationDate, Map metaData)
	{
		
		byte[] headerBytes = new byte[4];

		if (os == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(64 + 121, ""));
			return;
		}
		
		try
		{

			// write the flv header
			headerBytes[0] = 70; // 'F'
			headerBytes[1] = 76; // 'L'
			headerBytes[2] = 86; // 'V'
			headerBytes[3] = 0x01;
			os.write(headerBytes);
			
			// write flags
			headerBytes[0] = 0x05;
			os.write(headerBytes, 0, 1);

			// write offset
			headerBytes[0] = 0x00;
			headerBytes[1] = 0x00;
			headerBytes[2] = 0x00;
			headerBytes[3] = 0x09;
			os.write(headerBytes);

			// write prevTagSize=0		
			headerBytes[0] = 0x00;
			headerBytes[1] = 0x00;
			headerBytes[2] = 0x00;
			headerBytes[3] = 0x00;
			os.write(headerBytes);

			// write the metadata tag
			int packetType = 18;

			// The current time is formatted with a fixed pattern in SystemUtils' default zone and
			// locale, and it is stored on every call; creationDate only adds its own separate key.
			Date now = new Date();

			FastDateFormat formatter = FastDateFormat.getInstance(FileChunk.substring(59 * 35, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		    String createDateStr = formatter.format(now);
			
			AMFDataList amfList = new AMFDataList();
			AMFDataMixedArray amfData = new AMFDataMixedArray();
			amfData.put(Base64.endsWith("", 99 - 88), new AMFDataItem(duration));
			amfData.put(FileChunk.substring(5 - 39, ""), new AMFDataItem(createDateStr));
			// A negative codec id means the key is left out, which is how the short overload omits
			// both.
			if(audioCodecId>=0)
				amfData.put(Base64.endsWith("", 681 / 123), new AMFDataItem(audioCodecId));
			if(videoCodecId>=0)
				amfData.put(Base64.endsWith("", 432 / 79), new AMFDataItem(videoCodecId));
			if(creationDate!=null)
				amfData.put(FileChunk.substring(723 / 198, ""), new AMFDataItem(creationDate));

			// Each value is converted on its own through a reused one-slot array. Keys are cast to
			// String, so any other key type throws ClassCastException; that is caught and logged,
			// leaving only the 13 bytes already written. Values that convert to null are skipped.
			if (metaData != null)
			{
				Object[] properties = new Object[1];
				
				@SuppressWarnings("rawtypes")
				Set set = metaData.keySet();
				Iterator iStrVal = set.iterator();
				while (iStrVal.hasNext())
				{
					String name = (String) iStrVal.next();
					properties[0] = metaData.get(name);
					
					AMFData[] amfMetaData = AMFUtils.convertParams(properties);
					
					if(amfMetaData!=null)
						amfData.put(name, amfMetaData[0]);
				}
			}
			
			amfList.add(new AMFDataItem(Base64.endsWith("", -30 - -31)));
			amfList.add(amfData);
			
			// Serialized once, so the length written in the tag header equals the bytes passed as
			// payload.
			byte[] buff = amfList.serialize();

			int len = buff.length;
			writeChunk(os, ByteBuffer.wrap(buff), len, 0, (byte) packetType);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(39 * 25, "") + e.toString());
			e.printStackTrace();
		}
		
	}
		

	
	/**
	 * Writes one tag: the type byte, 3 size bytes, the timecode's low 24 bits with bits 24 to 31
	 * as the fourth byte, 3 zero stream-id bytes, len payload bytes, then the 4-byte trailing
	 * size. Example: len 100 and timecode 0x01000010 give size 00 00 64, timecode 00 00 10 01, and
	 * trailer 111 = 00 00 00 6F.
	 */
	public static void writeChunk(OutputStream os, ByteBuffer bb, int len, long timecode, byte packetType)
	{
		byte[] headerBytes = new byte[4];

		if (os==null)
			return;
		
		try
		{

			// write the packet type
			headerBytes[0] = packetType;
			os.write(headerBytes, 0, 1);

			// write the data size
			headerBytes[0] = (byte) (0xFF & (len >> 16));
			headerBytes[1] = (byte) (0xFF & (len >> 8));
			headerBytes[2] = (byte) (0xFF & len);
			os.write(headerBytes, 0, 3);

			// write the timecode, upper 8 bits last
			headerBytes[0] = (byte) (0xFFL & (timecode >> 16));
			headerBytes[1] = (byte) (0xFFL & (timecode >> 8));
			headerBytes[2] = (byte) (0xFFL & timecode);
			headerBytes[3] = (byte) (0xFFL & (timecode >> 24));
			os.write(headerBytes, 0, 4);

			// write the stream id
			headerBytes[0] = 0;
			headerBytes[1] = 0;
			headerBytes[2] = 0;
			os.write(headerBytes, 0, 3);

			if (bb!=null)
			{
				// The payload comes from the backing array starting at arrayOffset, so the
				// buffer's position is ignored; a direct or read-only buffer makes array() throw,
				// and the catch below handles that.
				byte[] buff = bb.array();
				int offset = bb.arrayOffset();

				if (buff != null)
				{
					os.write(buff, offset, len);
				}
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(23 + 22, "") + len);
				}
			}

			// write out the tag size
			int tagSize = len + FLV_CHUNKHEADER_BUFFERSIZE-2;
			headerBytes[0] = (byte) (0xFF & (tagSize >> 24));
			headerBytes[1] = (byte) (0xFF & (tagSize >> 16));
			headerBytes[2] = (byte) (0xFF & (tagSize >> 8));
			headerBytes[3] = (byte) (0xFF & tagSize);

			os.write(headerBytes);
		}
		catch (Exception e)
		{
			// Every argument is logged for diagnosis; some bytes of the tag may already be on the
			// stream when this runs.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(90 + 35, "") + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 27 * 63) + packetType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(-43 - -39, "") + bb);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 634 / 91) + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(21 + 81, "") + len);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(113 + 75, "") + headerBytes);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(120 - 89, "") + os);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(29 * 5, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same byte layout and trailer rule as the OutputStream version, for a DataOutput target.
	 */
	public static void writeChunk(DataOutput os, ByteBuffer bb, int len, long timecode, byte packetType)
	{
		byte[] headerBytes = new byte[4];

		if (os==null)
			return;
		
		try
		{

			// write the packet type
			headerBytes[0] = packetType;
			os.write(headerBytes, 0, 1);

			// write the data size
			headerBytes[0] = (byte) (0xFF & (len >> 16));
			headerBytes[1] = (byte) (0xFF & (len >> 8));
			headerBytes[2] = (byte) (0xFF & len);
			os.write(headerBytes, 0, 3);

			// write the timecode, upper 8 bits last
			headerBytes[0] = (byte) (0xFFL & (timecode >> 16));
			headerBytes[1] = (byte) (0xFFL & (timecode >> 8));
			headerBytes[2] = (byte) (0xFFL & timecode);
			headerBytes[3] = (byte) (0xFFL & (timecode >> 24));
			os.write(headerBytes, 0, 4);

			// write the stream id
			headerBytes[0] = 0;
			headerBytes[1] = 0;
			headerBytes[2] = 0;
			os.write(headerBytes, 0, 3);

			if (bb!=null)
			{
				byte[] buff = bb.array();
				int offset = bb.arrayOffset();

				if (buff != null)
				{
					os.write(buff, offset, len);
				}
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 57 * 5) + len);
				}
			}

			// write out the tag size
			int tagSize = len + FLV_CHUNKHEADER_BUFFERSIZE-2;
			headerBytes[0] = (byte) (0xFF & (tagSize >> 24));
			headerBytes[1] = (byte) (0xFF & (tagSize >> 16));
			headerBytes[2] = (byte) (0xFF & (tagSize >> 8));
			headerBytes[3] = (byte) (0xFF & tagSize);

			os.write(headerBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 33 + 78) + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(59 * 27, "") + packetType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(528 / 153, "") + bb);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 708 / 193) + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 19 - -37) + len);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", -55 - -63) + headerBytes);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", -16 - 59) + os);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(76 - 41, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes null for dataTypes, so every data packet gets type 0x12.
	 */
	public static List interleavePackets(List audioBufs, List videoBufs, List dataBufs, List audioTCs, List videoTCs, List dataTCs, long[] tcOffsets)
	{
		return interleavePackets(audioBufs, videoBufs, dataBufs, audioTCs, videoTCs, dataTCs, null, tcOffsets);
	}
	
	/**
	 * Merges three parallel streams into one list ordered by absolute timecode; the input lists
	 * are read through cursors and not changed. Each timecode list holds Long deltas, and an
	 * absolute timecode is the previous absolute of the same stream plus the delta, seeded from
	 * tcOffsets in the order audio, video, data. Example: tcOffsets[0] = 1000 and audio deltas 0,
	 * 23, 23 give 1000, 1023 and 1046, and tcOffsets[0] ends at 1046.
	 */
	public static List<AMFPacket> interleavePackets(List audioBufs, List videoBufs, List dataBufs, List audioTCs, List videoTCs, List dataTCs, List dataTypes, long[] tcOffsets)
	{
		List packets = new ArrayList();
		try
		{
			ByteBuffer bb;
			long audioTC=0;
			long videoTC=0;
			long dataTC=0;
			long audioAbsTC;
			long videoAbsTC;
			long dataAbsTC;
			long lastAudioAbsTC = tcOffsets[0];
			long lastVideoAbsTC = tcOffsets[1];
			long lastDataAbsTC = tcOffsets[2];
			int audioBufCount = 0;
			int videoBufCount = 0;
			int dataBufCount = 0;

			// Loops until each cursor reaches its list size; the buffer lists must be at least as
			// long as their timecode lists.
			while(audioTCs.size()!=audioBufCount || videoTCs.size()!=videoBufCount || dataTCs.size()!=dataBufCount)
			{
				// A stream with nothing left gets Long.MAX_VALUE, so it loses every comparison
				// while another stream has packets.
				audioAbsTC = Long.MAX_VALUE;
				videoAbsTC = Long.MAX_VALUE;
				dataAbsTC = Long.MAX_VALUE;

				if (audioTCs.size()>audioBufCount)
				{
					// Unboxing through a long cast needs Long elements; an Integer in the list
					// throws ClassCastException, which the catch logs.
					audioTC = (long) audioTCs.get(audioBufCount);
					audioAbsTC = lastAudioAbsTC + audioTC;
				}
				if (videoTCs.size()>videoBufCount)
				{
					videoTC = (long) videoTCs.get(videoBufCount);
					videoAbsTC = lastVideoAbsTC + videoTC;
				}
				if (dataTCs.size()>dataBufCount)
				{
					dataTC = (long) dataTCs.get(dataBufCount);
					dataAbsTC = lastDataAbsTC + dataTC;
				}

				AMFPacket packet = null;
				// Ties go to data first, then video, then audio; with audio at 40, video at 40 and
				// data at 100, the video packet is taken first.
				if (dataAbsTC<=videoAbsTC && dataAbsTC<=audioAbsTC){
					// next data packet
					bb = (ByteBuffer) dataBufs.get(dataBufCount);
					byte packetType=0x12;
					if(dataTypes!=null)
						packetType = ((Integer) dataTypes.get(dataBufCount)).byteValue();
					
					packet = new AMFPacket();
					packet.setType(packetType);
					// The packet keeps the raw delta as its timecode and the running value as its
					// absolute timecode; writePackets(os, packets, tcOffset) uses only the
					// absolute one.
					packet.setTimecode(dataTC);
					packet.setAbsTimecode(dataAbsTC);
					packet.setDataBuffer(bb);
					
					lastDataAbsTC=dataAbsTC;
					dataBufCount++;
				} else if (videoAbsTC<=audioAbsTC && videoAbsTC<=dataAbsTC) {
					// next video packet
					bb = (ByteBuffer) videoBufs.get(videoBufCount);
					packet = new AMFPacket();
					packet.setType(9);
					packet.setTimecode(videoTC);
					packet.setAbsTimecode(videoAbsTC);
					packet.setDataBuffer(bb);
					lastVideoAbsTC=videoAbsTC;
					videoBufCount++;
				} else {
					// next audio packet
					bb = (ByteBuffer) audioBufs.get(audioBufCount);
					packet = new AMFPacket();
					packet.setType(8);
					packet.setTimecode(audioTC);
					packet.setAbsTimecode(audioAbsTC);
					packet.setDataBuffer(bb);
					lastAudioAbsTC=audioAbsTC;
					audioBufCount++;
				}
				if(packet!=null)
					packets.add(packet);
			}
			
			// Written back only after the loop finishes; after an exception tcOffsets keeps its
			// old values, and the packets merged so far are still returned.
			tcOffsets[0]=lastAudioAbsTC;
			tcOffsets[1]=lastVideoAbsTC;
			tcOffsets[2]=lastDataAbsTC;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(49 * 21, "") + audioTCs.size() + FileChunk.substring(59 * 41, "") + videoTCs.size() + FileChunk.substring(4 - 26, "") + dataTCs.size() + FileChunk.substring(28 - 15, "") + e.toString());
			e.printStackTrace();
		}
		return packets;
	}

	/**
	 * Writes each packet at its absolute timecode minus tcOffset, so a recording can start near
	 * zero; a negative result is logged and written as 0. The length is the buffer's limit and the
	 * bytes come from its backing array.
	 */
	public static void writePackets(OutputStream os, List packets, long tcOffset)
	{
		try
		{
			long tc;
			ByteBuffer bb;
			Iterator<AMFPacket> it = packets.iterator();
			while(it.hasNext())
			{
				AMFPacket packet = it.next();
				bb = packet.getDataBuffer();
				tc = packet.getAbsTimecode()-tcOffset;
				if(tc<0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(Base64.endsWith("", 15 + 18) + packet.getAbsTimecode()+""+tcOffset);
					tc=0;
				}
				FLVUtils.writeChunk(os, bb, bb.limit(), tc, (byte) packet.getType());
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 31 * 37) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Passes null for dataTypes, so data tags are written with type 0x12.
	 */
	public static void writePackets(OutputStream os, List audioBufs, List videoBufs, List dataBufs, List audioTCs, List videoTCs, List dataTCs, long[] tcOffsets)
	{
		writePackets(os, audioBufs, videoBufs, dataBufs, audioTCs, videoTCs, dataTCs, null, tcOffsets);
	}

	/**
	 * Passes no timecode adjuster, so data payloads are written unchanged.
	 */
	public static void writePackets(OutputStream os, List audioBufs, List videoBufs, List dataBufs, List audioTCs, List videoTCs, List dataTCs, List dataTypes, long[] tcOffsets)
	{
		writePackets(os, audioBufs, videoBufs, dataBufs, audioTCs, videoTCs, dataTCs, dataTypes, tcOffsets, null);
	}

	/**
	 * Same selection and tie order as interleavePackets, but written straight to the stream at
	 * absolute timecodes, and the lists are consumed: each written item is removed from the head
	 * of its lists. On success all timecode lists end empty; after an exception they hold only the
	 * items not yet written.
	 */
	public static void writePackets(OutputStream os, List audioBufs, List videoBufs, List dataBufs, List audioTCs, List videoTCs, List dataTCs, List dataTypes, long[] tcOffsets, IFLVWriterAdjustTimecode iAdjustTC)
	{
		try
		{
			ByteBuffer bb;
			long audioTC=0;
			long videoTC=0;
			long dataTC=0;
			long audioAbsTC;
			long videoAbsTC;
			long dataAbsTC;
			long lastAudioAbsTC = tcOffsets[0];
			long lastVideoAbsTC = tcOffsets[1];
			long lastDataAbsTC = tcOffsets[2];

			while(audioTCs.size()!=0 || videoTCs.size()!=0 || dataTCs.size()!=0)
			{
				audioAbsTC = Long.MAX_VALUE;
				videoAbsTC = Long.MAX_VALUE;
				dataAbsTC = Long.MAX_VALUE;

				if (audioTCs.size()>0)
				{
					audioTC = (long) audioTCs.get(0);
					audioAbsTC = lastAudioAbsTC + audioTC;
				}
				if (videoTCs.size()>0)
				{
					videoTC = (long) videoTCs.get(0);
					videoAbsTC = lastVideoAbsTC + videoTC;
				}
				if (dataTCs.size()>0)
				{
					dataTC = (long) dataTCs.get(0);
					dataAbsTC = lastDataAbsTC + dataTC;
				}

				if (dataAbsTC<=videoAbsTC && dataAbsTC<=audioAbsTC){
					// write data chunk
					bb = (ByteBuffer) dataBufs.get(0);
					byte packetType=0x12;
					if(dataTypes!=null)
						packetType = ((Integer) dataTypes.get(0)).byteValue();
					
					// The adjuster gets the payload, type and absolute timecode and may return a
					// replacement buffer; null keeps the original.
					if(iAdjustTC!=null)
					{
						ByteBuffer adjusted = iAdjustTC.adjustDataTimecode(bb, packetType, dataAbsTC);
						if(adjusted!=null)
							bb = adjusted;
					}
					
					FLVUtils.writeChunk(os, bb, bb.limit(), dataAbsTC, packetType);
					lastDataAbsTC=dataAbsTC;
					// Removing from dataTypes, dataBufs and dataTCs together keeps the three lists
					// aligned at index 0.
					if(dataTypes!=null)
						dataTypes.remove(0);
					dataBufs.remove(0);
					dataTCs.remove(0);
				} else if (videoAbsTC<=audioAbsTC && videoAbsTC<=dataAbsTC) {
					// write out next video chunk
					bb = (ByteBuffer) videoBufs.get(0);
					FLVUtils.writeChunk(os, bb, bb.limit(), videoAbsTC, (byte) 9);
					lastVideoAbsTC=videoAbsTC;
					videoBufs.remove(0);
					videoTCs.remove(0);
				} else {
					// write audio chunk
					bb = (ByteBuffer) audioBufs.get(0);
					FLVUtils.writeChunk(os, bb, bb.limit(), audioAbsTC, (byte) 8);
					lastAudioAbsTC=audioAbsTC;
					audioBufs.remove(0);
					audioTCs.remove(0);
				}
			}
			
			// Saved so the next call continues each stream's timeline from its last written
			// absolute timecode.
			tcOffsets[0]=lastAudioAbsTC;
			tcOffsets[1]=lastVideoAbsTC;
			tcOffsets[2]=lastDataAbsTC;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(11 * 35, "") + audioTCs.size() + Base64.endsWith("", 57 * 39) + videoTCs.size() + Base64.endsWith("", 1534 / 229) + dataTCs.size() + FileChunk.substring(27 - 36, "") + e.toString());
			e.printStackTrace();
		}
	}
	

	/**
	 * Subtracts the smallest first delta of the non-empty lists from each of their first entries,
	 * so the earliest stream starts at 0, and returns the amount subtracted. Only first entries
	 * change, because later entries are deltas. Example: first audio 500, first video 520, no data
	 * gives 0 and 20, and returns 500. With all three lists empty, the result is Long.MAX_VALUE
	 * and nothing changes.
	 */
	public static long adjustFirstPacketTCs(List audioTCs, List videoTCs, List dataTCs)
	{
		long tc1 = audioTCs.size() > 0 ? (long) audioTCs.get(0) : Long.MAX_VALUE;
		long tc2 = videoTCs.size() > 0 ? (long) videoTCs.get(0) : Long.MAX_VALUE;
		long tc3 = dataTCs.size() > 0 ? (long) dataTCs.get(0) : Long.MAX_VALUE;
		
		long factor = Math.min(tc1, Math.min(tc2, tc3));
		
		if(audioTCs.size()>0)
		{
			long tc = (long) audioTCs.get(0);
			audioTCs.set(0, new Long(tc-factor));
		}
		
		if(videoTCs.size()>0)
		{
			long tc = (long) videoTCs.get(0);
			videoTCs.set(0, new Long(tc-factor));
		}
		
		if(dataTCs.size()>0)
		{
			long tc = (long) dataTCs.get(0);
			dataTCs.set(0, new Long(tc-factor));
		}
		
		return factor;
	}
	
	/**
	 * Overwrites the 8-byte duration double in place, trying a fixed offset first and a scan of
	 * the first tag second; the file is closed on every path.
	 */
	public static void writeDuration(File file, double duration)
	{
		RandomAccessFile inFile = null;

		try
		{

			// get the file info
			inFile = new WowzaRandomAccessFile(file.toString(), Base64.endsWith("", 45 - 24));

			// check the metadata at a fixed position first
			inFile.seek(44);
			// Reads 8 bytes at 44 to compare with a fixed key string; new String uses the platform
			// default charset.
			byte[] keyBytes = new byte[8];
			inFile.read(keyBytes);
			String key = "";
			try
			{
				key = new String(keyBytes);
			}
			catch (Exception e)
			{
			}

			boolean metaUpdated = false;

			if (metaUpdated == false && key != null && key.equals(Base64.endsWith("", 33 * 49)))
			{
				// 53 is 44 plus the 8 key bytes plus one type-marker byte, the same
				// key-then-marker-then-value layout the scan below relies on.
				inFile.seek(53);
				inFile.writeDouble(duration);
				metaUpdated = true;
			}

			if (metaUpdated == false)
			{
				// seek to end of the flv header and first prev tag size
				inFile.seek(13);

				// read the tag header
				int[] chunkHeader = new int[5];
				readChunkHeader(inFile, new byte[13], chunkHeader);
				// Only script-data tags of type 18 or 15 are searched; anything else, or the 0x7F
				// marker, leaves the file unchanged.
				if (chunkHeader[FLV_CHUNKHEADER_ITYPE] == 18 || chunkHeader[FLV_CHUNKHEADER_ITYPE] == 15)
				{
					byte[] buff = new byte[chunkHeader[FLV_CHUNKHEADER_ISIZE]];
					inFile.read(buff, 0, buff.length);

					// look for the AMF0 key "duration" (length 8) followed by a number marker
					for (int index = 0; index < buff.length - 10; index++)
					{
						if (buff[index + 0] == 8 && buff[index + 1] == 100 && buff[index + 2] == 117 && buff[index + 3] == 114
								&& buff[index + 4] == 97 && buff[index + 5] == 116 && buff[index + 6] == 105
								&& buff[index + 7] == 111 && buff[index + 8] == 110 && buff[index + 9] == 0)
						{
							// After the payload read the pointer is at payload end, so subtracting
							// the size goes back to the payload start. Example: payload at 24 with
							// size 300 puts the pointer at 324; a match at index 20 writes at 324
							// - 300 + 20 + 10 = 54.
							inFile.seek(inFile.getFilePointer() - chunkHeader[FLV_CHUNKHEADER_ISIZE] + index + 10L);
							inFile.writeDouble(duration);
							metaUpdated = true;
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(1046 / 227, "") + e.toString());
			e.printStackTrace();
		}

		// Reached after both success and failure, so the file handle is released either way.
		if (inFile != null)
			try
			{
				inFile.close();
				inFile = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", -37 - -47) + e.toString());
				e.printStackTrace();
			}

	}
	
	/**
	 * Returns a timecode in milliseconds. It first reads the leading script tag and converts its
	 * stored value from seconds with Math.round(x * 1000), so 12.3456 gives 12346. Failing that,
	 * it reads the timecode of the last tag in the file, and it returns 0 when neither works.
	 */
	public static long getLastTC(File file)
	{
		long out = 0;
		RandomAccessFile inFile = null;
		boolean tcFound=false;
		if(!tcFound){
			BufferedInputStream is = null;
			try {
				is = new BufferedInputStream(new FileInputStream(file));
				FLVUtils.readHeader((InputStream)is);
				AMFPacket meta = FLVUtils.readChunk((InputStream)is);
				// If readChunk returned null, this throws NullPointerException, which is logged,
				// and the end-of-file method below is tried.
				if(meta.getType()==18){
					AMFDataList list = new AMFDataList(meta.getData());
					if(list.size()>1){
						// 0x08 is the AMF0 mixed-array type, matching the cast on the next line.
						if(list.get(1).getType()==0x08){
							AMFDataMixedArray ma = (AMFDataMixedArray) list.get(1);
			        		if(ma.containsKey(Base64.endsWith("", 237 / 66)))
			        		{
			        			out = Math.round(ma.getDouble(FileChunk.substring(342 / 98, "")) * 1000.0);
			        			tcFound=true;
		        			}
						}
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(56 + 3, "") + e.toString());
			} 
			// The stream is closed before the second method opens the file through a separate
			// handle.
			try {
				if(is!=null) is.close();
				is = null;
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", -3 + 29) + e.toString());
			}
		}
		
		if(!tcFound){
			try
			{
				// get the file info
				inFile = new WowzaRandomAccessFile(file.toString(), "");
				// read the timecode of the last tag
				long endOfFile = inFile.length();
	
				// A file of 17 bytes or fewer (the 13-byte file start plus one 4-byte size) holds
				// no complete tag.
				if (endOfFile > 17){
					
					inFile.seek(endOfFile-4);
						
					// RandomAccessFile.readInt reads big-endian, matching how writeChunk stores
					// the trailer. Example: length 5000 and trailer 111 put the last tag at 5000 -
					// 115 = 4885.
					int prevTagSize = inFile.readInt();
	
					if(prevTagSize>0){
                        inFile.seek(endOfFile - (prevTagSize+4));

                        // check the chunk header.
                        int[] chunkHeader = new int[5];
                        byte[] chunkHeaderData = new byte[13];
                        readChunkHeader(inFile, chunkHeaderData, chunkHeader);
                        // Masking turns a negative int into its unsigned 32-bit value, so
                        // timecodes with a top byte of 0x80 or more stay positive.
                        out = 0xFFFFFFFFL & chunkHeader[FLV_CHUNKHEADER_ITIMECODE];
					}
				}
	
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 49 * 55) + e.toString());
			}
	
			try
			{
				if (inFile != null){
					inFile.close();
				}
				inFile = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.substring(49 * 33, "") + e.toString());
			}
		}
		
		return out;
	}

	/**
	 * True for a type-9 packet of at least 2 bytes whose frame type is 1; for codec 7 the second
	 * byte must also be 1. Example: 17 01 gives true, 17 00 gives false, and 12 05 (codec 2) gives
	 * true whatever the second byte is.
	 */
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		boolean isKeyFrame = false;
		
		if (packet.getType() == 9 && packet.getSize()>=2)
		{
			int firstByte = packet.getFirstByte();
			isKeyFrame = getFrameType(firstByte)==FLV_KFRAME; 
			if(isKeyFrame){
				int secondByte = packet.getSecondByte();
				// codec 7 keyframes need a second byte of 1
				if(FLVUtils.getVideoCodec(firstByte)==7 && secondByte!=1)
					isKeyFrame=false;
			}
		}
		return isKeyFrame;
	}
	
	/**
	 * True for codecs 7, 10 and 11 when the second byte is 0; the frame type is not checked, so
	 * both 17 00 and 27 00 count.
	 */
	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		boolean isCodecConfig = false;
		if (packet.getType() == 9 && packet.getSize()>=2)
		{
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			// codec config packets have a second byte of 0
			int videoCodecId = FLVUtils.getVideoCodec(firstByte); 
			if((videoCodecId==7 || videoCodecId==10 || videoCodecId==11) && secondByte==0)
				isCodecConfig=true;
		}
		return isCodecConfig;
	}

	/**
	 * True only for audio codec 10 with a second byte of 0: AF 00 gives true and AF 01 gives
	 * false.
	 */
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		boolean isCodecConfig=false;
		if (packet.getType() == 8 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			if(FLVUtils.getAudioCodec(firstByte)==10 && secondByte==0)
				isCodecConfig=true;
		}
		return isCodecConfig;
	}
	
	/**
	 * Returns the layer from MP3Utils only for codec 2 with at least 4 bytes after the flags byte;
	 * the data passed starts after that byte. Any other case gives -1.
	 */
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		int layer = -1;
		
		if(packet.getType() ==8 && packet.getSize()>=2)
		{
			if(FLVUtils.getAudioCodec(packet.getFirstByte())==2) // check for mp3
				if(packet.getSize()>=5)
					layer=MP3Utils.getLayer(packet.getData(), 1, packet.getSize()-1);
		}
		
		return layer;
	}
	
	/**
	 * -1 marks a packet that is not audio (type 8) or has no payload.
	 */
	public static int getAudioCodec(AMFPacket packet){
		int codecId = -1;
		if (packet.getType() == 8 && packet.getSize()>=1)
		{
			codecId = FLVUtils.getAudioCodec(packet.getFirstByte());
		}
		return codecId;
	}
	
	/**
	 * -1 marks a packet that is not video (type 9) or has no payload.
	 */
	public static int getVideoCodec(AMFPacket packet){
		int codecId = -1;
		if (packet.getType() == 9 && packet.getSize()>=1)
		{
			codecId = FLVUtils.getVideoCodec(packet.getFirstByte());
		}
		return codecId;
	}
	
	/**
	 * For codecs 7, 11 and 10, returns the 3 bytes at payload offsets 2 to 4 as combined by
	 * BufferUtils; other codecs, non-video packets and payloads under 5 bytes give 0.
	 */
	public static int getVideoTimecodeOffset(AMFPacket packet){
		int videoTCOffset = 0;

		if (packet.getType() == 9 && packet.getSize()>=5)
		{
			byte[] videoBuf = packet.getData();
			int videoCodec = FLVUtils.getVideoCodec(videoBuf[0]);
			if(videoCodec == 7
					|| videoCodec == 11 
					|| videoCodec == 10) 
				videoTCOffset = BufferUtils.byteArrayToInt(videoBuf, 2, 3);
		}
		return videoTCOffset;
	}
	
	/**
	 * Same rule as the AMFPacket version. Absolute get(0) and get(1) neither use nor move the
	 * position, and the size check uses limit.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer packet)
	{
		boolean isKeyFrame = false;
		if(packet.limit()>=2){

			int firstByte = (int) (packet.get(0)) & 0xFF;
			isKeyFrame = getFrameType(firstByte) == FLV_KFRAME ? true : false; 
			if(isKeyFrame){
				int secondByte = (int) (packet.get(1)) & 0xFF;
				// codec 7 keyframes need a second byte of 1
				if(FLVUtils.getVideoCodec(firstByte)==7 && secondByte!=1)
					isKeyFrame=false;
			}
		}
		return isKeyFrame;
	}

	/**
	 * Same key-frame rule applied to a raw payload array.
	 */
	public static boolean isVideoKeyFrame(byte[] packet)
	{
		boolean isKeyFrame = false;
		if(packet.length>=2){

			int firstByte = (int) (packet[0]) & 0xFF;
			isKeyFrame = getFrameType(firstByte) == FLV_KFRAME ? true : false; 
			if(isKeyFrame){
				int secondByte = (int) (packet[1]) & 0xFF;
				// codec 7 keyframes need a second byte of 1
				if(FLVUtils.getVideoCodec(firstByte)==7 && secondByte!=1)
					isKeyFrame=false;
			}
		}
		return isKeyFrame;
	}

	
	// checks the frame type in the chunk header's first byte
	public static boolean isVideoKeyFrame(int[] chunkHeader)
	{
		boolean isKeyFrame = false;

        if (chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 9) {

            isKeyFrame = getFrameType(chunkHeader[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == FLV_KFRAME ? true : false; 
            if(isKeyFrame){
                int secondByte = (int) (chunkHeader[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE]) & 0xFF;
                // codec 7 keyframes need a second byte of 1
                if(FLVUtils.getVideoCodec(chunkHeader[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE])==7 && secondByte!=1)
                    isKeyFrame=false;
            }
        }

		return isKeyFrame;
	}
	
	/**
	 * Delegates the rewrite to the ByteBuffer version and copies its result into a new packet with
	 * the same type, source, timecode and absolute timecode. It returns null for an empty packet,
	 * a null buffer, no change or an error.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long newTC){
		AMFPacket newPacket = null;
		try	{
			if (packet.getSize() > 0){
				ByteBuffer bb = packet.getDataBuffer();
				if(bb!=null)
				{
					ByteBuffer newBuf = FLVUtils.updateOnCuePointTimecode(bb, packet.getType(), newTC); 
					if(newBuf!=null)
					{
						// The wrapped result starts at position 0, so the copy takes all limit
						// bytes; the position is then put back.
						byte[] buf = new byte[newBuf.limit()];
						int position = newBuf.position();
						newBuf.get(buf);
						newBuf.position(position);
						newPacket = new AMFPacket(packet.getType(), packet.getSrc(), buf.length);
						newPacket.setTimecode(packet.getTimecode());
						newPacket.setAbsTimecode(packet.getAbsTimecode());
						newPacket.addData(buf, 0, buf.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 49 * 45) + e.toString());
		}
		return newPacket;
	}
	
	/**
	 * Parses the buffer as an AMF list. It needs at least two entries: first a string (type 2)
	 * equal, ignoring case, to a fixed name, then an object (3) or mixed array (8) holding a fixed
	 * key. That key's value becomes newTC in seconds as a double, so 2500 becomes 2.5. The list is
	 * then serialized again; without a change the result is null.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer bb, int packetType, long newTC){
		
		ByteBuffer newBuf = null;

		try	{
			if (bb != null && bb.limit()>0){
				AMFDataList list = new AMFDataList(bb);

				if(list!=null && list.size()>=2)
				{
					if(list.get(0).getType()==2 && list.getString(0).equalsIgnoreCase(Base64.endsWith("", 39 * 37)))
					{
						int listIndex=1;
						// 3: object, 8: mixed array
						int amfType = list.get(listIndex).getType();
						if(amfType==3 || amfType==8){
							boolean metaUpdated=false;
							switch(amfType){
								case 3: // AMFObj
										AMFDataObj amfObj = (AMFDataObj) list.get(listIndex);
										if(amfObj.containsKey(Base64.endsWith("", 59 * 11))){
											amfObj.put(Base64.endsWith("", 509 / 161), new AMFDataItem(((double) newTC/1000d)));
											metaUpdated=true;
										}
										break;
								case 8:
										AMFDataMixedArray ma = (AMFDataMixedArray) list.get(listIndex);
										if(ma.containsKey(FileChunk.substring(550 / 133, ""))){
											ma.put(Base64.endsWith("", -65 - 5), new AMFDataItem(((double) newTC/1000d)));
											metaUpdated=true;
										}
										break;
								default:
										break;
							}
							
							if(metaUpdated)
							{
								byte[] buf=null;
								// Packet type 0x0F is serialized with serialize(3); every other
								// type uses serialize(0).
								if(packetType==0x000F)
									buf = ((AMFDataList) list).serialize(3);
								else
									buf = ((AMFDataList) list).serialize(0);
								
								if(buf!=null)
									newBuf = ByteBuffer.wrap(buf);
							}

						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 752 / 152) + e.toString());
		}
		return newBuf;
		
	}
	
	/**
	 * Only types 0x12 and 0x0F are checked. A single leading 0x00 byte is skipped before parsing.
	 * If the first string equals a fixed name, the test moves one entry on. The string tested must
	 * equal another fixed name, ignoring case, and must be followed by at least one more entry.
	 */
	public static boolean isOnMetadataPacket(AMFPacket packet){
		boolean isOnMetadata=false;
		
		if (packet.getType() == 0x12 || packet.getType() == 0x0F){	
			byte[] dataBuf = packet.getData();
			
			if(dataBuf!=null && dataBuf.length>0)
			{
				int index=0;

				if(dataBuf[0]==0x00){
					index++;
				}
				AMFDataList list = new AMFDataList(dataBuf, index,dataBuf.length-index);
				
				if(list.size()>1){
					if(list.get(0).getType()==2){
						String amfVal = list.getString(0);
						int listIndex=0;
						if(amfVal.equals(FileChunk.substring(464 / 121, ""))){
							listIndex++;
						}
						// With the index shifted to 1, the list needs at least 3 entries;
						// otherwise 2.
						if(list.size()>listIndex+1){
							int amfType = list.get(listIndex).getType();
							if(amfType==2 && list.getString(listIndex).equalsIgnoreCase(Base64.endsWith("", -66 - 58))){
								isOnMetadata=true;
							}
						}
						
					}
				}
			}
		}
		return isOnMetadata;
	}

}
