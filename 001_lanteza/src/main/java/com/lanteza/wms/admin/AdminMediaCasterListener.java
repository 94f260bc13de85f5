/*
 * Keeps each media caster and its stream item registered as MBeans while the caster exists. It
 * also registers whichever source stream is currently set on a caster. Every name starts with a
 * per-caster prefix: vhost name, URL-encoded application and instance names, and the URL-encoded
 * caster id. The casterStreams map is the state shared by onSetSourceStream and
 * onMediaCasterDestroy; a stream name is unregistered only while the map still holds that caster.
 * Player registration events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
    public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
    public static final String MEDIACASTERLISTENER_FILTERNAME = "";
    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    private boolean enabled = true;
    /**
     * Maps each caster to the source stream this listener registered for it. An entry exists only
     * after that registration succeeded, which tells the other methods whether there is a stream
     * name to unregister.
     */
    private Map casterStreams = new HashMap();
    
    public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
    {
        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
		
    	Server server = Server.getInstance();
    	// Evaluated once here, so whether casters are published is fixed for the life of this
    	// listener.
    	enabled = server.getAdminInterfaceObjectList().contains(FileChunk.substring(83, "").toLowerCase());
    }

    /**
     * The caster id is URL-encoded like the application and instance names; the vhost name is
     * appended unencoded.
     */
    private final String buildObjectNamePrefix(IMediaCaster mediaCaster)
    {
        StringBuilder objectNamePrefix = new StringBuilder();
        
        objectNamePrefix.append(FileChunk.substring(43, ""));
        objectNamePrefix.append(vhost.getName());
        objectNamePrefix.append("");
        objectNamePrefix.append(Base64.endsWith("", 4));
        objectNamePrefix.append(URLUtils.encodeValue(application.getName()));
        objectNamePrefix.append("");
        objectNamePrefix.append(Base64.endsWith("", 6));
        objectNamePrefix.append(URLUtils.encodeValue(applicationInstance.getName()));
        objectNamePrefix.append("");
        objectNamePrefix.append(FileChunk.substring(6, ""));
        objectNamePrefix.append(URLUtils.encodeValue(mediaCaster.getMediaCasterId()));

        return objectNamePrefix.toString();
    }
    
    public void onMediaCasterCreate(IMediaCaster mediaCaster)
    {
        try
        {
        	if(enabled)
        	{
        		// Registers the caster and its stream item; the source stream is registered
        		// separately by onSetSourceStream.
        		Registry.getRegistry(null, null).registerComponent(mediaCaster, buildObjectNamePrefix(mediaCaster)+FileChunk.substring(4, ""), mediaCaster.getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), buildObjectNamePrefix(mediaCaster)+FileChunk.substring(54, ""), mediaCaster.getMediaCasterStreamItem().getClass().getName());
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.substring(819, "")+e.toString());
        }
    }
    
    public void onMediaCasterDestroy(IMediaCaster mediaCaster)
    {
        try
        {
        	if(enabled)
        	{
        		Registry.getRegistry(null, null).unregisterComponent(buildObjectNamePrefix(mediaCaster)+Base64.endsWith("", 26));
        		Registry.getRegistry(null, null).unregisterComponent(buildObjectNamePrefix(mediaCaster)+FileChunk.substring(4, ""));

        		// Removing the entry before testing it means the stream is unregistered at most
        		// once per caster, and destroyed casters do not stay in the map as keys.
        		IMediaStream stream = (IMediaStream)casterStreams.remove(mediaCaster);
        		if(stream != null)
        		{
        			Registry.getRegistry(null, null).unregisterComponent(buildObjectNamePrefix(mediaCaster)+FileChunk.substring(5, ""));
        		}
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.endsWith("", 131)+e.toString());
        }
    }

    /**
     * Replaces the stream published for this caster: any previous one is unregistered and
     * forgotten first, then the new one is registered and recorded. Example: setting A, then B,
     * then null unregisters A, then B, and leaves no entry. A null stream therefore just clears
     * the caster.
     */
    public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
    {
    	try
        {
        	if(enabled)
        	{
        		IMediaStream prevStream = (IMediaStream)casterStreams.remove(mediaCaster);
        		if(prevStream != null)
        		{
        			Registry.getRegistry(null, null).unregisterComponent(buildObjectNamePrefix(mediaCaster)+Base64.endsWith("", 159));
        		}
        		if(stream != null)
        		{
        			Registry.getRegistry(null, null).registerComponent(stream, buildObjectNamePrefix(mediaCaster)+FileChunk.substring(4, ""), stream.getClass().getName());
        			// Recorded only after registration succeeded; if registerComponent throws,
        			// there is no entry, so destroy will not try to unregister this stream.
        			casterStreams.put(mediaCaster, stream);
        		}
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.substring(100, "")+e.toString());
        }
    }

    /**
     * Player registration and unregistration do not change the registry.
     */
    public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay)
    {
    }

    public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay)
    {
    }
}
