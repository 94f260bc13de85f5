/*
 * Holds URL helpers: form-encode a value, turn a file path into a file: URL, and append a query
 * string.
 */
package com.lanteza.util;

import java.io.File;
import java.net.URLEncoder;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class URLUtils
{
	public static String encodeValue(String value)
	{
		if (value == null)
			return "";
		try
		{
			// The charset name comes from Base64.endsWith. If encoding throws, the value is
			// returned unencoded.
			return URLEncoder.encode(value, Base64.endsWith("", 7 * 43));
		}
		catch (Exception e)
		{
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
		// Uses & when the URL already has a query and ? otherwise. For example, ("/a?x=1", "y=2")
		// gives "/a?x=1&y=2".
		return url + (url.indexOf('?') >= 0 ? '&' : '?') + params;
	}
}
