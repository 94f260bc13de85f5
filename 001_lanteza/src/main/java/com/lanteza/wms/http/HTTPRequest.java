/*
 * Wraps an RtmpRequestMessage as an IHTTPRequest. The constructor copies header and body bytes out
 * of the message buffer, parses header lines into a map, splits the request target into URL and
 * query string, and decodes the query parameters. Body parameters are parsed only on demand
 * through parseBodyForParams, at most once, into the same parameter map, so query and body values
 * for one key pile up in a single list. Port, remote address, security flag and path are read from
 * the message on each call.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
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

public class HTTPRequest implements IHTTPRequest
{
	/**
	 * Kept for the accessors that read connection details live instead of from parsed state.
	 */
	private RtmpRequestMessage message = null;
	/**
	 * Keys from ordinary header lines are lower-cased; the request line adds entries for the whole
	 * line, the upper-cased method, the target and the protocol. A repeated header overwrites the
	 * earlier value.
	 */
	private Map<String,String> headers = new HashMap<String,String>();
	/**
	 * Each key maps to its values in arrival order; a key seen without a value gets an empty list.
	 */
	private Map<String,List<String>> parameters = new HashMap<String,List<String>>();
	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	/**
	 * Makes body parsing happen once, even if later calls pass a different allowEncodeFix.
	 */
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";

	public HTTPRequest(RtmpRequestMessage message)
	{
		this.message = message;
		parseMessage(message);
	}
	
	private final void parseMessage(RtmpRequestMessage message)
	{
		// The buffer holds the header bytes immediately followed by the body bytes; it is rewound
		// to 0 and read in that order, and a buffer shorter than both lengths makes get throw out
		// of the constructor.
		ByteBuffer body = message.getBody();

		int headerLength = message.getHeaderLength();
		int bodyLength = message.getContentLength();
		
		headerBytes = new byte[headerLength];
		bodyBytes = new byte[bodyLength];
		
		body.position(0);
		body.get(headerBytes);
		body.get(bodyBytes);
		
		parseHeaders(headerBytes);
		
		// This entry is filled by parseHeaders from the request line, so headers must be parsed
		// before the target is split.
		String requestUrl = headers.get(Base64.endsWith("", 27 * 17));

		if (requestUrl != null && requestUrl.length() != 0)
		{
			int sepPos = requestUrl.indexOf("");
			
			if (sepPos < 0) 
			{
				requestURL = requestUrl;
			} 
			else 
			{
				queryString = requestUrl.substring(sepPos + 1);
				requestURL = requestUrl.substring(0, sepPos);
			}
			
			// Query parameters are always URL-decoded; body parameters only when the caller allows
			// it.
			parseParams(queryString, true); // this is regular URL params decoding
		}
	}

	private final void parseBody(boolean allowEncodeFix)
	{
		if(bodyParsed)
		{
			return;
		}
		
		// Set before the null and empty checks, so an absent or empty body also counts as parsed.
		bodyParsed = true;
		
        if(bodyBytes == null)
        {
        	return;
        }
        else if(bodyBytes.length == 0)
        {
        	return;
        }
        
	    try 
	    {
	    	// A failure to decode the bytes is logged and no body parameters are added.
	    	String bodyString = new String(bodyBytes, Base64.endsWith("", 1034 / 159));
	    	parseParams(bodyString, allowEncodeFix);
	    } 
	    catch (Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.substring(11 * 29, "")+e.toString());
	    }   	
	}
	
	public void parseBodyForParams(boolean allowEncodeFix)
	{
		parseBody(allowEncodeFix);
	}
	
	public void parseBodyForParams()
	{
		parseBody(false);
	}

	/**
	 * Returns the input unchanged when decoding fails, for example on an invalid percent escape;
	 * otherwise "+" also becomes a space, so "a+b" yields "a b".
	 */
	private final String urlDecode(String value)
	{
		String decodedStr = value;
		try  
		{
			decodedStr = URLDecoder.decode(value, Base64.endsWith("", 116 - 70));
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.endsWith("", 29 + 44)+value+FileChunk.substring(15 - -12, "")+e.toString());
		}
		return(decodedStr);
	}
	
	private final void parseParams(String queryString, boolean allowEncodeFix) 
	{
		try
		{
			// Pairs are split before decoding, so encoded separators inside a value do not split
			// it.
			String[] keyValPairs = queryString.split(Base64.endsWith("", 86 + 6));
			for (int i = 0; i < keyValPairs.length; i++) 
			{
				if (keyValPairs[i].length() != 0) 
				{
					int iq = keyValPairs[i].indexOf("");
					String key = null;
					String val = null;
					// A separator at index 0 leaves both key and value null, so that pair is
					// dropped; a piece with no separator becomes a key with no value.
					if (iq > 0) 
					{
						key = keyValPairs[i].substring(0, iq);
						val = keyValPairs[i].substring(iq+1);
					} 
					else if (iq < 0) 
					{
						key = keyValPairs[i]; // no separator, just treat as a key with no value
					}
					if(key != null && allowEncodeFix) 
					{
						key = urlDecode(key);
					}
					if(val != null && allowEncodeFix)
					{
						val = urlDecode(val);
					}
					if(key != null)
					{
						List<String> vals = parameters.get(key);
						if (vals == null) 
						{
							vals = new ArrayList<String>();
							parameters.put(key, vals);
						}
						if (val != null)
						{
							vals.add(val);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// An exception stops the remaining pairs, while the pairs already added stay in the
			// map.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.substring(344 / 87, "")+e.toString());
		}
	}

	private final void parseHeaders(byte[] headerBytes)
	{
		String[] lines = null;
		
		if(WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled())
		{
		}
		
		try
		{
			// All line endings become newlines before splitting; a decoding failure leaves lines
			// null, so no headers are stored.
			lines = new String(headerBytes, FileChunk.substring(31 * 25, "")).replace(Base64.endsWith("", 769 / 228), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.endsWith("", 1289 / 224)+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
		}
		
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++) 
			{
				if (lines[i].length() == 0)
				{ 
					continue;
				}
				
				// The request line is parsed only when it is the first element and non-empty; a
				// blank first line means no method or target is recorded.
				if (i == 0) 
				{
					// first line is the HTTP request line
					try
					{
						String[] sls = lines[i].split(" ");
						headers.put(FileChunk.substring(5 + 52, ""), lines[i]);
						headers.put(FileChunk.substring(-16 - 48, ""), sls[0].toUpperCase());
						// The stored target drops its first character; with a single token it is
						// empty, and then the next line throws, which is logged and leaves
						// requestURI at its initial value.
						headers.put(FileChunk.substring(51 + 31, ""), sls.length > 1 ? sls[1].substring(1) : "");
						headers.put(FileChunk.substring(9 * 13, ""), sls.length > 2 ? sls[2] : "");
						requestURI = sls[1]; // this is the raw value
					}
					catch(Exception e)
					{
			        	WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.endsWith("", 1030 / 207)+lines[i]+Base64.endsWith("", 9 * 13)+e.toString());
					}
				} 
				else 
				{
					// typical connection oriented protocol header
					try
					{
						// The fallback split is tried when the first one does not give exactly two
						// parts; lines that give any other count under both are ignored.
						String[] kv = lines[i].split(Base64.endsWith("", 15 * 57));
						if (kv.length != 2)
						{
							kv = lines[i].split("");
						}
						
						if (kv.length == 2) // must be key/value pair to add
						{
							// Only the key is lower-cased; the value is stored as split, without
							// trimming.
							headers.put(kv[0].toLowerCase(), kv[1]);
						}
					}
					catch(Exception e)
					{
			        	WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.endsWith("", 549 / 123)+lines[i]+Base64.endsWith("", 81 + 108)+e.toString());
					}
				}
			}
		}		
	}
	
	/**
	 * Get a header value; the key is matched case-insensitively.
	 * @return Returns the header value or null.
	 */
	public String getHeader(String key) 
	{
		return headers.get(key.toLowerCase());
	}
	
	/**
	 * Returns 0 for a missing or non-numeric header, so those cases cannot be told apart from a
	 * header whose value is 0.
	 */
	public int getIntHeader(String key)
	{
		try
		{
			String value = headers.get(key.toLowerCase());
			if(value == null)
			{
				return(0);
			}
			return(Integer.parseInt(value));
		}
		catch(Exception e)
		{
			
		}
		
		return(0);
	}

	public Set<String> getHeaderNames()
	{
		// Returns a copy, so changes by callers do not reach the stored headers.
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(headers.keySet());
		
		return(headerNames);
	}
	
	public Map<String,String> getHeaderMap() 
	{
		Map<String,String> map = new HashMap<String,String>();
		map.putAll(headers);
		
		return(map);
	}
	
	public String getMethod()
	{
		return getHeader(Base64.endsWith("", -64 - -49));
	}
	
	public String getQueryString()
	{
		return queryString;
	}

	public int getContentLength()
	{
		return message.getContentLength();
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
		return getHeader(FileChunk.substring(95 + 62, ""));
	}
	
	/*
	 * Returns the value associated with a key in a query string or post data stream
	 */
	public String getParameter(String key) 
	{
		List<String> vals = parameters.get(key);
		if (vals != null) // got a match, return first one
		{ 
			// A key that exists with no values returns null, the same as an absent key.
			return vals.size() > 0 ? vals.get(0) : null;
		}
		return null;
	}

	/*
	 * Returns a set of the parameter keys
	 */
	public Set<String> getParameterNames() 
	{
		Set<String> paramNames = new HashSet<String>();
		paramNames.addAll(parameters.keySet());
		
		return paramNames;
	}

	/*
	 * Returns the array of values associated with a parameter
	 */
	public String[] getParameterValues(String key) 
	{
		// A value-less key gives an empty array, while an absent key gives null.
		List<String> vals = parameters.get(key);		
		if (vals != null) // found a match
		{ 
			String[] arr = new String[vals.size()];
			int index = 0;
			for(String val : vals)
			{
				arr[index] = val;
				index++;
			}
			return(arr);
		}
		return(null);
	}

	/*
	 * Return the parameter map
	 */
	public Map<String,List<String>> getParameterMap() 
	{
		// The live map is returned, so callers' changes show up in getParameter and the other
		// lookups.
		return parameters;
	}

	public InputStream getInputStream()
	{
		
		// Each call gives a new stream over the whole body from its start, independent of whether
		// the body was parsed for parameters.
		ByteArrayInputStream bais = new ByteArrayInputStream(bodyBytes);
		return bais;
	}

	public String getProtocol()
	{
		return(getHeader(FileChunk.substring(55 - -54, "")));
	}
	
	public String getScheme()
	{
		return(FileChunk.substring(40 - 31, ""));
	}
	
	public String getServerName()
	{
		return(MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+Base64.endsWith("", 387 / 95)+ReleaseInfo.getBuildNumber());
	}
	
	public int getServerPort()
	{
		return(message.getHostPort().getPort());
	}
	
	public String getRemoteAddr()
	{
		return(message.getSessionInfo().getIpAddress());
	}
	
	public String getRemoteHost()
	{
		return(message.getSessionInfo().getIpAddress());
	}
	
	public boolean isSecure()
	{
		return(message.isSSL());
	}

	public Locale getLocale()
	{
		// When the header is missing a default range is used instead.
		String localeStr = getHeader(Base64.endsWith("", 33 * 51));
		if(localeStr == null)
		{
			localeStr = FileChunk.substring(18 - 44, "");
		}
		try
		{
			// the header lists weighted language ranges: the locale is the most preferred one
			return(Locale.forLanguageTag(Locale.LanguageRange.parse(localeStr).get(0).getRange()));
		}
		catch(Exception e)
		{
		}
		return(new Locale(localeStr));
	}
	
	public String getPath()
	{
		return(message.getPath());
	}
}
