/*
 * Plain holder for one sample's index entry: its file position, size, flags, algorithm id, IV
 * size, key id and whether the key id is local. A new entry starts with zeros, a null key id and
 * false.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadySampleIndex
{
	private int algorithmId = 0;
	private int ivSize = 0;
	private byte[] keyId = null;
	private long filePos = 0;
	private int flags = 0;
	private int size = 0;
	private boolean localKeyId = false;
	
	public int getAlgorithmID()
	{
		return algorithmId;
	}

	public void setAlgorithmID(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyId;
	}

	public void setKeyID(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public boolean isLocalKeyId()
	{
		return localKeyId;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}
	
	
	
}
