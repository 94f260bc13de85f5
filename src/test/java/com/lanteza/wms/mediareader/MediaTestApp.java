package com.lanteza.wms.mediareader;

import com.lanteza.io.RandomAccessReaderBase;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.StreamTestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * The test application instance (see StreamTestServer) with its stream storage folder, for the media reader and
 * writer tests; a reader is added to the vhost's reader list as its config entry would add it.
 */
public class MediaTestApp
{
	public static IApplicationInstance start(File home)
	{
		IApplicationInstance appInstance = StreamTestServer.start(home);
		new File(appInstance.getStreamStoragePath()).mkdirs();
		return appInstance;
	}

	public static String addReader(IApplicationInstance appInstance, Class<?> readerClass)
	{
		String name = readerClass.getSimpleName().toLowerCase();
		MediaReaderItem item = new MediaReaderItem(name, readerClass.getName());
		item.setFileExtension(name);
		appInstance.getVHost().getMediaReaders().getMediaReaderDefs().put(name, item);
		return name;
	}

	public static IMediaStream stream(IApplicationInstance appInstance, String name, String ext)
	{
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(name, null, ext, null, 0.0, -1.0, 1);
		return stream;
	}

	public static File write(File file, byte[] bytes) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	public static void stop()
	{
		StreamTestServer.stop();
	}

	// reads a byte array, for a media reader behind the file open
	public static class BytesReader extends RandomAccessReaderBase
	{
		byte[] bytes;
		public BytesReader(byte[] bytes) { this.bytes = bytes; }
		public int read(byte[] buf, int off, int len)
		{
			int n = (int)Math.max(0, Math.min(len, bytes.length - pos));
			System.arraycopy(bytes, (int)pos, buf, off, n);
			pos += n;
			return n;
		}
		public void open() {}
		public void close() {}
		public boolean isOpen() { return true; }
		public boolean exists() { return true; }
		public long lastModified() { return 0; }
		public long length() { return bytes.length; }
	}
}
