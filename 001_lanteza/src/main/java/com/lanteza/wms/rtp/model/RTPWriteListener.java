/*
 * Counts the bytes and packets of each response as MINA queues, writes and completes them, and
 * records the totals and timings in RTPResponseTracker objects. getPendingTracker opens a tracker,
 * each queued request adds to it and is mapped by write id, written bytes reduce its remaining
 * size, and completing its last packet stamps the complete time. All methods synchronize on the
 * listener.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	private boolean enabled = false;
	
	
	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}

	public synchronized void unhook()
	{
		session=null;
		pendingTracker=null;
		lastTracker=null;
		trackersByWriteId.clear();
	}
	
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Writes queued while no tracker is pending are neither counted nor mapped.
		if(pendingTracker!=null)
		{
			boolean writeRequestAdded = true;
			
			int pktLimit = 0;
			Object writeObject = writeRequest.getMessage();
			
			if(writeObject instanceof ByteBuffer)
			{
				ByteBuffer pkt = (ByteBuffer)writeObject;

				pktLimit = pkt.limit();
			}
			else
			{
				// A message that is not a ByteBuffer keeps a size of zero but is still counted as
				// a packet and mapped below.
				WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(568 / 118, ""));
			}
				
			if(writeRequestAdded)
			{
				long totalSize = pendingTracker.incTotalSize(pktLimit);
				pendingTracker.incPacketCount();
				
				// Marks the first counted bytes, if incTotalSize returns the new total: packets of
				// 100 then 200 give totals 100 and 300, so only the first sets the send time.
				if(totalSize==pktLimit)
					pendingTracker.setSendTime(System.currentTimeMillis());
			
				trackersByWriteId.put(new Long(org.apache.mina.common.support.WriteListenerFilter.getWriteId(writeRequest)), pendingTracker);
			}
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long len)
	{
		long writeId = org.apache.mina.common.support.WriteListenerFilter.getWriteId(writeRequest);
		
		if(writeId<0)
			return;

		RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		
		if(tracker!=null)
		{
			tracker.decRemaingSize(len);
			
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = org.apache.mina.common.support.WriteListenerFilter.getWriteId(writeRequest);
		
		if(writeId<0)
			return;

		// Removing the entry means a repeated completion for the same write id finds nothing.
		RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		
		if(tracker!=null)
		{
			tracker.decPacketCount();
			if(tracker.getPacketCount()==0)
			{
				// When the last packet completes, bytes never reported as written are subtracted
				// so the remaining size ends at zero.
				long remaining = tracker.getRemaining();
				if(remaining!=0)
				{
					tracker.decRemaingSize(remaining);
				}
				tracker.setCompleteTime(System.currentTimeMillis());
			
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage rtmpResponseMessage)
	{
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage rtmpResponseMessage)
	{
		pendingTracker = null;
	}
	
	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}
	
	public synchronized RTPResponseTracker getPendingTracker()
	{
		if(pendingTracker==null)
			pendingTracker = new RTPResponseTracker();
		
		return pendingTracker;
	}	
}
