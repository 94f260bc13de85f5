package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

/**
 * HTTPResponse is a support class to support the IHTTPResponse implementation
 * and allows access to the OutputStream for writing binary web responses among other functions
 * and tasks.
 * 
 */
 public class HTTPResponse implements IHTTPResponse
{
	
	private RtmpResponseMessage responseMessage = null;

	/**
	 * HTTPResponse public constructor.
	 *
	 * @param responseMessage	RtmpResponseMessage object
	 */
	public HTTPResponse(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
		responseMessage.initHeadersHTTP();
	}

	public OutputStream getOutputStream()
	{
		return responseMessage.getOutputStream();
	}
	
	public boolean containsHeader(String name)
	{
		return responseMessage.getHeaders().containsKey(name);
	}

	public void setHeader(String key, String value)
	{
		responseMessage.setHeader(key, value);
	}

	public void setIntHeader(String key, int value)
	{
		responseMessage.setHeader(key, "" + value);
	}

	public Map getHeaders()
	{
		return responseMessage.getHeaders();
	}

	public String getHeader(String key)
	{
		Map<String, String> headers = responseMessage.getHeaders();
		return headers.get(key);
	}
	
	public void setResponseCode(int responseCode)
	{
		responseMessage.setResponseCode(responseCode);
	}
	
	public int getIntHeader(String key)
	{
		try
		{
			Map<String, String> headers = responseMessage.getHeaders();
			String hdrVal = headers.get(key);
			if (hdrVal == null)
				return 0;
			else
				return Integer.parseInt(hdrVal);
		}
		catch (Exception e)
		{
		}
		
		return 0;
	}
	
	public int getHeaderSize()
	{
		return responseMessage.getHeaderSize();
	}

}
