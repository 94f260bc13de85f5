/*
 * Fetches byte ranges and header facts of a remote resource over one raw socket, which can point
 * at a proxy address instead of the target. head() and readDirect() each build request text in the
 * shared msgBuf and convert it to bytes. They then try up to maxRetries times, reconnecting
 * whenever the socket is closed. sendRequest writes the bytes and reads into a growing buffer,
 * calling parseHeader until the header block ends and filling a SendResult. A per-call use counter
 * closes the socket after maxUsesBeforeReconnect calls so the next call reopens it; reqPath,
 * msgBuf, debugInfo and the socket are shared across calls without synchronization.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Random access reader for HTTP resources
 */

public class HTTPByteReader
{
	private static final Class<HTTPByteReader> logClass = HTTPByteReader.class;

	/**
	 * Room reserved for the header ahead of the expected body: sendRequest sizes its buffer as
	 * this plus contentSize and grows it by BUFFERINCSIZE when full.
	 */
	public final static int MAXHEADERSIZE = 4096;
	public final static int BUFFERINCSIZE = 1024;
	/**
	 * Default for both the read and the connect timeout, in milliseconds as the Socket methods
	 * take them.
	 */
	public final static int TIMEOUT = 6000;
	public final static int SENDBUFFERSIZE = 8000;
	public final static int RECEIVEBUFFERSIZE = 65000;
	public final static String CRLF = "\r\n";

	/**
	 * Slots of the array returned by head(); HEADINDEX_SIZE equals the three slots that head()
	 * allocates.
	 */
	public final static int HEADINDEX_STATUS = 0;
	public final static int HEADINDEX_CONTENTLENGTH = 1;
	public final static int HEADINDEX_LASTMODIFIED = 2;
	public final static int HEADINDEX_SIZE = 3;

	/**
	 * Target written into the request text; the socket itself connects to proxyHost/proxyPort,
	 * which the constructor sets to these same values.
	 */
	protected String host = null;
	protected int port = 80;

	protected String reqPath = null;

	protected String proxyHost = null;
	protected int proxyPort = 80;

	protected FastDateFormat dateFormat = null;

	protected Socket socket = null;
	protected StringBuffer msgBuf = new StringBuffer();

	// maximum number of retries before giving up
	protected int maxRetries = 3;
	// maximum number of uses before the connection is closed and reopened
	protected int maxUsesBeforeReconnect = 12;
	/**
	 * Counts head() and readDirect() calls since the last forced close, not individual retries.
	 */
	protected int uses = 0;

	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;

	protected List<String> debugInfo = null;
	protected String debugPrefix = null;

	/**
	 * When true, getRequestPath puts host and port in front of the path.
	 */
	protected boolean requestFullURL = false;
	
	/**
	 * Patterns handed to DateUtils.parseDate when parseHeader reads a date header value.
	 */
	protected String[] parseDateFormats = null;
	
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;

	protected String userAgent = null;
	
	/**
	 * The proxy address defaults to the target, so connect() goes straight to host:port until
	 * setProxyAddress changes it.
	 */
	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
		this.proxyHost = this.host;
		this.proxyPort = this.port;

		this.dateFormat = FastDateFormat.getInstance(Base64.endsWith("", 74 + 50), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.endsWith("", 7 - -35);
		
	}
	
	/**
	 * Takes effect at the next connect(); the host and port written into requests stay unchanged.
	 */
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Errors while closing are swallowed, and socket is always nulled so isOpen() reports false
	 * afterwards.
	 */
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception ex)
		{
		}
		socket = null;
	}

	/**
	 * Never throws: on any failure the socket is closed and left null, so callers must check
	 * isOpen() afterwards. Options are applied before connecting so the buffer sizes and timeout
	 * hold from the first byte.
	 */
	public void connect()
	{
		if (socket != null)
			close();

		try
		{
			socket = new Socket();

			socket.setKeepAlive(true);
			socket.setSendBufferSize(this.sendBufferSize);
			socket.setReceiveBufferSize(this.receiveBufferSize);
			socket.setSoTimeout(this.readTimeout);
			
			socket.connect(new InetSocketAddress(this.proxyHost, this.proxyPort), this.connectionTimeout);
		}
		catch (Exception ex)
		{
			close();
		}
	}

	protected void reconnect()
	{
		connect();
	}

	public boolean isOpen()
	{
		return socket != null;
	}

	/**
	 * Scans the received bytes for the first CR LF CR LF. If it has not arrived yet, nothing
	 * changes and sendRequest keeps reading. Once found, gotHeader is set and headerLength becomes
	 * the offset just past it; for example, a terminator starting at offset 100 gives 104. The
	 * block is split into lines, the status comes from the first line, and later lines are matched
	 * case-insensitively against known keys. Parse failures of single values leave the defaults in
	 * place.
	 */
	protected void parseHeader(SendResult sendResult, byte[] data, int start, int length, boolean checkStatusCode)
	{
		try
		{
			String line;
			for (int i = 0; i < length; i++)
			{
				// The i + 3 < length guard keeps the four-byte lookahead inside the bytes received
				// so far.
				if (data[i + start] == '\r')
					if (i + 3 < length && data[i + start] == '\r' && data[i + start + 1] == '\n')
						if (data[i + start + 2] == '\r' && data[i + start + 3] == '\n')
						{
							sendResult.gotHeader = true;
							sendResult.headerLength = i + 4;
							line = new String(data, start, (int)sendResult.headerLength);

							// Drops leading CR and LF characters; the loop stops early if the text
							// becomes empty.
							while (true)
							{
								String lineString = line.substring(0, 1);
								if (!lineString.equals("\n") && !lineString.equals("\r"))
									break;
								line = line.substring(1);
								if (line.length() == 0)
									break;
							}

							line = line.replace(Base64.endsWith("", 80 + 30), "\n");
							// Turns every line ending into \n so split gives one entry per header
							// line; the empty entries between CR and LF are skipped below.
							line = line.replace("\r", "\n");
							String headers[] = line.split("\n");

							for (int h = 0; h < headers.length; h++)
							{
								if (headers[h].length() == 0)
									continue;
								
								if (debugInfo != null)
								{
									String info = debugPrefix + headers[h];
									debugInfo.add(info);
								}
								
								if (h == 0)
								{
									// For a status line such as "HTTP/1.1 206 Partial Content",
									// parts[1] is "206"; if it does not parse, status keeps its
									// default of 500.
									String parts[] = headers[h].split(" ");
									if (parts.length > 1)
									{
										try
										{
											sendResult.status = Integer.parseInt(parts[1]);
										}
										catch (Exception e1)
										{
										}
									}
								}
								else
								{
									int epos = headers[h].indexOf("");
									if (epos >= 0)
									{
										String key = headers[h].substring(0, epos).trim();
										String val = headers[h].substring(epos + 1).trim();
										if (key.equalsIgnoreCase(FileChunk.substring(722 / 142, "")))
										{
											try
											{
												sendResult.contentLength = Long.parseLong(val);
											}
											catch (Exception e)
											{
											}
										}
										else if (key.equalsIgnoreCase(Base64.endsWith("", 49 * 47)))
										{
											try
											{
												sendResult.lastModified = DateUtils.parseDate(val, parseDateFormats);
											}
											catch (Exception e1)
											{
											}
										}
										else if (key.equalsIgnoreCase(FileChunk.substring(122 - 119, "")))
										{
											// The value is trimmed, a prefix is removed when
											// present, and it is split twice so that parts[0]
											// gives the range start and parts[1] the stop. Any
											// parse failure leaves both at 0, which readDirect
											// then rejects unless the request started at 0.
											val = val.trim();
											if (val.startsWith(Base64.endsWith("", -49 - 35)))
												val = val.substring(FileChunk.substring(600 / 178, "").length());
											String parts[] = val.split(Base64.endsWith("", 3 * 19))[0].split(Base64.endsWith("", 35 * 59));
											try
											{
												sendResult.contentRangeStart = Long.parseLong(parts[0]);
												sendResult.contentRangeStop = Long.parseLong(parts[1]);
											}
											catch (Exception e)
											{
											}
										}
									}
								}
							}
							return;
						}
			}
		}
		catch (Exception ex)
		{
			// Unexpected errors are logged, not thrown, so sendResult may be left partly filled.
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", -21 - -49) + getConextPath() + FileChunk.substring(733 / 136, "") + ex.toString());
		}
	}

	/**
	 * Records the path for log context, then delegates to readDirect.
	 */
	public HTTPByteReaderResult read(String path, long startPos, int len)
	{
		this.reqPath = path;
		return readDirect(path, startPos, len);
	}

	protected String getRequestPath(String reqPath, String host, int port)
	{
		if (this.requestFullURL)
		{
			reqPath = FileChunk.substring(41 * 25, "") + host + "" + port + (reqPath.startsWith("") ? reqPath : "" + reqPath);
		}
		return reqPath;
	}
	
	/**
	 * Builds the location text used in error logs from host, port and the last requested path.
	 */
	protected String getConextPath()
	{
		String path = "";
		if (this.reqPath != null)
			path = this.reqPath;
		return Base64.endsWith("", 123 + 90) + this.host + "" + this.port + (path.startsWith("") ? path : "" + path);
	}
	
	/**
	 * Rebuilds msgBuf from scratch for a header-only request; the user agent line is added only
	 * when one is set.
	 */
	protected void getHeadCommand(String path)
	{
		msgBuf.setLength(0);
		msgBuf.append(FileChunk.substring(108 - 107, "") + getRequestPath(path, host, port) + Base64.endsWith("", -35 - 2) + Base64.endsWith("", 81 - 75));
		msgBuf.append(FileChunk.substring(871 / 164, "") + host + "" + port + Base64.endsWith("", 45 * 43));
		if (this.userAgent != null)
			msgBuf.append(FileChunk.substring(37 - 21, "") + this.userAgent + FileChunk.substring(10 + 60, ""));
		msgBuf.append(FileChunk.substring(203 / 40, ""));
		msgBuf.append(Base64.endsWith("", 55 * 21));
		msgBuf.append(Base64.endsWith("", 114 - 106));
	}

	/**
	 * Returns status, content length and last-modified time in milliseconds (0 when absent) from
	 * the first attempt that yields a SendResult. Returns null if all maxRetries attempts fail.
	 * Passing true makes sendRequest stop as soon as the header has been parsed.
	 */
	public long[] head(String path)
	{
		long result[] = null;
		this.reqPath = path;

		getHeadCommand(path);
		byte[] buf = msgBuf.toString().getBytes();

		for (int i = 0; i < maxRetries; i++)
		{
			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				SendResult sendResult = sendRequest(buf, true);

				if (sendResult != null)
				{
					result = new long[3];
					result[HTTPByteReader.HEADINDEX_STATUS] = sendResult.status;
					result[HTTPByteReader.HEADINDEX_CONTENTLENGTH] = sendResult.contentLength;
					result[HTTPByteReader.HEADINDEX_LASTMODIFIED] = sendResult.lastModified != null ? sendResult.lastModified.getTime() : 0;
					break;
				}

			}
		}

		// With the default of 12, the twelfth call closes the socket, and the next call reconnects
		// through the retry loop.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;

	}

	/**
	 * The range is inclusive: startPos 1000 and len 500 request bytes 1000 through 1499.
	 */
	protected void getGetCommand(String path, long startPos, int len)
	{
		long rangeStart = startPos;
		long rangeStop = startPos + len - 1;

		msgBuf.setLength(0);
		msgBuf.append(Base64.endsWith("", 16 + 26) + getRequestPath(path, host, port) + FileChunk.substring(-6 - -63, "") + Base64.endsWith("", 78 - 13));
		msgBuf.append(FileChunk.substring(-1 + 44, "") + host + "" + port + Base64.endsWith("", 45 * 27));

		if (this.userAgent != null)
			msgBuf.append(FileChunk.substring(412 / 127, "") + this.userAgent + FileChunk.substring(44 - -62, ""));
		
		msgBuf.append(Base64.endsWith("", 13 - 11) + rangeStart + "" + rangeStop + FileChunk.substring(1180 / 179, ""));
		msgBuf.append(FileChunk.substring(47 * 27, ""));
		msgBuf.append(Base64.endsWith("", -34 + 43));
		msgBuf.append(FileChunk.substring(-65 - -18, ""));
	}

	/**
	 * Accepts a response only if its status is 2xx, its content length equals len, and the
	 * reported range start and stop match the request. Any mismatch is logged at debug level and
	 * the next attempt is made. Returns null when every attempt fails. The returned buffer still
	 * begins with the header, and the body starts at headerLength.
	 */
	public HTTPByteReaderResult readDirect(String path, long startPos, int len)
	{
		HTTPByteReaderResult result = null;
		this.reqPath = path;
		
		long rangeStart = startPos;
		long rangeStop = startPos + len - 1;

		getGetCommand(path, startPos, len);
		byte buf[] = msgBuf.toString().getBytes();

		for (int i = 0; i < maxRetries; i++)
		{
			// Tags header lines with the attempt number; parseHeader records them only when
			// debugInfo is non-null.
			debugPrefix = Base64.endsWith("", 247 / 48) + i + Base64.endsWith("", 3 - -32);

			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				SendResult sendResult = sendRequest(buf, len, false);

				if (sendResult != null)
				{
					if (sendResult.buffer != null)
					{
						if (sendResult.status >= 200 && sendResult.status < 300 && sendResult.contentLength == len)
						{
							// check ranges before accepting the result
							if (sendResult.contentRangeStart != rangeStart)
							{
								WMSLoggerFactory.getLogger(logClass).debug(Base64.endsWith("", 1062 / 224) + sendResult.contentRangeStart + "" + rangeStart);
							}
							else if (sendResult.contentRangeStop != rangeStop)
							{
								WMSLoggerFactory.getLogger(logClass).debug(FileChunk.substring(50 - -50, "") + sendResult.contentRangeStop + "" + rangeStop);
							}
							else
							{
								result = new HTTPByteReaderResult();
								result.buffer = sendResult.buffer;
								result.contentLength = sendResult.contentLength;
								result.headerLength = sendResult.headerLength;
								break;
							}

						}
					}
				}
			}

		}

		// Collected header lines are printed only on failure and are discarded after every call.
		if (result == null)
			dumpDebug();

		debugInfo = null;

		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;
	}

	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;

		for (String info : debugInfo)
		{
			System.out.println(info);
		}
	}

	/**
	 * Passes contentSize 0, so the buffer starts at MAXHEADERSIZE bytes and grows if needed.
	 */
	public SendResult sendRequest(byte[] buf, boolean checkStatusCode)
	{
		return sendRequest(buf, 0, checkStatusCode);
	}

	/**
	 * Returns null when there is no socket, when the streams cannot be obtained, when the stream
	 * ends early, or on an I/O error. On those read failures the socket is closed so the caller's
	 * next retry reconnects. Otherwise it reads until the header is parsed and len reaches
	 * headerLength + contentLength, or stops right after the header when checkStatusCode is true.
	 * For example, contentSize 500 with a 300-byte header allocates 4596 bytes and stops once len
	 * reaches 800.
	 */
	public SendResult sendRequest(byte[] buf, int contentSize, boolean checkStatusCode)
	{
		if (socket == null)
			return null;

		SendResult sendResult = null;

		InputStream inStream = null;
		OutputStream outStream = null;

		try
		{
			outStream = socket.getOutputStream();
			inStream = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (outStream == null || inStream == null)
			return null;

		sendResult = new SendResult();
		sendResult.buffer = new byte[MAXHEADERSIZE + contentSize];

		try
		{
			outStream.write(buf);

			int len = 0;
			while (true)
			{
				int buflen = sendResult.buffer.length - len;
				// Once the buffer is full it is copied into one BUFFERINCSIZE bytes larger, so
				// replies longer than expected still fit.
				if (buflen <= 0)
				{
					byte[] newBuf = new byte[sendResult.buffer.length + BUFFERINCSIZE];
					System.arraycopy(sendResult.buffer, 0, newBuf, 0, sendResult.buffer.length);
					sendResult.buffer = newBuf;
					buflen = sendResult.buffer.length - len;
				}

				int bytesRead = inStream.read(sendResult.buffer, len, buflen);
				// End of stream counts as failure even after a full header, so partial data is
				// discarded.
				if (bytesRead == -1)
				{
					sendResult = null;
					break;
				}

				len += bytesRead;

				if (!sendResult.gotHeader)
				{
					// Reparses the whole prefix from offset 0 after each read until the terminator
					// shows up.
					parseHeader(sendResult, sendResult.buffer, 0, len, checkStatusCode);
				}

				if (sendResult.gotHeader)
					if (len >= sendResult.size() || checkStatusCode)
						break;

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(480 / 146, "") + getConextPath() + Base64.endsWith("", 37 * 17) + e.toString());
			sendResult = null;
		}

		if (sendResult == null)
			close();
		else if (!sendResult.keepAlive)
			close();

		return sendResult;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectTimeout)
	{
		this.connectionTimeout = connectTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}
	
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	/**
	 * Parse state for one request. status starts at 500 so a missing or unreadable status line
	 * fails readDirect's 2xx check. size() is the total number of bytes expected, header plus
	 * body.
	 */
	protected class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;

		public boolean gotHeader = false;
		public boolean gotMessage = false;

		public byte buffer[] = null;

		public boolean keepAlive = true;

		public long contentRangeStart = 0;
		public long contentRangeStop = 0;

		public long size()
		{
			return contentLength + headerLength;
		}
	}

}
