/*
 * One public long, 0 until a native call writes to it.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A long that a native call hands back through its parameter.
 */
public class TranscoderLongByReference
{
	public long value = 0;
}
