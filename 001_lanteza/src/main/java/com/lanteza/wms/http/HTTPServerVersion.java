/*
 * Returns the server version and build number as a small page after provider authentication. The
 * same version string is placed twice in the output, and a write failure is only logged.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;

/**
 * HTTPServerVersion provides the server software version number and build information.
 * 
 */
public class HTTPServerVersion extends HTTProvider2Base
{
	/**
	 * HTTPServerVersion public constructor.  
	 */
	public HTTPServerVersion()
	{
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// The version is built from the product name, version, a fixed separator and the build
		// number, in the same way as in HTTPRequestDebugger.
		String version = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.endsWith("", 25 - 36) + ReleaseInfo.getBuildNumber();
		String outPut = FileChunk.substring(-26 - -28, "") + version + FileChunk.substring(831 / 219, "") + version + Base64.endsWith("", -47 - 56);
		try
		{
			OutputStream out = resp.getOutputStream();
			out.write(outPut.getBytes());
		}
		catch (Exception e)
		{
			// Write errors are logged and not rethrown, so the caller cannot see that the client
			// got a partial page.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.endsWith("", 381 / 59) + e.toString());
		}
	}
}
