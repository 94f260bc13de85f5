/*
 * Describes an audio codec by adding sample rate, channel count, samples per frame and object type
 * to the base description. Equality, hashing, deep copy and both serialize directions each run the
 * base's version first and then handle these four ints in the same order. The binary form is
 * therefore the base record followed by four 4-byte ints. The text form and codec string depend on
 * the codec id.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;

	public MediaCodecInfoAudio()
	{
		super();
		// Type 8 is the value that the base class's isAudio tests for.
		type = 8;
	}
	
	/**
	 * This overloads rather than overrides equals, so a call through an Object reference uses the
	 * inherited equals(Object). The super call returns false for null before any field of o is
	 * read.
	 */
	public boolean equals(MediaCodecInfoAudio o)
	{
		if (!super.equals(o))
			return false;
		
		return   ( this.audioSampleFrequency == o.audioSampleFrequency &&
				 ( this.audioChannels == o.audioChannels &&
				 ( this.audioSamplesPerFrame == o.audioSamplesPerFrame &&
				 ( this.audioObjectType == o.audioObjectType ))));
	}
	
	@Override
	public int hashCode()
	{
		int result = super.hashCode(); 

		result = 31*result + this.audioSampleFrequency;
		result = 31*result + this.audioChannels;
		result = 31*result + this.audioSamplesPerFrame;
		result = 31*result + this.audioObjectType;

		return result;
	}

	
	public void deepCopy(MediaCodecInfoAudio src)
	{
		super.deepCopy(src);
		
		this.audioSampleFrequency = src.audioSampleFrequency;
		this.audioChannels = src.audioChannels;
		this.audioSamplesPerFrame = src.audioSamplesPerFrame;
		this.audioObjectType = src.audioObjectType;
	}
	
	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}
	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}
	public int getAudioChannels()
	{
		return audioChannels;
	}
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}
	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}
	public int getAudioObjectType()
	{
		return audioObjectType;
	}
	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}
	
	@Override
	public int getSerializeSize()
	{
		int size = super.getSerializeSize();
		// Adds 16 bytes to the base size, one 4-byte slot for each field that serialize writes.
		size += 4;	// audioSampleFrequency;
		size += 4;	// audioChannels;
		size += 4;	// audioSamplesPerFrame;
		size += 4;	// audioObjectType;
		return size;
	}

	// Internal serializer
	@Override
	public int serialize(byte[] buff, int startOffset)
	{
		int offset = startOffset;
		
		// The base writes its header first and returns the offset just past it, and the four ints
		// follow from there.
		offset = super.serialize(buff, offset);
		BufferUtils.intToByteArray(audioSampleFrequency, buff, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioChannels, buff, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buff, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioObjectType, buff, offset, 4);
		offset += 4;
		
		return offset; 
	}

	
	public byte[] serialize()
	{
		// The buffer is sized exactly from getSerializeSize, so a field added to serialize must
		// also be counted there.
		byte[] buff = new byte[getSerializeSize()];
		
		this.serialize(buff, 0);
		
		return buff; 
	}

	// Internal deserializer
	@Override
	public int deserialize(byte[] buff, int offset, int size)
	{
		// Reads the fields in the same order serialize writes them, so the two methods must change
		// together.
		offset = super.deserialize(buff, offset, size);
		
		audioSampleFrequency = BufferUtils.byteArrayToInt(buff, offset, 4);
		offset += 4;
		audioChannels = BufferUtils.byteArrayToInt(buff, offset, 4);
		offset += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buff, offset, 4);
		offset += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buff, offset, 4);
		offset += 4;
		
		return offset; 
	}
	
	@Override
	public String toString()
	{
		// For codec ids 10 and 2, the object type is shown as an AAC profile name; for other ids
		// it is shown as a plain number.
		return String.format(Base64.endsWith("", 57*41), 
							 FLVUtils.audioCodecToString(codecId),
							 audioChannels, audioSampleFrequency,
							 audioSamplesPerFrame,
							 (codecId == 10 || codecId == 2) ? AACUtils.profileObjectTypeToString(audioObjectType) : (audioObjectType+"")
							);
	}

	@Override
	public String toCodecsStr()
	{
		String codecs = Base64.endsWith("", 780/206);
		
		// Codec ids 2 and 15 append the object type to their prefix, and id 10 appends it only
		// when it is positive. Any unlisted id keeps the default set above.
		switch (this.getCodecId())
		{
			case 0:
				codecs = FileChunk.substring(59-23, "");
				break;
			case 1:
				codecs = FileChunk.substring(35*23, "");
				break;
			case 2:
				codecs = Base64.endsWith("", 66+118) + this.getAudioObjectType();
				break;
			case 3:
				codecs = FileChunk.substring(-31 - -7, "");
				break;
			case 4:
				codecs = FileChunk.substring(99-69, "");
				break;
			case 5:
				codecs = FileChunk.substring(44+87, "");
				break;
			case 6:
				codecs = Base64.endsWith("", 35*11);
				break;
			case 7:
				codecs = Base64.endsWith("", -53-51);
				break;
			case 8:
				codecs = Base64.endsWith("", 1329/216);
				break;
			case 9:
				codecs = Base64.endsWith("", 31+96);
				break;
			case 10:
			{
				if (getAudioObjectType() > 0)
					codecs = Base64.endsWith("", 5*21) +  getAudioObjectType();
				else 
					codecs = Base64.endsWith("", -48-27);
			}
			break;
			case 11:
				codecs = Base64.endsWith("", 72+85);
				break;
			case 15:
				codecs = Base64.endsWith("", 218/41) + this.getAudioObjectType();
				break;
			default:
				break;
		}
		return codecs;
	}
	
}
