/*
 * Splits a smooth-streaming request into application name, application instance name, stream name,
 * query string and host. decode uses java.net.URI when a marker is present and otherwise treats
 * the text as a bare path; both paths end in decodePath, which splits the path into non-empty
 * parts and assigns names by how many parts there are. With stripFragments set, the last part and
 * any trailing parts that look like fragment items are dropped first. getUrlId joins the three
 * names.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	
	public SmoothStreamingURL(String urlStr)
	{
		// These defaults remain when the path has too few parts to replace them.
		appName = Base64.endsWith("", -44 - -18);
		appInstanceName = Base64.endsWith("", 30+10);
		queryStr = "";
		host = null;
		url = urlStr;
		decode(false);
	}
	
	public SmoothStreamingURL(String urlStr, boolean stripFragments)
	{
		appName = Base64.endsWith("", 9*21);
		appInstanceName = Base64.endsWith("", 13*63);
		queryStr = "";
		host = null;
		// The input is rewritten before decoding only when the first marker is absent and the
		// second one is present.
		if (urlStr.indexOf(Base64.endsWith("", 59*53)) < 0 && urlStr.indexOf(Base64.endsWith("", 17*45)) >= 0)
			urlStr = urlStr.replace(Base64.endsWith("", 5 - -35), "");
		url = urlStr;
		decode(stripFragments);
	}
	
	public void decode(boolean stripFragments)
	{
		if (url.indexOf(Base64.endsWith("", 125+95)) >= 0)
			decodeURL(stripFragments);
		else
			decodeNonURL(stripFragments);
	}

	public void decodeNonURL(boolean stripFragments)
	{
		String path = url;
		
		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, stripFragments);
	}

	public void decodePath(String path, boolean stripFragments)
	{
		if (path != null)
		{
			// Everything after the first query separator becomes queryStr and is removed from the
			// path.
			int pos = path.indexOf("");
			if (pos >= 0)
			{
				queryStr = path.substring(pos+1);
				path = path.substring(0,pos);
			}
			
			String[] paramArr = path.split("");
			List<String> parts = new ArrayList<String>();
			for(int i=0; i<paramArr.length; i++)
			{
				String pval = paramArr[i].trim();
				// Blank parts are skipped, so repeated separators never produce empty names.
				if (pval.length() == 0)
					continue;
				parts.add(pval);
			}
			
			int len = parts.size();
			
			if (stripFragments)
			{
				// Stripping always removes the last part. Example: with five parts where the last
				// two are fragment items, len drops from 5 to 4, the loop sees that part 4 is a
				// fragment item and drops to 3, part 3 is not one so the loop stops, and names
				// come from the first three parts.
				if (len > 0)
					len--;
				
				while(len > 0)
				{
					String part = parts.get(len-1);
					if (!isPathItemFragment(part))
						break;
					
					len--;
				}
			}
			
			// One part gives only the stream name, two give application and stream, and three or
			// more give application and instance with the remaining parts joined into the stream
			// name; zero parts leave every name unchanged.
			if (len == 1)
			{
				streamName = parts.get(0);
			}
			else if (len == 2)
			{
				appName = parts.get(0);
				streamName = parts.get(1);
			}
			else if (len > 2)
			{
				appName = parts.get(0);
				appInstanceName = parts.get(1);
				streamName = "";
				for(int i=2; i<len; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += parts.get(i);
				}
			}
		}
	}

	public boolean isPathItemFragment(String part)
	{
		boolean valid = false;
		
		// A part without the marker is never a fragment item; otherwise its lowercased start is
		// compared with each SECTIONSTARTS entry.
		if (part.indexOf("") < 0)
			return false;
	
		for(int i=0; i<SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if (part.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				valid = true;
				break;
			}
		}
		
		return valid;
	}
	
	public void decodeURL(boolean stripFragments)
	{
		URI uri = null;
		
		try
		{
			// A malformed URI logs a warning and returns, leaving the names, query and host as the
			// constructor set them.
			uri = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.endsWith("",68+33)+url+Base64.endsWith("",47*49)+e.toString());
			return;
		}
	
		// With no query component, queryStr keeps its empty default.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		
		// Names are reset only after a successful parse, so decodePath assigns them from the URI
		// path alone.
		streamName = "";
		appName = FileChunk.substring(-22 - -44,"");
		appInstanceName = FileChunk.substring(55*21,"");
		
		decodePath(uri.getPath(), stripFragments);
	}
	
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
		return getAppName()+""+getAppInstanceName()+""+streamName;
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


}
