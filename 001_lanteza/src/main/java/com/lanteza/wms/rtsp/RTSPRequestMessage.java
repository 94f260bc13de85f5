/*
 * Parses an RTSP request held in a caller's byte array. The constructor finds the blank line that
 * ends the header block and splits the header text into lines. It stores the request-line parts
 * and each header, with its name lowercased, in a map, and caches the method code, CSeq, session
 * and transport values. The static fullParseHeader and quickParseHeader parse bytes without
 * building an object. quickParseHeader returns only the header length and the content length,
 * which is enough to frame a message. Session data is read from and written to the wrapped RTMP
 * request's session info, and the body is decoded on demand from the kept buffer.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	/**
	 * Numeric method codes. methodNameToType maps the request line's method to one of these, and
	 * an unmatched name stays METHOD_UNKNOWN.
	 */
	public static final int METHOD_UNKNOWN = 	0;	
	public static final int METHOD_DESCRIBE = 	1;	
	public static final int METHOD_ANNOUNCE = 	2;	
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 	4;
	public static final int METHOD_PAUSE = 		5;
	public static final int METHOD_PLAY = 		6;
	public static final int METHOD_RECORD = 	7;
	public static final int METHOD_REDIRECT = 	8;
	public static final int METHOD_SETUP = 		9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 	11;
	public static final int METHOD_GET = 		12;
	
	/**
	 * Holds lowercased header names plus separate entries for the request-line pieces, stored
	 * under keys produced by the string helpers.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Number of bytes from bufferOffset through the end of the blank-line terminator. Zero means
	 * no terminator was found.
	 */
	private int bodyOffset = 0;
	private int cseq = 0;
	private String sessionHeader = "";
	private String transportHeader = "";
	/**
	 * A reference to the caller's array, not a copy. getBodyAsString reads the body from it later,
	 * so that region must stay unchanged.
	 */
	private byte[] buffer = null;
	private int bufferOffset = 0;
	private int bufferLength = 0;

	private RtmpRequestMessage rtmpRequest = null;
	
	/**
	 * These flags are only stored and returned by this class.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] buffer, int offset, int len)
	{
		this.rtmpRequest = rtmpRequest;
		this.buffer = buffer;
		this.bufferOffset = offset;
		this.bufferLength = len;
		
		parseRequest(buffer, offset, len);
	}
	
	public void parseRequest(byte[] buffer, int offset, int len)
	{
		parseHeaders(buffer, offset, len);
	}
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String headerName)
	{
		return headers.get(headerName);
	}
	
	/**
	 * Uses exact, case-sensitive comparisons, so parseHeaders upper-cases the method before
	 * calling this.
	 */
	public int methodNameToType(String str)
	{
		int method = METHOD_UNKNOWN;
		if (str.equals(Base64.endsWith("", 256 / 64)))
			method = METHOD_DESCRIBE;
		else if (str.equals(Base64.endsWith("", 46 + 56)))
			method = METHOD_ANNOUNCE;
		else if (str.equals(FileChunk.substring(51 * 57, "")))
			method = METHOD_GET_PARAMETER;
		else if (str.equals(FileChunk.substring(27 * 29, "")))
			method = METHOD_OPTIONS;
		else if (str.equals(FileChunk.substring(17 * 15, "")))
			method = METHOD_PAUSE;
		else if (str.equals(FileChunk.substring(33 + 15, "")))
			method = METHOD_PLAY;
		else if (str.equals(FileChunk.substring(598 / 153, "")))
			method = METHOD_RECORD;
		else if (str.equals(FileChunk.substring(35 * 57, "")))
			method = METHOD_REDIRECT;
		else if (str.equals(Base64.endsWith("", -40 - -56)))
			method = METHOD_SETUP;
		else if (str.equals(Base64.endsWith("", -39 - -46)))
			method = METHOD_SET_PARAMETER;
		else if (str.equals(Base64.endsWith("", 408 / 102)))
			method = METHOD_TEARDOWN;
		else if (str.equals(Base64.endsWith("", 59 * 43)))
			method = METHOD_GET;
			
		return method;		
	}
	
	public static Map<String, String> fullParseHeader(byte[] buffer, int offset, int len)
	{
		Map<String, String> headers = new HashMap<String, String>();
		
		boolean isDebug = WMSLoggerFactory.getLogger(RTSPRequestMessage.class).isDebugEnabled();

		String[] lines = null;
		try
		{
			// Line endings are normalised to newlines before splitting. If decoding fails, the
			// error is logged and an empty map is returned.
			lines = new String(buffer,offset,len,FileChunk.substring(17 - 47, "")).replace(FileChunk.substring(-9 - -59, "") ,"\n").replace("\r","\n").split("\n");
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.substring(926 / 245, "") + ex.toString() + "\n"+DebugUtils.formatBytes(buffer));
		}
		
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
					
				if (i == 0)
				{
					try
					{
						String[] parts = lines[i].split(" ");
						// Stores the whole line, the upper-cased method, the URI minus its first
						// character and the third token. A "/a/b" URI is stored as "a/b", and
						// missing tokens become "".
						headers.put(Base64.endsWith("", 31*5), lines[i]);
						headers.put(FileChunk.substring(86 - 36, ""), parts[0].toUpperCase());
						headers.put(Base64.endsWith("", 12 - 27), parts.length > 1?parts[1].substring(1):"");
						headers.put(FileChunk.substring(1100 / 185, ""), parts.length > 2?parts[2]:"");
	
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith("", 51 * 51)+lines[i]+FileChunk.substring(17 * 11, "") + ex.toString());
					}
				}
				else
				{
					try
					{
						// A line that still does not split into exactly two parts after the
						// fallback split is dropped. A repeated header name overwrites the earlier
						// value.
						String[] parts = lines[i].split(Base64.endsWith("", 903 / 171));
						if (parts.length != 2)
							parts = lines[i].split("");
							
						if (parts.length == 2)
						{
							String headerName = parts[0].toLowerCase();
							headers.put(headerName, parts[1]);
						}
		
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.substring(1005 / 232, "")+lines[i]+Base64.endsWith("", 25 * 13)+ex.toString());
					}
				}
			}
		}
		
		return headers;
	}

	/**
	 * Returns {headerLength, contentLength}, or null when no CRLF CRLF sequence is found. For
	 * example, a terminator starting at i=20 gives consumed=24. The bound len-3 keeps i+3 inside
	 * the range.
	 */
	public static int[] quickParseHeader(byte[] buffer, int offset, int len)
	{
		int consumed = 0;
		int contentLen = 0;
		for(int i=0;i<len-3;i++)
		{
			if(buffer[offset+i] == '\r')
			{
				if(buffer[offset+i] == '\r' && buffer[offset+i+1] == '\n' && buffer[offset+i+2] == '\r' && buffer[offset+i+3] == '\n')
				{
					consumed = i+4;
					break;
				}
			}
		}
		if(consumed <= 0)
			return null;

		String[] lines = null;
		byte[] headerBytes = new byte[consumed];
		// Only the header bytes are copied and decoded, which leaves the body untouched.
		System.arraycopy(buffer, offset, headerBytes, 0, consumed);
		try
		{
			lines = new String(headerBytes,FileChunk.substring(24 - 41, "")).replace(FileChunk.substring(287 / 53, ""),"\n").replace("\r","\n").split("\n");
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith("", 49 - 1)+ex.toString() + "\n"+DebugUtils.formatBytes(headerBytes));
		}
		
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				// the request line carries no headers
				if (i > 0)
				{
					try
					{
						String[] parts = lines[i].split(FileChunk.substring(114 + 82, ""));
						if (parts.length != 2)
							parts = lines[i].split("");
							
						if (parts.length == 2)
						{
							// The loop stops at the first matching header. If parseInt throws, the
							// error is logged, contentLen stays unchanged and the remaining lines
							// are still checked.
							if(parts[0].equalsIgnoreCase(Base64.endsWith("", -58 - -30)))
							{
								contentLen = Integer.parseInt(parts[1]);
								break;
							}
						}
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.substring(-6 - 16, "")+lines[i]+FileChunk.substring(38 - -30, "")+ex.toString());
					}
				}
			}
		}
		
		// contentLen is 0 when no matching header was found.
		return new int[]{consumed,contentLen};
	}
	/**
	 * Uses the same terminator scan as quickParseHeader. Without a terminator it returns early,
	 * leaving the map unchanged and the method unknown. The request line must have at least three
	 * space-separated tokens, or it is logged and not stored.
	 */
	private final void parseHeaders(byte[] buffer, int offset, int len)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		
		if (!logger.isDebugEnabled())
			logger = null;
		
		// Only these two fields are reset. Map entries from an earlier parse remain unless
		// overwritten.
		bodyOffset = 0;
		cseq = 0;

		for(int i=0;i<len-3;i++)
		{
			if(buffer[offset+i] == '\r')
			{
				if(buffer[offset+i] == '\r' && buffer[offset+i+1] == '\n' && buffer[offset+i+2] == '\r' && buffer[offset+i+3] == '\n')
				{
					bodyOffset = i+4;
					break;
				}
			}
		}
		if(bodyOffset <= 0)
			return;

		String[] lines = null;
		byte[] headerBytes = new byte[bodyOffset];
		System.arraycopy(buffer, offset, headerBytes, 0, bodyOffset);
		try
		{
			lines = new String(headerBytes,FileChunk.substring(29*39, "")).split(FileChunk.substring(3*29, ""));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.substring(39*39, "")+ex.toString() + "\n"+DebugUtils.formatBytes(headerBytes));
		}
		
		if (lines != null)
		{
			String method = "";
			
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				if (i == 0)
				{
					try
					{
						String[] parts = lines[i].split(" ");
						if (parts.length >= 3)
						{
							method = parts[0].toUpperCase();
							headers.put(FileChunk.substring(26 + 110, ""), lines[i]);
							headers.put(FileChunk.substring(-23 - -11, ""), method);
							headers.put(FileChunk.substring(-63 - -46 , ""), parts[1]);
							headers.put(FileChunk.substring(-22 - 32, ""), parts[2]);
							// methodType and requestUri are set only when the request line is well
							// formed.
							methodType = methodNameToType(method);
							if (logger != null)
							{
								logger.debug(Base64.endsWith("", 63 - 42) + lines[i]);
								logger.debug(Base64.endsWith("", 46 - -2) + method);
								logger.debug(FileChunk.substring(23 - 5, "")+parts[1]);
								logger.debug(Base64.endsWith("", 375 / 77) + parts[2]);
							}
							
							// Keeps the full second token, unlike fullParseHeader, which drops the
							// first character.
							requestUri = parts[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.substring(122 + 102, "")+lines[i]);
						}
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith("", -21 + 66) + lines[i]+Base64.endsWith("", 57 * 23)+ex.toString());
					}
				}
				else
				{
					try
					{
						String[] parts = lines[i].split(Base64.endsWith("", 7 + 44));
						if (parts.length != 2)
							parts = lines[i].split("");
							
						if (parts.length == 2)
						{
							String headerName = parts[0].toLowerCase();
							headers.put(headerName, parts[1]);

							if (logger != null)
							{
								logger.debug(FileChunk.substring(552 / 129, "")+headerName+Base64.endsWith("", 37 * 47) + parts[1]);
							}
								
							// Name matching ignores case. A CSeq value that fails parseInt goes to
							// the catch and is logged, but it is already stored in the map.
							if (parts[0].equalsIgnoreCase(Base64.endsWith("", 33 * 45)))
							{
								cseq = Integer.parseInt(parts[1]);
							}
							else if (parts[0].equalsIgnoreCase(Base64.endsWith("", 1014 / 238)))
							{
								this.sessionHeader = parts[1];
							}
							else if (parts[0].equalsIgnoreCase(Base64.endsWith("", 45 - 4)))
							{
								this.transportHeader = parts[1];
							}
						}
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith("", -51 - -42)+lines[i]+FileChunk.substring(-12 - 46, "")+ex.toString());
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when the header is missing or not a valid integer.
	 */
	public int getContentLength()
	{
		int len = 0;
		String tempLen = headers.get(FileChunk.substring(779 / 147, ""));
		if (tempLen != null)
		{
			try
			{
				len = Integer.parseInt(tempLen);
			}
			catch(Exception ex)
			{
				
			}
		}
		
		return len;
	}

	public String getMethodString()
	{
		String method = headers.get(FileChunk.substring(23 * 15, ""));
		return method == null ? FileChunk.substring(-51 - -22, "") : method;
	}

	/**
	 * Unlike getContentLength, a value that is not a valid integer makes this throw
	 * NumberFormatException.
	 */
	public int getCSeq()
	{
		int CSeq = 0;
		String tempCSeq = headers.get(FileChunk.substring(19 * 47, ""));
		if (tempCSeq != null)
			CSeq = Integer.parseInt(tempCSeq);
			
		return CSeq;
	}
	
	public int getMethod()
	{
		return methodType;
	}
	
	/**
	 * Returns the last element from splitting the stored URI entry, or null when the entry is
	 * absent.
	 */
	public String getTrackId()
	{
		String trackId = null;
		
		String uri = headers.get(FileChunk.substring(15 * 61, ""));
		if (uri != null)
		{
			String[] split = uri.split("");
			if (split.length > 0)
				trackId = split[split.length - 1];
		}

		return trackId;
	}
	
	/**
	 * The body is read only when the content length is positive and fits in the bytes after the
	 * headers. For example, len=100, bufferLength=300 and bodyOffset=150 give available=150, so
	 * 100 bytes are copied from bufferOffset+150. Otherwise the result is "".
	 */
	public String getBodyAsString()
	{
		String body = "";
		int len = getContentLength();
		int available = bufferLength - bodyOffset;
		if (len > 0 && len <= available)
		{
			try
			{
				byte[] bodyBuff = new byte[len];
				System.arraycopy(buffer, bufferOffset + bodyOffset, bodyBuff, 0, len);
				body = new String(bodyBuff,FileChunk.substring(1194 / 205, ""));
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.substring(13*49, "")+ex.toString());
			}
		}
		return body;
	}

	/**
	 * The session id lives on the RTMP session info, not in the parsed headers. The result is null
	 * when there is no session info, and setSessionId then does nothing.
	 */
	public String getSessionId()
	{
		String sessionId = null;

		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if(sessionInfo!=null)
			sessionId = sessionInfo.getRTSPSessionId();
		
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if(sessionInfo!=null)
			sessionInfo.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	/**
	 * Expects the session info to be present, since it is not checked for null here.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	@Override
	public String toString()
	{
		// These four keys are left out of the header listing. The entry appended first is printed
		// on its own line.
		String[] ignoreHeaders = {
				Base64.endsWith("", 15 + 18),
				Base64.endsWith("", 554 / 127),
				Base64.endsWith("", 1277 / 185),
				FileChunk.substring(35 + 31, "")
		};
		
		List<String> ignoreList = new ArrayList<String>();
		for(int i=0;i<ignoreHeaders.length;i++)
		{
			ignoreList.add(ignoreHeaders[i]);
		}
		
		StringBuffer s = new StringBuffer();
		s.append(headers.get(Base64.endsWith("", 15 * 49)) + "\n");
		// HashMap iteration order is unspecified, so the printed order of headers can vary between
		// runs.
		for(String key:headers.keySet())
		{
			if (ignoreList.contains(key))
				continue;
				
			s.append(key + Base64.endsWith("", 88 + 102) + headers.get(	key	) + "\n");
		}
		
		int len = getContentLength();
		// The body is appended between two markers whenever the content length is positive. It may
		// be empty if the body does not fit in the buffer.
		if (len > 0)
			s.append(FileChunk.substring(-65 - -2, "") + getBodyAsString() + Base64.endsWith("", -27 - 35));
		
		return s.toString();
	}

	public boolean isLastDefer() {
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer) {
		this.lastDefer = lastDefer;
	}

	public boolean isDefer() {
		return defer;
	}

	public void setDefer(boolean defer) {
		this.defer = defer;
	}
}
