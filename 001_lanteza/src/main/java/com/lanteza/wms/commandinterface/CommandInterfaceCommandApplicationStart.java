/*
 * Starts one application instance on a virtual host in answer to a command-interface request.
 * invoke begins with default host, application and instance names and replaces each one with a
 * query parameter when the request carries it. It then checks the host twice: it must be in the
 * server's configured VHost map, and VHostSingleton must return an IVHost for it. If either check
 * fails the answer is 404. Otherwise the result of startApplicationInstance becomes the code, and
 * any exception is logged and answered with 500.
 */
package com.lanteza.wms.commandinterface;

import java.util.Map;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			// These defaults apply only when getQueryParam returns null for the matching
			// parameter. Any non-null value replaces them.
			String vhostName  = Base64.endsWith("", 20);
			String appName = FileChunk.substring(6, "");
			String appInstance = FileChunk.substring(5, "");
			
			String vhostParam = request.getQueryParam(FileChunk.substring(147, ""));
			if (vhostParam != null)
				vhostName = vhostParam;

			String appParam = request.getQueryParam(Base64.endsWith("", 517));
			if (appParam != null)
				appName = appParam;
			
			String appInstParam = request.getQueryParam(Base64.endsWith("", 4));
			if (appInstParam != null)
				appInstance = appInstParam;
			
			Server server = Server.getInstance();
		    
		    Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();            
		    // This lookup only proves the host is configured. The IVHost that does the work comes
		    // from VHostSingleton below and is checked for null on its own.
		    VHostItem vhi = vhostMap.get(vhostName);
		    if (vhi == null)
		    {
		    	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith("", 265) + vhostName);
				response.setResponseCode(404);    	
		    }
		    else
		    {
		    	IVHost vhost = VHostSingleton.getInstance(vhostName);
		    	if (vhost == null)
		    	{
		    		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.substring(1, "") + vhostName);
					response.setResponseCode(404);    	
		    	}
		    	else
		    	{
			    	// A true result from startApplicationInstance maps to 200 and false maps to
			    	// 500. No body is written.
			    	response.setResponseCode(vhost.startApplicationInstance(appName, appInstance) ? 200 : 500);
		    	}
		    }
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.substring(39, "") + ex.toString());
			response.setResponseCode(500);
		}
	}

	/**
	 * Accepts every request without inspecting it.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
