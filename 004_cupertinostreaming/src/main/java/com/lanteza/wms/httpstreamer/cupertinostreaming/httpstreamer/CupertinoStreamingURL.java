/*
 * Splits a streaming request URL into an application name, an application instance name, a stream
 * name and a query string, and keeps the host and host-plus-port when the input parses as a URI.
 * The constructors set default names, store the url and call decode. decode picks decodeURL
 * (java.net.URI parsing) or decodeNonURL (raw text), and both end in decodePath. decodePath
 * overwrites only the fields that the segment count supplies. The fields are plain mutable state:
 * setUrl does not decode again by itself.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL 
{
	private String url						= null;

	private String streamName			= "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	
	private String host = null;
	private String domain = null;

	/**
	 * Default app and instance names are set before decoding, so any name the path does not supply
	 * keeps its default; this constructor never skips a segment.
	 */
	public CupertinoStreamingURL (String url)
	{
		this.appName = Base64.endsWith("", 9+115);
		this.appInstanceName = FileChunk.substring(46+97, "");
		this.url = url;
		this.decode(false);
	}
	
	public CupertinoStreamingURL (String url, boolean skipFirst)
	{
		this.appName = FileChunk.substring(120+114, "");
		this.appInstanceName = Base64.endsWith("", 1027/185);
		// When the url lacks one marker string but contains another, every occurrence of a third
		// string is removed before the url is stored and decoded.
		if (url.indexOf(Base64.endsWith("", 63-4))<0)
		{
			if (url.indexOf(FileChunk.substring(385/56, ""))>=0)
				url=url.replace(Base64.endsWith("", 85+119), "");
		}
		
		this.url = url;
		this.decode(skipFirst);
	}

	public void decode(boolean skipFirst)
	{
		// A url containing the marker string is parsed as a URI; any other url is treated as a
		// bare path.
		if (url.indexOf(Base64.endsWith("", -8-(-41)))>=0)
			decodeURL(skipFirst);
		else
			decodeNonURL(skipFirst);
	}
	
	public void decodeNonURL(boolean skipFirst)
	{
		String tempUrl = url;
		// One leading character is dropped when the url begins with the prefix string, then the
		// rest is handled as a path.
		if (tempUrl.startsWith(""))
			tempUrl = tempUrl.substring(1);
		
		decodePath(tempUrl, skipFirst);
	}
	
	public void decodePath(String path, boolean skipFirst)
	{
		if(path != null)	
		{
			// Everything after the first query marker becomes queryStr and is cut from the path;
			// with no marker, queryStr keeps its earlier value.
			int qindex = path.indexOf("");										
			if(qindex >= 0)													
			{	
				queryStr = path.substring(qindex+1);							
				path = path.substring(0, qindex);								
			}

			String[] pathList = path.split("");									

			List<String> pathList2 = new ArrayList<String>();
			// Segments are trimmed and blank ones are dropped, so doubled or trailing separators
			// do not shift the positions read below.
			for(int i=0; i<pathList.length; i++)		
			{
				String n = pathList[i].trim();		
				if (n.length() == 0)				
					continue;
				pathList2.add(n);				
			}
			
			int size = pathList2.size();
			// skipFirst lowers the count by one, but reading still starts at index 0; for example
			// segments a, b, c with skipFirst give size 2, app a and stream b.
			if (skipFirst && size > 0)
				size--;
			
			// One segment is only a stream name; with zero segments no field changes.
			if (size == 1)										
			{
				streamName = pathList2.get(0);						
			}
			else if (size == 2)									
			{
				appName = pathList2.get(0);						
				streamName = pathList2.get(1);					
			}
			else if (size > 2)									
			{
				appName = pathList2.get(0);						
				appInstanceName = pathList2.get(1);				
				streamName = "";

				// Past two segments, the first is the app, the second the instance, and the rest
				// are joined with the separator into the stream name; for example a, b, c, d gives
				// app a, instance b and stream c, separator, d.
				for(int i=2; i<size; i++)				
				{
					if(streamName.length() > 0)
						streamName += "";
					
					streamName += pathList2.get(i);
				}
			}	
			
			
		}		
	}

	public void decodeURL(boolean skipFirst)
	{
		URI uri = null;
		try 
		{
			uri = new URI(url);
		} 
		catch (Exception e) 
		{
			// If parsing fails, a warning is logged and the method returns, so every field keeps
			// what the constructor set.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.substring(46-8, "")+url+Base64.endsWith("", 63*27)+e.toString());
			return;
		}
		
		// queryStr is replaced only when the URI carries a query.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when no port is given, so domain stays the bare host unless an
		// explicit port exists, which is appended after a separator string.
		if (uri.getPort() > 0)
			domain += ("")+uri.getPort();

		// The stream, app and instance names are reset to defaults so that decodePath starts from
		// a known state for this URI.
		streamName = "";
		appName = Base64.endsWith("", 63-26);
		appInstanceName = FileChunk.substring(4-9, "");
		
		decodePath(uri.getPath(), skipFirst);
	}
	
	// getters and setters

	public String getUrl() 
	{
		return url;
	}

	public void setUrl(String url) 
	{
		this.url = url;
	}

	public String getStreamName() 
	{
		return streamName;
	}

	public void setStreamName(String streamName) 
	{
		this.streamName = streamName;
	}

	public String getAppName() 
	{
		return appName;
	}

	public void setAppName(String appName) 
	{
		this.appName = appName;
	}

	public String getAppInstanceName() 
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) 
	{
		this.appInstanceName = appInstanceName;
	}
		
	public String getUrlId()
	{
		// Joins the app, instance and stream names with separator strings into one key.
		return (getAppName())+""+(getAppInstanceName())+""+(streamName);
	}

	/**
	 * Only the queryStr getter and setter lock on this object.
	 */
	public synchronized String getQueryStr() 
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr) 
	{
		this.queryStr = queryStr;
	}

	public String getHost() 
	{
		return host;
	}
	
	public String getDomain() 
	{
		return domain;
	}
	
}
