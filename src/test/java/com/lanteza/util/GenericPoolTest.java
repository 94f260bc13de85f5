package com.lanteza.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class GenericPoolTest
{
	// a timed acquire on a full pool returns null once its time is up
	@Test(timeout = 5000)
	public void timedAcquireOnFullPool() throws Exception
	{
		GenericPool<Object> pool = new GenericPool<Object>(new IGenericPoolFactory<Object>()
		{
			public Object createInstance()
			{
				return new Object();
			}

			public void destroyInstance(Object instance)
			{
			}
		});
		Object first = pool.acquire(100);
		assertNotNull(first);
		assertNull(pool.acquire(100));

		pool.release(first);
		assertSame(first, pool.acquire(100));
	}
}
