/*
 * Plain holder; fields whose flag bits were clear when parsed keep their zero defaults.
 */
package com.lanteza.wms.parsers.atom;

// track fragment header box (tfhd)
public class TfhdData
{
	public int version = 0;
	public int flags = 0;
	public int trackId = 0;
	public long baseDataOffset = 0;
	public int sampleDescriptionIndex = 0;
	public int defaultSampleDuration = 0;
	public int defaultSampleSize = 0;
	public int defaultSampleFlags = 0;
}
