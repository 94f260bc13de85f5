package com.lanteza.wms.mediacaster;

import com.lanteza.wms.netconnection.NetConnection;

/**
 * A media caster that pulls over an RTMP net connection.
 */
public interface IMediaCasterNetConnection extends IMediaCaster
{
	public NetConnection getNetConnection();
}
