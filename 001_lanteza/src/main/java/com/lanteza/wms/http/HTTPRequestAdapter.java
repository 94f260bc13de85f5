/*
 * Sends an HTTP request to the HTTP providers registered on its host port. It wraps the raw
 * request and response messages, walks the providers in list order and lets the first one that
 * accepts the path handle the request. If there is no host port or provider list, or no provider
 * accepts the path, no provider writes anything to the response.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{
	public HTTPRequestAdapter()
	{
	}
 
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		HostPort hostPort = requestMessage.getHostPort();
		List<IHTTPProvider> httpProviders = null;
		if (hostPort != null)
			httpProviders = hostPort.getHttpProviders();

		// A null host port leaves httpProviders null, so both "no host port" and "no provider
		// list" end here, before the response headers are initialised by HTTPResponse.
		if (httpProviders == null)
			return;

		HTTPRequest request = new HTTPRequest(requestMessage);
		HTTPResponse response = new HTTPResponse(responseMessage);

		String path = requestMessage.getPath();
		Iterator<IHTTPProvider> iterator = httpProviders.iterator();
		while (iterator.hasNext())
		{
			try
			{
				IHTTPProvider httpProvider = iterator.next();
				
				if (httpProvider == null)
					continue;
				
				// Only IHTTPProvider2 implementations can decline a path through canHandle; a
				// plain IHTTPProvider is treated as accepting every path.
				if (httpProvider instanceof IHTTPProvider2)
				{
					if (((IHTTPProvider2)httpProvider).canHandle(path) == false)
						continue;
				}
				
				// The first provider that accepts the path handles the request, and the return
				// stops the search.
				httpProvider.onHTTPRequest(requestMessage.getVHost(), request, response);
				return;
			}
			catch (Exception e)
			{
				// A provider that throws is logged and skipped, and the loop goes on to the next
				// provider, so a later provider may still handle the same request.
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.endsWith("", 51 - -50) + e.toString());
				e.printStackTrace();
			}
		}
	}
}
