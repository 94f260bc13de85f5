/*
 * Holds an immutable inclusive pair of indexes; the no-argument form is empty.
 */
package com.lanteza.wms.dvr;

/**
 * An inclusive range of chunk indexes; a range without a start is empty.
 */
public class IndexRange
{
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public boolean isEmpty()
	{
		// The ranges (-1,-1) and (5,4) are empty; (4,4) holds one index.
		return startIndex < 0 || endIndex < startIndex;
	}

	public boolean isInRange(int index)
	{
		// An empty range contains nothing, whatever the index.
		return !isEmpty() && index >= startIndex && index <= endIndex;
	}
}
