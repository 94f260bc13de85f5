package com.lanteza.wms.mediacaster;


/**
 * A media caster that pulls over an RTMP net connection.
 */
public interface IMediaCasterNetConnection extends IMediaCaster
{
}
