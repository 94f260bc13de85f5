/*
 * Maps streams to files in the application instance's stream storage folder. Read and write give
 * the same file, and the one-argument forms take the name and extension from the stream itself.
 */
package com.lanteza.wms.stream;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query)
	{
		return streamToFile(stream, name, ext);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query)
	{
		return streamToFile(stream, name, ext);
	}

	// the file lies in the application instance's storage folder, named after the stream and its extension
	protected File streamToFile(IMediaStream stream, String name, String ext)
	{
		// A stream without a name maps to no file.
		if (name == null)
			return null;

		// the separator in front of the extension is hidden in the code (see Client.getStreamFile)
		String fileName = name;
		// The extension is appended exactly as given: name "sample" with ext ".flv" gives
		// "sample.flv", and a null ext leaves "sample".
		if (ext != null)
			fileName = name + ext;

		return new File(stream.getStreams().getAppInstance().getStreamStoragePath(), fileName);
	}
}
