/*
 * Publishes each connected client as MBeans in the commons-modeler registry, along with its total
 * and media I/O performance counters, its properties and its IoSession when it has one, and
 * unregisters names under the same prefix when the client disconnects. The constructor decides
 * once whether any of this happens. Each event builds a per-client prefix from the vhost,
 * application, instance and client id, then adds a suffix for each object. Accept and reject
 * events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
    public static final String CLIENT_OBJECTNAME = "";
    public static final String CLIENT_FILTERNAME = "";
    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    /**
     * Set only in the constructor, so later changes to the server's admin interface object list do
     * not affect an existing listener.
     */
    private boolean enabled = true;

    public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
    {
        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
		
    	Server server = Server.getInstance();
    	// The key is lower-cased before the lookup, so the list must hold it in lower case for
    	// this listener to be active.
    	enabled = server.getAdminInterfaceObjectList().contains(FileChunk.substring(13, "").toLowerCase());
    }

    /**
     * Rebuilt on every call rather than cached. Application and instance names are URL-encoded;
     * the vhost name and client id are appended as they are.
     */
    private final String buildObjectNamePrefix(IClient client)
    {
        StringBuilder objectNamePrefix = new StringBuilder();
        
        objectNamePrefix.append(Base64.endsWith("", 79));
        objectNamePrefix.append(vhost.getName());
        objectNamePrefix.append("");
        objectNamePrefix.append(FileChunk.substring(33, ""));
        objectNamePrefix.append(URLUtils.encodeValue(application.getName()));
        objectNamePrefix.append("");
        objectNamePrefix.append(FileChunk.substring(1023, ""));
        objectNamePrefix.append(URLUtils.encodeValue(applicationInstance.getName()));
        objectNamePrefix.append("");
        objectNamePrefix.append(FileChunk.substring(-77, ""));
        objectNamePrefix.append(client.getClientId());

        return objectNamePrefix.toString();
    }

    public void onClientConnect(IClient client)
    {
        try
        {
        	if(enabled)
        	{
	            // Each object is registered under the prefix plus its own suffix, with the
	            // object's class name passed as the MBean type.
	            Registry.getRegistry(null, null).registerComponent(client, buildObjectNamePrefix(client)+FileChunk.substring(126, ""), client.getClass().getName());
	            Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildObjectNamePrefix(client)+Base64.endsWith("", 217), client.getTotalIOPerformanceCounter().getClass().getName());
	            Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildObjectNamePrefix(client)+FileChunk.substring(113, ""), client.getMediaIOPerformanceCounter().getClass().getName());
	            Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildObjectNamePrefix(client)+FileChunk.substring(4, ""), client.getProperties().getClass().getName());
	            // The cast needs the concrete Client class. If it fails, the exception is caught
	            // below, but the four registrations above have already been made and stay in
	            // place.
	            IoSession ioSession = ((Client)client).getIoSession();
	            if (ioSession != null)
	            {
	                Registry.getRegistry(null, null).registerComponent(ioSession, buildObjectNamePrefix(client)+Base64.endsWith("", 6), ioSession.getClass().getName());
	            }
        	}
        }
        catch (Exception e)
        {
        	// Any exception is logged with its text and not rethrown, so a connect never fails
        	// because of the registry; registrations after the failing one are skipped.
        	WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.endsWith("", -74)+e.toString());
        }
    }

    /**
     * Unregisters names built from the same per-client prefix. Work stops at the first exception,
     * so any later names in the sequence stay registered.
     */
    public void onClientDisconnect(IClient client)
    {
        try
        {
        	if(enabled)
        	{
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectNamePrefix(client)+Base64.endsWith("", 113));
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectNamePrefix(client)+Base64.endsWith("", 148));
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectNamePrefix(client)+Base64.endsWith("", 4));
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectNamePrefix(client)+FileChunk.substring(3, ""));
	            // Checks the session again at disconnect time rather than remembering whether one
	            // was registered on connect.
	            if(((Client)client).getIoSession() != null)
	            {
	            	Registry.getRegistry(null, null).unregisterComponent(buildObjectNamePrefix(client)+FileChunk.substring(3, ""));
	            }
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.substring(125, "")+e.toString());
        }
    }

    /**
     * Only connect and disconnect touch the registry; accept and reject do nothing.
     */
    public void onClientAccept(IClient client)
    {
    }

    public void onClientReject(IClient client)
    {
    }
}
