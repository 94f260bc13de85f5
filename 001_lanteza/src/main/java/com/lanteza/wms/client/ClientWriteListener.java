/*
 * Connects each queued socket write of a client's session to the response tracker being built,
 * then follows that write through its partial writes and its completion. getPendingTracker opens
 * the tracker for the response being assembled, and queued writes are charged to it.
 * onResponseWriteStop detaches that tracker so later writes need a new one. Trackers are found
 * again by each request's write id, lastTracker holds whichever tracker last made progress, and
 * every method shares this object's lock.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * Ties the writes of a client's session to the response they came from, so the players can
 * see how much of what they sent has left.
 */
public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private Client client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long, ClientResponseTracker> trackersByWriteId = new HashMap<Long, ClientResponseTracker>();

	public ClientWriteListener(Client client)
	{
		this.client = client;
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if (pendingTracker == null)
			return;

		Object writeObject = writeRequest.getMessage();
		// Only byte buffers contribute a size. Any other message counts as zero bytes but still as
		// one packet.
		int len = (writeObject instanceof ByteBuffer) ? ((ByteBuffer)writeObject).remaining() : 0;
		pendingTracker.incSize(len);
		pendingTracker.incPacketCount();
		trackersByWriteId.put(new Long(WriteListenerFilter.getWriteId(writeRequest)), pendingTracker);
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long len)
	{
		ClientResponseTracker tracker = trackersByWriteId.get(new Long(WriteListenerFilter.getWriteId(writeRequest)));
		if (tracker != null)
		{
			tracker.decRemaining(len);
			// Remembered so getLastTracker can report the response whose bytes most recently left.
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		ClientResponseTracker tracker = trackersByWriteId.remove(new Long(WriteListenerFilter.getWriteId(writeRequest)));
		// The write id is removed on completion, so each write is counted down once. When the last
		// packet finishes, the whole size is subtracted, so getSent reports the full response even
		// if the partial-write reports fell short.
		if (tracker != null && tracker.decPacketCount() == 0)
		{
			tracker.decRemaining(tracker.getSize());
			lastTracker = tracker;
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage response)
	{
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage response)
	{
		// Until getPendingTracker opens a new tracker, later writes go untracked. The old tracker
		// stays reachable through the write-id map until its packets complete.
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}
}
