/*
 * Each destination name has its own list, kept sorted by timecode. The add*Packet methods insert
 * under lock, and the add*SubmitTimecode methods raise the highest submitted timecode and record
 * when the last submit happened. flush runs on this thread: it removes due packets under lock and
 * sends them after the lock is released. shutdown ends the loop, and the thread then does a last
 * flush of everything still queued.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts the encoded packets of each destination back in timecode order. A packet is held until the source has
 * been submitted bufferSize milliseconds past its timecode (or nothing was submitted for bufferSize
 * milliseconds), then handed back to its worker. The thread flushes every flushInterval milliseconds.
 */
public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * Guards running, both submit fields and the queues; the sends in flush happen only after it
	 * is released.
	 */
	private Object lock = new Object();
	private boolean running = true;
	private int bufferSize = 750;
	private int flushInterval = 75;
	private String sorterName = null;

	/**
	 * Highest timecode submitted on any track; a lower timecode arriving later never lowers it.
	 */
	private long lastSubmitTimecode = Long.MIN_VALUE;
	/**
	 * Wall-clock time of the last submit, -1 before the first one; flush uses it to drain
	 * everything after bufferSize ms without a submit.
	 */
	private long lastSubmitTime = -1;
	private Map<String, List<TranscoderPacketSorterHolder>> destinationQueues = new HashMap<String, List<TranscoderPacketSorterHolder>>();

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	public void addAudioSubmitTimecode(long timecode)
	{
		addSubmitTimecode(timecode);
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		addSubmitTimecode(timecode);
	}

	public void addDataSubmitTimecode(long timecode)
	{
		addSubmitTimecode(timecode);
	}

	/**
	 * Audio, video and data all feed one shared mark, so a packet is due once any track has moved
	 * bufferSize ms past it.
	 */
	private void addSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			// Keeps the maximum, so an older timecode arriving late does not pull the horizon
			// back; the time is refreshed either way.
			if (timecode > lastSubmitTimecode)
				lastSubmitTimecode = timecode;
			lastSubmitTime = System.currentTimeMillis();
		}
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	private void addPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		synchronized(lock)
		{
			// A queue is created the first time a destination name is seen, and it is never
			// removed here.
			List<TranscoderPacketSorterHolder> queue = destinationQueues.get(destinationName);
			if (queue == null)
			{
				queue = new ArrayList<TranscoderPacketSorterHolder>();
				destinationQueues.put(destinationName, queue);
			}

			// after the packets of the same or an earlier timecode
			int index = queue.size();
			// Walks back from the tail, which stays short when packets arrive nearly in order:
			// with 10, 20, 30 queued, a new 20 stops at index 2, behind the existing 20, so equal
			// timecodes keep their arrival order.
			while (index > 0 && queue.get(index - 1).packetTimecode > holder.packetTimecode)
				index--;
			queue.add(index, holder);
		}
	}

	private void flush(boolean flushAll)
	{
		// Due packets are collected here and sent after the synchronized block, so producers
		// calling addPacket are not blocked while senders run.
		List<TranscoderPacketSorterHolder> sendList = new ArrayList<TranscoderPacketSorterHolder>();
		synchronized(lock)
		{
			// With bufferSize 750, if nothing was submitted for more than 750 ms, every queue
			// drains whatever the timecodes are.
			if (lastSubmitTime >= 0 && (System.currentTimeMillis() - lastSubmitTime) > bufferSize)
				flushAll = true;

			// Example: a last submit of 10000 with bufferSize 750 gives a horizon of 9250, so a
			// queued 9250 is sent and a 9300 waits.
			long horizon = lastSubmitTimecode - bufferSize;
			for (List<TranscoderPacketSorterHolder> queue : destinationQueues.values())
			{
				// Each queue is sorted, so stopping at the first packet past the horizon leaves
				// only later packets behind.
				while (queue.size() > 0 && (flushAll || queue.get(0).packetTimecode <= horizon))
					sendList.add(queue.remove(0));
			}
		}

		for (TranscoderPacketSorterHolder holder : sendList)
		{
			try
			{
				// A failing sender is logged and the loop goes on, so the other destinations still
				// get their packets.
				holder.sender.addSorterPacket(holder);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error(sorterName + ": " + e.toString());
			}
		}
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
		// Wakes the thread from its sleep; the swallowed InterruptedException returns it to the
		// running check, which ends the loop.
		interrupt();
	}

	public void run()
	{
		while (true)
		{
			synchronized(lock)
			{
				// Read under the lock so that a shutdown made on another thread is seen here.
				if (!running)
					break;
			}

			flush(false);

			try
			{
				Thread.sleep(flushInterval);
			}
			catch (InterruptedException e)
			{
			}
		}
		// The final flush sends every queued packet, ignoring the horizon, before the thread ends.
		flush(true);
	}
}
