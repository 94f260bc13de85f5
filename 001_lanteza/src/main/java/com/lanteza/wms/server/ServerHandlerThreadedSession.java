/*
 * Serialises handler callbacks for one IoSession. addEvent appends to a FIFO list and, if no run
 * is pending, hands this object to the executor; run drains the list in order and clears the
 * pending flag when it finds the list empty. The flag and the list are changed only while holding
 * the same lock, so at most one run per session is outstanding at a time. Events for a session
 * therefore reach the handler one after another, in arrival order.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable {
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	private boolean scheduled = false;
	private Object lock = new Object();
	private int protocol = 0;
	
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();
	
	/**
	 * Only protocol codes 0x01, 0x10 and 0x11 are threaded; any other value, including the
	 * starting 0, returns false.
	 */
	public boolean isThreaded() {
		return ((protocol == 0x01) || (protocol == 0x10) || (protocol == 0x11));
	}
	
	public boolean isProtocolUnknown() {
		return (protocol == 0);
	}
	
	public void setProtocol(int p) {
		protocol = p;
	}

	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor) {
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}

	public void addEvent(int type, Object params, IdleStatus status, Throwable cause) {
		synchronized(lock) {
			boolean skipEvent = false;
			int count = events.size();
			// collapse consecutive idle events (type 5)
			if (type == 5 && count > 0)
			{
				// An idle event is dropped only if the last event still waiting in the list is
				// also idle. For example, [4, 5] plus 5 stays [4, 5], but [5, 4] plus 5 becomes
				// [5, 4, 5].
				if (events.getLast().getType() == 5)
					skipEvent=true;
			}
			if (!skipEvent)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(type, params, status, cause);
				events.add(event);
				if (scheduled == false) { 
					scheduled = true;
					executor.execute(this);
				}
			}
		}
	}
	
	public void run() {
		while(true) { 
			Object obj = null;
			ServerHandlerEvent event;
			synchronized(lock) {
				// Clearing scheduled inside the same locked block as the empty poll means an
				// addEvent racing with this return sees false and schedules a new run, so no event
				// is left waiting.
				event = events.poll();
				if (event== null)
				{
					scheduled = false;
					return;
				}
			}

			// A handler exception is logged at debug level and the loop moves on to the next
			// event. An unknown type matches no case and is skipped.
			try {
				// event types: 1 created, 2 opened, 3 closed, 4 message, 5 idle, 6 exception
				switch(event.getType()) {
				case 1:
					handler.sessionCreated(this.session);
					break;

				case 2:
					handler.sessionOpened(this.session);
					break;

				case 3:
					handler.sessionClosed(this.session);
					break;

				case 4:
					obj = event.getMessage();
					handler.messageReceived(this.session, obj);
					break;

				case 5:
					handler.sessionIdle(this.session, event.getStatus());
					break;

				case 6:
					handler.exceptionCaught(this.session, event.getCause());
					break;

				}
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(FileChunk.substring(63*61, "")+e.toString());
			}
	    }
	}
	
}
