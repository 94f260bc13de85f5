/*
 * Holds the format values parsed from a WAV file header. readWAVHeader creates one, fills it
 * through the setters and returns it, and readSamples reads blockAlign from it to size each read.
 * Every field starts as an empty string or zero, so an instance returned after a failed or partial
 * parse still reports those defaults rather than null.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo
{
	/**
	 * Four-character form type, taken from the third 4-byte field of the file, after the chunk id
	 * and its size.
	 */
	protected String riffType = "";
	protected String subId = "";
	protected long subChunkSize = 0;
	/**
	 * Audio format code, read from the first 2 bytes of the format chunk body.
	 */
	protected int compressionCode = 0;
	protected int channelCount = 0;
	/**
	 * sampleRate and byteRate are long because readWAVHeader decodes them from unsigned 4-byte
	 * little-endian fields, whose values can exceed the int range.
	 */
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Bytes per sample frame. readSamples multiplies it by a sample count, so a value of zero
	 * makes readSamples return null.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;

	@Override
	public String toString()
	{
		// Joins each field, in declaration order, between text pieces returned by the Base64 and
		// FileChunk helper calls. Values are appended as they are, with no formatting or checks.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.endsWith("",-43- -46));
		sb.append(FileChunk.substring(-56- -15,"")+riffType+Base64.endsWith("",79+126));
		sb.append(FileChunk.substring(1-7,"")+subId+FileChunk.substring(26- -33,""));
		sb.append(Base64.endsWith("",348/63)+subChunkSize+Base64.endsWith("",55*59));
		sb.append(Base64.endsWith("",88+23)+compressionCode+Base64.endsWith("",-31-25));
		sb.append(FileChunk.substring(57+8,"")+channelCount+FileChunk.substring(841/124,""));
		sb.append(FileChunk.substring(2+66,"")+sampleRate+FileChunk.substring(3-14,""));
		sb.append(FileChunk.substring(49*23,"")+byteRate+Base64.endsWith("",11+13));
		sb.append(FileChunk.substring(24+7,"")+blockAlign+Base64.endsWith("",995/149));
		sb.append(Base64.endsWith("",59- -7)+bitsPerSample+Base64.endsWith("",23*3));
		sb.append("");
		return sb.toString();
	}
	
	public String getSubId()
	{
		return subId;
	}
	public void setSubId(String subId)
	{
		this.subId = subId;
	}
	public long getSubChunkSize()
	{
		return subChunkSize;
	}
	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}

}
