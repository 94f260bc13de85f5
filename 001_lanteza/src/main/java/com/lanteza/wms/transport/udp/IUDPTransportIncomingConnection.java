package com.lanteza.wms.transport.udp;


/**
 * One local port bound by an IUDPTransportIncoming.
 */
public interface IUDPTransportIncomingConnection
{
}
