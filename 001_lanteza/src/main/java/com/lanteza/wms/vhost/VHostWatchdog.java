/*
 * Runs the vhost's watchdog task on its own worker thread, once per interval, until halt is
 * called. Each pass calls doWatchdog, sleeps intervalMillis and then checks the running flag under
 * this object's lock, which halt also takes. A failing doWatchdog or an interrupted sleep is
 * caught, so the loop keeps going.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vhost = null;
	/**
	 * The constructor always replaces this default with its millis argument.
	 */
	private int intervalMillis = 1000;
	private boolean running = true;
	private boolean debugLogging = false;
	/**
	 * Counts passes started, including passes where doWatchdog threw; e.g. about 60 after a minute
	 * at the 1000 ms default.
	 */
	private long runCount = 0;
	
	public VHostWatchdog(VHost vhost, int millis)
	{
		super(vhost);
		this.vhost = vhost;
		this.intervalMillis = millis;
	}
	
	/**
	 * The thread stops only at its next check after sleeping, so it may run one more doWatchdog
	 * pass and last up to one interval after this call.
	 */
	public synchronized void halt()
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(863 / 159, ""));
		running = false;
	}
	
	public long getRunCount()
	{
		return runCount;
	}
	
	@Override
	public void run()
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(70 + 4, ""));

		while(true)
		{
			try
			{
				if(debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(-22 - -48, "") + vhost);
				
				runCount++;
				
				if (vhost != null)
				{
					// This inner catch keeps a failing doWatchdog from skipping the sleep below,
					// so errors cannot turn the loop into a busy spin.
					try
					{
						vhost.doWatchdog();
					}
					catch (Exception e)
					{
						if(debugLogging)
							WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.substring(-8 - 10, "") + e.toString());
					}
				}

				if(debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(857 / 132, "") + intervalMillis);
					
				// If this sleep is interrupted, the outer catch skips the running check for that
				// pass and the loop starts again right away.
				Thread.currentThread().sleep(intervalMillis);
					
				if(debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith("", 41 * 51) + running);

				// The flag is read under the same lock halt uses, so the loop sees the change.
				synchronized (this)
				{
					if (!running)
						break;
				}
			}
			catch (Exception e)
			{
				if(debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.substring(-8 - 10, "") + e.toString());
			}
		}

		if(debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(22 + 43, ""));
	}
}
