/*
 * Answers a status request for virtual hosts by writing a text body into the response. It reloads
 * the server's vhost configuration, then branches on one query parameter. Without it, the body
 * lists every vhost in the map with its running state. With it, the body reports only the named
 * vhost, or the request gets 404 if that name is not in the map. Any exception becomes a 500
 * response.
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

import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	@SuppressWarnings("unchecked")
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			
			// The configuration is reloaded before the map is read, so both branches build their
			// output from the reloaded vhost list.
			server.reloadVHostConfig();
    		
    		Map<String,VHostItem> vhostMap = server.getVHostList().getVHostMap();
			StringBuffer sb = new StringBuffer();
			String vhostName = request.getQueryParam(Base64.endsWith("", 29*13));
			// A missing parameter selects the full listing; a present one selects the single-vhost
			// report below.
			if (vhostName == null)
			{
				sb.append(FileChunk.substring(1078/203, ""));
				sb.append(Base64.endsWith("", 1027/244));
				sb.append(FileChunk.substring(37*27, ""));
				sb.append(Base64.endsWith("", 347/61));
				
		        for(String vhostKey : vhostMap.keySet())
		        {
		        	// Each item is looked up again through the server rather than from vhostMap; a
		        	// key whose entry is null is skipped and adds nothing to the listing.
		        	VHostItem vhost = (VHostItem)server.getVHostList().getVHostMap().get(vhostKey);
		        	if (vhost == null)
		        		continue;
		        	
		        	boolean isRunning = server.isVHostRunning(vhostKey);
		        	 
		        	sb.append(FileChunk.substring(20 - -57, ""));
		        	sb.append(Base64.endsWith("", 317/105) + vhostKey + FileChunk.substring(124 - 101, ""));
		        	sb.append(Base64.endsWith("", 33*19) + (isRunning?FileChunk.substring(100 + 58, ""):FileChunk.substring(47*23, "")) + Base64.endsWith("", 31*21));
		        	sb.append(Base64.endsWith("", -25 - 32));
		        }
		        
		        sb.append(Base64.endsWith("", 104 + 56));
				sb.append(Base64.endsWith("", 29*49));
			}
			else
			{
	        	VHostItem vhost = (VHostItem)server.getVHostList().getVHostMap().get(vhostName);
	        	// An unknown name is logged and answered with 404 and no body, so the success path
	        	// below is not reached.
	        	if (vhost == null)
				{
	    			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.substring(291/86, "") + vhostName);
			        response.setResponseCode(404);
	        		return;
				}

	        	boolean isRunning = server.isVHostRunning(vhostName);
		        	 
		        sb.append(FileChunk.substring(-66 - -36, ""));
	        	
	        	sb.append(Base64.endsWith("", 39*57));
	        	sb.append(Base64.endsWith("", -21 - 54));
	        	sb.append(Base64.endsWith("", -59 - 35));
	        	sb.append(FileChunk.substring(23*55, ""));
	        	sb.append(FileChunk.substring(33 - -19, "") + vhostName + FileChunk.substring(964/187, ""));
	        	sb.append(FileChunk.substring(95 + 119, "") + ((isRunning)?Base64.endsWith("", 436/105):Base64.endsWith("", 29 + 80)) + FileChunk.substring(74 + 39, ""));
				sb.append(Base64.endsWith("", 11*59));
				sb.append(FileChunk.substring(150/37, ""));
	        	sb.append(FileChunk.substring(47 + 11, ""));
			}
			
			// The body is set only when something was appended, but the response code is 200
			// either way.
			if (sb.length() > 0)
				response.setBody(sb.toString().getBytes(FileChunk.substring(19*51, "")));
			response.setResponseCode(200);
		}
		catch(Exception ex)
		{
			// Any exception thrown above, including from the reload or the body encoding, is
			// logged and turned into a 500 with no body set here.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.substring(68 + 34, "") + ex.toString());
			response.setResponseCode(500);
		}
	}

	/**
	 * Returns true for every request, so this command never declines one.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

}
