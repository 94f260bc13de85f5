/*
 * Drains a client's queue of request data on a pool thread, parsing each buffer into function
 * calls and running them under the client's request lock. The loop stops when the queue is empty
 * or when running has been cleared. Running starts out false and the loop checks it first, so
 * whoever schedules the worker must call setRunning(true) before run. processNextReq only queues
 * data and runs nothing itself.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Works off a client's queued RTMP data in the vhost's handler pool, one buffer after the other.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	public static void processNextReq(IVHost vhost, Client client, ByteBuffer buf, int index, int len)
	{
		client.addRequestData(buf, index, len, null);
	}

	public void run()
	{
		synchronized (this)
		{
			// The current thread is recorded so getThread can report which thread is serving this
			// client. The finally block clears it again.
			thread = Thread.currentThread();
		}

		try
		{
			if (Thread.currentThread() instanceof VHostWorkerThread)
				((VHostWorkerThread)Thread.currentThread()).setClient(client);

			while (true)
			{
				RequestData requestData = null;
				synchronized (this)
				{
					// Checking the flag and taking the next buffer in one block means a stop
					// request made between buffers is seen before the next buffer starts.
					if (!running)
						break;
					requestData = client.getNextRequestData();
					if (requestData == null)
					{
						// Running is cleared in the same block that found the queue empty. A
						// caller can therefore check isRunning under this lock to decide whether
						// data queued afterwards needs the worker scheduled again.
						running = false;
						break;
					}
				}

				IVHost vhost = client.getVHost();
				// The request lock keeps parsing and function handling for one client from
				// interleaving with other holders of that lock.
				synchronized (client.getRequestLock())
				{
					List functions = new ArrayList();
					RequestProcessData.processNextRequest(vhost, client, requestData.getData(), requestData.getDataOffset(), requestData.getDataLen(), functions);
					// The client is touched after parsing and again after the functions have run,
					// so its last touch follows whichever stage finished later.
					client.touch();
					RequestProcessFunctions.processFunctions(vhost, client, functions);
					client.touch();
				}
			}
		}
		catch (Exception e)
		{
			// An exception stops this worker and leaves any remaining buffers queued for a later
			// run.
			WMSLoggerFactory.getLogger(ClientWorker.class).error(FileChunk.substring(37 * 11, "") + e.toString());
			synchronized (this)
			{
				running = false;
			}
		}
		finally
		{
			// The pooled thread's link to the client is cleared in every case, so the thread does
			// not keep pointing at this client when it is reused.
			if (Thread.currentThread() instanceof VHostWorkerThread)
				((VHostWorkerThread)Thread.currentThread()).clear();
			synchronized (this)
			{
				thread = null;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
