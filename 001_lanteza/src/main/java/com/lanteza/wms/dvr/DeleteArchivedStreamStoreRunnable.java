/*
 * Runs the deletion on whatever thread executes it, logs success as info and failure as warn, then
 * reports the outcome to the manager. An exception from deleteFileSystem is logged with its stack
 * trace and counted as a failed deletion, so the manager is notified in that case too.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Deletes the file system of a stream store and notifies the stream manager of the result.
 * 
 */
public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;
	
	private IDvrStreamManager manager = null;
	protected IDvrFileSystem fileSystem = null;
	protected IDvrStreamStore store = null;
	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore streamToDelete, IDvrFileSystem fileSystem)
	{
		this.manager = streamManager;
		this.fileSystem = fileSystem;
		this.store = streamToDelete;
	}
	
	@Override
	public void run()
	{
		boolean deleted = false;
		
	    try
	    {	    
	    	// If this throws, deleted stays false and the logging and notification below still
	    	// run.
	    	deleted = fileSystem.deleteFileSystem();
	    }
	    catch (Exception ex)
	    {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 7 * 35), Base64.endsWith("", 35 * 41), manager.getContextStr(), fileSystem.getBasePath(), ex.getMessage()), ex);
	    	ex.printStackTrace();
	    }
        
	    if (deleted)
	    {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.substring(36 + 124, ""), Base64.endsWith("", 35 * 17), manager.getContextStr(), fileSystem.getBasePath()));
	    }
	    else
	    {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.substring(28 - 39, ""), FileChunk.substring(85 + 87, ""), manager.getContextStr(), fileSystem.getBasePath()));
	    }
	    
	    // The manager gets the store, the file system and the flag after a success, a false return
	    // and a caught exception alike.
	    manager.notifyDvrStreamStorageDeleted(store, fileSystem, deleted);
	}
}
