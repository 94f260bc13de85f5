/*
 * Requests content key material from a key server over HTTP and parses the XML reply. keyRequest
 * builds a text body and headers, passes them to httpRequest, and fills an EZDRMKeyResponse from
 * the status code and, for 2xx replies, from four XPath lookups. pingServer sends a bodyless
 * request and returns only the status. httpRequest does all network work, reports through
 * HTTPInternalResponse and logs exceptions instead of throwing them, so callers see failure as
 * status 0 or null key fields. The static debugLog flag is shared by every call.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{
	public static final String EZDRM_KEYREQUEST_METHOD = "";
	public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";

	/**
	 * Line terminator appended after each line of the key request body in keyRequest.
	 */
	public static final String CR = "\n";

	/**
	 * Shared by all threads and calls; when true, keyRequest and pingServer log the URL and
	 * resulting status at info level.
	 */
	public static boolean debugLog = false;

	
	/**
	 * The returned code is the HTTP status, or 0 when none was obtained. Key fields stay null
	 * unless the status is 200–299 and the body is non-empty and parses as XML. timeout becomes
	 * both connect and read timeout in httpRequest.
	 */
	public static EZDRMKeyResponse keyRequest(String keyUrl, String storeName, String contentId, int timeout)
	{
		EZDRMKeyResponse krr = new EZDRMKeyResponse();

		String firstValue = FileChunk.substring(520 / 77, "");
		String secondValue = FileChunk.substring(413 / 84, "");
		
		try
		{
			StringBuffer sb = new StringBuffer();
			
			sb.append(FileChunk.substring(105 - 32, ""));
			sb.append(FileChunk.substring(851 / 126, ""));
			sb.append(Base64.endsWith("", 378 / 123));
			sb.append(FileChunk.substring(17 * 51, ""));
			sb.append(Base64.endsWith("", -32 - -25));
			sb.append(Base64.endsWith("", 209 / 45));
			
			// firstValue and secondValue are both placed on this body line.
			sb.append("").append(firstValue).append(Base64.endsWith("", 35 + 86)).append(secondValue).append(FileChunk.substring(-56 - 41, "")).append(EZDRMUtils.CR);
			// storeName and contentId are inserted verbatim between fixed text pieces, each line
			// ending with CR.
			sb.append(Base64.endsWith("", -52 - 29)).append(storeName).append(FileChunk.substring(61 * 31, "")).append(EZDRMUtils.CR);
			sb.append(Base64.endsWith("", 659 / 102)).append(contentId).append(FileChunk.substring(-9 - -32, "")).append(EZDRMUtils.CR);
			sb.append(Base64.endsWith("", 51 * 11)).append(firstValue).append("").append(EZDRMUtils.CR);
			sb.append(FileChunk.substring(316 / 90, ""));
			sb.append(Base64.endsWith("", 17 * 25));

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(Base64.endsWith("", 51 - 18), "");
			// The header value is secondValue followed by firstValue, the reverse of their order
			// on the body's first line.
			headers.put(FileChunk.substring(64 + 35, ""), secondValue + firstValue);
			
			// The last argument caps the body read at 1024*1024 = 1048576 bytes, give or take one
			// read chunk.
			HTTPInternalResponse httpRet = httpRequest(keyUrl, FileChunk.substring(1 - -6, ""), timeout, sb.toString(), headers, 1024 * 1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(FileChunk.substring(802 / 181, "") + keyUrl + FileChunk.substring(59 * 45, "") + httpRet.statusCode);
			
			// Copied before the range check so callers get the status even for non-2xx replies,
			// and 0 when httpRequest never read one.
			krr.code = httpRet.statusCode;
			if (krr.code >= 200 && krr.code < 300)
			{
				if (httpRet.body != null && httpRet.body.length > 0)
				{
					String output = null;
					
					try
					{
						// The decoded string serves only as a gate: if decoding throws, output
						// stays null and parsing is skipped, while the parser itself reads the raw
						// bytes.
						output = new String(httpRet.body, Base64.endsWith("", 116 - 20));
					}
					catch (Exception e)
					{
					}
					
					if (output != null)
					{
						XPath xpath = XMLUtils.newXPathFactory().newXPath();
						DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
						// the response comes from a remote server, so external entities are not resolved
						dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						// Entity references stay as nodes in the tree rather than being replaced
						// by their text.
						dfactory.setExpandEntityReferences(false);
						DocumentBuilder documentBuilder = dfactory.newDocumentBuilder();
	
						Document document = documentBuilder.parse(new ByteArrayInputStream(httpRet.body));
						
						if (document != null)
						{
							Element rootXmlNode = document.getDocumentElement();
		
							// Each of the four fields is read with its own XPath expression,
							// evaluated against the root element.
							krr.keyId = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 79 + 31), rootXmlNode);
							krr.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, FileChunk.substring(-50 - 22, ""), rootXmlNode);
		
							krr.contentKey = XMLUtils.getXMLPropertyStr(xpath, FileChunk.substring(354 / 87, ""), rootXmlNode);
							krr.licenseURL = XMLUtils.getXMLPropertyStr(xpath, FileChunk.substring(7 * 31, ""), rootXmlNode);
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			// Any request or parse exception ends processing here; fields already set, including
			// code, are kept in the returned object.
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.substring(504 / 89, "") + e.toString());
		}
		
		return krr;
	}
	
	/**
	 * Sends a request with no body and no extra headers and returns its status, or 0 when none was
	 * obtained.
	 */
	public static int pingServer(String keyUrl, int timeout)
	{
		int statusCode = 0;
		try
		{
			HTTPInternalResponse httpRet = httpRequest(keyUrl, Base64.endsWith("", -36 - -31), timeout, null, null, 1024 * 1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(FileChunk.substring(62 - -42, "") + keyUrl + Base64.endsWith("", 84 + 69) + httpRet.statusCode);

			statusCode = httpRet.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.endsWith("", 61 * 15) + e.toString());
		}
		
		return statusCode;
	}

	/**
	 * Performs one HTTP exchange and never returns null: statusCode stays 0 if the URL is not HTTP
	 * or an exception escapes before the status is read. A maxLengthValue of 0 or less reads the
	 * body to end of stream.
	 */
	public static HTTPInternalResponse httpRequest(String urlStr, String method, int timeout, String postData, Map<String, String> headers, long maxLengthValue)
	{
		HTTPInternalResponse httpRet = new HTTPInternalResponse();

		try
		{
			HttpURLConnection httpConn = null;
			URL urlobj = null;
			URLConnection urlc = null;
			DataOutputStream dsPost = null;
			DataInputStream dsContent = null;
			
		    urlobj = new URL(urlStr);
            urlc = urlobj.openConnection();
            if (urlc == null)
            	return httpRet;

            // Non-HTTP schemes such as file: yield an empty response here instead of failing on
            // the cast.
            if (!(urlc instanceof HttpURLConnection))
            	return httpRet;

            httpConn = (HttpURLConnection)urlc;
            httpConn.setRequestMethod(method);
            
            // URLConnection takes both timeouts in milliseconds, and 0 waits without limit.
            urlc.setConnectTimeout(timeout);
            urlc.setReadTimeout(timeout);

            urlc.setDoInput(true);
            // Output is enabled even when postData is null, as in pingServer.
            urlc.setDoOutput(true);
            urlc.setUseCaches(false);
            
        	if (headers != null)
        	{
        		for (String key : headers.keySet())
            		urlc.setRequestProperty(key, headers.get(key));
        	}

            // If writing the body fails, the read phase below is skipped, but the status code is
            // still requested.
            boolean isSuccessful = true;
            ByteArrayOutputStream contentByte = null;
            InputStream contentStream = null;

            if (postData != null)
            {
            	try
            	{
            		byte[] streamByte = (postData.getBytes(Base64.endsWith("", 527 / 91)));

            		dsPost = new DataOutputStream(urlc.getOutputStream());
            		dsPost.write(streamByte);
            		dsPost.flush();
            		dsPost.close();
            		dsPost = null;
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.substring(90 + 80, "") + e.toString());
            		dsPost = null;
            		isSuccessful = false;
            	}
            }
            

            
            if (isSuccessful == true)
            {
        		if (contentStream == null)
        		{
        			try
        			{
        				// getInputStream throws for error statuses such as 404, so the error
        				// stream is tried next to still capture the error body.
        				contentStream = httpConn.getInputStream();
        			}
        			catch(Exception e)
        			{
        			}
        		}

        		if (contentStream == null)
            	{
            		try
            		{
            			contentStream = httpConn.getErrorStream();
            		}
            		catch(Exception e)
            		{
            		}
            	}

        		if (contentStream != null)
        		{
		            dsContent = new DataInputStream(contentStream);

            		if (dsContent != null)
            		{
            			contentByte = new ByteArrayOutputStream();
            			DataOutputStream dsContentByte = new DataOutputStream(contentByte);

            			try
            			{
            				int readBuferSize = 64 * 1024;
            				byte readBufferBytes[] = new byte[readBuferSize];
            				int bytesread = 0;
            				long allbytesread = 0;
            				do
            				{
            					// Each call reads at most 64 KiB and may return fewer bytes.
            					bytesread = dsContent.read(readBufferBytes, 0, readBuferSize);
            					if (bytesread == -1)
            					{
            						break;
            					}
            					
            					allbytesread += bytesread;
            					dsContentByte.write(readBufferBytes, 0, bytesread);
            					// The limit is checked only after each chunk, so the body can
            					// exceed it by up to one chunk: with 1048576, a total of 1048000
            					// followed by a full 65536-byte read gives 1113536 bytes.
            					Thread.sleep(1);
            				} while (maxLengthValue <= 0 || allbytesread < maxLengthValue);
            			}
            			catch (Exception e)
            			{
            				WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.endsWith("", 21 + 124) + e.toString());
            			}
            		}
        		}
            }
	            		
            // Closed whether reading succeeded or not.
            if (dsContent != null)
    		{
            	try
            	{
            		dsContent.close();
            		dsContent = null;
            	}
            	catch (Exception e)
            	{
                	WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.endsWith("", 10 + 22) + e.toString());
            	}
    		}
			dsContent = null;
			

            // Grab statusCode
            httpRet.statusCode = httpConn.getResponseCode();

            // get response headers
            Map<String, List<String>> respHeaders = httpConn.getHeaderFields();
            if (respHeaders != null)
            {
            	// HttpURLConnection lists the status line under a null key, which HashMap accepts.
            	httpRet.headers.putAll(respHeaders);
            }
        	
            // Grab contentByte
            if (contentByte != null)
            {
	            // Kept even when reading stopped on an exception, so the body may be partial.
	            httpRet.body = contentByte.toByteArray();
            }
            
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.substring(9 * 41, "") + e.toString());
		}
		
		return httpRet;
	}
	
	/**
	 * statusCode 0 means no status was read; body stays null when no stream was read, and headers
	 * is never null.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

}
