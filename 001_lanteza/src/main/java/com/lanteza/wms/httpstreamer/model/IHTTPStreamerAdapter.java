package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void init();
	public String getID();
	public void setID(String id);
	public String getAdapterName();
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public void setVHost(IVHost vhost);
	public void setProperties(WMSProperties properties);
	public int getIdleFrequency();
	public boolean canHandle(String path);
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
	public void shutdownSession(IHTTPStreamerSession httpSession);
}
