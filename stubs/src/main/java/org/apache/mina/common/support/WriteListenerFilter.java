// Stands in for the session write-listener support (IoSession.addWriteListener/clearWriteListeners and write request
// ids) of the MINA build the code was written against, which mina-core 1.0.10 lacks. It is a filter at the head of
// the session's chain: it numbers each outgoing write request and tells the session's IWriteListeners about it.
package org.apache.mina.common.support;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;

public class WriteListenerFilter extends IoFilterAdapter
{
	private static final String NAME = WriteListenerFilter.class.getName();

	private static class NumberedWriteRequest extends WriteRequest
	{
		private final long writeId;

		NumberedWriteRequest(WriteRequest writeRequest, long writeId)
		{
			super(writeRequest.getMessage(), writeRequest.getFuture(), writeRequest.getDestination());
			this.writeId = writeId;
		}
	}

	private final List<IWriteListener> listeners = new ArrayList<IWriteListener>();
	private final Map<Object, NumberedWriteRequest> pending = new IdentityHashMap<Object, NumberedWriteRequest>();
	private long nextWriteId = 0;

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		IoFilterChain chain = session.getFilterChain();
		synchronized(chain)
		{
			WriteListenerFilter filter = (WriteListenerFilter)chain.get(NAME);
			if (filter == null)
			{
				filter = new WriteListenerFilter();
				chain.addFirst(NAME, filter);
			}
			synchronized(filter)
			{
				filter.listeners.add(listener);
			}
		}
	}

	public static void clearWriteListeners(IoSession session)
	{
		IoFilterChain chain = session.getFilterChain();
		synchronized(chain)
		{
			WriteListenerFilter filter = (WriteListenerFilter)chain.get(NAME);
			if (filter != null)
			{
				synchronized(filter)
				{
					filter.listeners.clear();
					filter.pending.clear();
				}
			}
		}
	}

	/**
	 * The number this filter gave the write request, or -1 for a request that it did not number.
	 */
	public static long getWriteId(WriteRequest writeRequest)
	{
		return writeRequest instanceof NumberedWriteRequest ? ((NumberedWriteRequest)writeRequest).writeId : -1;
	}

	private synchronized IWriteListener[] getListeners()
	{
		return listeners.toArray(new IWriteListener[listeners.size()]);
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		NumberedWriteRequest numbered;
		synchronized(this)
		{
			numbered = new NumberedWriteRequest(writeRequest, nextWriteId++);
			if (!listeners.isEmpty())
				pending.put(numbered.getMessage(), numbered);
		}

		for (IWriteListener listener : getListeners())
			listener.onQueWriteRequest(numbered);

		nextFilter.filterWrite(session, numbered);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		NumberedWriteRequest numbered;
		synchronized(this)
		{
			numbered = pending.remove(message);
		}

		if (numbered != null)
		{
			long len = message instanceof ByteBuffer ? ((ByteBuffer)message).limit() : 0;
			for (IWriteListener listener : getListeners())
			{
				listener.onWriteWriteRequest(numbered, len);
				listener.onCompleteWriteRequest(numbered);
			}
		}

		nextFilter.messageSent(session, message);
	}
}
