/*
 * Keeps a static registry of vhosts by name and tells registered listeners of vhost life-cycle
 * events. getInstance may create a vhost, tell the server about it and fire a create event; init
 * configures it and fires an init event; shutdown fires a start event, shuts the vhost down, drops
 * it from the map and fires a complete event. The listener list is guarded by its own monitor, and
 * each notify method copies it before calling out.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	/**
	 * Shared by every static method here; accesses to this map take no lock.
	 */
	private static Map vhostsByName = new HashMap<Object, Object>();
	private static List vhostListeners = new ArrayList<Object>();
	private static IServer server = null;
	
	public static IVHost getInstance(String vhostName)
	{
		return getInstance(vhostName, false);
	}

	/**
	 * Without create, an unknown name yields null. On creation the vhost goes into the map before
	 * the server and listeners are told, so they can already look it up by name.
	 */
	public static IVHost getInstance(String vhostName, boolean create)
	{
		if (vhostsByName.get(vhostName) == null && create)
		{
			VHost vhost = new VHost(vhostName);
			vhostsByName.put(vhostName, vhost);
			if (server != null)
				((Server)server).onNewVHost(vhost);
			notifyVHostCreate(vhost);
		}
		return (IVHost)vhostsByName.get(vhostName);
	}

	/**
	 * Unknown names are ignored. Context logging is set up only after init(configPath), and
	 * listeners hear of the vhost last.
	 */
	public static void init(String vhostName, String configPath)
	{
		IVHost vhost = (IVHost)vhostsByName.get(vhostName);
		if (vhost != null)
		{
			vhost.init(configPath);
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.substring(47 * 61, ""), "vhost-start", 200, vhostName);
			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer serverObj)
	{
		server = serverObj;
	}

	/**
	 * Listeners get both shutdown events even for an unknown name, with a null vhost. The name
	 * leaves the map only after vhost.shutdown returns and before the complete event fires.
	 */
	public static void shutdown(String vhostName)
	{
		IVHost vhost = (IVHost)vhostsByName.get(vhostName);
		if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.endsWith("", 775 / 140), "vhost-stop", 200, vhostName);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, FileChunk.substring(3 * 47, ""), "vhost-stop", 200, vhostName);
		
		notifyVHostShutdownStart(vhost);
		if (vhost != null)
			vhost.shutdown();
		vhostsByName.remove(vhostName);
		notifyVHostShutdownComplete(vhost);
	}
	
	public static List getVHostNames()
	{
		return new ArrayList<Object>(vhostsByName.keySet());
	}
	
	/**
	 * Drops the name only: no shutdown and no listener events.
	 */
	public static void remove(String vhostName)
	{
		vhostsByName.remove(vhostName);
	}
	
	public static void addVHostListener(IVHostNotify vhostListener)
	{
		synchronized(vhostListeners)
		{
			vhostListeners.add(vhostListener);
		}
	}

	public static void removeApplicationListener(IVHostNotify vhostListener)
	{
		synchronized(vhostListeners)
		{
			vhostListeners.remove(vhostListener);
		}
	}	
	
	/**
	 * Listeners are called on a copy made under the lock, so a listener may add or remove
	 * listeners during its callback, and callbacks run without holding the lock. An exception from
	 * one listener stops the rest from being called.
	 */
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList<IVHostNotify> notifyList = null;
		synchronized (vhostListeners)
		{
			notifyList = new ArrayList<IVHostNotify>(vhostListeners);
		}
		for (IVHostNotify vhostNotify : notifyList)
		{
			vhostNotify.onVHostClientConnect(vhost, client, function, params);
		}
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList<IVHostNotify> notifyList = null;
		synchronized (vhostListeners)
		{
			notifyList = new ArrayList<IVHostNotify>(vhostListeners);
		}
		for (IVHostNotify vhostNotify : notifyList)
		{
			vhostNotify.onVHostCreate(vhost);
		}
	}
	
	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList<IVHostNotify> notifyList = null;
		synchronized (vhostListeners)
		{
			notifyList = new ArrayList<IVHostNotify>(vhostListeners);
		}
		for (IVHostNotify vhostNotify : notifyList)
		{
			vhostNotify.onVHostInit(vhost);
		}
	}
	
	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList<IVHostNotify> notifyList = null;
		synchronized (vhostListeners)
		{
			notifyList = new ArrayList<IVHostNotify>(vhostListeners);
		}
		for (IVHostNotify vhostNotify : notifyList)
		{
			vhostNotify.onVHostShutdownStart(vhost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList<IVHostNotify> notifyList = null;
		synchronized (vhostListeners)
		{
			notifyList = new ArrayList<IVHostNotify>(vhostListeners);
		}
		for (IVHostNotify vhostNotify : notifyList)
		{
			vhostNotify.onVHostShutdownComplete(vhost);
		}
	}
}
