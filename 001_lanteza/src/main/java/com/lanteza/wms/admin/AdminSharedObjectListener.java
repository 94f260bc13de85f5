/*
 * Mirrors the lifecycle of shared objects into the Apache Commons Modeler registry. When a shared
 * object is created, it is registered as a managed component under a name built from its vhost,
 * application, application instance and its own name. When it is destroyed, the same name is
 * rebuilt and unregistered. Registration happens only if the server's admin interface object list
 * held this listener's lowercase key at construction; otherwise both callbacks do nothing. Connect
 * and disconnect events are ignored.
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
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify {
    public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
    public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
    public static final String SHAREDOBJECT_FILTERNAME = "";
    private AdminAgent agent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    /**
     * Set once in the constructor and never re-read, so later changes to the server's admin
     * interface object list do not affect this listener.
     */
    private boolean registryEnabled = true;

    public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance) {
        this.agent = agent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
        this.registryEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith("", 102 - 85).toLowerCase());
    }

    /**
     * Joins the plain vhost name, the URL-encoded application and instance names, a segment chosen
     * by isPersistent(), and the raw shared object name. Create and destroy both call this, so the
     * same object must yield the same name, or the unregister call misses the registered entry.
     */
    private final String buildObjectName(ISharedObject sharedObject) {
        return Base64.endsWith("", 830 / 139) + this.vhost.getName() + "" + FileChunk.substring(-14 - 52, "") + URLUtils.encodeValue(this.application.getName()) + "" + Base64.endsWith("", 516 / 117) + URLUtils.encodeValue(this.applicationInstance.getName()) + "" + (sharedObject.isPersistent() ? FileChunk.substring(27 * 7, "") : FileChunk.substring(9 * 47, "")) + sharedObject.getName();
    }

    @Override 
    public void onSharedObjectCreate(ISharedObject sharedObject) {
        try {
            if (this.registryEnabled) {
                // The shared object itself is registered, with its runtime class name as the
                // managed type. Any exception is caught below and only logged, so creation of the
                // shared object carries on.
                Registry.getRegistry((Object) null, (Object) null).registerComponent(sharedObject, buildObjectName(sharedObject) + FileChunk.substring(3 * 21, ""), sharedObject.getClass().getName());
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.endsWith("", 76 - 18) + e.toString());
        }
    }

    @Override 
    public void onSharedObjectConnect(ISharedObject sharedObject, IClient client) {
    }

    @Override 
    public void onSharedObjectDestroy(ISharedObject sharedObject) {
        try {
            if (this.registryEnabled) {
                // Unregisters by name alone, appending a suffix alongside the one used at
                // creation; a failure is logged, not propagated.
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(buildObjectName(sharedObject) + FileChunk.substring(-64 - 23, ""));
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.substring(-22 - 58, "") + e.toString());
        }
    }

    @Override 
    public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client) {
    }
}
