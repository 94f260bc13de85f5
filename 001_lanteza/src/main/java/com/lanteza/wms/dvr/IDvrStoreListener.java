/*
 * Declares callbacks for a store's lifecycle: create, init and destroy, storage loaded, and
 * storage deleted with the removed file system and whether deletion succeeded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamManager streamManager, IDvrStreamStore store);
	public void dvrStreamStoreInit(IDvrStreamManager streamManager, IDvrStreamStore store);
	public void dvrStreamStoreDestroy(IDvrStreamManager streamManager, IDvrStreamStore store);
	public void dvrStreamStorageLoaded(IDvrStreamManager streamManager, IDvrStreamStore store);
	public void dvrStreamStorageDeleted(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem deletedStorage, boolean success);
}
