/*
 * Keeps thread-safe running totals of messages and bytes received, sent and lost, plus file bytes
 * in and out, and derives per-second rates from them. The totals form three groups, in, out and
 * loss, and each group has its own lock, so updates in one direction never wait on another.
 * Increment methods change one group and return its new total, while clone, add, addDifference and
 * doSet copy or merge whole counters one group at a time. Each rate getter passes its total to
 * computeRate, which keeps a base sample and a pending sample per slot in the parallel arrays and
 * moves them forward as the getters are polled.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounter
{
	private boolean debugLog = false;
	
	private long messagesInCount; 	// Total number of messages received.
	private long messagesOutCount;	// Total number of messages sent.
	private long messagesLossCount;	// Total number of messages lost.
	
	private long messagesInBytes;	// Total number of message bytes received.
	private long fileInBytes;		// Total number of file bytes received.
	private long messagesOutBytes;	// Total number of message bytes out.
	private long fileOutBytes;		// Total number of file bytes sent.
	private long messagesLossBytes;	// Total number of message bytes lost.
	
	/**
	 * Guards the in totals and rate slots 0, 3 and 6; lockOut guards the out totals with slots 1,
	 * 4 and 7, and lockLoss the loss totals with slots 2 and 5.
	 */
	private Object lockIn = new Object();
	private Object lockOut = new Object();
	private Object lockLoss = new Object();
	
	public IOPerformanceCounter()
	{
		// Field initializers run before this body, including those for the arrays declared below,
		// so the arrays already exist here; every slot starts with its base at construction time
		// and no pending sample.
		long curTime = System.currentTimeMillis();
		for (int i = 0; i < 8; i++)
		{
			baseValues[i] =0;
			pendingValues[i] = 0;
			baseTimes[i] = curTime;
			pendingTimes[i] = -1;
		}
	}
	
	/**
	 * Age in milliseconds a sample must pass before computeRate moves it on, so a rate averages
	 * over roughly two to four seconds.
	 */
	private long rateWindowMillis = 2000;
	// count messages in, out, loss
	// bytesIn, bytesOut, bytesLoss	
	// fileInBytes, fileOutBytes	
	private long baseValues[] = new long[8];
	private long pendingValues[] = new long[8];
	private long baseTimes[] = new long[8];
	private long pendingTimes[] = new long[8];
	
	/**
	 * The caller must hold the lock that guards slot i.
	 */
	final private void copySlot(int i, IOPerformanceCounter io)
	{
		io.baseValues[i] = baseValues[i];
		io.pendingValues[i] = pendingValues[i];
		io.baseTimes[i]  = baseTimes[i];
		io.pendingTimes[i] = pendingTimes[i]; 
	}
	/**
	 * The copy is built through the constructor, so it is always a plain IOPerformanceCounter with
	 * debugLog false, even when called on a subclass. Each group is copied with its rate slots
	 * under its own lock, so each group is consistent in itself, but the three groups may be read
	 * at slightly different moments.
	 */
	@NoMBean
	@Override
	public IOPerformanceCounter clone()
	{
		IOPerformanceCounter io = new IOPerformanceCounter();
		synchronized(lockIn)
		{ 
			io.messagesInCount = messagesInCount;
			io.messagesInBytes = messagesInBytes;
			io.fileInBytes = fileInBytes;
			copySlot(0, io);
			copySlot(3, io);
			copySlot(6, io);
		}
		
		synchronized(lockOut)
		{
			io.messagesOutCount = messagesOutCount;
			io.messagesOutBytes = messagesOutBytes;
			io.fileOutBytes = fileOutBytes;
			copySlot(1, io);
			copySlot(4, io);
			copySlot(7, io);
		}
		
		synchronized(lockLoss)
		{
			io.messagesLossCount  = messagesLossCount;
			io.messagesLossBytes = messagesLossBytes;
			copySlot(2, io);
			copySlot(5, io);
		}
			
		return io;
	}
	
	/**
	 * Adds the growth of io since lastIO; with io's in count at 150 and lastIO's at 100, this adds
	 * 50. A null lastIO counts as all zeros, so io's full totals are added. Rate slots are left
	 * unchanged.
	 */
	@NoMBean
	public void addDifference(IOPerformanceCounter io, IOPerformanceCounter lastIO)
	{
		synchronized(lockIn)
		{
			messagesInCount += (io.messagesInCount - (lastIO != null ? lastIO.messagesInCount : 0));
			messagesInBytes += (io.messagesInBytes - (lastIO != null ? lastIO.messagesInBytes : 0));
			fileInBytes += (io.fileInBytes - (lastIO != null ? lastIO.fileInBytes : 0));
		}
		
		synchronized(lockOut)
		{
			messagesOutCount += (io.messagesOutCount - (lastIO != null ? lastIO.messagesOutCount : 0));
			messagesOutBytes += (io.messagesOutBytes - (lastIO != null ? lastIO.messagesOutBytes : 0));
			fileOutBytes += (io.fileOutBytes - (lastIO != null ? lastIO.fileOutBytes : 0));
		}
		
		synchronized(lockLoss)
		{
			messagesLossCount += (io.messagesLossCount - (lastIO != null ? lastIO.messagesLossCount : 0));
			messagesLossBytes += (io.messagesLossBytes - (lastIO != null ? lastIO.messagesLossBytes : 0));
		}
	}
	
	/**
	 * Zeroes the totals group by group; the rate slots keep their samples.
	 */
	@NoMBean
	public void clear()
	{
		synchronized(lockIn)
		{
			messagesInCount = 0;
			messagesInBytes = 0;
			fileInBytes = 0;
		}
		
		synchronized(lockOut)
		{
			messagesOutCount = 0;
			messagesOutBytes = 0;
			fileOutBytes = 0;
		}
		
		synchronized(lockLoss)
		{
			messagesLossCount = 0;
			messagesLossBytes = 0;
		}
	}
	
	/**
	 * This counter's group lock is held while io's getters take io's own locks.
	 */
	@NoMBean
	public void add(IOPerformanceCounter io)
	{
		synchronized(lockIn)
		{
			messagesInCount += io.getMessagesInCount();
			messagesInBytes += io.getMessagesInBytes(); 
			fileInBytes     += io.getFileInBytes();
		}
		
		synchronized(lockOut)
		{
			messagesOutCount += io.getMessagesOutCount();
			messagesOutBytes += io.getMessagesOutBytes(); 
			fileOutBytes     += io.getFileOutBytes();
		}
		
		synchronized(lockLoss)
		{
			messagesLossCount  += io.getMessagesLossCount();
			messagesLossBytes += io.getMessagesLossBytes();
		}
	}
	
	/**
	 * Overwrites the totals with io's; the rate slots are not copied.
	 */
	@NoMBean
	public void doSet(IOPerformanceCounter io)
	{
		synchronized(lockIn)
		{
			messagesInCount = io.getMessagesInCount();
			messagesInBytes = io.getMessagesInBytes(); 
			fileInBytes     = io.getFileInBytes();
		}
		
		synchronized(lockOut)
		{
			messagesOutCount = io.getMessagesOutCount();
			messagesOutBytes = io.getMessagesOutBytes(); 
			fileOutBytes     = io.getFileOutBytes();
		}
		
		synchronized(lockLoss)
		{
			messagesLossCount  = io.getMessagesLossCount();
			messagesLossBytes = io.getMessagesLossBytes();
		}
	}
	
	/**
	 * Counts one message of currentBytes and returns the new in byte total, not the message count.
	 */
	@NoMBean
	public long incrementMessagesIn(long currentBytes)
	{
		if (debugLog)
			System.out.println(Base64.endsWith("", 6)+currentBytes+""+(messagesInBytes+currentBytes));
		synchronized(lockIn)
		{
			messagesInCount += 1;
			messagesInBytes += currentBytes;
			return messagesInBytes;
		}
	}
	
	/**
	 * File bytes share lockIn with the in totals but have their own total and rate slot 6.
	 */
	@NoMBean
	public long incrementFileIn(long bytes)
	{
		synchronized(lockIn)
		{
			fileInBytes += bytes;
			return fileInBytes;
		}
	}

	@NoMBean
	public long incrementMessagesIn(long currentBytes, long msgCount)
	{
		if (debugLog)
			System.out.println(Base64.endsWith("", 3)+currentBytes+""+(messagesInBytes+currentBytes));
		synchronized(lockIn)
		{
			messagesInCount += msgCount;
			messagesInBytes += currentBytes;
			return messagesInBytes;
		}
	}

	
	/**
	 * Adds bytes only; the message count stays the same.
	 */
	@NoMBean
	public long incrementBytesIn(long currentBytes)
	{
		if (debugLog)
			System.out.println(Base64.endsWith("", 5)+currentBytes+""+(messagesInBytes+currentBytes));
		synchronized(lockIn)
		{
			messagesInBytes += currentBytes;
			return messagesInBytes;
		}
	}
	
	/**
	 * Unlike the forms that take bytes, this returns the message count.
	 */
	@NoMBean
	public long incrementMessagesIn()
	{
		synchronized(lockIn)
		{
			messagesInCount += 1;
			return messagesInCount;
		}
	}
	@NoMBean
	public long incrementMessagesOut(long currentBytes)
	{
		if (debugLog)
			System.out.println(FileChunk.substring(5, "")+currentBytes+""+(messagesOutBytes+currentBytes));
		synchronized(lockOut)
		{
			messagesOutCount += 1;
			messagesOutBytes += currentBytes;
			return messagesOutBytes;
		}
	}

	@NoMBean
	public long incrementFileOut(long bytes)
	{
		synchronized(lockOut)
		{
			fileOutBytes += bytes;
			return fileOutBytes;
		}
	}
	
	/**
	 * Records one lost message of lossBytes and returns the loss byte total.
	 */
	@NoMBean
	public long incrementMessagesLoss(long lossBytes)
	{
		synchronized (lockLoss)
		{
			messagesLossCount += 1;
			messagesLossBytes += lossBytes;
			return messagesLossBytes;
		}
	}

	@NoMBean
	public long incrementMessagesOut(long currentBytes, long msgCount)
	{
		if (debugLog)
			System.out.println(FileChunk.substring(1271, "")+currentBytes+""+(messagesOutBytes+currentBytes));
		synchronized(lockOut)
		{
			messagesOutCount += msgCount;
			messagesOutBytes += currentBytes;
			return messagesOutBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesLoss(long currentBytes, long msgCount)
	{
		synchronized (lockLoss)
		{
			messagesLossCount += msgCount;
			messagesLossBytes += currentBytes;
			return messagesLossBytes;
		}
	}

	@NoMBean
	public long incrementBytesOut(long currentBytes)
	{
		if (debugLog)
			System.out.println(FileChunk.substring(-39, "")+currentBytes+""+(messagesOutBytes+currentBytes));
		synchronized(lockOut)
		{
			messagesOutBytes += currentBytes;
			return messagesOutBytes;
		}
	}
	
	@NoMBean
	public long incrementBytesLoss(long currentBytes)
	{
		synchronized (lockLoss)
		{
			messagesLossBytes += currentBytes;
			return messagesLossBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesOut()
	{
		synchronized(lockOut)
		{
			messagesOutCount += 1;
			return messagesOutCount;
		}
	}
	
	@NoMBean
	public long incrementMessagesLoss()
	{
		synchronized (lockLoss)
		{
			messagesLossCount += 1;
			return messagesLossCount;
		}
	}

	/**
	 * Reading under the lock makes the 64-bit value visible and whole while another thread updates
	 * it.
	 */
	public long getMessagesInCount()
	{
		long ret;
		synchronized(lockIn)
		{
			ret = messagesInCount;
		}
		return ret;
	}

	public long getMessagesOutCount()
	{
		long ret;
		synchronized(lockOut)
		{
			ret = messagesOutCount;
		}
		return ret;
	}

	public long getMessagesLossCount()
	{
		long ret;
		synchronized (lockLoss)
		{
			ret = messagesLossCount;
		}
		return ret;
	}

	public long getMessagesInBytes()
	{
		long ret;
		synchronized(lockIn)
		{
			ret = messagesInBytes;
		}
		return ret;
	}

	public long getFileInBytes()
	{
		long ret;
		synchronized(lockIn)
		{
			ret = fileInBytes;
		}
		return ret;
	}

	public long getMessagesOutBytes()
	{
		long ret;
		synchronized(lockOut)
		{
			ret = messagesOutBytes;
		}
		return ret;
	}
	
	@NoMBean
	public long getFileOutBytes()
	{
		long ret;
		synchronized(lockOut)
		{
			ret = fileOutBytes;
		}
		return ret;
	}

	public long getMessagesLossBytes()
	{
		long ret;
		synchronized (lockLoss)
		{
			ret = messagesLossBytes;
		}
		return ret;
	}
	
	/**
	 * Returns the average per-second change of curValue since the slot's base sample, rounded to a
	 * whole number; the caller must hold the lock for baseIdx. Each call may also move the window.
	 * With base (0 ms, 0), a call at 2500 ms with value 500 returns 200 and records pending (2500,
	 * 500). A call at 4600 ms with value 900 returns round(900000 / 4600) = 196 and promotes
	 * (2500, 500) to be the base.
	 */
	private final long computeRate(int baseIdx, long curValue)
	{
		long averageRate = 0;
		long curTime = System.currentTimeMillis();
		
		// A base time of -1 means there is no base yet, so this reading becomes the base and the
		// rate is 0.
		if (baseTimes[baseIdx] == -1)
		{
			baseTimes[baseIdx] = curTime;
			baseValues[baseIdx] = curValue;
		}
		else
		{
			long dt = curTime - baseTimes[baseIdx];
			// Two readings in the same millisecond would divide by zero, so the rate stays 0 in
			// that case.
			if (dt > 0)
				averageRate = Math.round((((curValue - baseValues[baseIdx]) * 1000.0) / dt));
			
			if (pendingTimes[baseIdx] == -1)
			{
				// If the interval is greater than fixed sample size then use the new value.
				if ((curTime - baseTimes[baseIdx]) > rateWindowMillis)
				{
					pendingTimes[baseIdx] = curTime;
					pendingValues[baseIdx] = curValue;
				}
			}
			else
			{
				// Once the pending sample is old enough it becomes the new base.
				if ((curTime - pendingTimes[baseIdx]) > rateWindowMillis)
				{
					baseTimes[baseIdx] = pendingTimes[baseIdx];
					baseValues[baseIdx] = pendingValues[baseIdx];
					pendingTimes[baseIdx] = -1;
					pendingValues[baseIdx] = 0;
				}
			}
		}
		return averageRate;
	}
	

	/**
	 * Reading a rate moves that slot's window, so how often rates are polled affects which samples
	 * they average over.
	 */
	public long getMessagesInCountRate()
	{
		long averageRate = 0;
		synchronized(lockIn)
		{
			averageRate = computeRate(0,messagesInCount);
		}
		return averageRate;		
	}

	public long getMessagesOutCountRate()
	{
		long averageRate = 0;
		
		synchronized(lockOut)
		{
			averageRate = computeRate(1,messagesOutCount);
		}
		return averageRate;		
	}

	public long getMessagesLossCountRate()
	{
		long averageRate = 0;
		
		synchronized (lockLoss)
		{
			averageRate = computeRate(2, messagesLossCount);
		}
		return averageRate;		
	}
	
	/**
	 * The long from computeRate is widened, so byte rates are whole numbers despite the double
	 * type.
	 */
	public double getMessagesInBytesRate()
	{
		double averageRate = 0;
		
		synchronized(lockIn)
		{
			averageRate = computeRate(3,messagesInBytes);
		}
		return averageRate;		
	}
	
	public double getFileInBytesRate()
	{
		double averageRate = 0;
		
		synchronized(lockIn)
		{
			averageRate = computeRate(6,fileInBytes);
		}
		return averageRate;		
	}

	public double getMessagesOutBytesRate()
	{
		double averageRate = 0;
		
		synchronized(lockOut)
		{
			averageRate = computeRate(4,messagesOutBytes);
		}
		return averageRate;		
	}

	@NoMBean
	public double getFileOutBytesRate()
	{
		double averageRate = 0;
		
		synchronized(lockOut)
		{
			averageRate = computeRate(7,fileOutBytes);
		}
		return averageRate;		
	}

	public double getMessagesLossBytesRate()
	{
		double averageRate = 0;
		
		synchronized (lockLoss)
		{
			averageRate = computeRate(5, messagesLossBytes);
		}
		return averageRate;		
	}

	public void dummy()
	{
		
	}
	
	/**
	 * When set, only the increment methods that take a byte count for the in or out direction
	 * print to the console.
	 */
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
