/*
 * Caches fetched keys by position id and fetches them either on demand or in the background.
 * getKey serves from the cache or asks the key server directly and caches a good answer, while
 * preFetchKey queues a resource and runIfNeeded hands this runnable to the thread pool, whose run
 * drains the queue one request at a time. The cache, queue and the isRunning and active flags are
 * shared under lock, and trim evicts entries not accessed within trimTimeout. init must be called
 * before any key is requested.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * True from submission to the pool until run finds the queue empty, so at most one worker
	 * exists at a time.
	 */
	protected boolean isRunning = false;
	/**
	 * Once deactivate clears this, no worker starts, a running worker stops after its current
	 * fetch, and trim does nothing.
	 */
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>(); 

	protected int trimTimeout= 1000 * 60 * 10; 	// 10 minutes
	
	public VerimatrixPreFetchRunner()
	{
		
	}
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
		
	}
	
	/**
	 * Returns null when nothing is cached and the server is unavailable, the answer is not a good
	 * key, or the request throws.
	 */
	public VerimatrixResource getKey(long id, long position, String type)
	{
		VerimatrixResource keyResponse = null;
		String positionID = VerimatrixResource.getPositionId(id, position, type);

		// The lock is not held during the network request, so two threads missing together may
		// both fetch, and the later put replaces the earlier entry.
		if (keyResponse == null)
		{
			synchronized(lock)
			{
				keyResponse = this.resourceList.get(positionID);
			}
			
			if (keyResponse != null && this.module.debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.endsWith("", 39 * 17) + positionID);		
			}
		}
		
		if (keyResponse == null)
		{			
			try
			{
				if (!this.module.isServerAvailable())
				{
					keyResponse = null;
				}
				else
				{		
					VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(this.module.serverIpAddress, this.module.serverPort, this.module.pingTimeout, this.module.serverSecure , id, type, position);
					if (response.isGoodKey())
					{
						keyResponse = new VerimatrixResource(id, position, type);
						keyResponse.key = response.key;
						keyResponse.location = response.location;
						keyResponse.locationBase = response.locationBase;
						keyResponse.lastAccess = System.currentTimeMillis();
	
						synchronized(lock)
						{
							this.resourceList.put(positionID, keyResponse);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.endsWith("", 611 / 120) + e.toString());
			}
			
			if (keyResponse != null && this.module.debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.endsWith("", 110 - 13) + positionID);		
			}
		}

		if (keyResponse == null && this.module.debugLog)
		{
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.substring(115 + 126, "") + positionID);		
		}
		
		return keyResponse;
	}

	public void preFetchKey(long id, long position, String type)
	{
		preFetchKey(new VerimatrixResource(id, position, type));
	}

	/**
	 * A cached entry only gets its lastAccess refreshed, so prefetching also keeps it alive
	 * against trim; queue duplicates are detected by equals, which compares id, position and name.
	 */
	public void preFetchKey(VerimatrixResource keyResponse)
	{
		String id = keyResponse.getPositionId();
		long now = System.currentTimeMillis();
		synchronized(lock)
		{
			VerimatrixResource res = this.resourceList.get(id);
			if (res != null)
				res.lastAccess = now;
			else if (!this.fetchQueue.contains(keyResponse))
				this.fetchQueue.add(keyResponse);

			runIfNeeded();
		}
	}

	public void clearCache()
	{
		synchronized(lock)
		{
			this.resourceList.clear();
		}
	}

	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return this.isRunning;
		}
	}
	
	/**
	 * isRunning is set before execute inside the lock, so a concurrent caller cannot submit a
	 * second worker.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}
	
	public boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			return this.fetchQueue.size() > 0;
		}
	}
	
	public void deactivate()
	{
		synchronized(lock)
		{
			this.active = false;
		}
	}
	
	/**
	 * Sweeps a copy of the values and locks per entry rather than across the whole sweep. With the
	 * default ten-minute timeout, an entry last accessed eleven minutes ago is removed and one
	 * from nine minutes ago stays.
	 */
	public void trim()
	{
		List<VerimatrixResource> list = new ArrayList<VerimatrixResource>();
		
		synchronized(lock)
		{
			if (!this.active)
				return;
			
			list.addAll(resourceList.values());
		}
		
		long now = System.currentTimeMillis();
		Iterator<VerimatrixResource> it = list.iterator();
		while(it.hasNext())
		{			
			VerimatrixResource cacheObj = it.next();
			String positionID = cacheObj.getPositionId();
			
			boolean doDebug = false;
			
			synchronized(lock)
			{
				if (now - cacheObj.lastAccess > this.trimTimeout)
				{
					this.resourceList.remove(positionID);
					doDebug = true;
				}
				
				if (!active)
					break;
			}
			
			if (doDebug && this.module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.substring(1178 / 181, "") + positionID);		
		}
	}

	/**
	 * The first pass has fetchKey null and only dequeues; each later pass fetches the key taken on
	 * the previous pass. A key whose request fails or is not good is dropped, not requeued.
	 */
	@Override
	public void run()
	{
		VerimatrixResource fetchKey = null;
		
		while(true)
		{
			try
			{
				if (fetchKey != null && this.module.isServerAvailable())
				{									
					VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(this.module.serverIpAddress, this.module.serverPort, this.module.pingTimeout, this.module.serverSecure , fetchKey.id, fetchKey.name, fetchKey.position);
					if (response.isGoodKey())
					{
						String id = fetchKey.getPositionId();
						
						// The queued object itself is filled and cached.
						fetchKey.key = response.key;
						fetchKey.location = response.location;
						fetchKey.locationBase = response.locationBase;
						fetchKey.lastAccess = System.currentTimeMillis();
						
						synchronized(lock)
						{
							this.resourceList.put(id, fetchKey);
						}
					}			
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.substring(567 / 114, "") + e.toString());
			}
						
			synchronized(lock)
			{
				if (active && this.fetchQueue.size() > 0)
				{
					fetchKey = this.fetchQueue.remove(0);
				}
				else
				{
					isRunning = false;
					break; 	// done
				}
			}
		}
	}
}
