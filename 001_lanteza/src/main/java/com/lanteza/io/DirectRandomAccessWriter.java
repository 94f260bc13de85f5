/*
 * Writes media bytes to one file through a random-access handle that open creates and close
 * releases; init resolves the path once from the media stream. Every handle operation takes
 * randomFileLock, so seek, write, open and close calls from different threads run one at a time.
 * Writes and seeks made while no handle is open are skipped without error. I/O failures are logged
 * rather than thrown to the caller.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> logClass = DirectRandomAccessWriter.class;
	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";

	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	
	protected int direction = 1;

	/**
	 * Latches after the first seek failure so the log records it only once per writer.
	 */
	protected boolean sentSeekError = false;
	
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String baseDir, String fileName, String streamExt)
	{
		basePath = baseDir;
		mediaName = fileName;
		mediaExtension = streamExt;
		// The file comes from the stream's lookup with its query string; baseDir is only stored
		// for getBasePath.
		file = stream.getStreamFileForRead(fileName, streamExt, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}
	
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile !=null)
				{	
					return randomFile.getFilePointer();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(830 / 254, "") + e.toString());
		}
		
		// 0 is returned both when no handle is open and when the pointer query failed.
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative targets become 0.
			if (pos<0)
				pos=0;
			synchronized(randomFileLock)
			{
				if (randomFile !=null)
					randomFile.seek(pos);
			}
		}
		catch(Exception e)
		{
			// Only the first failure is logged, with the location taken from the top stack frame
			// when one exists.
			if (sentSeekError == false)
			{	
				String loc = FileChunk.substring(37 * 41, "");
				Throwable ex = e;
				if (ex != null)
				{
					StackTraceElement stackTrace[] = ex.getStackTrace();
					if (stackTrace != null && stackTrace.length > 0)
					{						
						loc = ""+stackTrace[0].getClassName()+""+stackTrace[0].getMethodName()+""+stackTrace[0].getFileName()+""+stackTrace[0].getLineNumber()+"";
					}
					loc = ex.toString() + FileChunk.substring(1038 / 156, "") + loc + "";				
				}				
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(290 / 58, "") + mediaName+""+loc+FileChunk.substring(121 + 107, "")+e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	public void write(byte[] buf, int off, int len)
	{
		try
		{	
			synchronized(randomFileLock)
			{
				if (randomFile !=null)
				{
					// Writes at the current pointer, overwriting or extending the file. A failed
					// write is only logged, so the caller cannot tell how many bytes reached the
					// file.
					randomFile.write(buf, off, len);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 55 * 21)+e.toString());
		}
	}
	
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile !=null)
				close();
			// Closing any current handle first keeps at most one open handle per writer; the mode
			// string passed here decides how the file is opened.
			randomFile = new WowzaRandomAccessFile(new File(fullPath),Base64.endsWith("", 222 / 34));
		}
	}
	
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile !=null)
				randomFile.close();
			randomFile = null;
		}
	}
	
	public boolean isOpen()
	{
		synchronized(randomFileLock)
		{
			return (randomFile !=null);
		}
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

	public boolean exists()
	{
		// Not wrapped in try as length and lastModified are, so it throws if init has not set
		// file.
		return file.exists();
	}
	
	public long lastModified()
	{
		long lastModified = 0;
		
		try
		{
			lastModified = file.lastModified();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(1445 / 229, "")+e.toString());
		}
		
		return lastModified;
	}

	public long length()
	{
		long length = 0;
		
		try
		{
			// Failures are logged and the result stays 0.
			length = file.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(39 + 38, "")+e.toString());
		}
		
		return length;
	}

	public String getPath()
	{
		return fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter ioPerfRA)
	{
		clientIOPerformanceCounter = ioPerfRA;
	}

	public void setStreamIOTracker(IOPerformanceCounter ioPerfRA)
	{
		streamIOPerformanceCounter = ioPerfRA;
	}
}
