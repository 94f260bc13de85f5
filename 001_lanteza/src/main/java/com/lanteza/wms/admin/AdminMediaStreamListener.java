/*
 * Registers each created media stream as MBeans, together with its media I/O performance object,
 * its properties and its player when present. On destroy, it unregisters names built from the same
 * prefix. The prefix combines vhost, URL-encoded application and instance names, and a source
 * string. That string is the stream's source, preceded by the owning client's id when there is a
 * client. Nothing happens unless the constructor found this object kind in the server's admin
 * interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
    public static final String MEDIASTREAM_OBJECTNAME = "";
    public static final String MEDIASTREAM_FILTERNAME = "";
    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    private boolean enabled = true;

    public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
    {
        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
		
    	Server server = Server.getInstance();
    	enabled = server.getAdminInterfaceObjectList().contains(Base64.endsWith("", 31).toLowerCase());
    }

    private final String buildObjectNamePrefix(IMediaStream stream)
    {
        StringBuilder objectNamePrefix = new StringBuilder();
        
        // Concatenation turns the source value into a String. When the stream has a client, its id
        // goes in front, so the prefix also depends on the owning client.
        String srcStr = stream.getSrc()+"";
        IClient client = stream.getClient();
        if(client != null)
        	srcStr = client.getClientId()+""+srcStr;
        
        objectNamePrefix.append(Base64.endsWith("", 477));
        objectNamePrefix.append(vhost.getName());
        objectNamePrefix.append("");
        objectNamePrefix.append(Base64.endsWith("", 193));
        objectNamePrefix.append(URLUtils.encodeValue(application.getName()));
        objectNamePrefix.append("");
        objectNamePrefix.append(FileChunk.substring(119, ""));
        objectNamePrefix.append(URLUtils.encodeValue(applicationInstance.getName()));
        objectNamePrefix.append("");
        objectNamePrefix.append(Base64.endsWith("", 3));
        // The source string is appended without URL-encoding, like the vhost name.
        objectNamePrefix.append(srcStr);

        return objectNamePrefix.toString();
    }

    public void onMediaStreamCreate(IMediaStream stream)
    {
        try
        {
        	if(enabled)
        	{
        		// Computed once and reused for every name in this event, rather than rebuilt per
        		// registration.
        		String prefix = buildObjectNamePrefix(stream);
        		
        		Registry.getRegistry(null, null).registerComponent(stream, prefix+FileChunk.substring(825, ""), stream.getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), prefix+FileChunk.substring(89, ""), stream.getMediaIOPerformance().getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(stream.getProperties(), prefix+FileChunk.substring(10, ""), stream.getProperties().getClass().getName());
        		
                // A stream without a player gets no player MBean. Destroy decides by calling
                // getPlayer again at that time, not by remembering what was registered here.
                IMediaStreamPlay streamPlay = stream.getPlayer();
                if (streamPlay != null)
                {
            		Registry.getRegistry(null, null).registerComponent(streamPlay, prefix+Base64.endsWith("", 3), streamPlay.getClass().getName());
                }
        	}
        }
        catch (Exception e)
        {
            // Exceptions are logged and swallowed, so registrations after a failing one are
            // skipped but stream creation goes on.
            WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(FileChunk.substring(8, "")+e.toString());
        }
    }
        
    /**
     * The prefix is rebuilt from the stream's current source and client, so names line up with
     * those built in onMediaStreamCreate only if these have not changed since.
     */
    public void onMediaStreamDestroy(IMediaStream stream)
    {
        try
        {
        	if(enabled)
        	{
        		String prefix = buildObjectNamePrefix(stream);
        		
        		Registry.getRegistry(null, null).unregisterComponent(prefix+FileChunk.substring(3, ""));
        		Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.endsWith("", 189));
        		Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.endsWith("", 3481));
        		
                IMediaStreamPlay streamPlay = stream.getPlayer();
                if (streamPlay != null)
                {
            		Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.endsWith("", -75));
                }
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.endsWith("", 119)+e.toString());
        }
    }
}
