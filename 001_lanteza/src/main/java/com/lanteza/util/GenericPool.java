/*
 * Bounded object pool. acquire first reuses an idle object from the waiting queue, then asks the
 * factory for a new one while fewer than maxSize objects are active, and otherwise blocks or gives
 * up. release returns an object to the waiting queue and wakes one waiter, or destroys it through
 * the factory when the pool holds more than maxSize. Every access to the queues and maxSize
 * happens under the one lock object, which is also the monitor for wait and notify.
 */
package com.lanteza.util;

import java.util.LinkedList;
import java.util.Queue;

public class GenericPool<T>
{
	private Object lock = new Object();
	private IGenericPoolFactory<T> factory = null;
	/**
	 * Stays 1 when the single-argument constructor is used. setMaxSize can change it at any time.
	 */
	private int maxSize = 1;
	private Queue<T> waiting = new LinkedList<T>();
	/**
	 * Only this queue's size limits factory creation; idle objects in waiting are not counted
	 * there.
	 */
	private Queue<T> active = new LinkedList<T>();

	public GenericPool(IGenericPoolFactory<T> factory,int maxSize)
	{
		this.factory = factory;
		this.maxSize = maxSize;
	}

	public GenericPool(IGenericPoolFactory<T> factory)
	{
		this.factory = factory;
	}

	public T acquire() throws InterruptedException
	{
		return acquire(true);
	}
	
	/**
	 * Bounds the total wait. After each wakeup the remaining time is recomputed from the fixed
	 * endTime, so with 500 ms requested and a wakeup at 200 ms, only 300 ms more is waited. The
	 * check before wait is needed because wait(0) would block with no timeout. A null from the
	 * factory is treated like a full pool.
	 */
	public T acquire(long maxSuspendTime) throws InterruptedException
	{
		T t = null;
		long endTime = System.currentTimeMillis() + maxSuspendTime;
		
		synchronized(lock)
		{
			while(true)
			{
				t = waiting.poll();
				if (t != null)
					break;
				
				if (active.size() < maxSize)
					t = factory.createInstance();
				
				if (t != null)
					break;
				
				if (maxSuspendTime <= 0)
					break;
				
				lock.wait(maxSuspendTime);
				maxSuspendTime = endTime - System.currentTimeMillis();
			}
			
			if (t != null)
				active.add(t);
		}
		
		return t;
	}
	
	/**
	 * With blocking true, this waits with no limit until a release notifies. With false, it
	 * returns null at once when nothing is idle and no new object may be created.
	 */
	public T acquire(boolean blocking) throws InterruptedException
	{
		T t = null;
		
		synchronized(lock)
		{
			while(true)
			{
				t = waiting.poll();
				if (t != null)
					break;
				
				if (active.size() < maxSize)
					t = factory.createInstance();
				
				if (t != null)
					break;
				
				if (blocking == false)
					break;
				
				lock.wait();
			}
			
			if (t != null)
				active.add(t);
		}
		
		return t;
	}
	
	public void release(T t)
	{
		synchronized(lock)
		{
			// The total is measured before removal, so the returned object counts toward it. With
			// maxSize 2, one active and one waiting, the total of 2 keeps the object. After
			// setMaxSize(1), the same case destroys it, which is how the pool shrinks.
			int currentSize = this.active.size() + waiting.size();
			active.remove(t);

			if (currentSize <= this.maxSize)
			{
				waiting.add(t);
				// A single notify is enough because exactly one object became available.
				lock.notify();
			}
			else
			{
				factory.destroyInstance(t);
			}
		}
	}
	
	public int getActiveCount()
	{
		synchronized(lock)
		{
			return this.active.size();
		}
	}
	
	public int getWaitingCount()
	{
		synchronized(lock)
		{
			return this.waiting.size();
		}
	}
	
	public int size()
	{
		synchronized(lock)
		{
			return this.waiting.size() + this.active.size();
		}
	}
	
	public int getMaxSize()
	{
		synchronized(lock)
		{
			return maxSize;
		}
	}
	
	public void setMaxSize(int maxSize)
	{
		synchronized(lock)
		{
			this.maxSize = maxSize;
		}
	}
	
}
