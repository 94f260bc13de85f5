/*
 * Decodes a bootstrap box from a byte array into an AbstData by moving a single offset forward
 * through fixed-width integer fields and zero-terminated strings. It then reads one nested segment
 * run table and one fragment run table. The table-count fields are stored, but exactly one table
 * of each kind is parsed whatever they hold. Each field's width decides the next offset, so a
 * wrong width shifts every later field.
 */
package com.lanteza.wms.parsers.abst;

import com.lanteza.util.BufferUtils;

public class AbstParser
{
	public AbstData parseAbstBytes(byte[] bytes)
	{
		int ofs = 0;
		AbstData abst = new AbstData();
		abst.bytes = bytes;
		// The first 8 bytes hold the box's size and type words, which are skipped the same way as
		// the inner tables' headers.
		ofs += 8;

		abst.version = BufferUtils.byteArrayToInt(bytes, ofs, 1);
		ofs += 1;
		abst.flags = BufferUtils.byteArrayToInt(bytes, ofs, 3);
		ofs += 3;
		abst.bootstrapVersion = BufferUtils.byteArrayToInt(bytes, ofs, 4);
		ofs += 4;

		abst.profile = BufferUtils.byteArrayToInt(bytes, ofs, 1);
		ofs += 1;
		abst.timescale = BufferUtils.byteArrayToInt(bytes, ofs, 4);
		ofs += 4;
		abst.mediaTime = BufferUtils.byteArrayToLong(bytes, ofs, 8);
		ofs += 8;
		abst.timeCodeOffset = BufferUtils.byteArrayToLong(bytes, ofs, 8);
		ofs += 8;
		abst.movieId = readString(bytes, ofs);
		// Each string advances the offset by its length plus the terminator; for example, "abc"
		// moves it forward by 4 bytes.
		ofs += abst.movieId.length() + 1;

		abst.serverEntryCount = BufferUtils.byteArrayToInt(bytes, ofs, 1);
		ofs += 1;
		abst.serverBaseURL = BufferUtils.byteArrayToInt(bytes, ofs, 1);
		ofs += 1;
		abst.qualityEntryCount = BufferUtils.byteArrayToInt(bytes, ofs, 1);
		ofs += 1;

		abst.qualitySegmentURLModifier = readString(bytes, ofs);
		ofs += abst.qualitySegmentURLModifier.length() + 1;
		abst.drmData = readString(bytes, ofs);
		ofs += abst.drmData.length() + 1;
		abst.metadata = readString(bytes, ofs);
		ofs += abst.metadata.length() + 1;

		abst.segmentRunTableCount = BufferUtils.byteArrayToInt(bytes, ofs, 1);
		ofs += 1;

		AsrtData asrt = new AsrtData();
		abst.asrt = asrt;

		ofs += 4; // size
		ofs += 4; // type
		asrt.version = BufferUtils.byteArrayToInt(bytes, ofs, 1);
		ofs += 1;
		asrt.flags = BufferUtils.byteArrayToInt(bytes, ofs, 3);
		ofs += 3;

		asrt.qualityEntryCount = BufferUtils.byteArrayToInt(bytes, ofs, 1);
		ofs += 1;
		asrt.qualitySegmentURLModifier = readString(bytes, ofs);
		ofs += asrt.qualitySegmentURLModifier.length() + 1;

		int fragPairCount = BufferUtils.byteArrayToInt(bytes, ofs, 4);
		ofs += 4;

		// Each pair takes 8 bytes, so a count of 2 consumes 16 bytes.
		AsrtFragmentPair[] asrtPairArray = new AsrtFragmentPair[fragPairCount];
		for (int i = 0; i < asrtPairArray.length; i++)
		{
			asrtPairArray[i] = new AsrtFragmentPair();
			asrtPairArray[i].fp1 = BufferUtils.byteArrayToInt(bytes, ofs, 4);
			ofs += 4;
			asrtPairArray[i].fp2 = BufferUtils.byteArrayToInt(bytes, ofs, 4);
			ofs += 4;
		}
		asrt.fragmentPair = asrtPairArray;

		asrt.fragmentRunTableCount = BufferUtils.byteArrayToInt(bytes, ofs, 1);
		ofs += 1;

		ofs += 4; // size
		AfrtData afrt = new AfrtData();
		abst.afrt = afrt;

		ofs += 4; // type

		afrt.version = BufferUtils.byteArrayToInt(bytes, ofs, 1);
		ofs += 1;
		afrt.flags = BufferUtils.byteArrayToInt(bytes, ofs, 3);
		ofs += 3;
		afrt.timescale = BufferUtils.byteArrayToInt(bytes, ofs, 4);
		ofs += 4;
		afrt.qualityEntryCount = BufferUtils.byteArrayToInt(bytes, ofs, 1);
		ofs += 1;
		afrt.qualitySegmentURLModifier = readString(bytes, ofs);
		ofs += afrt.qualitySegmentURLModifier.length() + 1;

		int numEntries = BufferUtils.byteArrayToInt(bytes, ofs, 4);
		ofs += 4;
		// Each entry takes 16 bytes, plus 1 when its duration is 0. For example, three entries
		// with one zero duration consume 49 bytes.
		AfrtFragmentEntry[] fragEntries = new AfrtFragmentEntry[numEntries];

		for (int i = 0; i < fragEntries.length; i++)
		{
			fragEntries[i] = new AfrtFragmentEntry();
			fragEntries[i].fragmentId = BufferUtils.byteArrayToInt(bytes, ofs, 4);
			ofs += 4;
			fragEntries[i].accruedDuration = BufferUtils.byteArrayToLong(bytes, ofs, 8);
			ofs += 8;
			fragEntries[i].duration = BufferUtils.byteArrayToInt(bytes, ofs, 4);
			ofs += 4;
			if (fragEntries[i].duration == 0)
				ofs += 1; // discontinuity indicator
		}
		afrt.fragmentEntries = fragEntries;

		return abst;
	}

	// reads a zero-terminated string starting at ofs
	private final String readString(byte[] readBuffer, int ofs)
	{
		String retStr = "";
		int start = ofs;
		int cnt = 0;
		// Returns "" when the first byte is already the terminator, and callers still skip that
		// one byte.
		while (readBuffer[ofs++] != 0)
		{
			cnt++;
		}
		if (cnt > 0)
			retStr = BufferUtils.byteArrayToString(readBuffer, start, cnt);
		return retStr;
	}

}
