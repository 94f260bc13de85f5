package com.lanteza.wms.transcoder.model;

/**
 * The data (onMetaData and data packets) encode of one destination.
 */
public class TranscoderSessionDataEncode extends TranscoderSessionEncodeBase
{
}
