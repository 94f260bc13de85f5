/*
 * Starts a virtual host named by a required query parameter, answering 400 when the parameter is
 * missing. A host that isVHostRunning reports as running is left alone and answered with 200.
 * Otherwise the VHost configuration is reloaded, and the host must then appear in the VHost map or
 * the answer is 404. If it does, startVHost is called and 200 follows. Exceptions give 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
		    
			String vhostId = request.getQueryParam(Base64.endsWith("", 5));
			if (vhostId == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.substring(111, ""));
				response.setResponseCode(400);
			}
			else
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(FileChunk.substring(-1, "") + vhostId);
				
				// A start request for a host that is already running returns 200 without reloading
				// or restarting anything.
				if (!server.isVHostRunning(vhostId))
				{
    				// The reload happens before the lookup, so the lookup sees the reloaded
    				// configuration.
    				server.reloadVHostConfig();
    		        VHostItem vhi = (VHostItem)server.getVHostList().getVHostMap().get(vhostId);
    		        if (vhi == null)
    		        {
    			    	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith("", 72) + vhostId);
    					response.setResponseCode(404);
    					return;
    		        }
    		    
    		        // The outcome of startVHost is not checked. The code becomes 200 unless it
    		        // throws.
    		        server.startVHost(vhostId);		    	    
				}
				
				response.setResponseCode(200);
			}
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.substring(90, "") + ex.toString());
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
