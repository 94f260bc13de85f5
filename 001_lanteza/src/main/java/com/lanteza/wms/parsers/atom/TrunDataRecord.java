/*
 * Plain holder; fields whose flag bits are clear stay zero.
 */
package com.lanteza.wms.parsers.atom;

// one sample of a track fragment run
public class TrunDataRecord
{
	public long duration = 0;
	public int size = 0;
	public int flags = 0;
	public long ctts = 0;
}
