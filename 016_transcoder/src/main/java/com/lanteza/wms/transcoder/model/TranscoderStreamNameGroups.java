/*
 * init runs each group's own init and then starts one daemon thread. Every CHECK_INTERVAL ms, that
 * thread polls the groups still waiting and sends each one once, dropping it from its list. The
 * thread ends when every group has been sent or when shutdown clears running. Because the list is
 * copied when init starts, groups added afterwards are not polled. shutdown stops the thread first
 * and then shuts each group down.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The name groups of a transcoder template. Once the transcoder starts, a thread registers each group with the
 * application's streams when all its members are ready, or when the transcoder's name group delay start
 * timeout has passed.
 */
public class TranscoderStreamNameGroups
{
	/**
	 * Time in milliseconds between readiness passes.
	 */
	private static final int CHECK_INTERVAL = 100;

	private Object lock = new Object();
	private List<TranscoderStreamNameGroup> nameGroups = new ArrayList<TranscoderStreamNameGroup>();
	private Thread sendThread = null;
	private boolean running = false;

	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized(lock)
		{
			nameGroups.add(nameGroup);
		}
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderStreamNameGroup>(nameGroups);
		}
	}

	public void init(final LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		final List<TranscoderStreamNameGroup> groups = getNameGroups();
		// With no groups, no thread starts and running stays false.
		if (groups.size() <= 0)
			return;

		for (TranscoderStreamNameGroup nameGroup : groups)
			nameGroup.init(liveStreamTranscoder, transcoderStream);

		// The timeout is measured from this moment, after the groups' own init.
		final long startTime = System.currentTimeMillis();
		final long delayStartTimeout = liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();

		synchronized(lock)
		{
			running = true;
			sendThread = new Thread()
			{
				public void run()
				{
					// A private copy of the snapshot, so removals here never touch nameGroups.
					List<TranscoderStreamNameGroup> waiting = new ArrayList<TranscoderStreamNameGroup>(groups);
					while (waiting.size() > 0)
					{
						synchronized(lock)
						{
							if (!running)
								break;
						}

						// Computed once per pass so all groups in that pass agree: with a timeout
						// of 10000, every waiting group is sent once 10001 ms have elapsed, ready
						// or not.
						boolean timedOut = (System.currentTimeMillis() - startTime) > delayStartTimeout;
						// Walks backwards so that remove(i) does not shift the groups still to be
						// visited.
						for (int i = waiting.size() - 1; i >= 0; i--)
						{
							TranscoderStreamNameGroup nameGroup = waiting.get(i);
							try
							{
								// A fresh readiness object per group and per pass, so no verdict
								// carries over to another group or pass.
								TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
								nameGroup.checkRediness(rediness);
								if (rediness.isReady() || timedOut)
								{
									nameGroup.send(liveStreamTranscoder);
									waiting.remove(i);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamNameGroups.class).error(liveStreamTranscoder.getContextStr() + ": " + e.toString());
								// A group that throws is dropped and never retried, so one failure
								// cannot keep the loop going.
								waiting.remove(i);
							}
						}

						try
						{
							// An interrupt from shutdown cuts this sleep short, and the running
							// check at the top of the loop then ends it.
							Thread.sleep(CHECK_INTERVAL);
						}
						catch (InterruptedException e)
						{
						}
					}
				}
			};
			sendThread.setName(TranscoderStreamNameGroups.class.getSimpleName() + "-" + liveStreamTranscoder.getContextStr());
			// A daemon thread, so it does not keep the JVM alive.
			sendThread.setDaemon(true);
			sendThread.start();
		}
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			running = false;
			if (sendThread != null)
				sendThread.interrupt();
			sendThread = null;
		}

		// Group shutdown runs outside lock, over a copy of the list.
		for (TranscoderStreamNameGroup nameGroup : getNameGroups())
			nameGroup.shutdown(liveStreamTranscoder);
	}
}
