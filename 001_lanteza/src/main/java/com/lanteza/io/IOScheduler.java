/*
 * Owns an optional fixed thread pool: init creates it once, terminate shuts it down and clears it,
 * and executeRaw hands each request to whichever pool is current at that moment.
 */
package com.lanteza.io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The thread pool that runs a vhost's file read-ahead requests.
 */
public class IOScheduler
{
	private ExecutorService executor = null;
	private int poolSize = 0;

	public synchronized void init(int poolSize)
	{
		this.poolSize = poolSize;
		// A second init only records the new size, and the running pool keeps its thread count; a
		// size of zero or less means requests run inline.
		if (executor == null && poolSize > 0)
			executor = Executors.newFixedThreadPool(poolSize);
	}

	public synchronized void terminate()
	{
		if (executor != null)
			executor.shutdown();
		executor = null;
	}

	/**
	 * Runs the request on the pool, or at once on the calling thread where there is no pool.
	 */
	public void executeRaw(Runnable request)
	{
		ExecutorService executor;
		// Only the field read is locked; execute runs outside the lock, so a slow submit never
		// blocks init or terminate.
		synchronized(this)
		{
			executor = this.executor;
		}

		if (executor != null)
			executor.execute(request);
		else
			request.run();
	}

	public int getPoolSize()
	{
		return poolSize;
	}
}
