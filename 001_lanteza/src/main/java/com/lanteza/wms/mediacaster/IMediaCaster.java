/*
 * Lets the server handle any pulled source the same way. It covers identity and definition
 * accessors, player registration, callbacks when the caster's network sessions open and close, a
 * watchdog with a forced reset, and shutdown, which says whether the whole application is ending.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

/**
 * A stream that the server pulls from a source (RTSP/RTP, Shoutcast, another server) and publishes
 * in an application instance.
 */
public interface IMediaCaster
{
	public String getMediaCasterId();
	public MediaCasterItem getMediaCasterDef();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public IVHost getVHost();
	public long getIdleTimeout();
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public boolean doWatchdog();
	public void forceReset();
	public void shutdown(boolean isApplicationEnd);
}
