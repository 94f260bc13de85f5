package com.lanteza.wms.rtp.depacketizer;

/**
 * Marker for a transcoder that a depacketizer can hand its frames to.
 */
public interface ITranscode
{
}
