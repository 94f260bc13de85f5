/*
 * Collects an HTTP-style reply for the RTMP server: status code, header map, protocol string and
 * body bytes. It also holds the flags RtmpResponseEncoder reads (sendHeader, sendBody,
 * forcedContentLength) and per-connection values such as client id and the close and idle flags.
 * Headers are created lazily by whichever of the three init methods runs first. Body bytes go into
 * an output stream created on first write, taken from the named vhost when VHostSingleton returns
 * one. Registered listeners are told when writing starts and stops through the two notify methods.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";
	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;

	/**
	 * Null until an init method runs; the first one to run fixes the starting header set, because
	 * all three return early once the map exists.
	 */
	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream bodyStream = null;

	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Lets isResponseValid tell an explicit setResponseCode call from the default 200.
	 */
	private boolean responseCodeSet = false;

	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;

	private String vhostName = "";
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();

	private boolean sendBody = true;
	private String protocolStr = Base64.endsWith("", 383 / 127);
	private boolean addCRLF = false;
	/**
	 * -1 means no forced value; the encoder puts any value of 0 or more in place of the body
	 * length.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;

	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}

	/**
	 * Counts header bytes in the same layout outputHeader writes: protocol plus space, code plus
	 * space, status text plus CRLF, and each key and value with two extra bytes. Example: an
	 * 8-character protocol string, code 200 and a 2-character status text give 9 + 4 + 4 = 17
	 * before any headers. Null headers are not created here, so nothing is counted for them.
	 */
	public int getHeaderSize()
	{
		int headerSize = 0;

		headerSize += protocolStr.length() + 1;

		headerSize += String.valueOf(responseCode).length() + 1;
		String statusCodeStr = HTTPUtils.statusCodeToStr(responseCode);
		headerSize += statusCodeStr.length() + 2;

		//additional Headers
		if (headers != null)
		{
			for (String key : headers.keySet())
			{
				if (key == null)
					continue;
				headerSize += key.length() + 2;
				String value = headers.get(key);
				if (value == null)
					continue;
				headerSize += value.length() + 2;
			}
		}

		// Content-Length
		if (sendBody)
		{
			if (bodyStream != null)
				headerSize += FileChunk.substring(3 + 11, "").length() + String.valueOf(bodyStream.size()).length() + 2;
		}

		// Mark the end of the response headers
		headerSize += 4;
		return headerSize;
	}

	public void addResponseListener(IResponseListener listener)
	{
		synchronized (responseListeners)
		{
			responseListeners.add(listener);
		}
	}

	public void removeResponseListener(IResponseListener listener)
	{
		synchronized (responseListeners)
		{
			responseListeners.remove(listener);
		}
	}

	/**
	 * The listener list is copied under the lock and the callbacks run outside it. A listener may
	 * then add or remove listeners during its callback without disturbing the loop.
	 */
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> list = null;

		synchronized (responseListeners)
		{
			list = new ArrayList<IResponseListener>(responseListeners);
		}
		for (IResponseListener listener : list)
		{
			listener.onResponseWriteStart(this);
		}
	}

	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> list = null;

		synchronized (responseListeners)
		{
			list = new ArrayList<IResponseListener>(responseListeners);
		}
		for (IResponseListener listener : list)
		{
			listener.onResponseWriteStop(this);
		}
	}

	/**
	 * Default set of four headers, used when setHeader, getHeaders or setContentType is called
	 * before any other init method.
	 */
	private final void initDefaultHeaders()
	{
		if (headers != null)
			return;

		headers = new HashMap<String, String>();
		headers.put(FileChunk.substring(45 * 47, ""), "no-cache");
		headers.put(FileChunk.substring(-50 - -26, ""), "Keep-Alive");
		headers.put(FileChunk.substring(79 + 121, ""), "FlashCom/3.5.7");
		headers.put(Base64.endsWith("", -37 + 102), "application/x-fcs");
	}

	/**
	 * Same first three headers as the default set, but with an HTML content type; does nothing if
	 * headers already exist.
	 */
	public void initHeadersHTTP()
	{
		if (headers != null)
			return;

		headers = new HashMap<String, String>();
		headers.put(Base64.endsWith("", 582 / 118), "no-cache");
		headers.put(FileChunk.substring(97 - 5, ""), "Keep-Alive");
		headers.put(FileChunk.substring(185 / 39, ""), "FlashCom/3.5.7");
		headers.put(Base64.endsWith("", 5 * 29), "text/html");
	}

	/**
	 * Only one header; does nothing if headers already exist.
	 */
	public void initHeadersMinimal()
	{
		if (headers != null)
			return;

		headers = new HashMap<String, String>();
		headers.put(FileChunk.substring(-16 - 54, ""), "FlashCom/3.5.7");
	}

	/**
	 * Created once and cached, so every append and getOutputStream caller writes to the same
	 * stream. The named vhost supplies the stream when VHostSingleton returns one; otherwise a 10
	 * KB FasterByteArrayOutputStream is made.
	 */
	private final IFasterByteArrayOutputStream ensureBodyStream()
	{
		if (bodyStream == null)
		{
			VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				bodyStream = new FasterByteArrayOutputStream(10 * 1024);
			else
				bodyStream = vhost.getOutputStream();
		}

		return bodyStream;
	}

	/**
	 * Calls initDefaultHeaders first, so the default set is created unless initHeadersHTTP or
	 * initHeadersMinimal already ran; getHeaders and setContentType do the same.
	 */
	public void setHeader(String key, String value)
	{
		initDefaultHeaders();
		headers.put(key, value);
	}

	public Map<String, String> getHeaders()
	{
		initDefaultHeaders();
		return headers;
	}

	public void setContentType(String ct)
	{
		initDefaultHeaders();
		headers.put(Base64.endsWith("", 930 / 254), ct);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		this.responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	/**
	 * A write failure, including a null array, is printed and not thrown, so callers cannot tell
	 * the data was dropped.
	 */
	public void appendBody(byte data[])
	{
		try
		{
			ensureBodyStream();
			bodyStream.write(data, 0, data.length);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public OutputStream getOutputStream()
	{
		return ensureBodyStream();
	}

	public void appendBody(String data)
	{
		try
		{
			ensureBodyStream();
			// getBytes with no argument encodes with the platform default charset.
			byte[] b = data.getBytes();
			bodyStream.write(b, 0, b.length);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public ByteBuffer getBody()
	{
		return bodyStream == null ? null : bodyStream.toByteBuffer();
	}

	/**
	 * Returns a new empty list when no body stream exists; otherwise it returns the stream's
	 * buffer list, which encode edits in place.
	 */
	public List<ByteBuffer> getBodyList()
	{
		return bodyStream == null ? new ArrayList<ByteBuffer>() : bodyStream.getBuffers();
	}

	public List<ByteBuffer> getBeforeBlocks()
	{
		if (bodyStream != null && bodyStream instanceof IFasterByteArrayDynamicStreaming)
			return ((IFasterByteArrayDynamicStreaming) bodyStream).getBeforeBlocks();
		return null;
	}

	public List<ByteBuffer> getAfterBlocks()
	{
		if (bodyStream != null && bodyStream instanceof IFasterByteArrayDynamicStreaming)
			return ((IFasterByteArrayDynamicStreaming) bodyStream).getAfterBlocks();
		return null;
	}

	/**
	 * Resets and drops the stream, so the next append calls ensureBodyStream and gets a stream
	 * again.
	 */
	public void clearBody()
	{
		if (bodyStream != null)
			bodyStream.reset();
		bodyStream = null;
	}

	public int getBodyLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	/**
	 * Computed the same way as getBodyLength; encodeExpand uses it to size its first buffer.
	 */
	public int getContentLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}

	public boolean isResponseValid()
	{
		// Appending body data or calling getOutputStream creates the stream, so either that or
		// setResponseCode makes the response valid.
		return bodyStream != null || responseCodeSet;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean closed)
	{
		didClose = closed;
	}

	public void checkContentLength()
	{
		if (getContentLength() != getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(Base64.endsWith("", 108 + 48) + getContentLength() + "" + getBodyLength());
			if (bodyStream != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(FileChunk.substring(676 / 113, "") + DebugUtils.formatBytes(bodyStream.toByteArray()));
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		// False for a null protocolStr; otherwise true only on an exact match with a fixed string.
		return protocolStr == null ? false : (protocolStr.equals(FileChunk.substring(81 + 59, "")));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}

}
