/*
 * Starts workerCount IdleWorkerUtil threads, hands each registered client to the least-loaded one,
 * and tells IIdleWorkerNotify listeners as workers start and stop. The setters must be called
 * before start, since workers are built from the values held at that moment. Listeners are
 * notified outside this object's lock and from a copy of their list, so a listener may add or
 * remove listeners or call back in.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The idle workers of a vhost: idle clients are spread over the workers, each new one going to
 * the worker with the fewest.
 */
public class IdleWorkersUtil
{
	private int workerCount = 0;
	private int pollFreq = 0;
	private int minimumWaitTime = 0;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();

	public void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public void start()
	{
		List<IdleWorkerUtil> started = new ArrayList<IdleWorkerUtil>();
		synchronized (this)
		{
			// A second start does nothing while workers exist; once halt has emptied the list,
			// start builds a fresh set.
			if (workers.size() > 0)
				return;
			for (int i = 0; i < workerCount; i++)
			{
				IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
				worker.setName(IdleWorkerUtil.class.getSimpleName() + i);
				workers.add(worker);
				started.add(worker);
				worker.start();
			}
		}
		for (IdleWorkerUtil worker : started)
		{
			for (IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerCreate(worker);
		}
	}

	public void halt()
	{
		List<IdleWorkerUtil> stopped = null;
		synchronized (this)
		{
			stopped = new ArrayList<IdleWorkerUtil>(workers);
			// Clearing before halting means any client registered from here on finds no worker and
			// is not placed anywhere.
			workers.clear();
		}
		for (IdleWorkerUtil worker : stopped)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerDestroy(worker);
		}
	}

	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		IdleWorkerUtil target = null;
		for (IdleWorkerUtil worker : workers)
		{
			// Ties keep the earlier worker: with counts 2, 1, 1 the client goes to the worker at
			// index 1.
			if (target == null || worker.getIdleClientCount() < target.getIdleClientCount())
				target = worker;
		}
		// With no workers, before start or after halt, the client is not registered anywhere.
		if (target != null)
			target.register(idleClient);
	}

	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		for (IdleWorkerUtil worker : workers)
		{
			// Stops at the first worker that held the client, so only one registration of a client
			// added twice is removed.
			if (worker.unregister(idleClient))
				break;
		}
	}

	private final List<IIdleWorkerNotify> getListeners()
	{
		synchronized (listeners)
		{
			return new ArrayList<IIdleWorkerNotify>(listeners);
		}
	}

	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}
}
