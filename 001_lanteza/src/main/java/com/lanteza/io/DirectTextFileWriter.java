/*
 * Writes text to a file named by a base directory and a file name, through a FileWriter that open
 * creates and close drops. The append flag, set through setAppend, is read only when open builds
 * the FileWriter, so it must be set before open to take effect. Char and String writes hold
 * fileLock, are skipped while the file is closed, and log failures instead of throwing them.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> logClass = DirectTextFileWriter.class;
	
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	/**
	 * false makes open truncate an existing file; true makes writes go to its end.
	 */
	protected boolean append = false;
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String baseDir, String fileName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		
		basePath = baseDir;
		mediaName = fileName;
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}

	@Override
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileWriter !=null)
				close();
			// Closing first keeps at most one writer per instance. FileWriter creates the file if
			// it is missing and uses the platform default charset.
			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileWriter !=null)
				fileWriter.close();
			fileWriter = null;
		}
	}

	@Override
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return (fileWriter !=null);
		}
	}

	@Override
	public String getBasePath()
	{
		return basePath;
	}

	@Override
	public String getMediaName()
	{
		return mediaName;
	}

	@Override
	public boolean exists()
	{
		return file.exists();
	}
	
	@Override
	public long lastModified()
	{
		long lastModified = 0;
		
		try
		{
			lastModified = file.lastModified();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 33 - -46)+e.toString());
		}
		
		return lastModified;
	}

	@Override
	public long length()
	{
		long length = 0;
		
		try
		{
			length = file.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 35 - 48)+e.toString());
		}
		
		return length;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}

	@Override
	public void write(byte[] buf, int off, int len)
	{
		// byte writes are ignored by this text writer
	}

	@Override
	public boolean isAppend()
	{
		return append;
	}

	@Override
	public void setAppend(boolean append)
	{
		// Affects only the next open; an already open writer keeps its mode.
		this.append = append;
	}

	public void write(char[] cbuf) throws IOException
	{
		// A null array throws NullPointerException here, before the guarded write is reached.
		write(cbuf, 0, cbuf.length);
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try
		{	
			synchronized(fileLock)
			{
				if (fileWriter !=null)
				{
					fileWriter.write(cbuf, off, len);
				}
			}
		}
		catch(Exception e)
		{
			// Errors are logged and printed but not rethrown, despite the throws clause, so the
			// caller sees success.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(-47 - 4, "")+e.toString());
			e.printStackTrace();
		}		
	}

	public void write(String str) throws IOException
	{
		// A null string throws NullPointerException here, outside the try in the delegated write.
		write(str, 0, str.length());
	}

	public void write(String str, int off, int len) throws IOException
	{
		try
		{	
			synchronized(fileLock)
			{
				if (fileWriter !=null)
				{
					fileWriter.write(str, off, len);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(41 * 21, "")+e.toString());
			e.printStackTrace();
		}
	}
}
