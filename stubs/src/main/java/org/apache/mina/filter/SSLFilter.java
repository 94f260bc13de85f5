// Stands in for MINA 1.0's SSL filter, which ships apart from mina-core and is not served. Written from the server's
// bind, on javax.net.ssl.SSLEngine: as the server side of each session it completes the handshake, unwraps what the
// session reads and hands the plain bytes on, and wraps what the session writes (writes made before the handshake
// ends wait for it).
package org.apache.mina.filter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;

public class SSLFilter extends IoFilterAdapter
{
	private static final String STATE = SSLFilter.class.getName();
	private static final java.nio.ByteBuffer EMPTY = java.nio.ByteBuffer.allocate(0);

	private final SSLContext context;
	private String[] enabledCipherSuites = null;
	private String[] enabledProtocols = null;

	// one session's engine, what it has read and not yet unwrapped, the writes that wait for the handshake, and the
	// wrapped buffers on their way out with the messages they stand for
	private static class SessionState
	{
		final SSLEngine engine;
		final NextFilter nextFilter;
		java.nio.ByteBuffer netIn;
		java.nio.ByteBuffer appIn;
		boolean handshaken = false;
		final List<WriteRequest> waiting = new ArrayList<WriteRequest>();
		final Map<Object, Object> sent = new IdentityHashMap<Object, Object>();

		SessionState(SSLEngine engine, NextFilter nextFilter)
		{
			this.engine = engine;
			this.nextFilter = nextFilter;
			netIn = java.nio.ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
			appIn = java.nio.ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
		}
	}

	public SSLFilter(SSLContext context)
	{
		this.context = context;
	}

	public void setEnabledCipherSuites(String[] cipherSuites)
	{
		this.enabledCipherSuites = cipherSuites;
	}

	public void setEnabledProtocols(String[] protocols)
	{
		this.enabledProtocols = protocols;
	}

	public void onPostAdd(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception
	{
		SSLEngine engine = context.createSSLEngine();
		engine.setUseClientMode(false);
		if (enabledCipherSuites != null)
			engine.setEnabledCipherSuites(enabledCipherSuites);
		if (enabledProtocols != null)
			engine.setEnabledProtocols(enabledProtocols);
		engine.beginHandshake();
		parent.getSession().setAttribute(STATE, new SessionState(engine, nextFilter));
	}

	public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception
	{
		session.removeAttribute(STATE);
		nextFilter.sessionClosed(session);
	}

	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		SessionState state = (SessionState)session.getAttribute(STATE);
		ByteBuffer plain = null;
		boolean closed = false;
		synchronized (state)
		{
			state.netIn = append(state.netIn, ((ByteBuffer)message).buf());
			state.netIn.flip();
			try
			{
				while (true)
				{
					SSLEngineResult result = state.engine.unwrap(state.netIn, state.appIn);
					if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
					{
						state.appIn = grow(state.appIn, state.engine.getSession().getApplicationBufferSize());
						continue;
					}
					HandshakeStatus status = afterOperation(state, result);
					if (status == HandshakeStatus.NEED_WRAP)
						state.nextFilter.filterWrite(session, new WriteRequest(wrap(state, EMPTY)));
					flushWaiting(session, state);
					if (result.getStatus() == SSLEngineResult.Status.CLOSED)
					{
						closed = true;
						break;
					}
					if (result.getStatus() != SSLEngineResult.Status.OK || !state.netIn.hasRemaining())
						break;
					if (result.bytesConsumed() == 0 && status != HandshakeStatus.NEED_WRAP)
						break;
				}
			}
			finally
			{
				state.netIn.compact();
			}

			if (state.appIn.position() > 0)
			{
				state.appIn.flip();
				plain = ByteBuffer.allocate(state.appIn.remaining());
				plain.put(state.appIn);
				plain.flip();
				state.appIn.clear();
			}
		}

		if (plain != null)
			nextFilter.messageReceived(session, plain);
		if (closed)
			session.close();
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		SessionState state = (SessionState)session.getAttribute(STATE);
		Object original = null;
		if (state != null)
		{
			synchronized (state)
			{
				original = state.sent.remove(message);
			}
		}
		// the handshake's own records stand for no message of the session
		if (original != null)
			nextFilter.messageSent(session, original);
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		SessionState state = (SessionState)session.getAttribute(STATE);
		synchronized (state)
		{
			if (!state.handshaken)
				state.waiting.add(writeRequest);
			else
				write(session, state, writeRequest);
		}
	}

	private static void flushWaiting(IoSession session, SessionState state) throws SSLException
	{
		if (!state.handshaken)
			return;
		for (WriteRequest writeRequest : state.waiting)
			write(session, state, writeRequest);
		state.waiting.clear();
	}

	private static void write(IoSession session, SessionState state, WriteRequest writeRequest) throws SSLException
	{
		ByteBuffer wrapped = wrap(state, ((ByteBuffer)writeRequest.getMessage()).buf());
		state.sent.put(wrapped, writeRequest.getMessage());
		state.nextFilter.filterWrite(session, new WriteRequest(wrapped, writeRequest.getFuture(), writeRequest.getDestination()));
	}

	// wraps all of src, with the handshake records that the engine asks to send, into one buffer
	private static ByteBuffer wrap(SessionState state, java.nio.ByteBuffer src) throws SSLException
	{
		int packetSize = state.engine.getSession().getPacketBufferSize();
		java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(packetSize);
		while (true)
		{
			SSLEngineResult result = state.engine.wrap(src, out);
			if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
			{
				out = grow(out, packetSize);
				continue;
			}
			HandshakeStatus status = afterOperation(state, result);
			if (result.getStatus() == SSLEngineResult.Status.CLOSED || (!src.hasRemaining() && status != HandshakeStatus.NEED_WRAP))
				break;
		}
		out.flip();
		return ByteBuffer.wrap(out);
	}

	// runs the engine's tasks, notes the end of the handshake, and gives what the engine asks for next
	private static HandshakeStatus afterOperation(SessionState state, SSLEngineResult result)
	{
		HandshakeStatus status = result.getHandshakeStatus();
		if (status == HandshakeStatus.NEED_TASK)
		{
			Runnable task;
			while ((task = state.engine.getDelegatedTask()) != null)
				task.run();
			status = state.engine.getHandshakeStatus();
		}
		if (status == HandshakeStatus.FINISHED || status == HandshakeStatus.NOT_HANDSHAKING)
			state.handshaken = true;
		return status;
	}

	// the buffer (in write mode) with more appended, grown where it must be
	private static java.nio.ByteBuffer append(java.nio.ByteBuffer buffer, java.nio.ByteBuffer more)
	{
		if (buffer.remaining() < more.remaining())
			buffer = grow(buffer, more.remaining());
		buffer.put(more);
		return buffer;
	}

	// a copy of the buffer (in write mode) with room for more bytes
	private static java.nio.ByteBuffer grow(java.nio.ByteBuffer buffer, int more)
	{
		java.nio.ByteBuffer grown = java.nio.ByteBuffer.allocate(buffer.capacity() + more);
		buffer.flip();
		grown.put(buffer);
		return grown;
	}
}
