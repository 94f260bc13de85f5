/*
 * Mutable holder with no synchronization. Only the application instance is fixed at construction;
 * every other setting starts at a default and is changed through its setter. toString formats the
 * five setting fields with a constant pattern and leaves the application instance out.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;

/**
 * Holds DVR settings for an application instance.
 *
 */
public class DvrApplicationContext {

	private IApplicationInstance appInstance = null;

	/**
	 * Starts as an empty string, whereas repeaterChunkOriginUrl and storeName start as null.
	 */
	private String storageDir = "";
	
	private String archiveStrategy = "";
	
	/**
	 * Stays 0 until setWindowDuration is called, and no range is enforced on it.
	 */
	private int windowDuration = 0 ;
	
	private String repeaterChunkOriginUrl;

	private String storeName = null;

	public DvrApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public String getStorageDir() {
		return storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}
	
	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storename) {
		this.storeName = storename;
	}

	public String getArchiveStrategy() {
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}

	public int getWindowDuration() {
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}

	public String getRepeaterChunkOriginUrl() {
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl) {
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}

	@Override
	public String toString() {
		return String.format(FileChunk.substring(39 * 57, ""), storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
	}
}
