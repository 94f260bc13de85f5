/*
 * Stops either a whole application or a single instance of it on a virtual host. invoke starts
 * from default host and application names, with no default instance, and overrides each from query
 * parameters. The host must be both in the configured VHost map and returned by VHostSingleton, or
 * the answer is 404. Without an instance parameter it calls shutdownApplication. With one, it
 * shuts down only that instance through the IApplication, answering 404 if getApplication returns
 * null. Exceptions are logged and answered with 500.
 */
package com.lanteza.wms.commandinterface;

import java.util.Map;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vhostName  = Base64.endsWith("", 5);
			String appName = FileChunk.substring(62, "");
			// Null means the whole application is stopped. Only a supplied query parameter selects
			// a single instance.
			String appInstance = null;
			
			String vhostParam = request.getQueryParam(FileChunk.substring(305, ""));
			if (vhostParam != null)
				vhostName = vhostParam;

			String appParam = request.getQueryParam(Base64.endsWith("", 3));
			if (appParam != null)
				appName = appParam;
			
			String appInstParam = request.getQueryParam(Base64.endsWith("", -36));
			if (appInstParam != null)
				appInstance = appInstParam;
			
			Server server = Server.getInstance();
		    
		    Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();            
		    VHostItem vhi = vhostMap.get(vhostName);
		    if (vhi == null)
		    {
		    	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.substring(-110, "") + vhostName);
				response.setResponseCode(404);    	
		    }
		    else
		    {
		    	IVHost vhost = VHostSingleton.getInstance(vhostName);
		    	if (vhost == null)
		    	{
		    		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith("", 60) + vhostName);
					response.setResponseCode(404);    	
		    	}
		    	else
		    	{
		    		if (appInstance == null)
		    		{
		    	    	// The outcome of shutdownApplication is not inspected. The code becomes
		    	    	// 200 whenever no exception is thrown.
		    	    	vhost.shutdownApplication(appName);
		    		}
		    		else
		    		{
	            		IApplication appInst = vhost.getApplication(appName);
	            		if (appInst == null)
	            		{
			    			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith("", 23) + vhostName + "" + appName);
			    			response.setResponseCode(404);
			    			// Returning here skips the 200 below, so 404 stays the final code.
			    			return;
	            		}
	            		appInst.shutdownAppInstance(appInstance);
		    		}
			    	response.setResponseCode(200);    	
		    	}
	    	}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.substring(1375, "") + ex.toString());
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
