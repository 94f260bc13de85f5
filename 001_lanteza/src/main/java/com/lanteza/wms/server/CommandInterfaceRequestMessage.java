/*
 * Holds one parsed command request: path, method, protocol string, content length, headers, query
 * parameters, body bytes and the MINA session it came from. Headers and query parameters each use
 * two maps. One maps the original-case name to its value, and the other maps the lowercased name
 * to that original name, so lookups ignore case while the name sets keep the spelling given.
 * decodeMessage fills the query maps from the current path, so it reads whatever setPath stored
 * before it was called.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.HTTPUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage
{
	private String path = "";
	private String method = "";
	private String protocolStr = FileChunk.substring(-24 - -37, "");
	private int contentLength = 0;
	private Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Keeps only the last spelling per lowercased name: setHeader("Host","a") then
	 * setHeader("HOST","b") leaves both keys in headerMap, but getHeader("host") returns "b" and
	 * getHeaderNames returns both names.
	 */
	private Map<String, String> lowerCaseHeaderNames = new HashMap<String, String>();
	private Map<String, String> queryMap = new HashMap<String, String>();
	private Map<String, String> lowerCaseQueryNames = new HashMap<String, String>();
	private byte[] body = null;
	private IoSession ioSession = null;

	public void decodeMessage()
	{
		 // Any exception while splitting is caught and ignored, leaving the query maps with
		 // whatever entries were added before it.
		 try
		 {
			 if (path != null)
			 {
				 int i = path.indexOf("");
				 if (i >= 0)
				 {
					 Map<String,String> m = HTTPUtils.splitQueryStr(path.substring(i+1));
					 if (m != null)
					 {
						Set<String> ms = m.keySet();
						for(String name : ms)
						{
							queryMap.put(name, m.get(name));
							// Query names get the same lowercase index as headers, so
							// getQueryParam ignores case the same way getHeader does.
							lowerCaseQueryNames.put(name.toLowerCase(), name);
						}
					 }
				 }
	
			 }
		} catch(Exception e) {}
	}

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

	public String getQueryParam(String name)
	{
		String key = lowerCaseQueryNames.get(name.toLowerCase());
		String value = null;
		if (key != null) value = queryMap.get(key);
		return value;
	}

	public Set<String> getQueryNames()
	{
		Set<String> nameSet = new HashSet<String>();
		nameSet.addAll(queryMap.keySet());
		return nameSet;
	}

	/**
	 * Returns a new HashSet copy, so callers may change it without touching the message; iteration
	 * order is not kept.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> nameSet = new HashSet<String>();
		nameSet.addAll(headerMap.keySet());
		return nameSet;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	/**
	 * Returns the live map; names put through it directly get no lowercase index entry, so
	 * getHeader finds them only when a matching lowercase entry already exists.
	 */
	public Map<String, String> getHeaderMap()
	{
		return headerMap;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
}
