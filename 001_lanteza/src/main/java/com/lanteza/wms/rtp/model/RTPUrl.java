package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestAdapter;

import java.net.URI;

/**
 * An RTSP URL taken apart: host, application, application instance, stream name and query
 * string. The path is application/stream or application/instance/stream...; the stream name may
 * hold further path segments.
 */
public class RTPUrl
{
	private String url = null;
	private String host = null;
	private int port = -1;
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
		this.url = url;
		parse(url, leaveUrlEncoded);
	}

	private final void parse(String url, boolean leaveUrlEncoded)
	{
		String path = url;
		int qpos = path.indexOf('?');
		if (qpos >= 0)
		{
			queryStr = path.substring(qpos + 1);
			path = path.substring(0, qpos);
		}

		try
		{
			URI uri = new URI(path.replace(" ", "%20"));
			if (uri.getScheme() != null)
			{
				host = uri.getHost();
				port = uri.getPort();
				path = uri.getRawPath() == null ? "" : uri.getRawPath();
			}
		}
		catch (Exception e)
		{
		}

		while (path.startsWith("/"))
			path = path.substring(1);
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);

		String[] parts = path.length() == 0 ? new String[0] : path.split("/");
		if (parts.length >= 3)
		{
			appName = parts[0];
			appInstanceName = parts[1];
			StringBuffer name = new StringBuffer();
			for (int i = 2; i < parts.length; i++)
			{
				if (i > 2)
					name.append('/');
				name.append(parts[i]);
			}
			streamName = name.toString();
		}
		else if (parts.length == 2)
		{
			appName = parts[0];
			streamName = parts[1];
		}
		else if (parts.length == 1)
		{
			appName = parts[0];
		}

		if (!leaveUrlEncoded && streamName.indexOf('%') >= 0)
			streamName = RTSPRequestAdapter.urlDecode(streamName);
	}

	public String getUrl()
	{
		return url;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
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

	/**
	 * application/instance/stream: names one stream of the vhost.
	 */
	public String getUrlId()
	{
		return appName + "/" + appInstanceName + "/" + streamName;
	}
}
