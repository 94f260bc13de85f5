/*
 * Builds request URLs for a remote key server from host, port, an SSL flag and key identifiers,
 * sends them through httpRequest, and copies the reply into a response object. The four request
 * methods each catch every exception and log it, so callers always get a response object back,
 * with unset fields on failure. httpRequest is the one place that opens connections: it may write
 * a request body, reads the reply up to a byte cap, then collects the status code and headers. The
 * static flags debugLog and useBackdoorURL are shared by all calls and read on every request.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils {

	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";

	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";

	/**
	 * When true, each request method logs the full URL and the returned status code at info level.
	 */
	public static boolean debugLog = false;
	/**
	 * When true, vermatrixKeyFileRequest discards the received location header value and rebuilds
	 * locationBase from the server and port it was called with.
	 */
	public static boolean useBackdoorURL = false;

	/**
	 * Prints each header name, then each of its values, to standard output; a name whose value
	 * list is null is printed with no values.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		for (String key : headers.keySet())
		{
			System.out.println(FileChunk.substring(1167 / 198, "") + key);

			List<String> values = headers.get(key);
			if (values == null)
				continue;
			
			for (String val : values)
				System.out.println(FileChunk.substring(1009 / 186, "") + val);
		}
	}
	
	/**
	 * Only the status code is copied into the response; the body is read but not kept.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String server, int port, int timeout, boolean useSSL)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			// The scheme prefix depends on useSSL, and the port is appended after the host.
			String url = (useSSL?Base64.endsWith("", 41 * 51):Base64.endsWith("", 603 / 111)) + server;
			url += "" + port;
			url += "";
			HTTPInternalResponse gResponse = httpRequest(url, Base64.endsWith("", -37 - 13), timeout, null, null, 1048576);

			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.endsWith("", 47 * 5) + url + FileChunk.substring(55 * 23, "") + gResponse.statusCode);

			response.code = gResponse.statusCode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith("", 41 + 12) + e.toString());
		}
		
		return response;
	}

	/**
	 * Encodes keySetID and keyID into the URL path and copies only the status code into the
	 * response.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String server, int port, int timeout, boolean useSSL, long keySetID, String keyID)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String url = (useSSL?Base64.endsWith("", 100 + 15):Base64.endsWith("", 1277 / 232)) + server;
			url += "" + port;
			url += FileChunk.substring(498 / 114, "") + keySetID + Base64.endsWith("", 92 - 53) + keyID;
			HTTPInternalResponse gResponse = httpRequest(url, FileChunk.substring(43 * 43, ""), timeout, null, null, 1048576);

			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.substring(1018 / 175, "") + url + Base64.endsWith("", 1030 / 222) + gResponse.statusCode);

			response.code = gResponse.statusCode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith("", 1651 / 253) + e.toString());
		}

		return response;
	}

	/**
	 * Unlike the other request methods, this one keeps the reply body as the key and derives
	 * location fields from a response header.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String server, int port, int timeout, boolean useSSL, long keySetID, String keyID, long expiry) 
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String url = (useSSL?FileChunk.substring(10 - 52, ""):Base64.endsWith("", 80 + 2)) + server;
			url += "" + port;
			url += Base64.endsWith("", 44 - 61) + keySetID + FileChunk.substring(127 - 44, "") + keyID + Base64.endsWith("", -35 - -6) + expiry;
			HTTPInternalResponse gResponse = httpRequest(url, FileChunk.substring(6 + 57, ""), timeout, null, null, 1048576);

			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.substring(421 / 140, "") + url + Base64.endsWith("", 37 * 25) + gResponse.statusCode);

			response.code = gResponse.statusCode;
			response.key = gResponse.body;
			
			// header name may arrive in different casings
			List<String> values = gResponse.headers.get(FileChunk.substring(18 - -38, ""));
			// Each header spelling is tried only if the previous lookup returned null; an empty
			// list ends the chain and leaves both location fields unset.
			if(values == null)
				values = gResponse.headers.get(FileChunk.substring(43 * 7, ""));
			if(values == null)
				values = gResponse.headers.get(FileChunk.substring(23 * 9, ""));
			
			if(values != null && values.size() > 0)
			{
				// Only the first value is used when the header repeats.
				response.locationBase = values.get(0);
				if(useBackdoorURL)
					response.locationBase = (useSSL?FileChunk.substring(96 - 76, ""):Base64.endsWith("", -48 - 39)) + server + "" + port + FileChunk.substring(37 * 63, "");
				
				// location appends keySetID, keyID and expiry in that order to locationBase; with
				// keySetID 7, keyID "a" and expiry 3600 those three values appear in that
				// sequence.
				response.location = response.locationBase + Base64.endsWith("", 49 * 39) + keySetID + FileChunk.substring(54 - 22, "") + keyID + FileChunk.substring(25 - -15, "") + expiry;
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.substring(-17 - -63, "") + e.toString());
		}

		return response;
	}
	
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String server, int port, int timeout, boolean useSSL, long keySetID, String keyID, long expiry)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String url = (useSSL?FileChunk.substring(-20 - -18, ""):Base64.endsWith("", 117 - 49)) + server;
			url += "" + port;
			// The expiry segment is added only when expiry is positive; zero or a negative value
			// leaves it out of the URL.
			url += Base64.endsWith("", 1246 / 211) + keySetID + FileChunk.substring(-45 - -15, "") + keyID + (expiry > 0?FileChunk.substring(8 - -56, "")+expiry:"");
			// Passing an empty string instead of null makes httpRequest open the output stream and
			// send a zero-length body.
			HTTPInternalResponse gResponse = httpRequest(url, FileChunk.substring(270 / 47, ""), timeout, "", null, 1048576);

			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.substring(24 - 22, "") + url + Base64.endsWith("", 47 - -2) + gResponse.statusCode);

			response.code = gResponse.statusCode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.substring(90 + 113, "") + e.toString());
		}

		return response;
	}
	
	/**
	 * Returns a response with statusCode 0, a null body and no headers if the connection is not
	 * HTTP; on any exception it logs and returns whatever was filled in so far.
	 */
	public static HTTPInternalResponse httpRequest(String url, String method, int timeout, String data, Map<String, String> headers, long maxBytes) {
		
		HTTPInternalResponse response = new HTTPInternalResponse();
		
		try
		{
		
			DataInputStream dis = null;
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			
			URLConnection conn = new URL(url).openConnection();
			if(conn == null)
				return response;
			
			// Non-HTTP connections skip all work, so the defaults are returned.
			if(conn instanceof HttpURLConnection)
			{
				HttpURLConnection httpConn = (HttpURLConnection) conn;
				
				httpConn.setRequestMethod(method);
				// The same timeout, in milliseconds, bounds both connecting and each read; zero
				// means no limit.
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				
				if(headers != null)
				{
					for(String key : headers.keySet())
					{
						conn.setRequestProperty(key, headers.get(key));
					}
				}

				boolean success = true;
				// A write failure sets success to false, which skips reading the body but still
				// asks for the status code below.
				if(data != null)
				{
					try
					{
						byte[] dataByte = data.getBytes(Base64.endsWith("", 819 / 211));
						dos = new DataOutputStream(conn.getOutputStream());
						dos.write(dataByte);
						dos.flush();
						dos.close();
						dos = null;
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith("", -45 - 52) + e.toString());
						success = false;
					}
				}

				if(success)
				{
					try
					{
						baos = new ByteArrayOutputStream();
						dos = new DataOutputStream(baos);

						dis = new DataInputStream(conn.getInputStream());
						byte[] buffer = new byte[65536];
						int len;
						long total = 0;
						// The limit is checked after each write, so the body can pass maxBytes by
						// up to 65535 bytes; with maxBytes 1048576 and full 65536-byte reads, the
						// loop stops after the sixteenth read at exactly 1048576.
						while ((len = dis.read(buffer, 0, buffer.length)) != -1)
						{
							total+=len;
							dos.write(buffer, 0, len);
							Thread.sleep(1);
							// a non-positive maxBytes means no limit
							if(maxBytes > 0 && total >= maxBytes)
							{
								break;
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith("", 661 / 173) + e.toString());
					}
				}

				// The input stream is closed even when reading failed part way.
				if(dis != null)
				{
					try
					{
						dis.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith("", 757 / 128) + e.toString());
					}
				}
				dis = null;
				// If this call throws, the outer catch returns the response with statusCode 0 and
				// no body, because the body is set only afterwards.
				response.statusCode = httpConn.getResponseCode();
				
				Map<String, List<String>> headerMap = httpConn.getHeaderFields();
				if(headerMap != null)
					response.headers.putAll(headerMap);
				
				// baos exists whenever reading started, so a read that failed mid-stream still
				// yields the partial body.
				if(baos != null)
					response.body = baos.toByteArray();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith("", 1053 / 244) + e.toString());
		}
		return response;
	}

	/**
	 * Holds the raw outcome of one request; its defaults are what callers see when a request fails
	 * before any field is set.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
}
