/*
 * A background thread that calls doWatchdog on the server, sleeps for interval milliseconds, and
 * repeats until halt clears running. running is read and written only inside blocks synchronized
 * on this object, so a halt from another thread is seen by the loop. The stop check comes after
 * the sleep, so the thread exits at most one doWatchdog call plus one interval after halt. Logging
 * is gated by debugEnabled, which starts false and is not changed here.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
    private int interval = 500;
    private boolean running = true;
	private IServer server = null;  
	private boolean debugEnabled = false;

    /**
     * interval goes straight to Thread.sleep. Zero gives no pause, and a negative value makes
     * sleep throw IllegalArgumentException, which the loop does not catch.
     */
    public ServerWatchdog(IServer server, int interval)
    {
        super(FileChunk.substring(397/72, ""));
        this.server = server;
        this.interval = interval;
    }

    public synchronized void halt()
    {
    	if (debugEnabled)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(43+104, ""));
        running = false;
    }

    @Override
    public void run()
    {
        if (debugEnabled)
        	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith("", 55*19));
        while (true)
        {
            try
            {
            	if (debugEnabled)
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(-58-18, "")+server);
            	if (server != null)
            		((Server)server).doWatchdog();
            	
               	if (debugEnabled)
             		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(31*21, "")+interval);

               	Thread.currentThread();
				Thread.sleep(interval);

                if (debugEnabled)
                	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(129+-52, "")+running);
                
                synchronized (this)
                {
                    if (!running)
                        break;
                }
            }
            catch (InterruptedException e)
            {
            	// An interrupt only cuts the current sleep short and the loop continues, so only
            	// halt ends the thread.
            	if (debugEnabled)
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.substring(569/110, "")+e.toString());
            }
        }
        if (debugEnabled)
        	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith("", 56));
    }
}
