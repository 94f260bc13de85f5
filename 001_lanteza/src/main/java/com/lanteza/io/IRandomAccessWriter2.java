/*
 * Contract for a byte sink over a named media item: init binds it to an application instance,
 * stream, base directory and file name, and write takes byte ranges, with no position or seek.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IRandomAccessWriter2
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String baseDir, String fileName, String streamExt);
	public void write(byte[] buf, int off, int len);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public String getBasePath();
	public String getMediaName();
	public boolean exists();
	public long lastModified();
	public long length();
	public String getPath();
}
