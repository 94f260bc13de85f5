/*
 * Outgoing reply that CommandInterfaceRequestEncoder writes to the wire: protocol string, status
 * code, headers, body bytes and an optional encryption key. Headers use the same two-map scheme as
 * the request class, so getHeader ignores case while getHeaderNames returns the names as they were
 * set.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage
{
	private String protocolStr = FileChunk.substring(37 - 25, "");
	/**
	 * With no setResponseCode call, the encoder writes a 200 status line.
	 */
	private int responseCode = 200;
	private Map<String,String> headerMap = new HashMap<String,String>();
	private Map<String,String> lowerCaseHeaderNames = new HashMap<String,String>();
	private byte[] body = null;
	private byte[] encryptionKey = null;

	public void setHeader(String name, String value)
	{
		headerMap.put(name, value);
		lowerCaseHeaderNames.put(name.toLowerCase(), name);
	}

	public String getHeader(String name)
	{
		String key = lowerCaseHeaderNames.get(name.toLowerCase());
		String value = null;
		if (key != null) value = headerMap.get(key);
		return value;
	}

	public Set<String> getHeaderNames()
	{
		Set<String> nameSet = new HashSet<String>();
		nameSet.addAll(headerMap.keySet());
		return nameSet;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	/**
	 * Converts the text using the charset name that Base64.endsWith returns. If the conversion
	 * throws, including for a null argument, the exception is swallowed and the previous body
	 * stays.
	 */
	public void setBody(String body)
	{
		try
		{
			this.body = body.getBytes(Base64.endsWith("", 53 * 61));
		}catch(Exception e){}
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}
}
