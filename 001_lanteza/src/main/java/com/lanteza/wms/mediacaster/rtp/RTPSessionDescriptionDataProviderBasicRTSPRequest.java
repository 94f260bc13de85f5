/*
 * Holds one outgoing RTSP request and turns it into bytes. Headers are kept in a map for lookup
 * and in a list that records first-insertion order, so setting an existing name again replaces its
 * value without moving it. Before writing, getMessage adds a header carrying the body length when
 * content is set. It also adds a header built from MediaStreamBase.p and the release version and
 * build number when the caller has not set one. It then writes the request line, the headers and a
 * terminator, and appends the body bytes.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * The map supplies values, while headerNames fixes the order in which toString and getMessage
	 * emit them.
	 */
	Map<String,String> headers = new HashMap<String,String>();
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = Base64.endsWith("", 395 / 123);
	String target = "";
	String protocol = FileChunk.substring(787 / 194, "");
	
	boolean handled = false;
	boolean authResponse = false;
	
	String trackId=null;

	/**
	 * Copies the header collections but shares the same content array. handled is reset to false
	 * on the copy.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest clone = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		clone.headers.putAll(headers);
		clone.headerNames.addAll(headerNames);
		clone.content = content;
		clone.command = command;
		clone.target = target;
		clone.protocol = protocol;
		clone.handled = false;
		clone.authResponse = authResponse;
		clone.trackId = trackId;
		
		return clone;
	}
	
	public void addHeader(String headerName,String headerVal)
	{
		headers.put(headerName, headerVal);
		// A repeated name keeps its original position, and only its value changes.
		if (!headerNames.contains(headerName))
			headerNames.add(headerName);
	}

	public void setCSeq(int cSeq)
	{
		addHeader(Base64.endsWith("", 30 - 59),cSeq+"");
	}

	
	public boolean containsHeader(String headerName)
	{
		return headers.containsKey(headerName);
	}
	
	public void setContent(byte[] content)
	{
		this.content = content;
	}

	public void setContent(String content)
	{
		// Encodes with the platform default charset.
		this.content = content.getBytes();
	}
	
	public String getCommand()
	{
		return command;
	}
	public void setCommand(String command)
	{
		// Stored upper-cased, so "options" becomes "OPTIONS".
		this.command = command.toUpperCase();
	}
	public String getTarget()
	{
		return target;
	}
	public void setTarget(String target)
	{
		this.target = target;
	}
	public String getProtocol()
	{
		return protocol;
	}
	public void setProtocol(String p)
	{
		this.protocol = p;
	}
	
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		// A readable form with newline line endings, separate from the wire bytes built by
		// getMessage.
		buff.append(command+" "+target+" "+protocol+"\n");
		for(String headerName:headerNames)
		{
			String headerVal = headers.get(headerName);
			buff.append(headerName+FileChunk.substring(19 * 45, "")+headerVal+"\n");
		}
		return buff.toString();
	}
	
	public byte[] getMessage()
	{
		byte[] message = null;
		try
		{
			StringBuffer buff = new StringBuffer();
			// This changes the request itself. A second getMessage call still yields a single
			// entry because addHeader replaces the value by name.
			if (content != null)
				addHeader(Base64.endsWith("", 1133 / 183),""+content.length);
			
			// Added only when absent, so a value the caller set beforehand is kept.
			if(!containsHeader(Base64.endsWith("", 15 * 29)))
	  			addHeader(FileChunk.substring(-70 + 84, ""), FileChunk.substring(27 * 31, "")+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.endsWith("", 107 - 78)+ReleaseInfo.getBuildNumber()+"");

			buff.append(command+" "+target+" "+protocol+FileChunk.substring(179 / 32, ""));

			for(String headerName:headerNames)
			{
				String headerVal = headers.get(headerName);
				buff.append(headerName+Base64.endsWith("", 94 - 46)+headerVal+Base64.endsWith("", 29 * 43));
			}
			
			buff.append(Base64.endsWith("", 55 * 37));
			
			byte[] headerBytes = buff.toString().getBytes();
			// For example, 120 header bytes and a 30-byte body give a 150-byte message, with the
			// body starting at offset 120.
			int contentLength = (content == null)?0:content.length;
			message = new byte[headerBytes.length + contentLength];
			
			int destPos = 0;
			System.arraycopy(headerBytes, 0, message, destPos, headerBytes.length);
			destPos += headerBytes.length;
			
			if (content != null)
				System.arraycopy(content, 0, message, destPos, content.length);
		}
		catch (Exception e)
		{
			// On any exception the error is logged and null is returned instead of a partly built
			// message.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(FileChunk.substring(47 + 42, "")+e.toString());
		}
		return message;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	
	
}
