/*
 * Holds the init arguments and a read position for subclasses, which supply open, close, read,
 * exists, length and lastModified themselves; init resets the position and seek clamps negative
 * targets to zero.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Base of the random access readers that keep their own read position (pos) over a source other than a local file.
 */
public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected long pos = 0;
	/**
	 * Only stored and returned here; init does not reset it.
	 */
	protected int direction = 1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// Re-initialising a reused reader starts reading again from offset 0.
		this.pos = 0;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		this.pos = pos < 0 ? 0 : pos;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public String getPath()
	{
		// Returns the media name alone, not joined with basePath or the extension.
		return mediaName;
	}
}
