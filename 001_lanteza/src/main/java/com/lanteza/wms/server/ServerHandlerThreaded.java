/*
 * Routes I/O session events to a wrapped ServerHandler, either straight away on the calling thread
 * or through a per-session ServerHandlerThreadedSession that queues them and runs them on the
 * shared Executor. sessionCreated builds that queue object and stores it as a session attribute.
 * The closed, message, idle and exception callbacks read an attribute back, cast it, and pick the
 * path by whether its protocol counts as threaded. messageReceived first copies the protocol from
 * an RtmpSessionInfo attribute when one is present, so a session can switch from inline to queued
 * handling partway through. sessionCreated and sessionOpened always call the handler directly.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends IoHandlerAdapter
{
    public static final String MESSAGEQUEUE = "";
    private ServerHandler serverHandler = null;
    private Executor executor = null;
    
    public ServerHandlerThreaded(ServerHandler serverHandler, Executor exec)
    {
        this.serverHandler = serverHandler;
        this.executor = exec;
    }

    /**
     * getAttribute returns null when nothing is stored under this key, and the cast throws
     * ClassCastException for any other type. Every caller dereferences the result without a null
     * check, so it relies on the object having been stored first.
     */
    private final ServerHandlerThreadedSession getThreadedSession(IoSession session)
    {
        Object obj = session.getAttribute(FileChunk.substring(73+36, ""));
        ServerHandlerThreadedSession threadedSession = (ServerHandlerThreadedSession)obj;
        return threadedSession;
    }

    /**
     * Only the event fields are queued; the session argument is not used here because the threaded
     * session already holds its own IoSession.
     */
    private final void dispatchEvent(ServerHandlerThreadedSession threadedSession, IoSession session, int type, Object obj, IdleStatus status, Throwable cause)
    {
    	threadedSession.addEvent(type, obj, status, cause);
    }
    public void sessionCreated( IoSession session ) {
    	// One queue object per IoSession, sharing this handler's ServerHandler and Executor.
    	ServerHandlerThreadedSession threadedSession = new ServerHandlerThreadedSession(session, serverHandler, executor);
    	session.setAttribute(FileChunk.substring(21*19, ""), threadedSession);
    	serverHandler.sessionCreated(session);
    }
    
    public void sessionOpened( IoSession session ) throws Exception {
        serverHandler.sessionOpened(session);
    }
    
    public void sessionClosed( IoSession session ) {
    	ServerHandlerThreadedSession threadedSession = getThreadedSession(session);

    	// event type 3: session closed
    	if (threadedSession.isThreaded())
    		dispatchEvent(threadedSession, session, 3, null, null, null);
    	else
    		serverHandler.sessionClosed(session);
    }
    
    public void messageReceived( IoSession session, Object message ) {
    	ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
    	
		// With no info attribute, the protocol keeps its earlier value, which starts at 0 and is
		// not threaded, so the message is handled inline.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith("", 3+111));
		if (rtmpSessionInfo != null)
			threadedSession.setProtocol(rtmpSessionInfo.getProtocol());

		// event type 4: message received
		if (threadedSession.isThreaded())
    		dispatchEvent(threadedSession, session, 4, message, null, null);
    	else
    		serverHandler.messageReceived(session, message);
    }
    
    public void sessionIdle( IoSession session, IdleStatus status ) {
    	ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
    	
    	// event type 5: session idle
    	if (threadedSession.isThreaded())
    		dispatchEvent(threadedSession, session, 5, null, status, null);
    	else
    		serverHandler.sessionIdle(session, status);
    }
    
    public void exceptionCaught( IoSession session, Throwable cause ) {
    	ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
    	
    	// event type 6: exception caught
     	if (threadedSession.isThreaded())
    		dispatchEvent(threadedSession, session, 6, null, null, cause);
    	else
    		serverHandler.exceptionCaught(session, cause);
    }
    
    public ServerHandler getServerHandler() 
    {
        return serverHandler;
    }
}
