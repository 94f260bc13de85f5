/*
 * Rewrites a requested stream name into a repeater-origin stream name and builds lists of origin
 * source URLs. The client-aware mapMediaCasterName returns the name unchanged when the resolved
 * alias or the name holds certain fixed markers. Otherwise it takes the origin URL pattern, fills
 * in host and referrer variables from the client's request and decodes it into sources. It then
 * completes each source's application, instance and stream name and joins the sources' strings.
 * getRepeaterOriginURLs does the same decoding and filling with fixed host and referrer values and
 * returns the sources themselves. The stream-based overload wraps the mapped name with the
 * caller's play parameters.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> CLASS = MediaStreamMediaCasterUtils.class;
	
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String name)
	{
		String streamName = name;
		try
		{							
			boolean loadDefaultMediaCaster = true;
			// The cast needs a concrete ApplicationInstance; any exception here is caught below
			// and the name comes back unchanged. Mapping is skipped when the resolved alias holds
			// the first marker but the raw name lacks the second.
			if (((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName).indexOf(Base64.endsWith("", 707 / 173)) >= 0)
			{
				if (streamName.indexOf(FileChunk.substring(-66 - -26, "")) < 0)
					loadDefaultMediaCaster = false;
			}

			// The lowercased copy serves only the marker tests, so they ignore case, while the
			// mapped result is built from the original name.
			String testStreamName = streamName.toLowerCase();
				
			if (loadDefaultMediaCaster)
			{
				// A name containing this marker or any of the markers tested below is returned
				// unmapped.
				if (testStreamName.indexOf(FileChunk.substring(1203 / 250, "")) < 0)
				{
					if ((testStreamName.indexOf(Base64.endsWith("", 106 - 46)) < 0) && (testStreamName.indexOf(Base64.endsWith("", 257 / 72)) < 0))
					{
						if (testStreamName.indexOf(Base64.endsWith("", 51 * 17)) < 0)
						{
							if (testStreamName.indexOf(Base64.endsWith("", 67 + 12)) < 0)
							{
								String previousMappedName = streamName;
								
								// Origin URL of the application, overridden by the client's one.
								String mediaCasterURL = appInstance.getRepeaterOriginUrl();
								// The client's URL replaces the application's even when it is
								// null, and a null URL returns the name unchanged.
								if(client != null)
									mediaCasterURL = client.getRepeaterOriginUrl();
								
								// Return original name
								if (mediaCasterURL == null)
									return streamName;
								
								// Get any values that are needed to expand variables in the origin URL pattern.
								String httpHost = Base64.endsWith("", 587 / 92);
								if (client != null)
								{
									// If the value is absent or fails to parse as a URI, httpHost
									// keeps its default.
									String httpHostValue = client.getProperties().getPropertyStr(Base64.endsWith("", 50 - 42));
									if(httpHostValue != null)
									{
										try {
											URI u = new URI(httpHostValue);
											httpHost = u.getHost();
											
											if (u.getPort() >= 0)
												httpHost += "" + u.getPort();
										} catch (Exception e2) {
											// Bad host URL, keep the current value
										}										
									}
								}
						
								String httpReferrer = FileChunk.substring(19 * 33, "");
								if (client != null)
								{
									// Parsed like the host value, with failures leaving the
									// default referrer.
									String httpReferrerValue = client.getReferrer();									
									if(httpReferrerValue != null)
									{
										try {
											URI u = new URI(httpReferrerValue);
											httpReferrer = u.getHost();
											
											if (u.getPort() >= 0)
												httpReferrer += "" + u.getPort();
										} catch (Exception e2) {
											// Bad referrer URL or missing
										}	
									}
								}
								
								// Setup an object to map/expand any environment variables in a string.
								java.util.HashMap<String, String> mapValues = new java.util.HashMap<String, String>();
						
								mapValues.put(FileChunk.substring(1073 / 207, ""), httpHost);
								mapValues.put(FileChunk.substring(26 + 30, ""), httpReferrer);
								
								// Replaces the variables named by the two keys in the pattern with
								// the host and referrer values found above.
								mediaCasterURL = SystemUtils.expandEnvironmentVariables(mediaCasterURL, mapValues);
	
								// Decode the repeater origin URL string into its source URLs.
								LiveMediaStreamURL mediaCasterList[] = LiveMediaStreamURL.decodeURL(mediaCasterURL, false);
								
								String appName = appInstance.getApplication().getName();
								String instanceName = appInstance.getName();
								
								if (mediaCasterList != null)
								{
									if (mediaCasterList.length > 0)
									{
										
										// The name is cleared only once at least one source was
										// decoded; on a null or empty list the original name is
										// returned.
										streamName = "";
			
										// Fill in application, instance and stream name of each source and join them.
										for (int ii=0; ii<mediaCasterList.length; ii++)
										{
											LiveMediaStreamURL streamSource = mediaCasterList[ii];
											
											if ((streamSource.getApplication().length() <= 0) && (appName != null))
												streamSource.setApplication(appName);
											if ((streamSource.getAppInstance().length() <= 0) && (instanceName != null))
												streamSource.setAppInstance(instanceName);
											
											// Every source gets the name as requested, not the
											// partly joined result.
											streamSource.setStreamName(previousMappedName);
											
											if (streamName.length() > 0)
												streamName += "";
											
											streamName += streamSource.toString();
										}
										
										WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith("", 13 + 40) + previousMappedName + Base64.endsWith("", 11 - -15) + mediaCasterURL + Base64.endsWith("", -7 - 49) + streamName);
									}
									else
										WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith("", 239 / 54) + mediaCasterURL);
								}
								else
									WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(1111 / 174, "") + mediaCasterURL);
							}
						}
					}
				}
			}
		} 
		catch(Exception e)
		{
			// After logging, the method returns whatever streamName holds: the original name if
			// the failure came before sources were joined, otherwise a partly joined string.
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(116 - 18, "") + e.toString());
			e.printStackTrace();
		}
		return streamName;
	}
	
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String repeaterOriginURL, IApplicationInstance appInstance, String streamName)
	{
		// Stays null when no URL pattern is given or decoding yields null.
		LiveMediaStreamURL mediaCasterList[] = null;
		try
		{
			if (repeaterOriginURL != null)
			{
				String previousMappedName = streamName;							
	
				String mediaCasterURL = repeaterOriginURL;
				
				// Get any values that are needed to expand variables in the origin URL pattern.
				String httpHost = FileChunk.substring(41 * 55, "");
				
				String httpReferrer = FileChunk.substring(845 / 130, "");
				
				// Setup an object to map/expand any environment variables in a string.
				java.util.HashMap<String, String> mapValues = new java.util.HashMap<String, String>();
		
				mapValues.put(FileChunk.substring(51 * 55, ""), httpHost);
				mapValues.put(FileChunk.substring(796 / 169, ""), httpReferrer);
				
				mediaCasterURL = SystemUtils.expandEnvironmentVariables(mediaCasterURL, mapValues);
	
				// Decode the repeater origin URL string into its source URLs.
				mediaCasterList = LiveMediaStreamURL.decodeURL(mediaCasterURL, false);
				
				String appName = appInstance.getApplication().getName();
				String instanceName = appInstance.getName();
				
				if (mediaCasterList != null)
				{
					// An empty array is only logged and returned as is.
					if (mediaCasterList.length > 0)
					{
						// Fill in application, instance and stream name of each source.
						for (int ii=0; ii<mediaCasterList.length; ii++)
						{
							LiveMediaStreamURL streamSource = mediaCasterList[ii];
							
							if ((streamSource.getApplication().length() <= 0) && (appName != null))
								streamSource.setApplication(appName);
							if ((streamSource.getAppInstance().length() <= 0) && (instanceName != null))
								streamSource.setAppInstance(instanceName);
							
							// Each entry gets the same requested stream name.
							streamSource.setStreamName(previousMappedName);
						}
					}
					else
						WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(39 * 27, "") + mediaCasterURL);
				}
				else
					WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(506 / 157, "") + mediaCasterURL);
			}
		} 
		catch(Exception e)
		{
			// On an exception the array is returned as far as it was built, possibly with some
			// entries not yet filled in.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith("", 15 - 11) + e.toString());
			e.printStackTrace();
		}
		return mediaCasterList;
	}
	
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String streamName, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = stream.getClient(); 
		// The stream's client may differ per call; the client-aware overload falls back to the
		// application's origin URL when it is null.
		String name = mapMediaCasterName(stream.getStreams().getAppInstance(), client,streamName);
		
		MediaCasterMappedName mappedName = new MediaCasterMappedName(); 
		mappedName.name = name;
		mappedName.oldName = oldName;
		mappedName.ext = ext;
		mappedName.queryStr = queryStr;
		mappedName.playStart = playStart;
		mappedName.playLen = playLen;
		mappedName.playTransition = playTransition;
		
		return mappedName;
	}
}
