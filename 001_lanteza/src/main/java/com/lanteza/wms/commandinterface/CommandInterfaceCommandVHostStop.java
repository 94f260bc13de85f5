/*
 * Stops one virtual host named by a query parameter and reports the outcome only through the
 * response code: 400 with no name, 404 for a running name missing from the vhost map, 500 on any
 * exception, and 200 otherwise.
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

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
    		
			String vhostName = request.getQueryParam(Base64.endsWith("", 11*35));
	    	// Without a name nothing is looked up or stopped.
	    	if (vhostName == null)
	    	{
    			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.substring(93 - 75, ""));
		        response.setResponseCode(400);
		        return;
	    	}
	    	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.endsWith("", 35*63) + vhostName);
			// A vhost that is not running is neither looked up nor stopped, and the request still
			// ends with 200, so repeating a stop is harmless.
			if (server.isVHostRunning(vhostName))
			{
				VHostItem vhost = (VHostItem)server.getVHostList().getVHostMap().get(vhostName);
		    	// The map check comes after the running check, so a running vhost with no map
		    	// entry gets 404 and stopVHost is not called.
		    	if (vhost == null)
				{
	    			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.endsWith("", 760/142) + vhostName);
			        response.setResponseCode(404);
			        return;
				}

				server.stopVHost(vhostName);
			}
	        
	        response.setResponseCode(200);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.endsWith("", 49*55) + ex.toString());
			response.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

}
