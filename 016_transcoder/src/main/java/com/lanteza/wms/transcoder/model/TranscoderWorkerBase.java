/*
 * Scheduling skeleton for transcoder workers. Subclasses report pending work through
 * isWorkWaiting, and runIfNeeded submits the worker to the pool only when it is active and not
 * already queued or running. active and isRunning are read and changed only under lock, which
 * subclasses also use for their queues. init must run first: until it does, threadPool is null and
 * runIfNeeded never schedules anything.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.vhost.ThreadPool;

/**
 * Base of the transcoder workers. A worker queues its work under its lock; runIfNeeded hands the worker to the
 * vhost's handler thread pool when work waits and it isn't running yet. Its run() works off at most
 * maxCycleCount items, then clears isRunning and calls runIfNeeded, so the pool thread is handed back.
 */
public abstract class TranscoderWorkerBase implements ITranscoderWorker, Runnable
{
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = 10;

	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected ThreadPool threadPool = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
		// Session, native handle and pool are read once here and cached for the worker's lifetime.
		this.threadPool = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
	}

	protected abstract boolean isWorkWaiting();

	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			// isWorkWaiting runs while lock is held, so a subclass queue guarded by the same lock
			// is read consistently with the flags.
			if (active && !isRunning && threadPool != null && isWorkWaiting())
			{
				// Set before execute, inside the lock, so a second caller arriving now sees
				// isRunning and cannot submit the worker a second time.
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}

	protected void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	/**
	 * Stops the worker taking more work; true when it was active, so a caller may wait until it stops running.
	 */
	public boolean deactivate()
	{
		synchronized(lock)
		{
			boolean wasActive = active;
			// This neither clears isRunning nor interrupts a run already in progress; it only
			// stops runIfNeeded from scheduling further runs.
			active = false;
			return wasActive;
		}
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	public Object getLock()
	{
		// Callers that queue work should synchronize on this same object so their additions and
		// runIfNeeded's check don't interleave.
		return lock;
	}
}
