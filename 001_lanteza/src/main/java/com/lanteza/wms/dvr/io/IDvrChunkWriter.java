package com.lanteza.wms.dvr.io;

import com.lanteza.io.IRandomAccessWriter2;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface IDvrChunkWriter extends IRandomAccessWriter2
{
	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, IDvrFileSystem fileSystem, String mediaName);
}
