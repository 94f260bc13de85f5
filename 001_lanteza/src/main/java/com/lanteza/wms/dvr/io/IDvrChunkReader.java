/*
 * Adds an init that binds a random-access reader to one media name on a DVR file system;
 * DvrChunkReaderUtils calls it before exists, length, open, read and close.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface IDvrChunkReader extends IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, IDvrFileSystem fileSystem, String mediaName);
}
