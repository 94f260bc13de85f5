/*
 * Keeps one instance's shared objects by name and creates them on demand under a write lock,
 * telling listeners afterwards. Each new shared object gets this map as its parent and can reach
 * back through removeInternal and the notify methods. Listener lists are copied before each
 * notification, so callbacks run without holding either the lock or the list's monitor. Call
 * setStorageDir before load and before the first get that creates, because a new shared object
 * takes the folder in effect at that moment.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared objects of an application instance by name. Its lock guards this map and the client lists of its
 * shared objects, so that a shared object losing its last client leaves the map in the same step.
 */
public class SharedObjects implements ISharedObjects
{
	private boolean persistent = false;
	private String storageDir = null;
	private Map<String, SharedObject> sharedObjects = new HashMap<String, SharedObject>();
	private List<ISharedObjectNotify> listeners = new ArrayList<ISharedObjectNotify>();
	/**
	 * Handed out by getLock, so shared objects can guard their client lists with the same lock as
	 * this map.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public ISharedObject get(String name)
	{
		return get(name, false);
	}

	/**
	 * The shared object of that name; where create is set, a missing one is made (a persistent one loads its file).
	 */
	public ISharedObject get(String name, boolean create)
	{
		SharedObject so = null;
		boolean created = false;
		// Takes the write lock even for a plain lookup, because a missing entry may be inserted in
		// the same step. Two threads creating the same name therefore get the same object.
		lock.writeLock().lock();
		try
		{
			so = sharedObjects.get(name);
			if (so == null && create)
			{
				so = new SharedObject(name, persistent, storageDir);
				so.setParent(this);
				sharedObjects.put(name, so);
				created = true;
			}
		}
		finally
		{
			lock.writeLock().unlock();
		}
		// Listeners are told outside the lock, so their code never runs while the map is locked.
		// Only the caller that actually created the object triggers onSharedObjectCreate.
		if (created)
		{
			for (ISharedObjectNotify listener : getListeners())
				listener.onSharedObjectCreate(so);
		}
		return so;
	}

	/**
	 * Removes the entry by name; an unknown name leaves the map unchanged.
	 */
	public void removeInternal(String name)
	{
		lock.writeLock().lock();
		try
		{
			sharedObjects.remove(name);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void removeClient(IClient client)
	{
		List<SharedObject> list = null;
		lock.readLock().lock();
		try
		{
			// Copies the values so the loop below runs without the lock while shared objects may
			// leave the map.
			list = new ArrayList<SharedObject>(sharedObjects.values());
		}
		finally
		{
			lock.readLock().unlock();
		}
		for (SharedObject so : list)
			so.removeClient(client);
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	/**
	 * Makes the storage folder of persistent shared objects; each one reads its own file when it is first used.
	 */
	public void load()
	{
		// Only makes the folder, with any missing parents. A temporary set, or a folder that was
		// never set, does nothing.
		if (persistent && storageDir != null)
			new File(storageDir).mkdirs();
	}

	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Returns a copy taken under the list's monitor, so listeners may add or remove themselves
	 * during a notification without breaking the loop.
	 */
	private List<ISharedObjectNotify> getListeners()
	{
		synchronized (listeners)
		{
			return new ArrayList<ISharedObjectNotify>(listeners);
		}
	}

	public void notifySharedObjectConnect(SharedObject so, IClient client)
	{
		for (ISharedObjectNotify listener : getListeners())
			listener.onSharedObjectConnect(so, client);
	}

	public void notifySharedObjectDisconnect(SharedObject so, IClient client)
	{
		for (ISharedObjectNotify listener : getListeners())
			listener.onSharedObjectDisconnect(so, client);
	}

	public void notifySharedObjectDestroy(SharedObject so)
	{
		for (ISharedObjectNotify listener : getListeners())
			listener.onSharedObjectDestroy(so);
	}
}
