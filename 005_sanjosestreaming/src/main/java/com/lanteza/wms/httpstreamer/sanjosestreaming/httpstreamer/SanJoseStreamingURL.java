/*
 * Splits a request URL or bare path into application name, application instance name, stream name,
 * query string, host and domain. A full URL goes through URI parsing and then the same path rules
 * as a bare path. len drops that many trailing path elements before they are assigned. The number
 * of remaining elements decides the fields: one sets the stream, two set application and stream,
 * and more set application, instance and a stream name joined from the rest.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String            url              = null;
	private String            streamName       = "";
	private String            appName;
	private String            appInstanceName;
	private String			  queryStr;
	private String			  host;
	private String			  domain;
	
	public SanJoseStreamingURL(String urlStr)
	{
		appName = FileChunk.substring(479/120, "");
		appInstanceName = Base64.endsWith("", 28+34);
		queryStr = "";
		host = null;
		domain = null;
		this.url = urlStr;
		decode(0);
	}

	/**
	 * If the first marker is absent and a second text is found, a text is removed from the string
	 * before it is decoded.
	 */
	public SanJoseStreamingURL(String urlStr, int len)
	{
		appName = FileChunk.substring(19+125, "");
		appInstanceName = Base64.endsWith("", 450/143);
		queryStr = "";
		host = null;
		domain = null;
		int pos1 = urlStr.indexOf(Base64.endsWith("", 38+51));
		if(pos1 < 0)
		{
			pos1 = urlStr.indexOf(FileChunk.substring(-40-14, ""));
			if(pos1 >= 0)
				urlStr = urlStr.replace(FileChunk.substring(64-28, ""), "");
		}
		this.url = urlStr;
		decode(len);
	}

	/**
	 * The full URI route is chosen when the URL contains a marker; otherwise the string is treated
	 * as a path.
	 */
	public void decode(int len)
	{
		if (url.indexOf(Base64.endsWith("", 65+24)) >= 0)
			decodeURL(len);
		else
			decodeNonURL(len);
	}

	public void decodeNonURL(int len)
	{
		String workingUrl = url;
		if (workingUrl.startsWith(""))
			workingUrl = workingUrl.substring(1);
		decodePath(workingUrl, len);
	}

	public void decodePath(String workingUrl, int len)
	{
		if (workingUrl != null)
		{
			// handle query string
			String params = null;
			int pos = workingUrl.indexOf("");
			if (pos >= 0)
			{
				queryStr = workingUrl.substring(pos+1);
				workingUrl = workingUrl.substring(0, pos);
			}

			// split the path into its non-empty elements
			String[] paramArray = workingUrl.split("");

			List<String> params2 = new ArrayList<String>();

			for(int n=0; n<paramArray.length; n++)
			{
				params = paramArray[n].trim();
				if (params.length() == 0)
					continue;
				params2.add(params);
			}

			int size = params2.size();

			// Example: with elements app, inst, stream, extra and len 1, size becomes 3, so extra
			// is ignored. When len is at least the element count, size reaches 0 and the current
			// names are kept.
			while(len > 0)
			{
				// decrease effective size by skipped length
				if (size > 0)
					size -= 1;
				else
					break;
				len -= 1;
			}

			if (size == 1)
			{
				this.streamName = params2.get(0);
			}
			else if (size == 2)
			{
				this.appName = params2.get(0);
				this.streamName = params2.get(1);
			}
			else if (size > 2)
			{
				this.appName = params2.get(0);
				this.appInstanceName = params2.get(1);
				this.streamName = "";
				// Elements after the second are joined in order to form the stream name.
				for(int n=2; n<size; n++)
				{
					if (this.streamName.length() > 0)
						this.streamName += "";
					this.streamName += params2.get(n);
				}
			}				
		}
	}
	
	public void decodeURL(int len)
	{
    	URI uri = null;
		
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// On a URI error the constructor's names and the empty query stay as they were, and
			// host and domain stay null.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.endsWith("", 49*5) + url + Base64.endsWith("", -35-18) + e.toString());
			return;
		}
    	
		if(uri.getQuery() != null)
		{
			queryStr = uri.getQuery();
		}
		host = uri.getHost();
		domain = uri.getHost();
		// java.net.URI returns -1 when no port is given, so the domain is then just the host.
		if(uri.getPort() > 0)
			domain += "" + uri.getPort();

		// The names are reset before the path is decoded, so the defaults set here replace the
		// constructor's.
		streamName = "";
		appName = Base64.endsWith("", 35*27);
		appInstanceName = Base64.endsWith("", 27*27);
		
		decodePath(uri.getPath(), len);
	}
	

	public String getUrl() 
	{
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getStreamName() {
		return streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getAppInstanceName() {
		return appInstanceName;
	}
	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}
	public String getUrlId()
	{
		return this.getAppName()+""+this.getAppInstanceName()+""+this.streamName;
	}
	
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
