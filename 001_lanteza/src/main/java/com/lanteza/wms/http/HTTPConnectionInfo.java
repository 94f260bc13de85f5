/*
 * Returns current connection counts for an authenticated request. The output starts with the
 * server's count. It then gives one count for each vhost named in one request parameter, and one
 * for each application named in another. Applications are looked up only on the vhost that
 * received the request. A POST body is parsed first, so those parameters can also come from the
 * body.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base 
{
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// Parsing the body for this method lets getParameter below see values sent in the request
		// body as well as the query.
		if (req.getMethod().equalsIgnoreCase(FileChunk.substring(81+18,"")))
		{
			req.parseBodyForParams(true);
		}
		
		StringBuffer sb = new StringBuffer();
		
		Server server = Server.getInstance();
        sb.append(Base64.endsWith("",121+12) + server.getConnectionCounter().getCurrent());
        
        String paramVhosts = req.getParameter(Base64.endsWith("",94+75));
        if (paramVhosts != null)
        {
        	// String.split treats the fragment as a regular expression.
        	String[] vhostNames = paramVhosts.split(FileChunk.substring(31*45,""));
        	for (int i=0;i<vhostNames.length;i++)
        	{
        		IVHost vhost2 = VHostSingleton.getInstance(vhostNames[i]);
        		// An unknown vhost yields 0 instead of being skipped, so the output keeps one
        		// value per requested name. If the second of two names is unknown, the second
        		// value is 0.
        		long connectionCount = 0;
        		if (vhost2 != null)
        			connectionCount = vhost2.getConnectionCounter().getCurrent();
        		
        		if (i == 0)
        			sb.append(FileChunk.substring(1184/233,""));
        		else
            		sb.append("");
        		sb.append("" + connectionCount);
        	}
        }
        
        String paramApps = req.getParameter(Base64.endsWith("",936/151));
        if (paramApps != null)
        {
        	String[] appNames = paramApps.split(FileChunk.substring(41*57,""));
        	for (int i=0;i<appNames.length;i++)
        	{
        		// The lookup uses the vhost passed to this request, not the vhosts listed in the
        		// other parameter.
        		IApplication application = vhost.getApplication(appNames[i]);
        		
        		long connectionCount = 0;
        		if (application != null)
        			connectionCount = application.getConnectionCounter().getCurrent();
        		
        		if (i == 0)
        			sb.append(FileChunk.substring(445/144,""));
        		else
            		sb.append("");
        		sb.append("" + connectionCount);
        	}
        }
        
        try
        {
    		// No header is set before writing, and a write failure is only logged.
    		resp.getOutputStream().write(sb.toString().getBytes());
        }
        catch(Exception ex)
        {
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.endsWith("",30+36) + ex.toString());
        }
	}
}
