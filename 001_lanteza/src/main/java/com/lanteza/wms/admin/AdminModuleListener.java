/*
 * Registers each loaded module as an MBean, plus the module's instance object when it has one, and
 * unregisters names under the same prefix when the module is unloaded. The prefix is vhost name,
 * URL-encoded application and instance names, then the module name. Whether the listener does
 * anything is fixed at construction from the server's admin interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
    public static final String MODULE_OBJECTNAME = "";
    public static final String MODULE_FILTERNAME = "";
    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    private boolean enabled = true;

    public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
    {
        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
		
    	Server server = Server.getInstance();
    	// Read once; later changes to the list do not enable or disable an existing listener.
    	enabled = server.getAdminInterfaceObjectList().contains(Base64.endsWith("", -53).toLowerCase());
    }

    /**
     * The module name is appended without URL-encoding, unlike the application and instance names.
     */
    private final String buildObjectNamePrefix(ModuleItem module)
    {
        StringBuilder objectNamePrefix = new StringBuilder();
        
        objectNamePrefix.append(FileChunk.substring(305, ""));
        objectNamePrefix.append(vhost.getName());
        objectNamePrefix.append("");
        objectNamePrefix.append(FileChunk.substring(4, ""));
        objectNamePrefix.append(URLUtils.encodeValue(application.getName()));
        objectNamePrefix.append("");
        objectNamePrefix.append(FileChunk.substring(-95, ""));
        objectNamePrefix.append(URLUtils.encodeValue(applicationInstance.getName()));
        objectNamePrefix.append("");
        objectNamePrefix.append(Base64.endsWith("", 112));
        objectNamePrefix.append(module.getName());

        return objectNamePrefix.toString();
    }

    public void onModuleLoad(ModuleItem module)
    {
        try
        {
        	if(enabled)
        	{
	            // The module item is registered first. Its instance is registered only when
	            // getInstance returns an object, and then under the instance's own class name as
	            // the MBean type.
	            Registry.getRegistry(null, null).registerComponent(module, buildObjectNamePrefix(module)+FileChunk.substring(3, ""), module.getClass().getName());
	            Object instance = module.getInstance();
	            if(instance != null)
	            	Registry.getRegistry(null, null).registerComponent(instance, buildObjectNamePrefix(module)+FileChunk.substring(36, ""), instance.getClass().getName());
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminModuleListener.class).error(FileChunk.substring(89, "")+e.toString());
        }
    }

    public void onModuleUnload(ModuleItem module)
    {
        try
        {
        	if(enabled)
        	{
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectNamePrefix(module)+Base64.endsWith("", 65));
	            // getInstance is asked again at unload time, so whether the instance name is
	            // unregistered depends on the module's state then, not on what onModuleLoad
	            // registered.
	            if(module.getInstance() != null)
	            	Registry.getRegistry(null, null).unregisterComponent(buildObjectNamePrefix(module)+Base64.endsWith("", 5));
        	}
        }
        catch (Exception e)
        {
        	// Failures are logged and not rethrown, so unloading continues even if the registry
        	// call throws.
        	WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.endsWith("", -5)+e.toString());
        }
    }
}
