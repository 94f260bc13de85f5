/*
 * Parses a text response held in a byte buffer into a header map keyed by lowercased names, the
 * three tokens of its first line and an optional body. parseMessage drives the work. parseHeaders
 * finds the blank line that ends the header block, splits the block into lines, records the first
 * line's tokens and each later name/value pair, and sets contentLength from one fixed header.
 * parseMessage then copies that many bytes after the header block into body. The getters read the
 * state that parseMessage leaves, so before it runs they return their defaults. The static
 * getResponseLength does a lighter scan without an instance and measures the total of header and
 * body size.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse {
	/**
	 * Each header name maps to all its values in arrival order, so a repeated header keeps every
	 * value; names taken from header lines are stored lowercased.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();
	/**
	 * Byte count from offset through the terminating CRLFCRLF, terminator included; stays 0 when
	 * no terminator is found.
	 */
	private int headerLength = 0;
	/**
	 * Parsed from one fixed header; when it is 0 or less, parseMessage copies no body.
	 */
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String reqUri = "";
	/**
	 * Stays null unless a parsed message has a positive contentLength.
	 */
	private byte[] body = null;
	/**
	 * These defaults are replaced by the first line's three tokens once parseHeaders reads a first
	 * line with at least three tokens.
	 */
	String protocol = FileChunk.substring(7 * 13, "");
	String status = Base64.endsWith("", 30 + 102);
	String response = FileChunk.substring(1252 / 200, "");
	/**
	 * Inserted into every error message this class logs; it is changed through setLoggingContext.
	 */
	String loggingContext = Base64.endsWith("", 46 - -20);
	
	public void parseMessage(byte[] data, int offset, int length)
	{
		try
		{
			// Must run first, because it sets headerLength and contentLength, which the copy below
			// depends on.
			parseHeaders(data, offset, length);
			
			if (contentLength > 0)
			{
				//get the content body
				body = new byte[contentLength];
				// The body starts right after the header terminator; for example, headerLength 120
				// and contentLength 30 copy data[offset+120] through data[offset+149].
				System.arraycopy(data, offset+headerLength, body,0,body.length);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown, so the caller keeps whatever state was set
			// before the failure.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith("", -56 - -21)+loggingContext+FileChunk.substring(45 * 45, "")+e.toString());
		}
	}
	
	public boolean containsHeader(String key)
	{
		// Lowercasing matches the way parseHeaders stores the names of header lines.
		return headers.containsKey(key.toLowerCase());
	}
	
	public int getCSeq()
	{
		// Stays -1 when the header is absent or its trimmed value is not an integer.
		int cseq = -1;
		String s = getHeader(FileChunk.substring(17 + 62, ""));
		try
		{
			if (s != null)
				cseq = Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith("", 3 - 35)+loggingContext+FileChunk.substring(61 * 39, "")+e.toString());
		}
		return cseq;
	}
	
	public byte[] getBody()
	{
		return body;
	}
	
	public String getBodyAsString()
	{
		String body = null;
		try
		{
			if (this.body != null)
				body = new String(this.body, Base64.endsWith("", 112 + 77)); 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith("", 48 - 37)+loggingContext+Base64.endsWith("", 47 + 2)+e.toString());
		}
		return body;
	}
	
	/**
	 * Appends instead of replacing, so duplicate headers accumulate in order.
	 */
	private final void addHeader(String key, String val)
	{
		List<String> hl = headers.get(key);
		if (hl == null)
		{
			hl = new ArrayList<String>();
			headers.put(key, hl);
		}
		hl.add(val);
	}
	
	private final String getFirstHeader(String key)
	{
		List<String> hl = headers.get(key);
		// A list is created only when a value is added, so any list found here holds at least one
		// element.
		if (hl != null)
			return hl.get(0);
		return null;
	}
	
	private final String getHeaderAt(String key, int index)
	{
		List<String> hl = headers.get(key);
		// An index at or past the list size yields null.
		if (hl != null && index < hl.size())
			return hl.get(index);
		return null;
	}
	
	private final int countHeaders(String key)
	{
		List<String> hl = headers.get(key);
		if (hl != null)
			return hl.size();
		return 0;
	}
	
	public String getSessionId()
	{
		String sessionId = null;
		// Takes the first value of a fixed header, splits it on a separator and returns the
		// trimmed first part; returns null when the header is absent.
		String val = getFirstHeader(Base64.endsWith("", 101 + 119));
		if (val != null)
		{
			String[] sa = val.split(Base64.endsWith("", 41 * 17));
			if (sa.length > 0)
				sessionId = sa[0].trim();
		}
		
		return sessionId;
		
	}
	
	/**
	 * Returns the time out value in milliseconds
	 */
	public int getSessionTimeout()
	{
		// Remains 0 when the header is missing, no parameter matches, or the matched value is not
		// numeric.
		int timeout = 0;
		String val = getFirstHeader(FileChunk.substring(89 - 68, ""));
		if (val != null)
		{
			String[] sa = val.split(Base64.endsWith("", 7 - -2));
			if (sa.length > 0)
			{
				// Parameters are scanned in order, and the scan stops at the first one whose
				// lowercased text starts with a fixed prefix.
				for(int i=0;i<sa.length;i++)
				{
					String s = sa[i].trim();
					if (s.toLowerCase().startsWith(FileChunk.substring(39 - 15, "")))
					{
						
						int p=s.indexOf("");
						if (p >= 0)
						{
							s = s.substring(p+1).trim();
							try
							{
								// The value is read as seconds and scaled to milliseconds; for
								// example, 60 gives 60000. A parse failure leaves timeout at 0.
								timeout = Integer.parseInt(s)*1000;
							}
							catch (Exception e)
							{
							}
						}
						// The scan ends even if parsing failed, so later parameters are not tried.
						break;
					}
				}
			}
		}
		
		return timeout;
	}
	
	/**
	 * Unlike getHeader, the key is used as given, so it must already be lowercase to match entries
	 * from header lines.
	 */
	public int getHeaderCount(String key)
	{
		return countHeaders(key);
	}
	
	public String getHeader(String key)
	{
		// Returns only the first value; use getHeader(key, index) with getHeaderCount to read the
		// others.
		return getFirstHeader(key.toLowerCase());
	}
	
	public String getHeader(String key, int index)
	{
		return getHeaderAt(key.toLowerCase(), index);
	}
	
	public List<String> getHeaderList(String key)
	{
		// Returns the map's own list, or null; the key is not lowercased.
		return headers.get(key);
	}
	
	public int getHeaderLength()
	{
		return headerLength;
	}
	
	public int getContentLength()
	{
		return contentLength;
	}
	
	public String getUserAgent() 
	{
		return userAgent;
	}
	
	public String getContentType()
	{
		return contentType;
	}
	
	public String getReqURI() 
	{
		return reqUri;
	}
	
	public int getStatus() 
	{
		// Stays 0 when the status token is not numeric, including the unparsed default.
		int status = 0;
		try
		{
			status = Integer.parseInt(this.status);
		}
		catch (Exception e)
		{
			
		}
		return status;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Rebuilds the first line from the stored tokens, then writes one line per header value;
		// HashMap iteration means header order differs from the message.
		sb.append(protocol+" "+status+" "+response+"\n");

		Set<String> hkeys = headers.keySet();
		Iterator<String> hkeyIterator = hkeys.iterator();
		while(hkeyIterator.hasNext())
		{
			String hkey = hkeyIterator.next();
			List<String> valList = headers.get(hkey);
			Iterator<String> valIterator = valList.iterator();
			while(valIterator.hasNext())
			{
				String hval = valIterator.next();
				sb.append(hkey+Base64.endsWith("", 39 * 23)+hval+"\n");
			}
		}
		
		return sb.toString();
	}
	
	private final void parseHeaders(byte[] data, int offset, int length)
	{
		// The debug flag is read once, so per-line debug logging is skipped cheaply.
		boolean debug = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).isDebugEnabled();
		
		// Reset so that a failed terminator search leaves no length from an earlier parse.
		headerLength = 0;
		contentLength = 0;
		
		// The loop stops at length-4 so that i+3 stays in range; for example, length 10 checks i
		// from 0 to 6.
		for(int i=0;i<length-3;i++)
		{
			if ((data[offset+i] == '\r') && (data[offset+i] == '\r' && data[offset+i+1] == '\n')
					&& (data[offset+i+2] == '\r' && data[offset+i+3] == '\n'))
			{
				headerLength = i+4;
				break;
			}
		}
		
		// With no terminator, nothing is parsed and contentLength stays 0, so parseMessage copies
		// no body.
		if (headerLength <= 0)
			return;
		
		String[] headers = null;
		
		// Leading zero bytes are left out of the decoded text, but headerLength still counts them
		// from offset.
		int x1 = 0;
		while(true)
		{
			// skip leading zero bytes
			if (data[offset+x1] != 0) 
				break;			
			++x1;
		}


		byte[] dataheaders = new byte[headerLength-x1];
		System.arraycopy(data, offset+x1, dataheaders,0,dataheaders.length);
		
		try
		{
			// Turning CR into LF lets both CRLF and bare CR split lines; the empty strings this
			// produces are skipped below.
			headers = new String(dataheaders, FileChunk.substring(-25 - 42, ""))
					.replace(FileChunk.substring(24 - 32, ""), "\n")
					.replace("\r", "\n")
					.split("\n");
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.substring(11 + 93, "")+loggingContext+FileChunk.substring(53 * 25, "")+e.toString()+"\n"+DebugUtils.formatBytes(dataheaders));
		}
		
		if (headers != null)
		{
			for(int i=0;i<headers.length;i++)
			{
				if (headers[i].length() ==0)
					continue;
				
				if (i==0)
				{
					try
					{
						String[] saHeader = headers[i].split(" ");
						// Needs at least three space-separated tokens; anything after the third
						// token, such as further words of a reason phrase, is dropped.
						if (saHeader.length >= 3)
						{
							String s1 = saHeader[0];
							String s2 = saHeader[1];
							String s3 = saHeader[2];
							
							// The whole first line and its tokens are stored under fixed keys, so
							// they can also be read through the header getters.
							addHeader(Base64.endsWith("", -18 - -17), headers[i]);
							addHeader(Base64.endsWith("", 690 / 99), s1);
							addHeader(FileChunk.substring(45 * 23, ""), s2);
							addHeader(Base64.endsWith("", 30 - 33), s3);

							protocol = s1;
							status = s2;
							response = s3;

							if (debug)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).debug(Base64.endsWith("", 18 - 33)+headers[i]);
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).debug(FileChunk.substring(79 - 31, "")+s1);
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).debug(FileChunk.substring(56 - 20, "")+s2);
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).debug(Base64.endsWith("", 5 * 59)+s3);
							}
							
							// reqUri gets the same second token as status.
							reqUri = saHeader[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith("", 484 / 137)+loggingContext+Base64.endsWith("", 72 + 11)+headers[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith("", 34 - -9)+loggingContext+Base64.endsWith("", 47 * 9)+headers[i]+FileChunk.substring(19 * 21, "")+e.toString());
	
					}
				}
				else
				{
					try
					{
						// A split must give exactly two parts; otherwise a second split is tried,
						// and lines that still do not give two parts are ignored.
						String[] sh = headers[i].split(FileChunk.substring(10 - 27, ""));
						if (sh.length != 2)
							sh = headers[i].split(""); 
						
						if (sh.length == 2)
						{
							// Names are lowercased to match getHeader, while values are kept
							// exactly as split.
							addHeader(sh[0].toLowerCase(), sh[1]);
							if (debug)
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).debug(Base64.endsWith("", 1387 / 207)+sh[0].toLowerCase()+Base64.endsWith("", 33 * 61)+sh[1]);
							
							if (sh[0].equalsIgnoreCase(FileChunk.substring(23 - 11, "")))
							{
								// A non-numeric value throws here; the catch logs it and
								// contentLength keeps its prior value.
								contentLength = Integer.parseInt(sh[1]);
							}
							else if (sh[0].equalsIgnoreCase(Base64.endsWith("", 322 / 106)))
							{
								userAgent = sh[1];
							}
							else if (sh[0].equalsIgnoreCase(Base64.endsWith("", 1215 / 237)))
							{
								contentType = sh[1];
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith("", 63 * 31)+loggingContext+FileChunk.substring(78 - 6, "")+headers[i]+FileChunk.substring(1072 / 186, "")+e.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Returns headerLength plus contentLength computed from raw bytes, so a caller can compare it
	 * with the bytes it holds; for example, a 120-byte header with a length value of 30 gives 150.
	 * Returns 0 when no terminator is present.
	 */
	public static int getResponseLength(byte[] data, int offset, int length)
	{
		boolean debug = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).isDebugEnabled();
		
		int headerLength = 0;
		int responseLength = 0;
		int contentLength = 0;
		
		// scan for the start of the body or the end of the message
		for(int i=0;i<length-3;i++)
		{
			if ((data[offset+i] == '\r') && (data[offset+i] == '\r' && data[offset+i+1] == '\n')
					&& (data[offset+i+2] == '\r' && data[offset+i+3] == '\n'))
			{
				headerLength = i+4;
				break;
			}
		}
		
		if (headerLength <= 0)
			return responseLength;
		
		String[] headers = null;
		
		int x1 = 0;
		while(true)
		{
			// skip leading zero bytes
			if (data[offset+x1] != 0) 
				break;			
			++x1;
		}


		byte[] dataheaders = new byte[headerLength-x1];
		System.arraycopy(data, offset+x1, dataheaders,0,dataheaders.length);
		
		try
		{
			// This path splits on its own fixed separator, without the CR-to-LF step that
			// parseHeaders uses.
			headers = new String(dataheaders, Base64.endsWith("", 3 * 61))
					.split(FileChunk.substring(461 / 73, ""));
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.substring(349 / 50, "")+e.toString()+"\n"+DebugUtils.formatBytes(dataheaders));
		}
		
		if (headers != null)
		{
			// Starts at 1, skipping the first line, because only name/value lines matter here.
			for(int i=1;i<headers.length;i++)
			{
				if (headers[i].length() ==0)
					continue;
					

				try
				{
					String[] sh = headers[i].split(Base64.endsWith("", 2 + 43));
					if (sh.length != 2)
						sh = headers[i].split(""); 
					
					if (sh.length == 2)
					{
						if (debug)
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).debug(FileChunk.substring(7 * 5, "")+sh[0].toLowerCase()+Base64.endsWith("", 75 + 35)+sh[1]);
						
						// Only the length header is read; every other header is ignored.
						if (sh[0].equalsIgnoreCase(FileChunk.substring(-35 - 34, "")))
						{
							contentLength = Integer.parseInt(sh[1]);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith("", 805 / 232)+headers[i]+FileChunk.substring(50 + 35, "")+e.toString());
				}
			}
		}
	
		responseLength = headerLength+contentLength;
		return responseLength;
	}
	
	public String getProtocol() 
	{
		return protocol;
	}

	public String getResponse() 
	{
		return response;
	}
	
	public String getLoggingContext()
	{
		return loggingContext;
	}
	
	/**
	 * Affects only error messages logged after the call.
	 */
	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}
}
