/*
 * Publishes management beans for one application's instances and attaches admin listeners to each
 * instance as it is created. An AdminApplicationListener builds one of these per application and
 * calls onApplicationInstanceCreate and onApplicationInstanceDestroy as instances start and stop.
 * Create registers the instance, its properties, its counters and its stream manager in the
 * commons-modeler Registry, but only when registerMBeans is set. It then attaches five admin
 * listeners and records each in a map keyed by the instance. Destroy unregisters the same names
 * and uses the maps to detach exactly the listener objects that create attached.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

//
// CLASS
//

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";
	
	//
	// PRIVATE
	//

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * These five maps are keyed by application instance and hold the listener attached to it, so
	 * destroy can detach that same object; they are read and written only inside
	 * synchronized(this).
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	/**
	 * The true default is always replaced in the constructor.
	 */
	private boolean registerMBeans = true;
	
	// CONSTRUCTORS
	
	public AdminApplicationInstanceListener(AdminAgent agent, IVHost vhost, IApplication application)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		// Checked once, when the object is built: a later change to the server's admin interface
		// object list does not affect a listener that already exists. The string is lowercased
		// before the contains test, so an entry in the list matches only if it is stored in
		// lowercase.
		this.registerMBeans = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith("", 42 - 41).toLowerCase());
	}

	// INTERNAL
	
	// Builds the object name prefix for the given application instance
	private final String instanceObjectName(IApplicationInstance appInstance)
	{
		// The prefix depends only on the vhost, application and instance names, so destroy
		// rebuilds the same prefix that create used. Only the instance name goes through
		// URLUtils.encodeValue; the vhost and application names are inserted as they are.
		return Base64.endsWith("", 3 * 57)+vhost.getName()+""+Base64.endsWith("", 215 / 33)+application.getName()+""+FileChunk.substring(105 + 14, "")+URLUtils.encodeValue(appInstance.getName());
	}
	
	//
	// IAPPLICATIONINSTANCENOTIFY
	//

	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		// One try covers registration and listener attachment. If any registerComponent call
		// throws, the remaining registrations are skipped, no listeners are attached and the error
		// is only logged.
		try
		{
			if (registerMBeans)
			{
				// Each call fetches the default registry and rebuilds the prefix; the third
				// argument, the object's runtime class name, is passed as the modeler type.
				Registry.getRegistry(null, null).registerComponent(appInstance, instanceObjectName(appInstance)+Base64.endsWith("", 92 + 16), appInstance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), instanceObjectName(appInstance)+FileChunk.substring(27 * 19, ""), appInstance.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), instanceObjectName(appInstance)+Base64.endsWith("", 6 + 83), appInstance.getConnectionCounter().getClass().getName());
				// Counter indices are registered in the order 0, 1, 2, 4, 3, each under its own
				// appended name part.
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), instanceObjectName(appInstance)+FileChunk.substring(26 - 56, ""), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), instanceObjectName(appInstance)+FileChunk.substring(467 / 89, ""), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), instanceObjectName(appInstance)+FileChunk.substring(45 * 53, ""), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), instanceObjectName(appInstance)+FileChunk.substring(925 / 137, ""), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), instanceObjectName(appInstance)+FileChunk.substring(2 + 89, ""), appInstance.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), instanceObjectName(appInstance)+FileChunk.substring(53 * 37, ""), appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), instanceObjectName(appInstance)+Base64.endsWith("", 27 + 78), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), instanceObjectName(appInstance)+Base64.endsWith("", 42 + 102), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), instanceObjectName(appInstance)+Base64.endsWith("", 1157 / 198), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), instanceObjectName(appInstance)+Base64.endsWith("", 23 - 59), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), instanceObjectName(appInstance)+Base64.endsWith("", 17 * 43), appInstance.getIOPerformanceCounter(3).getClass().getName());
				// Fifteen objects are registered in all, and destroy makes fifteen matching
				// unregisterComponent calls.
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), instanceObjectName(appInstance)+FileChunk.substring(985 / 227, ""), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}
			
			// Building, storing and attaching each listener happen under one lock, so a concurrent
			// destroy sees either all five map entries for an instance or none of them.
			synchronized(this)
			{
				AdminClientListener clListener = new AdminClientListener(agent, vhost, application, appInstance);
				// put replaces any earlier entry for the same instance, so only the newest
				// listener is tracked for later removal.
				clientListeners.put(appInstance, clListener);
				appInstance.addClientListener(clListener);
	
				AdminMediaStreamListener msListener = new AdminMediaStreamListener(agent, vhost, application, appInstance);
				mediaStreamListeners.put(appInstance, msListener);
				appInstance.addMediaStreamListener(msListener);
	
				AdminSharedObjectListener soListener = new AdminSharedObjectListener(agent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, soListener);
				// The same shared-object listener is attached once with false and once with true;
				// destroy removes it for both flag values.
				appInstance.addSharedObjectListener(soListener, false);
				appInstance.addSharedObjectListener(soListener, true);
	
				AdminModuleListener modListener = new AdminModuleListener(agent, vhost, application, appInstance);
				moduleListeners.put(appInstance, modListener);
				appInstance.addModuleListener(modListener);
	
				AdminMediaCasterListener mcListener = new AdminMediaCasterListener(agent, vhost, application, appInstance);
				mediaCasterListeners.put(appInstance, mcListener);
				appInstance.addMediaCasterListener(mcListener);
			}
		}
		catch (Exception e)
		{
			// Only e.toString() is logged, with no stack trace; the exception is not rethrown, so
			// the caller carries on as if creation had succeeded.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.substring(248 / 81, "")+e.toString());
		}
	}

	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			if (registerMBeans)
			{
				// Unregistration goes by name alone, using the prefix from instanceObjectName plus
				// one appended name part per call.
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.endsWith("", 39 + 88));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.endsWith("", 22 + 36));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.endsWith("", -46 - 13));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+FileChunk.substring(1443 / 218, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.endsWith("", 29 - 63));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.endsWith("", 9 * 37));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.endsWith("", -5 - -52));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.endsWith("", 1480 / 230));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.endsWith("", 8 - 13));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.endsWith("", 17 * 17));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.endsWith("", -43 - -58));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.endsWith("", 41 + 2));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+FileChunk.substring(121 + 61, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+FileChunk.substring(-65 - -44, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.endsWith("", 57 * 11));
			}
					
			AdminModuleListener moduleListener = null;
			AdminClientListener appClientListener = null;
			AdminSharedObjectListener soListener = null;
			AdminMediaStreamListener msListener = null;
			AdminMediaCasterListener mcListener = null;
			
			// Only the map removals happen under the lock; the listeners are detached after it is
			// released, using the local references.
			synchronized(this)
			{
				appClientListener = (AdminClientListener)clientListeners.remove(appInstance);
				msListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				soListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mcListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}
			
			// A listener can be null if create was never called for this instance, failed before
			// attaching listeners, or destroy already ran; the checks make those cases a no-op.
			if (appClientListener != null)
				appInstance.removeClientListener(appClientListener);
			if (msListener != null)
				appInstance.removeMediaStreamListener(msListener);
			if (moduleListener != null)
				appInstance.removeModuleListener(moduleListener);
			if (mcListener != null)
				appInstance.removeMediaCasterListener(mcListener);
			// Mirrors the two adds in create by removing the shared-object listener for both flag
			// values.
			if (soListener != null)
			{
				appInstance.removeSharedObjectListener(soListener, false);
				appInstance.removeSharedObjectListener(soListener, true);
			}
		}
		catch (Exception e)
		{
			// As in create, a failure is logged and swallowed; an exception during unregistration
			// skips listener removal for this instance.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.substring(233 / 38, "")+e.toString());
		}
	}
	
}
