package com.lanteza.util;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class URLUtils
{
	public static String encodeValue(String value)
	{
		if (value == null)
			return "";
		try
		{
			return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(e.toString());
			return value;
		}
	}

	public static String pathToFileURL(String path)
	{
		if (path == null)
			return null;
		try
		{
			return new File(path).toURI().toURL().toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(e.toString());
			return path;
		}
	}

	public static String appendParamsToUrl(String url, String params)
	{
		if (url == null)
			return null;
		if (params == null || params.length() == 0)
			return url;
		return url + (url.indexOf('?') >= 0 ? '&' : '?') + params;
	}
}
