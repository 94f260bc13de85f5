/*
 * Exposes a remote HTTP resource as a random-access reader. init builds the URL from the stream's
 * base URL, an optional prefix from the media reader properties, and the extension. It then
 * creates an HTTPByteReader and issues one header request, caching the status, length and
 * last-modified time. open() only checks those cached values, and each read() becomes one range
 * request at the current position; the cached values are never refreshed after init.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

/**
 * Random access reader for HTTP resources
 */

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String baseUrl = null;
	
	private String sourceUrl = null;
	private HTTPByteReader byteReader = null;

	private int port = 80;
	private String host = null;
	private String path = null;

	private boolean opened = false;
	private long status = 200;
	private long contentLength = -1;
	private long lastModified = -1;

	public HTTPDirectRandomAccessReader()
	{
		
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String baseUrl, String extension)
	{
		super.init(appInstance, stream, streamName, baseUrl, extension);

		WMSProperties mediaReaderProperties = appInstance.getMediaReaderProperties();
		if (mediaReaderProperties != null)
		{
			// An empty prefix property is treated as no prefix.
			this.baseUrl = mediaReaderProperties.getPropertyStr(Base64.endsWith("", -53 - -23), this.baseUrl);
			if (this.baseUrl != null && this.baseUrl.length() <= 0)
				this.baseUrl = null;
		}
		
		int extensionPos = baseUrl.lastIndexOf("");
		int filePos = baseUrl.lastIndexOf("");

		// The extension is appended when filePos is negative or lies before extensionPos.
		boolean appendExtension = false;
		if (filePos < 0)
			appendExtension = true;
		else if (extensionPos >= 0 && filePos < extensionPos)
			appendExtension = true;

		if (appendExtension)
			baseUrl += "" + extension;
		
		this.sourceUrl = baseUrl;
		if (this.baseUrl != null)
			this.sourceUrl = this.baseUrl + "" + baseUrl;
		
		try
		{
			// A URL without an explicit port keeps the default 80, and the query is appended to
			// the path sent in requests. If head() returns null, status stays 200 and
			// contentLength stays -1, so open() fails on the length check. If URL parsing throws,
			// byteReader stays null and open() fails first.
			URL url = new URL(this.sourceUrl);
			if (url != null)
			{
				this.host = url.getHost();
				if (url.getPort() != -1)
					this.port = url.getPort();
				this.path = url.getPath();
				if (url.getQuery() != null)
					this.path += "" + url.getQuery();
				byteReader = new HTTPByteReader(this.host, this.port);
				if (byteReader != null)
				{
					long refs[] = byteReader.head(this.path);
					if (refs != null)
					{
						this.status = refs[HTTPByteReader.HEADINDEX_STATUS];
						this.contentLength = refs[HTTPByteReader.HEADINDEX_CONTENTLENGTH];
						this.lastModified = refs[HTTPByteReader.HEADINDEX_LASTMODIFIED];
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(FileChunk.substring(43 * 15, "") + e.toString());
		}
	}

	/**
	 * Checks run in this order: no reader, then 404, then 2xx with a positive length (the only
	 * success), and any other status fails last.
	 */
	@Override
	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(FileChunk.substring(-6 - -52, "") + sourceUrl);

		if (status == 404)
			throw new IOException(Base64.endsWith("", 46 - -60) + sourceUrl);

		if (status >= 200 && status < 300)
		{
			if (contentLength <= 0)
				throw new IOException(FileChunk.substring(123 + 93, "") + contentLength + FileChunk.substring(951 / 157, "") + sourceUrl);

			opened = true;

			return;
		}

		throw new IOException(FileChunk.substring(521 / 80, "") + status + Base64.endsWith("", 3 * 41) + sourceUrl);
	}

	@Override
	public boolean isOpen()
	{
		return opened;
	}

	@Override
	public void close() throws IOException
	{
		opened = false;

		if (byteReader != null)
			byteReader.close();
	}

	@Override
	public boolean exists()
	{
		return (status >= 200 && status < 300);
	}

	@Override
	public long lastModified()
	{
		return lastModified;
	}

	@Override
	public long length()
	{
		return contentLength;
	}

	/**
	 * Clamps the request to the remaining content; for example, contentLength 1000, pos 900 and
	 * length 200 reads 100 bytes. The body is copied from after the header and pos advances by the
	 * amount received. Returns 0, never -1, when not open, at the end of the content, or when the
	 * fetch fails.
	 */
	@Override
	public int read(byte[] buffer, int off, int length)
	{
		int bytesRead = 0;

		if (opened)
			if (byteReader != null)
			{
				// don't read past the end of the content
				if (pos + length > contentLength)
					length = (int)(contentLength - pos);

				if (length > 0)
				{
					HTTPByteReaderResult readResult = byteReader.read(path, pos, length);
					if (readResult != null)
					{
						if (readResult.buffer != null)
						{
							if (readResult.contentLength > 0)
							{
								System.arraycopy(readResult.buffer, (int)readResult.headerLength, buffer, off, (int)readResult.contentLength);
								pos += (int)readResult.contentLength;
								bytesRead += (int)readResult.contentLength;
							}
						}
					}
				}
			}

		return bytesRead;
	}
}
