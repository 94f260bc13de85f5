/*
 * Runs a daemon thread that, each pass, copies its client list under the lock, calls onIdle on
 * every client outside the lock, then waits out the rest of the poll period. register and
 * unregister are package-private, so clients arrive through IdleWorkersUtil. halt sets running to
 * false and wakes the wait, which ends the loop.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * One idle worker: a thread that calls onIdle on its share of the idle clients every poll.
 */
public class IdleWorkerUtil extends Thread
{
	private int index = 0;
	private int pollFreq = 0;
	private int minimumWaitTime = 0;
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private long lastRunTime = 0;

	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		this.index = index;
		this.pollFreq = pollFreq;
		this.minimumWaitTime = minimumWaitTime;
		// As a daemon, the thread never keeps the JVM alive on its own.
		setDaemon(true);
	}

	public int getIndex()
	{
		return index;
	}

	public synchronized int getIdleClientCount()
	{
		return idleClients.size();
	}

	public synchronized long getLastRunTime()
	{
		return lastRunTime;
	}

	synchronized void register(IIdleNotify idleClient)
	{
		idleClients.add(idleClient);
	}

	synchronized boolean unregister(IIdleNotify idleClient)
	{
		return idleClients.remove(idleClient);
	}

	public synchronized void halt()
	{
		running = false;
		notifyAll();
	}

	public void run()
	{
		while (true)
		{
			long startTime = System.currentTimeMillis();
			List<IIdleNotify> clients = null;
			synchronized (this)
			{
				if (!running)
					break;
				// Copying under the lock lets register, unregister and halt go ahead while clients
				// run, and lets a client unregister itself from inside onIdle.
				clients = new ArrayList<IIdleNotify>(idleClients);
			}

			for (IIdleNotify client : clients)
			{
				try
				{
					client.onIdle(System.currentTimeMillis());
				}
				catch (Exception e)
				{
					// A failing client is logged and skipped, so the other clients and later
					// passes still run.
					WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(FileChunk.substring(51 * 3, "") + e.toString());
				}
			}

			long now = System.currentTimeMillis();
			// Sleeps the rest of the period, never less than minimumWaitTime: with pollFreq 50,
			// minimumWaitTime 10 and a 70 ms pass, this is max(10, -20) = 10.
			long waitTime = Math.max(minimumWaitTime, pollFreq - (now - startTime));
			synchronized (this)
			{
				// Holds how long the last pass over the clients took, not when it ran.
				lastRunTime = now - startTime;
				if (!running)
					break;
				try
				{
					// At least 1 ms, because wait(0) would block until notified.
					wait(Math.max(1, waitTime));
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the thread as halt does, though running stays true.
					break;
				}
			}
		}
	}
}
