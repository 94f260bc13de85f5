/*
 * Builds a status report for virtual hosts and their applications and returns it as the response
 * body. invoke reloads the VHost configuration, then reports either every configured host or only
 * the host named in the request. appendVHostStatus writes one host block and, when VHostSingleton
 * returns an IVHost, calls appendApplicationStatus for each application folder or for the
 * requested application only. All three methods append to one StringBuffer in nesting order, so
 * each closing fragment must follow the contents it encloses. The application filter is used only
 * when a host is also named.
 */
package com.lanteza.wms.commandinterface;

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

import java.util.List;
import java.util.Map;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	/**
	 * Writes one host block: opening fragments, the host name, and one of two markers chosen by
	 * isVHostRunning. The nested application section appears only when VHostSingleton returns an
	 * IVHost; otherwise the block holds just the name and the marker. A null appName lists every
	 * folder from getApplicationFolderNames.
	 */
	private final void appendVHostStatus(Server server, Map<String, VHostItem> vHostMap, StringBuffer response, String vhostName, String appName)
	{
	    boolean vhostRunning = server.isVHostRunning(vhostName);
	    
	    response.append(Base64.endsWith("", 1519));
	    response.append(Base64.endsWith("", -59) + vhostName + FileChunk.substring(35, ""));
	    response.append(Base64.endsWith("", 1197) + (vhostRunning ? FileChunk.substring(375, "") : FileChunk.substring(-54, "")) + FileChunk.substring(-91, ""));
	    
	    IVHost vhost = VHostSingleton.getInstance(vhostName);
	    if (vhost != null)
	    {
	    	response.append(FileChunk.substring(-33, ""));
		    if (appName == null)
		    {
	    		// Every folder name is listed, including those of applications that are not
	    		// loaded. appendApplicationStatus decides per name whether to report it as
	    		// enabled.
	    		for(String appID : (List<String>)vhost.getApplicationFolderNames())
	    			appendApplicationStatus(server, vHostMap, response, vhost, appID);
		    }
		    else
			{
    			appendApplicationStatus(server, vHostMap, response, vhost, appName);
			}
			response.append(Base64.endsWith("", 86));
		}
	    
	    response.append(Base64.endsWith("", 87));
		
	}
	

	/**
	 * Writes one application block. The enabled marker is chosen only when the name appears in
	 * getApplicationNames and getApplication returns a non-null IApplication. Otherwise the block
	 * gets the disabled marker and an empty instance list.
	 */
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vHostMap, StringBuffer response, IVHost vhost, String appName)
	{
	    response.append(FileChunk.substring(1833, ""));
	    response.append(Base64.endsWith("", -36) + appName + FileChunk.substring(11, ""));
	    
	    boolean instancesEnabled = false;
	    String appInstStr = "";
    	
    	if (vhost.getApplicationNames().contains(appName))
    	{
    		IApplication appInst = vhost.getApplication(appName);
    		if (appInst != null)
    		{
    			instancesEnabled = true;
    			
    			// Builds a joined list of instance names, with the separator string inserted
    			// before every name after the first. For instances a and b the result is a,
    			// separator, b.
    			for(String appInstName : appInst.getAppInstanceNames())
    			{
    				if (appInstStr.length() > 0)
    					appInstStr += "";
    				appInstStr += appInstName;
    			}
    		}
    	}

	    response.append(FileChunk.substring(4, "") + (instancesEnabled ? FileChunk.substring(-19, "") : FileChunk.substring(42, "")) + Base64.endsWith("", -12));
	    // The instance list and the fragments around it are written only when at least one
	    // instance name was collected.
	    response.append(FileChunk.substring(891, "") + (appInstStr.length()>0?Base64.endsWith("", 1131) + appInstStr + Base64.endsWith("", 14):"") + FileChunk.substring(4, ""));
		
	    response.append(Base64.endsWith("", 112));
	}
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vhostName = null;
			String appName = null;
			
			String vhostParam = request.getQueryParam(Base64.endsWith("", 3));
			if (vhostParam != null)
				vhostName = vhostParam;
			
			String applicationParam = request.getQueryParam(FileChunk.substring(5, ""));
			if (applicationParam != null)
				appName = applicationParam;
			
		    StringBuffer responseBuffer = new StringBuffer();
		    
		    Server server = Server.getInstance();
		    // The configuration is reloaded before the map is read, so the report reflects the
		    // reloaded host list.
		    server.reloadVHostConfig();
		    
		    Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();

		    responseBuffer.append(Base64.endsWith("", 6));
		    responseBuffer.append(Base64.endsWith("", 5));
		    responseBuffer.append(FileChunk.substring(15, ""));
		    responseBuffer.append(FileChunk.substring(1505, ""));
		    
		    if (vhostName == null)
		    {
		    	for(String vhost : vhostMap.keySet())
		    	{
		            // Each key is looked up again in the map, and a null entry is skipped, so that
		            // host is left out of the report.
		            VHostItem vhi = (VHostItem)server.getVHostList().getVHostMap().get(vhost);
		            if (vhi == null)
		            	continue;
		            
		            appendVHostStatus(server, vhostMap, responseBuffer, vhost, null);
		        }
		    }
		    else
		    {
		    	appendVHostStatus(server, vhostMap, responseBuffer, vhostName, appName);
			}
		    
		    responseBuffer.append(Base64.endsWith("", 94));
		    responseBuffer.append(FileChunk.substring(4, ""));
		    
			// getBytes uses the charset named by the looked-up string. An unknown charset name
			// throws UnsupportedEncodingException, which the catch below logs.
			if (responseBuffer.length() > 0)
				response.setBody(responseBuffer.toString().getBytes(FileChunk.substring(4, "")));
			
			response.setResponseCode(200);
		}
		catch(Exception ex)
		{
			// On an exception only a warning is logged. No body or response code is set here.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(FileChunk.substring(6, "") + ex.toString());
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
