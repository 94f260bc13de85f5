/*
 * Holds the options and counters that one index parse reads and updates: a client id, the index
 * buffer size, which track kinds to parse, and a reader and reference count for the index file.
 * Every field has a default, so a parse can run on a freshly built instance without calling any
 * setter.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

// settings and state of one parse of an MP4 file's index
public class QTParseContext
{
	private int clientId = -1;
	/**
	 * Stays 16384 unless setIndexBufferSize replaces it, and no range is checked on the new value.
	 */
	private int indexBufferSize = 16384;
	private IRandomAccessReader indexFilePtr = null;
	/**
	 * Only ever grows: incIndexRefCount adds one, and nothing here lowers or resets it.
	 */
	private int indexRefCount = 0;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;

	public QTParseContext()
	{
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	// reader for index tables too large to hold in memory; without it the tables are read into memory
	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	// number of index parts that still read from the file after the parse
	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}
}
