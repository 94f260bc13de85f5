/*
 * HTTP client for DVR reads over a reused socket. readDirect builds a GET request for the path
 * into the shared msgBuf, then makes up to maxRetries attempts, reconnecting whenever the socket
 * is closed, until sendRequest returns a 2xx response with a buffer. sendRequest writes the
 * request and reads until the header is parsed and the body has arrived, growing the buffer as
 * needed. It closes the socket on failure or when the server does not keep the connection alive,
 * and readDirect also closes it after maxUsesBeforeReconnect calls.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * HTTPByteReader used for DVR reads.
 *
 */
public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> CLASS = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}

	protected void getGetCommand(String dvrPath)
	{
		// Clears msgBuf so this request is not appended to the text of the previous one.
		msgBuf.setLength(0);
		msgBuf.append(FileChunk.substring(38 - -47, "")+getRequestPath(dvrPath, host, port)+Base64.endsWith("", 1397 / 233)+Base64.endsWith("", -12 - -23));
		msgBuf.append(FileChunk.substring(56 - -6, "")+host+""+port+Base64.endsWith("", 829 / 222));
		// The user agent line is sent only when a user agent is set.
		if (userAgent != null)
			msgBuf.append(FileChunk.substring(-4 + 94, "")+userAgent+FileChunk.substring(-52 + 104, ""));
		msgBuf.append(FileChunk.substring(19 * 21, ""));
		msgBuf.append(FileChunk.substring(41 + 61, ""));
		msgBuf.append(Base64.endsWith("", 39 - -18));
	}

	public HTTPByteReaderResult readDirect(String reqPath)
	{
		HTTPByteReaderResult res = null;

		this.reqPath = reqPath;

		getGetCommand(reqPath);

		String reqString = msgBuf.toString();
		byte reqBuf[] = reqString.getBytes();

		for (int c = 0; c < maxRetries; c++)
		{
			debugPrefix = FileChunk.substring(-44 - 47, "")+c+FileChunk.substring(867 / 193, "");

			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				SendResult ret = sendRequest(reqBuf, 0, false);
				if (ret != null)
				{
					// A non-2xx status or a missing buffer leaves res null, so the loop makes
					// another attempt.
					if (ret.buffer != null && ret.status >= 200 && ret.status < 300)
					{
						res = new HTTPByteReaderResult();
						res.buffer = ret.buffer;
						res.contentLength = ret.contentLength;
						res.headerLength = ret.headerLength;
					}
				}

				if (res != null)
					break;
			}
		}

		// Counted once per readDirect call whether it succeeded or not; reaching
		// maxUsesBeforeReconnect resets the count and closes the socket, so the next call
		// reconnects.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return res;
	}


	public SendResult sendRequest(byte reqBuf[], int readOffset, boolean contentLenOnly)
	{
		if (socket == null)
			return null;

		SendResult res = null;
		InputStream in = null;
		OutputStream out = null;

		try
		{
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		catch (Exception e)
		{
			return res;
		}

		if (out == null || in == null)
			return res;
		res = new SendResult() {};
		res.buffer = new byte[readOffset + 4096];

		try
		{
			out.write(reqBuf);
			int readLen = 0;
			int maxReadLen = 0;
			int readResult = 0;
			int expectedLen = 0;

			// Loops until the header is parsed and then either readLen reaches res.size() or only
			// the content length was asked for.
			do
			{
				maxReadLen = res.buffer.length - readLen;
				if (maxReadLen <= 0)
				{
					// A full buffer grows by 1024 bytes, or, when the expected total is larger, to
					// double its size capped at that total; for example, a 4096-byte buffer
					// expecting 20000 grows to min(20000, max(8192, 5120)) = 8192.
					int newLen = res.buffer.length + 1024;
					if (expectedLen > res.buffer.length)
						newLen = (int)Math.min((long)expectedLen, Math.max((long)res.buffer.length * 2, (long)newLen));
					byte newBuf[] = new byte[newLen];
					System.arraycopy(res.buffer, 0, newBuf, 0, res.buffer.length);
					res.buffer = newBuf;
					maxReadLen = res.buffer.length - readLen;
				}

				readResult = in.read(res.buffer, readLen, maxReadLen);

				// End of stream before the loop finishes discards the whole result.
				if (readResult == -1)
				{
					res = null;
					break;
				}

				readLen += readResult;

				if (!res.gotHeader)
				{
					parseHeader(res, res.buffer, 0, readLen, contentLenOnly);

					if (res.gotHeader)
					{
						// expectedLen is the number of bytes read so far plus the content length
						// from the header; the buffer is then cut to the smaller of that and its
						// current size.
						expectedLen = readLen + ((int) res.contentLength);
						byte newBuf[] = new byte[Math.min(expectedLen, res.buffer.length)];
						System.arraycopy(res.buffer, 0, newBuf, 0, readLen);
						res.buffer = newBuf;
						maxReadLen = res.buffer.length - readLen;
					}
				}
			} while (!res.gotHeader || (!(readLen >= res.size() || contentLenOnly)));

			// Pads the returned buffer to expectedLen bytes when it ended up shorter.
			if (res != null && res.buffer.length < expectedLen)
			{
				byte newBuf[] = new byte[expectedLen];
				System.arraycopy(res.buffer, 0, newBuf, 0, res.buffer.length);
				res.buffer = newBuf;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(31 + 123, "")+getConextPath()+FileChunk.substring(44 - -19, "")+e.toString());
			res = null;
		}

		// Closing on failure or on a response without keep-alive means the next call opens a new
		// connection.
		if (res == null)
			close();
		else if (!res.keepAlive)
			close();

		return res;
	}
}
