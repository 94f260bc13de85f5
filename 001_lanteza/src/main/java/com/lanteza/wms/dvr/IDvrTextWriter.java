/*
 * Binds a text writer to an application, a media stream and one file of a DVR file system;
 * DvrTextWriterFactory calls init right after creating one.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.ITextWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

public interface IDvrTextWriter extends ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, IDvrFileSystem fileSystem, String fileName);
}
