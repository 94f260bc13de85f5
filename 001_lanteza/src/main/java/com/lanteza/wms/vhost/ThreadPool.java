/*
 * Runs tasks on a fixed-size pool that exists only between init and terminate, and execute fails
 * while no pool exists. Threads are daemons named after the pool, and idle ones exit after a
 * minute.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of worker threads; its threads are VHostWorkerThreads of the pool's vhost.
 */
public class ThreadPool implements Executor
{
	private IVHost vhost = null;
	private String name = null;
	private ThreadPoolExecutor executor = null;
	private AtomicInteger threadCount = new AtomicInteger(0);

	public ThreadPool(IVHost vhost, String name)
	{
		this.vhost = vhost;
		this.name = name;
	}

	public synchronized void init(int poolSize)
	{
		if (executor != null)
			return;
		// A size of zero or less still gets one thread.
		int size = Math.max(1, poolSize);
		// Core and maximum size are equal and the queue is unbounded, so extra tasks wait instead
		// of adding threads. For example, init(4) runs at most four tasks at once.
		executor = new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				VHostWorkerThread thread = new VHostWorkerThread(r, vhost);
				// threadCount never resets, so after terminate and a new init the names continue
				// from the last number.
				thread.setName(name + "-" + threadCount.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
		executor.allowCoreThreadTimeOut(true);
	}

	public void execute(Runnable runnable)
	{
		ThreadPoolExecutor exec = null;
		synchronized (this)
		{
			// Only the reference is read under the lock, in step with init and terminate; the
			// hand-off itself runs outside the lock.
			exec = executor;
		}
		if (exec == null)
			throw new IllegalStateException(name);
		exec.execute(runnable);
	}

	public Executor getExecutor()
	{
		return this;
	}

	public synchronized void terminate()
	{
		// shutdown lets queued tasks finish but takes no new ones. Clearing the field lets a later
		// init build a fresh pool.
		if (executor != null)
			executor.shutdown();
		executor = null;
	}

	public synchronized int getPoolSize()
	{
		return (executor == null) ? 0 : executor.getPoolSize();
	}

	public synchronized int getActiveCount()
	{
		return (executor == null) ? 0 : executor.getActiveCount();
	}

	public synchronized long getQueueSize()
	{
		return (executor == null) ? 0 : executor.getQueue().size();
	}
}
