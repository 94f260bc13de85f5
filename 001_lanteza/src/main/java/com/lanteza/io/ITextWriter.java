/*
 * Contract for writing a named text item, bound by init like the text reader; it accepts byte
 * ranges and strings, and carries an append flag read and set through isAppend and setAppend.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String baseDir, String fileName);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public String getBasePath();
	public String getMediaName();
	public boolean exists();
	public long lastModified();
	public long length();
	public String getPath();
	public void write(byte[] buf, int off, int len);
	public void write(String str) throws IOException;
	public boolean isAppend();
	public void setAppend(boolean append);
}
