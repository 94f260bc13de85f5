/*
 * Adapts an RtmpResponseMessage to IHTTPResponse by passing every call through to it. The
 * constructor calls initHeadersMinimal once. Headers, status code, content length, protocol string
 * and whether to send the header all live in the wrapped message.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPStreamerResponse implements IHTTPResponse
{

	private RtmpResponseMessage rtmpResponse = null;

	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		super();
		this.rtmpResponse = rtmpResponse;
		rtmpResponse.initHeadersMinimal();
	}

	public OutputStream getOutputStream()
	{
		return rtmpResponse.getOutputStream();
	}

	public boolean containsHeader(String name)
	{
		return rtmpResponse.getHeaders().containsKey(name);
	}

	public void setHeader(String name, String value)
	{
		rtmpResponse.setHeader(name, value);
	}

	public void setIntHeader(String name, int value)
	{
		rtmpResponse.setHeader(name, "" + value);
	}

	public Map<String, String> getHeaders()
	{
		return rtmpResponse.getHeaders();
	}

	public String getHeader(String name)
	{
		return rtmpResponse.getHeaders().get(name);
	}

	public void setResponseCode(int code)
	{
		rtmpResponse.setResponseCode(code);
	}

	/**
	 * Returns 0 both for a missing header and for a non-integer value.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String s = rtmpResponse.getHeaders().get(name);
			if (s == null)
				return 0;
			return Integer.parseInt(s);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public int getHeaderSize()
	{
		return (rtmpResponse.getHeaderSize());
	}
	
	/**
	 * Passed on as a forced length, which takes the place of a length the message would work out
	 * itself.
	 */
	public void setContentLength(long contentLength)
	{
		rtmpResponse.setForcedContentLength(contentLength);
	}
	
	public void setProtocolStr(String protocolStr)
	{
		rtmpResponse.setProtocolStr(protocolStr);
	}
	
	public void setSendHeader(boolean sendHeader)
	{
		rtmpResponse.setSendHeader(sendHeader);
	}
}
