/*
 * Plain holder; records starts as an empty list, and parseTrunAtom appends one record per sample.
 */
package com.lanteza.wms.parsers.atom;

import java.util.ArrayList;
import java.util.List;

// track fragment run box (trun)
public class TrunData
{
	public int version = 0;
	public int flags = 0;
	public int dataOffset = 0;
	public int firstSampleFlags = 0;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
}
