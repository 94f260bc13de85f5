/*
 * Queues data-track work for one output destination and sends it from a worker thread:
 * pass-through AMF data packets, onMetadata packets and metadata updates, and sorter holders.
 * Every add method appends to frameQueue under the session data lock and then calls runIfNeeded.
 * run takes one entry at a time under that lock and sends it outside the lock. init must be called
 * first, because lock, sessionData and sessionDestination are null until it runs.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String destinationName = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	@SuppressWarnings("unused")
	private long lastTimecode = -1L;
	/**
	 * Pending work in FIFO order, guarded by lock; run removes entries from the head and sends
	 * whichever of packet, onMetadataPacket and sorterHolder are set on each entry.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = true;

	public TranscoderWorkerDataEncoder()
	{
	}
	
	/**
	 * Takes the session's data lock as this worker's lock, so the queue is guarded by the same
	 * monitor as the shared session data.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = destinationData.getDestination().getName();
		this.sessionData = transcodingSession.getSessionData();
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);
		this.lock = sessionData.getLock();
		this.passThrough = destinationData.isPassTrough();
		this.destinationData = destinationData;
	}

	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(sorterHolder));
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isSetTimecode)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet, timecode, isSetTimecode));
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * onMetadata packets passed here are dropped without being queued; only the two
	 * onMetadata-specific add methods queue them.
	 */
	public void addPassThroughPacket(AMFPacket amfPacket)
	{
		if(!FLVUtils.isOnMetadataPacket(amfPacket))
		{
			synchronized(lock)
			{
				frameQueue.add(new TranscoderEncodeFrameHolder(amfPacket));
				runIfNeeded();
			}
		}
	}

	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;

			if (frameQueue.size() > 0)
				return true;
			
			return false;
		}
	}

	public String getName()
	{
		return this.destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}
	
	/**
	 * Returns false after logging when the destination update throws; the exception is not
	 * rethrown, so run moves on to the next entry.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket amfPacket, long timecode, boolean isSetTimecode)
	{
		boolean result = false;
		try
		{
			sessionDestination.updateOnMetadata(amfPacket, timecode, isSetTimecode);
			result = true;
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 57)+destinationName+Base64.endsWith("", 17)+e.toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Takes one of two routes. With a packet sorter, the packet bytes become a single fragment of
	 * a holder (type code 18, absolute timecode) that carries this worker as its sender, and the
	 * holder is handed to the sorter under destinationName. Without a sorter, the bytes go
	 * straight to the publisher. If there is no publisher the packet is dropped, but the method
	 * still returns true.
	 */
	public boolean sendPassThroughPacket(AMFPacket amfPacket)
	{
		boolean result = false;
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 18, amfPacket.getAbsTimecode());
				holder.addFragment(amfPacket.getData(), 0, amfPacket.getSize());
				packetSorter.addDataPacket(destinationName, holder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addDataData(amfPacket.getData(), 0, amfPacket.getSize(), amfPacket.getAbsTimecode());
				}
			}
			result = true;
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(4, "")+destinationName+FileChunk.substring(4, "")+e.toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Announces the fragment count and timecode with startDataData, then appends each fragment in
	 * list order. Holding the destination lock keeps one packet's fragments together with respect
	 * to other writers that take the same lock.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean result = false;
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startDataData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					for(RTPPacketFragment fragment : (List<RTPPacketFragment>)(List)sorterHolder.fragmentList.getFragments())
						publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			result = true;
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(-47, "")+destinationName+FileChunk.substring(96, "")+e.toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Drains at most maxCycleCount + 1 entries per call, because the cap is checked before the
	 * increment. For example, with maxCycleCount 10 the count reaches 11 and the next check exits.
	 * On exit, isRunning is cleared and runIfNeeded is called while lock is still held, so entries
	 * still queued are checked before producers can add more.
	 */
	public void run()
	{
		int cycleDataCnt = 0;

		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder frame = null;
				boolean isExit = false;

				synchronized(lock)
				{
					if (!active || cycleDataCnt > maxCycleCount)
						isExit = true;
					else
					{
						if (frameQueue.size() > 0)
						{
							frame = frameQueue.remove(0);
							cycleDataCnt++;
						}
						else
							isExit = true;
					}

					if (isExit)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}

				// frame is non-null here, since every path that leaves it null sets isExit and
				// breaks out of the loop.
				if (frame.packet != null)
					sendPassThroughPacket(frame.packet);
				if (frame.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(frame.onMetadataPacket, frame.timecode, frame.isSetDataFrame);
				if (frame.sorterHolder != null)
					sendSorterHolder(frame.sorterHolder);
				
				// Called after every entry, whatever kind of entry it was.
				this.sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
		    	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.substring(79, "")+e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isPassThrough()
	{
		return this.passThrough;
	}
}
