/*
 * Holds the fields that every codec description shares: type, codec id and raw configuration
 * bytes. It provides the equality, hashing, copying and binary layout that subclasses extend by
 * calling these methods first. The serialized record is a 1-byte version, a 4-byte type, a 4-byte
 * codec id, a 3-byte config length and then the config bytes.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;

	public MediaCodecInfoBase()
	{
		super();
	}
	
	public void deepCopy(MediaCodecInfoBase src)
	{
		this.type = src.type;
		this.codecId = src.codecId;
		// Clearing first means a source with no config leaves this object with none, rather than
		// keeping its old array.
		this.codecConfig = null;
		if (src.codecConfig != null)
		{
			this.codecConfig = new byte[src.codecConfig.length];
			System.arraycopy(src.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}

	public boolean equals(MediaCodecInfoBase o)
	{
		if (o == null)
			return false;
		
		// Arrays.equals treats two null configs as equal, and Arrays.hashCode gives 0 for null
		// below, so equal objects hash alike.
		return   ( this.type == o.type &&
				 ( this.codecId == o.codecId && 
				 ( Arrays.equals(this.codecConfig, o.codecConfig) 
			 	 ))
				); 
	}
	
	@Override
	public int hashCode()
	{
		int hash = 17;
		hash = 31 * hash + this.type;
		hash = 31 * hash + this.codecId;
		hash = 31 * hash + Arrays.hashCode(this.codecConfig);
		return hash;
	}

	public void setType(int type)
	{
		this.type = type;
	}
	
	public int getType()
	{
		return this.type;
	}
	
	
	public boolean isAudio()
	{
		return (type == 8);
	}

	public boolean isVideo()
	{
		return (type == 9);
	}

	public int getCodecId()
	{
		return codecId;
	}
	
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}
	
	public void setCodecConfig(byte[] codecConfig)
	{
		// Keeps the caller's array itself, so later changes to it show through here.
		this.codecConfig = codecConfig;
	}
	
	public int getSerializeSize()
	{
		// The fixed part is 12 bytes, so a 10-byte config gives a size of 22.
		int size = 1 + 4 + 4 + 3 + ((codecConfig != null) ? codecConfig.length : 0);	
		return size;
	}
	
	// Internal serializer
	public int serialize(byte[] buff, int startOffset)
	{
		int offset = startOffset;
		
		// The version byte is always written as 2, whatever the version field holds.
		buff[offset] = 2;
		offset += 1;
		BufferUtils.intToByteArray(type, buff, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(codecId, buff, offset, 4);
		offset += 4;
		
		if (codecConfig != null)
		{
			BufferUtils.intToByteArray(codecConfig.length, buff, offset, 3);
			offset += 3;
			System.arraycopy(codecConfig, 0, buff, offset, codecConfig.length);
			offset += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, buff, offset, 3);
			offset += 3;
		}
		
		return offset;
	}

	// Internal Deserializer
	public int deserialize(byte[] buff, int offset, int size)
	{
		// Stores the version byte that was read; the size argument is not used by this method.
		version = buff[offset];
		offset += 1;
		
		type = BufferUtils.byteArrayToInt(buff, offset, 4);
		offset += 4;
		codecId = BufferUtils.byteArrayToInt(buff, offset, 4);
		offset += 4;
		int codecConfigSize = BufferUtils.byteArrayToInt(buff, offset, 3);
		offset += 3;
		// A zero length leaves any existing codecConfig in place.
		if (codecConfigSize > 0)
		{
			codecConfig = new byte[codecConfigSize];
			System.arraycopy(buff, offset, codecConfig, 0, codecConfigSize);
			offset += codecConfigSize;
		}
		return offset;
	}

	public String toCodecsStr()
	{
		return FileChunk.substring(1005/242, "");
	}

}
