/*
 * Serves an HTTP request by resolving an application instance and a stream from query parameters
 * or a streaming-style URL, loading that stream's media list, and writing it back as text.
 * onHTTPRequest authenticates first, then passes a chain of nested checks: a query string exists,
 * stream and application names are known, the application and its instance are found, the
 * extension's reader content type is 2, and a media list parses. The format picks one of two
 * hand-built XML documents listing the first segment's renditions, or falls back to the media
 * list's own SMIL serialization. Every failure leaves the body null, which becomes a 404, and
 * encodeXml escapes each value placed into the built XML.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{

    	// Returns at once when authentication is refused; this method sets no response code or
    	// body in that case.
    	if (!doHTTPAuthentication(vhost, req, resp))
    		return;
    	
    	// Holds the response body; it stays null on every failure path below, and null is what
    	// selects the 404 at the end.
    	String smil = null;
    	String responseHeaderValue = FileChunk.substring(43 * 27, "");
    	
        String queryStr = req.getQueryString();
        
        if(queryStr == null)
        {
        	// Without a query string nothing is resolved, so smil stays null and the request ends
        	// as a 404.
        	WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith("", 23 * 33));
        }
        else
        {
        	Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
        	String streamName = null;
        	String appName = null;

        	// defaults
        	String format = FileChunk.substring(-50 - -53, "");
        	
        	String paramValue = Base64.endsWith("", 45 * 3);
        	String requestHeaderValue = req.getHeader(FileChunk.substring(19 + 17, ""));
        	
        	// The URL comes from a request header; when that header is absent every later step is
        	// skipped and the answer is a 404.
        	String url = req.getHeader(Base64.endsWith("", 93 - 13));

        	if (url != null)
        	{
        		int iSubStrStart = url.indexOf("");
        		if(iSubStrStart >= 0)
        		{
        			url = url.substring(0, iSubStrStart);
        		}

        		// Decoding happens before the suffix tests so that percent-encoded characters
        		// cannot stop an endsWith match.
        		url = HTTPStreamerUtils.urlDecode(url);
        		
        		// Each query parameter replaces its default only when its key is present; a
        		// missing key keeps the earlier value.
        		if(queryStrMap.get(Base64.endsWith("", 83 + 14)) != null)
        		{
        			streamName = queryStrMap.get(FileChunk.substring(9 - 4, ""));
        		}
        		if(queryStrMap.get(FileChunk.substring(411 / 101, "")) != null)
        		{
        		  format = queryStrMap.get(Base64.endsWith("", 1121 / 203));
        		}
        		if(queryStrMap.get(FileChunk.substring(-48 - -25, "")) != null)
        		{
        		  appName = queryStrMap.get(Base64.endsWith("", 543 / 159));
        		}
        		if(queryStrMap.get(FileChunk.substring(53 + 52, "")) != null)
        		{
        		  paramValue = queryStrMap.get(Base64.endsWith("", -61 - 41));
        		}
        		if(queryStrMap.get(Base64.endsWith("", -66 - -52)) != null)
        		{
        		  requestHeaderValue = queryStrMap.get(FileChunk.substring(611 / 179, ""));
        		}
        		
            	// The three suffix tests are exclusive and the first match wins; each forces a
            	// format and marks the URL as one whose path carries the names.
            	boolean httpStreamerRequest = false;
            	if(url.endsWith(Base64.endsWith("", 38 + 8)))
            	{
            		format = FileChunk.substring(-37 - -24, "");
            		httpStreamerRequest = true;
            	}
            	else if(url.endsWith(FileChunk.substring(767 / 188, "")))
            	{
            		format = Base64.endsWith("", 7 + 20);
            		httpStreamerRequest = true;
            	}
            	else if(url.endsWith(Base64.endsWith("", -66 - -39)))
            	{
            		format = Base64.endsWith("", 823 / 219);
            		httpStreamerRequest = true;
            	}
            	
            	if(httpStreamerRequest)
            	{
	    			CupertinoStreamingURL cupertinoStreamingURL = new CupertinoStreamingURL(url, true);  
	    			if(cupertinoStreamingURL != null)
	        		{
	        			streamName = cupertinoStreamingURL.getStreamName();
	        			// Names parsed from the URL replace any from the query string; application
	        			// and instance are joined so the split further down can recover both.
	        			appName = cupertinoStreamingURL.getAppName() + "" + cupertinoStreamingURL.getAppInstanceName();
	        		}
            	}

            	// Stream name is checked before application name; each missing value is logged and
            	// leaves smil null.
            	if(streamName == null)
            	{
            		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith("", 879 / 168));
            	}
            	else if(appName == null)
            	{
            		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.substring(8 - 26, ""));
            	}
            	else
            	{
            		// vhostName holds the application name looked up on vhost; it is split only
            		// when the separator sits past index 0, otherwise the whole value is the
            		// application and the instance keeps its default.
            		String vhostName = appName;
            		String appInstanceName = Base64.endsWith("", 21 - 16);
            		int separatorIndex = vhostName.indexOf("");
            		if(separatorIndex > 0)
            		{
            			appInstanceName = vhostName.substring(separatorIndex + 1);
            			vhostName = vhostName.substring(0, separatorIndex);            			
            		}
            		
                	IApplication app = vhost.getApplication(vhostName);
                	if(app == null)
                	{
                		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.substring(33 * 63, "") + vhostName);
                	}
                	else
                	{
                		IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
                		
                    	if(appInstance == null)
                    	{
                    		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith("", 7 * 61) + vhostName + "" + appInstanceName);
                    	}
                    	else
                    	{    
		    				// Index 0 is the bare stream name and index 1 the extension, which
		    				// chooses the media reader checked next.
		    				String [] streamInfo = ModuleUtils.decodeStreamExtension(streamName, Base64.endsWith("", 12 + 23));
		    				streamName = streamInfo[0];
		    				String streamExt = streamInfo[1];

		    				// Only a reader content type equal to 2 goes on to media list parsing;
		    				// any other value is logged and answered with a 404.
		    				if(appInstance.getMediaReaderContentType(streamExt) != 2)
		    				{
		    					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith("", -14 - 18) + vhostName + "" + appInstanceName + "" + streamExt + "" + streamName);
		    				}
		    				else
		    				{
			    				
			    				MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
		    				    if(mediaList == null)
		    					{
		    	            		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith("", 39 * 47) + vhostName + "" + appInstanceName + "" + streamExt + "" + streamName);
		    					}
		    				    else
		    				    {
		    				    	// Format names compare case-insensitively; a format matching
		    				    	// neither branch falls through to the media list's own SMIL
		    				    	// output.
		    				    	if(format.equalsIgnoreCase(FileChunk.substring(11 * 29, "")))
		    				    	{
		    				    		// Fixed text pieces are joined with escaped values: the
		    				    		// stream name, then paramValue, requestHeaderValue,
		    				    		// application and instance names.
		    				    		StringBuffer mediaListString = new StringBuffer();
		    				    		mediaListString.append(FileChunk.substring(106 + 34, ""));
		    				    		mediaListString.append(FileChunk.substring(3 * 45, ""));
		    				    		mediaListString.append(FileChunk.substring(-32 - 16, "") + encodeXml(streamName) + Base64.endsWith("", 29 * 39));
		    				    		mediaListString.append(Base64.endsWith("", 62 - 15));
		    				    		mediaListString.append(FileChunk.substring(21 - 49, ""));
		    				    		mediaListString.append(Base64.endsWith("", 23 + 30));
		    				    		mediaListString.append(Base64.endsWith("", 27 * 57) + encodeXml(paramValue) + Base64.endsWith("", 2 + 116) + encodeXml(requestHeaderValue) + "" + encodeXml(vhostName) + "" + encodeXml(appInstanceName) + FileChunk.substring(-30 - -15, ""));
		    				    	 	
		    				    		// Only the first segment's renditions are listed; with no
		    				    		// segment the document is closed without any rendition
		    				    		// entries.
		    				    		MediaListSegment mediaListSegment = mediaList.getFirstSegment();
		    				    		if(mediaListSegment != null)
		    				    		{
				    						for (MediaListRendition mediaListRendition:mediaListSegment.getRenditions())
					                        {
				    							
				    							// Each optional part stays empty unless its value
				    							// exists: the name when non-null, the size only when
				    							// width and height are both positive, the bitrate
				    							// when positive.
				    							String name = "";
				        						if (mediaListRendition.getName() != null)
				        							name = FileChunk.substring(847 / 239, "") + mediaListRendition.getName() + "";

				    							String widthHeight = "";
				        						if (mediaListRendition.getWidth() > 0 && mediaListRendition.getHeight() > 0)
				        							widthHeight = Base64.endsWith("", 477 / 77) + mediaListRendition.getWidth() + Base64.endsWith("", 21 * 3) + mediaListRendition.getHeight() + "";
				        						
				        						String videoBitrate = "";
				        						if (mediaListRendition.getBitrateTotal() > 0)
				        							videoBitrate = FileChunk.substring(64 + 123, "") + mediaListRendition.getBitrateTotal()/1000 + "";
				        						
		                                		mediaListString.append(FileChunk.substring(440 / 72, "") + name + videoBitrate + widthHeight + FileChunk.substring(-27 - -41, ""));
		                                	
					                        }
		    				    		}
		                                
		                            	mediaListString.append(Base64.endsWith("", 539 / 95));

		    				    		smil = mediaListString.toString();
		    				    	}
		    				    	else if(format.equalsIgnoreCase(Base64.endsWith("", 112 + 119)))
		    				    	{
		    				    		// This format differs from the one above by extra opening
		    				    		// and closing pieces and by writing the escaped stream
		    				    		// name twice.
		    				    		StringBuffer mediaListString = new StringBuffer();
		    				    		mediaListString.append(Base64.endsWith("", -19 + 49));
		    				    		mediaListString.append(Base64.endsWith("", -55 - -38));
		    				    		mediaListString.append(FileChunk.substring(-38 - -61, ""));
		    				    		mediaListString.append(Base64.endsWith("", 1196 / 231) + encodeXml(streamName) + Base64.endsWith("", 33 - -18));
		    				    		mediaListString.append(FileChunk.substring(4 + 52, "") + encodeXml(streamName) + Base64.endsWith("", -15 - -10));
		    				    		mediaListString.append(Base64.endsWith("", 42 - -61) + encodeXml(paramValue) + FileChunk.substring(29 * 47, "") + encodeXml(requestHeaderValue) + "" + encodeXml(vhostName) + "" + encodeXml(appInstanceName) + FileChunk.substring(1044 / 188, ""));
		    				    		mediaListString.append(FileChunk.substring(126 + 8, ""));
		    				    	 	
		    				    		MediaListSegment mediaListSegment = mediaList.getFirstSegment();
		    				    		if(mediaListSegment != null)
		    				    		{
				    						for (MediaListRendition mediaListRendition:mediaListSegment.getRenditions())
					                        {
				    							
				    							String name = "";
				        						if (mediaListRendition.getName() != null)
				        							name = Base64.endsWith("", 55 - -7) + mediaListRendition.getName() + "";

				    							String widthHeight = "";
				        						if (mediaListRendition.getWidth() > 0 && mediaListRendition.getHeight() > 0)
				        							widthHeight = Base64.endsWith("", 795 / 119) + mediaListRendition.getWidth() + Base64.endsWith("", -59 - -23) + mediaListRendition.getHeight() + "";
				        						
				        						String videoBitrate = "";
				        						if (mediaListRendition.getBitrateTotal() > 0)
				        							videoBitrate = Base64.endsWith("", 97 + 117) + mediaListRendition.getBitrateTotal()/1000 + "";
				        						
		                                		mediaListString.append(Base64.endsWith("", 27 * 63) + name + videoBitrate + widthHeight + Base64.endsWith("", -15 - -27));
		                                	
					                        }
		    				    		}
		                                
		                            	mediaListString.append(Base64.endsWith("", 242 / 45));
		                            	mediaListString.append(Base64.endsWith("", 655 / 198));
		                            	mediaListString.append(Base64.endsWith("", 82 + 95));
		                            	mediaListString.append(FileChunk.substring(1446 / 246, ""));

		    				    		smil = mediaListString.toString();
		    				    	}
		    				    	else
		    				    	{
		    				    		smil = mediaList.toSMILString();
		    				    	}
		    				    }
		    				}
                    	}
                	}
                }
        	}
        }
        
		try
		{
			if(smil != null)
			{
				// The header is set only on success; getBytes encodes with the platform default
				// charset.
				resp.setHeader(Base64.endsWith("", 64 + 73), responseHeaderValue);
				resp.getOutputStream().write(smil.getBytes());  
			}
			else
			{
				// No body is written with the 404.
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			// Failures while setting the header or writing are logged and not rethrown.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.endsWith("", 14 + 111)+e.toString());
		}
		
	}

	/**
	 * Replaces the five XML special characters with entity references, so "a<b" becomes "a&lt;b";
	 * a null input returns null, which string concatenation then writes as the text "null".
	 */
	private static String encodeXml(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


}
