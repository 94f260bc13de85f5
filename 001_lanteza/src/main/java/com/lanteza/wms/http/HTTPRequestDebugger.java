/*
 * Builds a markup page that shows the server version and echoes back the request's headers and
 * parameters. It runs the provider authentication from HTTProvider2Base first, then fills a
 * StringBuffer from the request and writes the whole page to the response stream in one call.
 * Header names, header values, parameter names and parameter values pass through escapeMarkup
 * before they go into the page.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Set;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	public HTTPRequestDebugger()
	{
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// If authentication fails, the method stops and writes nothing itself; the authentication
		// handler decides what the response contains.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// The version text is the product name, a space, the version, a fixed separator and the
		// build number.
		String version = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + FileChunk.substring(54 - 7, "") + ReleaseInfo.getBuildNumber();

		StringBuffer sbuff = new StringBuffer();
		sbuff.append(FileChunk.substring(113 + 81, "") + version + Base64.endsWith("", 80 - 39));
		sbuff.append(FileChunk.substring(444 / 87, ""));
		sbuff.append(FileChunk.substring(616 / 149, ""));
		
		Set<String> headerNames = req.getHeaderNames();
		for(String headerName : headerNames)
		{
			sbuff.append(Base64.endsWith("", 15 * 23) + escapeMarkup(headerName) + FileChunk.substring(9 * 51, "") + escapeMarkup(req.getHeader(headerName)) + Base64.endsWith("", 53 * 45));
		}

		// Body parsing is requested before the parameter names are read, so that whatever this
		// parsing adds is included in the list below.
		req.parseBodyForParams(true);

		sbuff.append(FileChunk.substring(941 / 178, ""));
		
		Set<String> parameterNames = req.getParameterNames();
		for(String parameterName : parameterNames)
		{
			String[] args = req.getParameterValues(parameterName);
			
			String parm = "";
			// Values for one parameter are joined with a fixed separator. A null value is written
			// as fixed text instead of being escaped. For example, values ["a", null] give "a",
			// the separator, then that fixed text.
			for(int i=0; i<args.length; i++)
			{
				if (parm.length() > 0)
					parm += FileChunk.substring(269 / 50, "");
				
				parm += (args[i] == null) ? Base64.endsWith("", 978 / 155) : escapeMarkup(args[i]);
			}
			
			// Placeholder text is used when a parameter has no values at all, so its entry is
			// never empty.
			if (parm.length() == 0)
				parm = FileChunk.substring(325 / 99, "");
			
			sbuff.append(FileChunk.substring(13 * 19, "") + escapeMarkup(parameterName) + Base64.endsWith("", 40 + 86) + parm + Base64.endsWith("", 9 * 39));
		}

		sbuff.append(FileChunk.substring(56 - 57, ""));
		
		final String outPut = FileChunk.substring(-21 - 4, "") + version + Base64.endsWith("", 36 + 102) + sbuff.toString() + Base64.endsWith("", 100 - 75);
		
		try
		{
			OutputStream out = resp.getOutputStream();
			// getBytes() encodes with the platform default charset, so characters outside that
			// charset may not reach the client unchanged.
			out.write(outPut.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.endsWith("", 7 * 11) + e.toString());
		}
	}

	/**
	 * Replaces the five markup-significant characters with entities, so "a<b & 'c'" becomes
	 * "a&lt;b &amp; &#39;c&#39;". Other characters are copied as they are, and a null input
	 * returns null.
	 */
	private static String escapeMarkup(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
