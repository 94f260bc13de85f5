package com.lanteza.util;

import static org.junit.Assert.*;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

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

	// a clone of a counter with file traffic goes on from the counter's own rate base: its file byte rates are the counter's
	@Test
	public void cloneKeepsFileByteRates() throws Exception
	{
		IOPerformanceCounter counter = new IOPerformanceCounter();
		Thread.sleep(200);
		counter.incrementFileIn(1000);
		counter.incrementFileOut(1000);
		IOPerformanceCounter clone = counter.clone();
		Thread.sleep(100);
		assertEquals(counter.getFileInBytesRate(), clone.getFileInBytesRate(), counter.getFileInBytesRate() / 4);
		assertEquals(counter.getFileOutBytesRate(), clone.getFileOutBytesRate(), counter.getFileOutBytesRate() / 4);
	}

	// a context logger looked up before any other logger is made (nothing in this class logs)
	@Test
	public void contextLoggerFirst()
	{
		assertNotNull(WMSLoggerFactory.getLoggerObj((IVHost)null));
	}
}
