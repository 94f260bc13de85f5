/*
 * Serves reads from its own buffer and refills it from the wrapped reader; init and all queries
 * pass straight through. pos, bufferStart and bufferLen are the position of record, and the inner
 * reader is seeked before each inner read. open and close touch only the buffer, not the wrapped
 * reader: before open and after close, read goes directly to the inner reader.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Read-ahead buffer over another reader: reads are served from a buffer of readAheadSize bytes, which is topped up
 * from the wrapped reader once fewer than readAheadTrigger buffered bytes are left.
 */
public class ScheduledRandomAccessReaderWrapper implements IRandomAccessReader
{
	protected IMediaStream stream = null;
	protected IRandomAccessReader reader = null;
	protected int readAheadSize = 0;
	protected int readAheadTrigger = 0;

	protected byte[] buffer = null;
	protected long bufferStart = 0; // file position of buffer[0]
	protected int bufferLen = 0;
	protected long pos = 0;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int readAheadSize, int readAheadTrigger)
	{
		this.stream = stream;
		this.reader = reader;
		// Size 0 becomes 1; a trigger of -5 becomes 0, which refills only once the buffer is used
		// up.
		this.readAheadSize = Math.max(readAheadSize, 1);
		this.readAheadTrigger = Math.min(Math.max(readAheadTrigger, 0), this.readAheadSize);
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String baseDir, String fileName, String streamExt)
	{
		reader.init(appInstance, stream, baseDir, fileName, streamExt);
	}

	public synchronized void open() throws IOException
	{
		buffer = new byte[readAheadSize];
		// Buffering starts where the inner reader stands, with an empty buffer so the first read
		// fills it.
		bufferStart = reader.getFilePointer();
		bufferLen = 0;
		pos = bufferStart;
	}

	public synchronized void close() throws IOException
	{
		// Dropping the buffer switches read back to pass-through; pos is kept.
		buffer = null;
		bufferLen = 0;
	}

	/**
	 * Reports the wrapped reader's state, which open and close here do not change.
	 */
	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public synchronized long getFilePointer()
	{
		return pos;
	}

	public synchronized void seek(long newPos)
	{
		if (newPos < 0)
			newPos = 0;
		pos = newPos;
		// A target up to and including the buffered end keeps the buffer; exactly at the end
		// leaves zero available, so the next read refills from there. Anything outside restarts an
		// empty buffer at the target.
		if (pos < bufferStart || pos > bufferStart + bufferLen)
		{
			bufferStart = pos;
			bufferLen = 0;
		}
	}

	public synchronized int read(byte[] buf, int off, int len)
	{
		if (buffer == null)
		{
			// The inner reader is seeked to pos because pos is authoritative; a zero or negative
			// count leaves pos unchanged and is returned as is.
			reader.seek(pos);
			int count = reader.read(buf, off, len);
			if (count > 0)
				pos += count;
			return count;
		}

		int total = 0;
		while (total < len)
		{
			int available = (int)(bufferStart + bufferLen - pos);
			// Refills early, below the trigger: with size 65536, trigger 16384 and 10000 unread
			// bytes, fill moves those 10000 bytes to the front and reads up to 55536 more.
			if (available < readAheadTrigger || available <= 0)
			{
				fill();
				available = (int)(bufferStart + bufferLen - pos);
				// Nothing new arrived, at end of data or on an inner failure: return what was
				// copied, which may be 0 rather than a negative count.
				if (available <= 0)
					break;
			}

			int count = Math.min(available, len - total);
			System.arraycopy(buffer, (int)(pos - bufferStart), buf, off + total, count);
			pos += count;
			total += count;
		}
		return total;
	}

	// keeps the unread bytes, moves them to the front and reads on from the wrapped reader
	private void fill()
	{
		int keep = (int)(bufferStart + bufferLen - pos);
		if (keep < 0)
			keep = 0;
		if (keep > 0)
			System.arraycopy(buffer, (int)(pos - bufferStart), buffer, 0, keep);
		bufferStart = pos;
		bufferLen = keep;

		// Seeks once; the loop relies on each inner read advancing the inner position and stops on
		// a zero or negative count, leaving the buffer partly filled.
		reader.seek(bufferStart + bufferLen);
		while (bufferLen < buffer.length)
		{
			int count = reader.read(buffer, bufferLen, buffer.length - bufferLen);
			if (count <= 0)
				break;
			bufferLen += count;
		}
	}

	public int getDirecton()
	{
		return reader.getDirecton();
	}

	public void setDirecton(int direction)
	{
		reader.setDirecton(direction);
	}

	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	public long length()
	{
		return reader.length();
	}

	public String getPath()
	{
		return reader.getPath();
	}
}
