/*
 * Splits an RTSP URL into query string, host and path names, all inside the constructor, so the
 * getters only return stored results. The query is cut off first. A URI parse then takes the host
 * and raw path when a scheme is present. The path parts fill the app, instance and stream names,
 * and the stream name is URL-decoded unless the caller asks to keep it encoded.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestAdapter;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * An RTSP URL taken apart as the streaming URLs are: host, query string, and a path of application/stream or
 * application/instance/stream... (the stream name may hold further path parts). Its separators are the code's
 * (hidden).
 */
public class RTPUrl
{
	private static final String PATHSEPARATOR = "";
	private static final String QUERYSEPARATOR = "";

	private String host = null;
	private String appName = "";
	private String appInstanceName = "";
	private String streamName = "";
	private String queryStr = null;

	public RTPUrl(String url)
	{
		this(url, false);
	}

	public RTPUrl(String url, boolean leaveUrlEncoded)
	{
		String path = url;
		// Everything after the first QUERYSEPARATOR becomes the query; without one queryStr stays
		// null.
		int qindex = path.indexOf(QUERYSEPARATOR);
		if (qindex >= 0)
		{
			queryStr = path.substring(qindex + 1);
			path = path.substring(0, qindex);
		}

		// A text that java.net.URI rejects, or one without a scheme, keeps the whole pre-query
		// text as its path, and host stays null.
		try
		{
			URI uri = new URI(path);
			if (uri.getScheme() != null)
			{
				host = uri.getHost();
				path = uri.getRawPath() == null ? "" : uri.getRawPath();
			}
		}
		catch (Exception e)
		{
		}

		List<String> parts = new ArrayList<String>();
		for (String part : path.split(PATHSEPARATOR))
		{
			// Blank parts are dropped, so doubled or trailing separators add no parts.
			if (part.trim().length() > 0)
				parts.add(part.trim());
		}

		// With no parts all three names stay empty. Parts past the second all go into the stream
		// name, joined with PATHSEPARATOR: parts [a, b, c, d] give app a, instance b and stream c,
		// PATHSEPARATOR, d.
		if (parts.size() == 1)
			appName = parts.get(0);
		else if (parts.size() == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (parts.size() > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			for (int i = 2; i < parts.size(); i++)
				streamName += (i > 2 ? PATHSEPARATOR : "") + parts.get(i);
		}

		// Only the stream name is decoded; app and instance names keep any escapes.
		if (!leaveUrlEncoded)
			streamName = RTSPRequestAdapter.urlDecode(streamName);
	}

	public String getHost()
	{
		return host;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	// names one stream of the vhost
	public String getUrlId()
	{
		// Empty names still keep their separators, so the id always holds two PATHSEPARATORs.
		return appName + PATHSEPARATOR + appInstanceName + PATHSEPARATOR + streamName;
	}
}
