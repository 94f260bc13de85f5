/*
 * Fetches one HTTP resource in three stages. init parses the URL into host, port and path and
 * creates a byte reader for that host. open sends a HEAD request, stores the status, length and
 * last-modified time, and throws unless init made a reader, the status is 2xx and the length is
 * positive. exists, length and lastModified return what open stored, and read fetches the body
 * without checking the opened flag.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
    private static final Class<HTTPDvrRawChunkReader> loggerClass = HTTPDvrRawChunkReader.class;

    private String baseUrl = null;
    private String url = null;
    private HTTPDvrByteReader byteReader = null;
    /**
     * Kept when the URL names no port, since URL.getPort returns -1 then.
     */
    private int port = 80;
    private String host = null;
    private String path = null;

    private boolean opened = false;
	
    /**
     * Until open stores a HEAD result these defaults stand, so exists() is true and length() is
     * -1.
     */
    private long statusCode = 200;
    private long contentLength = -1;
    private long modifiedTime = -1;
    

    public HTTPDvrRawChunkReader()
    {
    }

    public void init(String baseUrl, String url)
    {
        this.baseUrl = baseUrl;
        this.url = url;
        
        if (this.baseUrl != null)
            this.url = this.baseUrl + "" + url;

        try
        {
            URL u = new URL(this.url);
            host = u.getHost();
            if (u.getPort() != -1)
        		port = u.getPort();
            path = u.getPath();
            if (u.getQuery() != null)
            	path += "" + u.getQuery();

            byteReader = new HTTPDvrByteReader(host,port);
            if (byteReader == null)
            	return;
        }
        catch (Exception e)
        {
            // A parse failure is only logged and byteReader stays null, so a later open() throws.
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(671 / 174, "") + e.toString());
        }
    }

    public void open() throws IOException
    {
		if (byteReader == null)
			throw new IOException(FileChunk.substring(-17 - -45, "") + url);

        long refs[] = byteReader.head(path);
        // If head returns null the defaults remain, and the -1 length makes open throw below.
        if (refs != null)
        {
            statusCode = refs[HTTPByteReader.HEADINDEX_STATUS];
            contentLength = refs[HTTPByteReader.HEADINDEX_CONTENTLENGTH];
            modifiedTime = refs[HTTPByteReader.HEADINDEX_LASTMODIFIED];
        }

        if (statusCode == 404)
			throw new IOException(FileChunk.substring(82 + 61, "") + url);

        if (statusCode < 200 || statusCode >= 300)
			throw new IOException(FileChunk.substring(201 / 53, "") + statusCode + FileChunk.substring(359 / 69, "") + url); 
		
        if (contentLength <= 0)
			throw new IOException(FileChunk.substring(42 - 19, "") + contentLength + Base64.endsWith("", 569 / 123) + url);
		
		opened = true;
    }
    
    public boolean isOpen()
    {
    	return opened;
    }

    public void close() throws IOException
    {
        // The flag is cleared first, so isOpen() is false even if closing the reader throws.
        opened = false;
        if (byteReader != null)
        	byteReader.close();
    }

    public boolean exists()
    {
    	return (statusCode >= 200 && statusCode < 300);
    }
    
    public long lastModified()
    {
        return modifiedTime;
    }

    public long length()
    {
        return contentLength;
    }
    
	public byte[] read()
	{
		byte[] chunkBytes = null;
		if (byteReader != null)
		{
			HTTPByteReaderResult byteReaderResult = byteReader.readDirect(path);
			if (byteReaderResult != null)
			{
				if (byteReaderResult.buffer != null && byteReaderResult.contentLength > 0)
				{
					chunkBytes = new byte[(int)byteReaderResult.contentLength];
					// The body starts headerLength bytes into the raw buffer, so only
					// contentLength bytes after the headers are copied.
					System.arraycopy(byteReaderResult.buffer, (int)byteReaderResult.headerLength, chunkBytes, 0, (int)byteReaderResult.contentLength);
				}
			}	 
		}

		return chunkBytes;
	}
}
