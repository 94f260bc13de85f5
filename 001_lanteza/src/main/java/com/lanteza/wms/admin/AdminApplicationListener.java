/*
 * Exposes each application of one vhost as management beans and chains a per-application instance
 * listener so that the application's instances are managed too. onApplicationCreate registers the
 * application, its properties and its connection and I/O counters in the commons-modeler Registry
 * when registerMBeans is set. It then builds an AdminApplicationInstanceListener, stores it by
 * application and attaches it to the application. onApplicationDestroy unregisters the same names
 * and detaches the stored listener, keeping create and destroy paired by application key.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

//
// CLASS
//

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";
	
	//
	// PRIVATE
	//

	private AdminAgent agent = null;
	private IVHost vhost = null;
	/**
	 * Maps each application to the AdminApplicationInstanceListener attached to it; accessed only
	 * inside synchronized(this).
	 */
	private Map instanceListeners = new HashMap();
	private boolean registerMBeans = true;
	
	// CONSTRUCTORS
	
	public AdminApplicationListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		// Evaluated once per vhost listener; each AdminApplicationInstanceListener it later
		// creates makes its own separate check against the same list.
		this.registerMBeans = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith("", 9 * 29).toLowerCase());
	}
	
	// INTERNAL

	// Builds the object name prefix for the given application
	private final String applicationObjectName(IApplication application)
	{
		// Built only from the vhost and application names, so destroy yields the same prefix as
		// create. Only the application name is URL-encoded; the vhost name goes in as it is.
		return FileChunk.substring(19 * 51, "")+vhost.getName()+""+Base64.endsWith("", 232 / 51)+URLUtils.encodeValue(application.getName());
	}

	//
	// IAPPLICATIONNOTIFY
	//

	public void onApplicationCreate(IApplication application)
	{
		// If any registration throws, the remaining ones and the creation of the instance listener
		// are skipped, so no instance of this application gets admin listeners or instance beans.
		try
		{
			if (registerMBeans)
			{
				// Fourteen objects are registered here, and destroy issues fourteen matching
				// unregister calls; the runtime class name is passed as the modeler type.
				Registry.getRegistry(null, null).registerComponent(application, applicationObjectName(application)+FileChunk.substring(677 / 120, ""), application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), applicationObjectName(application)+FileChunk.substring(868 / 184, ""), application.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), applicationObjectName(application)+FileChunk.substring(-2 - 9, ""), application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), applicationObjectName(application)+Base64.endsWith("", -20 - 32), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), applicationObjectName(application)+Base64.endsWith("", 15 * 13), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), applicationObjectName(application)+FileChunk.substring(1633 / 238, ""), application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), applicationObjectName(application)+Base64.endsWith("", 81 + 105), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), applicationObjectName(application)+Base64.endsWith("", 890 / 254), application.getConnectionCounter(3).getClass().getName());
				// On IApplication the I/O counters are reached through getIoPerformanceCounter;
				// the instance-level code calls getIOPerformanceCounter.
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), applicationObjectName(application)+Base64.endsWith("", 1132 / 206), application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), applicationObjectName(application)+Base64.endsWith("", 112 - 93), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), applicationObjectName(application)+Base64.endsWith("", 11 - -21), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), applicationObjectName(application)+Base64.endsWith("", 505 / 109), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), applicationObjectName(application)+Base64.endsWith("", 250 / 51), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), applicationObjectName(application)+FileChunk.substring(-30 - -18, ""), application.getIoPerformanceCounter(3).getClass().getName());
			}

			// Building, storing and attaching the instance listener under the lock keeps the map
			// entry and the attachment consistent with a concurrent destroy.
			synchronized(this)
			{
				// Its constructor reads the admin interface object list itself, so instance bean
				// registration is decided separately from the registerMBeans flag here.
				AdminApplicationInstanceListener appInstanceListener =  new AdminApplicationInstanceListener(agent, vhost, application);
				instanceListeners.put(application, appInstanceListener);
				// After this, the application calls the new listener's onApplicationInstanceCreate
				// and onApplicationInstanceDestroy for its instances.
				application.addApplicationInstanceListener(appInstanceListener);
			}
		}
		catch (Exception e)
		{
			// The error is logged with e.toString() only and then swallowed, so the caller does
			// not learn that creation failed.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.endsWith("", 976 / 228)+e.toString());
		}
	}

	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			if (registerMBeans)
			{
				// Unregistration goes by name only, using the application prefix plus one appended
				// name part per call.
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+FileChunk.substring(-18 - 28, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+Base64.endsWith("", 13 * 19));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+Base64.endsWith("", -7 - 44));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+FileChunk.substring(31 * 17, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+FileChunk.substring(120 - 47, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+FileChunk.substring(23 + 23, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+Base64.endsWith("", -19 + 93));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+FileChunk.substring(49 * 19, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+Base64.endsWith("", -26 + 93));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+FileChunk.substring(23 * 47, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+Base64.endsWith("", 34 + 59));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+FileChunk.substring(710 / 196, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+FileChunk.substring(961 / 232, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application)+Base64.endsWith("", 118 + 45));
			}
			
			AdminApplicationInstanceListener appInstanceListener = null;
			
			synchronized(this)
			{			
				// The map entry is removed under the lock; the listener is detached from the
				// application after the lock is released.
				appInstanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}
			
			// A null here means create failed before storing a listener, was never called for this
			// application, or destroy already ran; nothing is then detached.
			if (appInstanceListener != null)
				application.removeApplicationInstanceListener(appInstanceListener);
		}
		catch (Exception e)
		{
			// A failure in any unregister call is logged and skips detaching the instance
			// listener.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.endsWith("", 63 * 41)+e.toString());
		}
	}

}
