/*
 * Reads WAV audio through a RandomAccessFile. readWAVHeader parses the RIFF header and the format
 * chunk into a WAVHeaderInfo, then moves the file pointer past the header of the chunk that
 * follows. readSamples, called next on the same file, reads whole frames from that position. Both
 * methods catch every exception, log it at debug level and return what they have, so callers get a
 * partly filled header or a null array instead of an error.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile raf)
	{
		WAVHeaderInfo hdrInfo = new WAVHeaderInfo();
		try
		{
			// RIFF chunk id, size and type (4 bytes each)
			byte[] id = new byte[8];
			raf.readFully(id,0,4);
			String riffType = BufferUtils.byteArrayToString(id, 0, 4);
			raf.readFully(id,0,4);
			long waveLen = BufferUtils.byteArrayToLong(id, 0, 4, true);
			raf.readFully(id,0,4);
			hdrInfo.setRiffType(BufferUtils.byteArrayToString(id, 0, 4));
			
			long curPos = raf.getFilePointer();
			raf.readFully(id,0,4);
			String fmt = BufferUtils.byteArrayToString(id, 0, 4);

			// When the chunk id matches the expected text, the format fields are parsed in file
			// order. Each read advances the pointer, so the order of the reads must match the
			// layout.
			if (fmt.equals(FileChunk.substring(37*17,"")))
			{
				raf.readFully(id,0,4);
				long subChunk1Size = BufferUtils.byteArrayToLong(id, 0, 4, true);
				
				long subChunk1Start = raf.getFilePointer();
				
				// audio format code (2 bytes)
				raf.readFully(id,0,2);
				hdrInfo.setCompressionCode(BufferUtils.byteArrayToInt(id, 0, 2, true));
				
				// amount of channels (2 bytes)
				raf.readFully(id,0,2);
				hdrInfo.setChannelCount(BufferUtils.byteArrayToInt(id, 0, 2, true));
				
				// sample rate (4 bytes)
				raf.readFully(id,0,4);
				hdrInfo.setSampleRate(BufferUtils.byteArrayToLong(id, 0, 4, true));
				
				// byte rate (4 bytes)
				raf.readFully(id,0,4);
				hdrInfo.setByteRate(BufferUtils.byteArrayToLong(id, 0, 4, true));
				
				// block align (2 bytes)
				raf.readFully(id,0,2);
				hdrInfo.setBlockAlign(BufferUtils.byteArrayToInt(id, 0, 2, true));
				
				// bits per sample (2 bytes)
				raf.readFully(id,0,2);
				hdrInfo.setBitsPerSample(BufferUtils.byteArrayToInt(id, 0, 2, true));
				
				// go to next chunk
				long nextPos = subChunk1Start+subChunk1Size;
				// Seeks to the chunk start plus its declared size, then 8 more bytes to skip the
				// next chunk's id and size. For example, a 16-byte body starting at offset 20
				// leads to offset 44.
				raf.seek(nextPos+8);
			}
			else if (fmt.equals(Base64.endsWith("",445/140)))
			{
				// For this other id, only its own 8-byte id and size are skipped from curPos,
				// which leaves the pointer at that chunk's body.
				raf.seek(curPos+8);
			}
			else
			{
				System.out.println(Base64.endsWith("",63*53)+fmt);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(-51- -56,"")+e.toString());
		}
		return hdrInfo;
	}
	
	public static byte[] readSamples(RandomAccessFile raf, WAVHeaderInfo hdrInfo, int samples)
	{
		byte[] data = null;
		try
		{
			// The byte count is blockAlign times samples, cut to the bytes left if it would run
			// past the end of the file. For example, blockAlign 4 and 1000 samples with 2500 bytes
			// left gives 2500.
			int sampleBytes = hdrInfo.getBlockAlign() * samples;
			if (raf.getFilePointer()+sampleBytes > raf.length())
				sampleBytes = (int)(raf.length() - raf.getFilePointer());
			// The result is null at end of file or when blockAlign or samples is zero, so callers
			// must check for null.
			if (sampleBytes > 0)
			{
				data = new byte[sampleBytes];
				raf.readFully(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(-6- -27,"")+e.toString());
		}
		return data;
	}

}
