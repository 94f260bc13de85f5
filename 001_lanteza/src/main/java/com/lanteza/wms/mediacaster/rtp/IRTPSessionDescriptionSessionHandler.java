package com.lanteza.wms.mediacaster.rtp;

/**
 * Told by a session description provider that its connection to the source went away.
 */
public interface IRTPSessionDescriptionSessionHandler
{
}
