/*
 * Packets enter through addPacket and leave in arrival order through popPacket. Frame numbers only
 * grow: getDecoderNextFrame hands out a number while the ring has room, and incDecoderSentFrames
 * moves past it. addEncoderFrameCounter records how many encoders use a frame, and
 * markEncoderFrameDone lowers that count. After each change, the subclass's releaseFrames moves
 * its ring's first used frame past frames that no longer have a count. Queues and counters are
 * changed under lock, which subclasses share.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * What the video and audio sessions share: the queue of source packets, the ring of decoder buffers and the
 * counters of the encoders that still use a frame buffer.
 *
 * The decoder fills buffer decoderSentFrames (modulo decoderTotalFrames); a buffer is free again once
 * decoderCurrentFrame passed it. A frame handed to n encoders gets a counter of n; each encoder marks it done.
 */
public abstract class TranscoderSessionBase
{
	protected Object lock = new Object();

	/**
	 * LinkedList keeps removal from the front cheap in popPacket.
	 */
	protected List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();

	/**
	 * decoderSentFrames minus decoderCurrentFrame is the number of buffers in use, and
	 * getDecoderNextFrame keeps it no larger than this value.
	 */
	protected int decoderTotalFrames = 1;
	protected long decoderSentFrames = 0;
	protected long decoderCurrentFrame = 0;
	protected int decoderFilter = 0;

	protected int encoderCount = 0;
	protected int passThroughCount = 0;

	/**
	 * Maps a frame number to the number of encoders still using it; a frame without an entry is
	 * free.
	 */
	protected Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	public Object getLock()
	{
		return lock;
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			return packets.size() > 0 ? packets.remove(0) : null;
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.size() > 0 ? packets.get(0) : null;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Work waits only when a packet is queued and a decoder buffer is free to decode it
			// into.
			return packets.size() > 0 && getDecoderNextFrame() >= 0;
		}
	}

	/**
	 * The decoder buffer to decode into next, or -1 when all are in use.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// Example: a ring of 3 with sent 5 and current 3 has 2 in use, so 5 is returned; at
			// sent 6 all 3 are in use and the result is -1.
			return (decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames ? decoderSentFrames : -1;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			// Never moves past decoderSentFrames, so the in-use count cannot go negative.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public void addEncoderFrameCounter(long frame, int count)
	{
		synchronized(lock)
		{
			// Replaces any earlier count for the same frame; the release that follows also passes
			// over lower frames that never got a counter.
			encoderFrameCounters.put(new Long(frame), new Integer(count));
			releaseFrames();
		}
	}

	public void markEncoderFrameDone(long frame)
	{
		synchronized(lock)
		{
			Long key = new Long(frame);
			Integer count = encoderFrameCounters.get(key);
			if (count != null)
			{
				// The last user removes the entry instead of storing 0, because release checks
				// only whether the key exists: a count of 2 becomes 1 on the first call, and the
				// second call removes it.
				if (count.intValue() <= 1)
					encoderFrameCounters.remove(key);
				else
					encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
			}
			releaseFrames();
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			encoderFrameCounters.clear();
			// Drops every claim and treats every sent frame as consumed, so all decoder buffers
			// can be handed out again.
			decoderCurrentFrame = decoderSentFrames;
			releaseFrames();
		}
	}

	/**
	 * Moves the first buffer in use past the frames that no encoder uses any more.
	 */
	protected abstract void releaseFrames();

	protected long releaseFrames(long currentFrame, long sentFrames)
	{
		// Stops at the first frame that some encoder still counts: with current 4, sent 7 and only
		// frame 5 counted, the result is 5, which frees frame 4.
		while (currentFrame < sentFrames && !encoderFrameCounters.containsKey(new Long(currentFrame)))
			currentFrame++;
		return currentFrame;
	}

	public int getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		this.decoderTotalFrames = decoderTotalFrames;
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}
}
