/*
 * Reaches a set of shared objects by name, with client cleanup, a storage folder and create
 * listeners.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * The shared objects of an application instance, either the persistent or the temporary ones.
 */
public interface ISharedObjects
{
	public ISharedObject get(String name);

	/**
	 * In SharedObjects, create false returns null for an unknown name instead of making one.
	 */
	public ISharedObject get(String name, boolean create);

	public void removeClient(IClient client);

	public void setStorageDir(String storageDir);

	public void load();

	public void addSharedObjectListener(ISharedObjectNotify listener);

	public void removeSharedObjectListener(ISharedObjectNotify listener);
}
