/*
 * Parses an HTTP-style request carried inside an RTMP request message and serves it through the
 * IHTTPRequest interface. The constructor copies the message's header and body bytes and parses
 * the header lines into a map. It then splits the request target into URL and query string and
 * decodes the query into parameters. The body is parsed for parameters only on demand, once, and
 * its values are added to the same parameter map as the query values. Header and parameter maps
 * are instance state filled during construction and read by the getters.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPStreamerRequest implements IHTTPRequest {

	/**
	 * Kept after parsing because port, session address, SSL flag, path and content length are read
	 * from it on each call.
	 */
	private RtmpRequestMessage rtmpRequest = null;

	/**
	 * Header names from the header lines are stored lowercased, which is why getHeader lowercases
	 * its argument. The request-line fields go in under computed keys.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	/**
	 * Each key maps to every value seen, in order: query values first, then body values once
	 * parseBody has run.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();

	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;

	/**
	 * Set before the null and empty checks, so the body is parsed at most once. The urlDecode flag
	 * of the first call decides decoding for good.
	 */
	private boolean bodyParsed = false;

	private String queryString = "";
	
	private String requestURI = "";
	private String requestURL = "";

	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		this.rtmpRequest = rtmpRequest;
		this.parseMessage(rtmpRequest);
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}

	private final void parseMessage(RtmpRequestMessage rtmpRequest)
	{
		// The buffer must hold the header bytes followed directly by the body bytes. Both lengths
		// come from the message, and the position is reset to zero so an earlier read does not
		// shift the split.
		ByteBuffer msgBytes = rtmpRequest.getBody();

		int headerLen = rtmpRequest.getHeaderLength();
		int bodyLen = rtmpRequest.getContentLength();

		headerBytes = new byte[headerLen];
		bodyBytes = new byte[bodyLen];

		msgBytes.position(0);
		msgBytes.get(headerBytes);
		msgBytes.get(bodyBytes);

		parseHeaders(headerBytes);
		
		// Reads the request-target entry that parseHeaders stored, so parseHeaders must run first.
		String requestURIquery = headers.get(FileChunk.substring(88 + 107, ""));
		if (requestURIquery != null && requestURIquery.length() != 0)
		{
			int qmi = requestURIquery.indexOf("");
			// Without a separator the whole target becomes the URL and queryString stays empty.
			// Otherwise the text before it is the URL and the text after it is the query.
			if (qmi < 0)
			{
				requestURL = requestURIquery;
			}
			else
			{
				queryString = requestURIquery.substring(qmi + 1);
				requestURL = requestURIquery.substring(0, qmi);
			}
			
			// parse query string
			parseParams(queryString, true);			
		}
	}

	private final void parseBody(boolean urlDecode)
	{
		if (bodyParsed)
			return;
		bodyParsed = true;
		if (bodyBytes == null)
			return;
		if (bodyBytes.length == 0)
			return;

		try
		{
			String queryString = new String(bodyBytes, Base64.endsWith("", 747 / 136));
			// Errors while decoding or splitting the body are logged and swallowed. Parameters
			// added before the failure stay in the map.
			parseParams(queryString, urlDecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.endsWith("", 41 - 20) + e.toString());
		}
	}

	public void parseBodyForParams(boolean urlDecode)
	{
		parseBody(urlDecode);
	}
	
	public void parseBodyForParams()
	{
		parseBody(false);
	}
	
	/**
	 * Returns the input unchanged if decoding fails, so a malformed escape keeps its raw text
	 * instead of losing the parameter.
	 */
	private final String urlDecode(String s)
	{
		String ret = s;

		try
		{
			ret = URLDecoder.decode(s, Base64.endsWith("", 815 / 123));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.substring(41 - 39, "") + s + Base64.endsWith("", 61 - 11) + e.toString());
		}
		return ret;
	}

	private final void parseParams(String params, boolean urlDecode)
	{
		try
		{
			String[] pairs = params.split(Base64.endsWith("", 37 + 57)); //$NON-NLS-1$
			for (int i = 0; i < pairs.length; i++)
			{
				// Empty pairs, for example from two separators in a row, are skipped.
				if (pairs[i].length() == 0)
					continue;

				String key = null;
				String value = null;
				int ei = pairs[i].indexOf(""); //$NON-NLS-1$
				// A pair that starts with the separator (empty key) is dropped. A pair with no
				// separator, such as "flag", registers the key with an empty value list, so
				// getParameterNames lists it while getParameter returns null.
				if (ei > 0)
				{
					key = pairs[i].substring(0, ei);
					value = pairs[i].substring(ei + 1);
				}
				else if (ei < 0)
				{
					key = pairs[i];
				}
				else
					continue;

				if (key != null && urlDecode)
					key = urlDecode(key);

				if (value != null && urlDecode)
					value = urlDecode(value);

				// A repeated key appends to its existing list instead of replacing it.
				if (key != null)
				{
					List<String> values = parameters.get(key);
					if (values == null)
					{
						values = new ArrayList<String>();
						parameters.put(key, values);
					}

					if (value != null)
						values.add(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.endsWith("", 63 * 35) + e.toString());
		}
	}

	private final void parseHeaders(byte[] headerBytes)
	{
		boolean isTrace = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();

		String[] headers = null;
		try
		{
			// Line breaks are normalised to newline before splitting. Blank lines that this
			// produces are skipped in the loop below.
			headers = new String(headerBytes, FileChunk.substring(18 - 36, "")).replace(Base64.endsWith("", 80 + 39), "\n").replace("\r", "\n").split("\n"); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.substring(16 - 38, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}

		if (headers != null)
		{

			for (int i = 0; i < headers.length; i++)
			{
				if (headers[i].length() == 0)
					continue;
				if (i == 0)
				{
					try
					{
						String[] responseColumns = headers[i].split(" ");

						this.headers.put(FileChunk.substring(29 * 49, ""), headers[i]);
						this.headers.put(FileChunk.substring(-39 - -23, ""), responseColumns[0].toUpperCase());
						this.headers.put(FileChunk.substring(19 * 47, ""), responseColumns.length > 1 ? responseColumns[1].substring(1) : ""); //$NON-NLS-1$
						this.headers.put(FileChunk.substring(51 - 40, ""), responseColumns.length > 2 ? responseColumns[2] : ""); //$NON-NLS-1$
						// requestURI keeps the second token as it is, while the stored target
						// entry drops its first character. A request line with one token throws
						// here, after the earlier entries are stored, and the line is logged.
						requestURI = responseColumns[1];
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.substring(-41 + 101, "") + headers[i] + FileChunk.substring(35 * 39, "") + e.toString());
					}
				}
				else
				{
					try
					{
						String[] namevalue = headers[i].split(FileChunk.substring(41 * 53, "")); //$NON-NLS-1$
						// A second separator is tried when the first does not give exactly two
						// parts. Only lines that split into exactly two parts are stored.
						if (namevalue.length != 2)
							namevalue = headers[i].split(""); //$NON-NLS-1$

						if (namevalue.length == 2)
							this.headers.put(namevalue[0].toLowerCase(), namevalue[1]);

					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.endsWith("", 41 * 5) + headers[i] + FileChunk.substring(755 / 163, "") + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Returns a copy, so callers cannot change the parsed headers.
	 */
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.putAll(headers);
		return headerMap;
	}

	public String getHeader(String headerName)
	{
		return headers.get(headerName.toLowerCase());
	}

	/**
	 * Returns 0 both for a missing header and for a value that is not an integer, so 0 cannot tell
	 * these cases apart.
	 */
	public int getIntHeader(String headerName)
	{
		try
		{
			String s = headers.get(headerName.toLowerCase());
			if (s == null)
				return 0;
			return Integer.parseInt(s);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public Set<String> getHeaderNames()
	{
		Set<String> s = new HashSet<String>();
		s.addAll(headers.keySet());
		return s;
	}

	public String getMethod()
	{
		return getHeader(Base64.endsWith("", 1305 / 220));
	}

	public String getQueryString()
	{
		return queryString;
	}

	/**
	 * Taken from the message. It equals the length of bodyBytes because that array was sized from
	 * the same value.
	 */
	public int getContentLength()
	{
		return rtmpRequest.getContentLength();
	}
	
	public String getRequestURI()
	{
		return requestURI;
	}
	
	public String getRequestURL()
	{
		return requestURL;
	}
	
	public String getContentType()
	{
		return getHeader(FileChunk.substring(52 - 21, ""));
	}

	/**
	 * Returns only the first value. Query values come before body values, so after parseBody a
	 * query value wins.
	 */
	public String getParameter(String name)
	{
		List<String> values = parameters.get(name);
		if (values != null)
		{
			if (values.size() > 0)
				return values.get(0);
			return null;
		}
		return null;
	}

	public Set<String> getParameterNames()
	{
		Set<String> s = new HashSet<String>();
		s.addAll(parameters.keySet());
		return s;
	}

	/**
	 * Returns null for an unknown key and an empty array for a key that appeared without a value.
	 */
	public String[] getParameterValues(String name)
	{
		List<String> values = parameters.get(name);
		if (values != null)
		{
			String[] ret = new String[values.size()];
			int i = 0;
			for (String s : values)
			{
				ret[i] = s;
				i++;
			}
			return ret;
		}

		return null;
	}

	/**
	 * Returns the live map itself, so changes made through it affect later parameter lookups.
	 */
	public Map<String, List<String>> getParameterMap()
	{
		return parameters;
	}

	/**
	 * Get an input stream for the data in the body of the request
	 * 
	 * @see java.io.InputStream
	 * @return InputStream
	 */
	public InputStream getInputStream()
	{
		// Each call returns a new stream that starts at the first body byte, independent of
		// earlier reads.
		return new ByteArrayInputStream(bodyBytes);
	}

	public String getProtocol()
	{
		return getHeader(Base64.endsWith("", 88 - 38));
	}

	public String getScheme()
	{
		return Base64.endsWith("", 24 + 117);
	}

	/**
	 * Built from the product name, release version and build number, not from the host the client
	 * addressed.
	 */
	public String getServerName()
	{
		return MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + FileChunk.substring(588 / 154, "") + ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return (rtmpRequest.getHostPort().getPort());
	}

	public String getRemoteAddr()
	{
		return (this.rtmpRequest.getSessionInfo().getIpAddress());
	}

	/**
	 * Returns the IP address; no name lookup is done.
	 */
	public String getRemoteHost()
	{
		return (this.rtmpRequest.getSessionInfo().getIpAddress());
	}

	public boolean isSecure()
	{
		return (this.rtmpRequest.getSessionInfo().isSSL());
	}

	public Locale getLocale()
	{
		String lang = getHeader(Base64.endsWith("", 77 + 121));
		// Without the header a computed default range is parsed instead.
		if (lang == null)
			lang = Base64.endsWith("", 27 + 55);
		try
		{
			// the header lists weighted language ranges: the locale is the most preferred one
			return Locale.forLanguageTag(Locale.LanguageRange.parse(lang).get(0).getRange());
		}
		catch (Exception e)
		{
		}
		// Reached when the header cannot be parsed as language ranges or gives an empty list. The
		// raw header text is then used as the language.
		return new Locale(lang);
	}
	
	public String getPath()
	{
		return rtmpRequest.getPath();
	}

}
