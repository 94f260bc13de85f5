/*
 * Holds a received MINA ByteBuffer with the offset and length of the part to process, plus a
 * listener list; the constructor sets all four once and the getters return the fields as they are.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * A piece of received RTMP data queued for a client's worker.
 */
public class RequestData
{
	private ByteBuffer data = null;
	private int dataOffset = 0;
	private int dataLen = 0;
	private List writeListenerList = null;

	public RequestData(ByteBuffer data, int dataOffset, int dataLen, List writeListenerList)
	{
		this.data = data;
		this.dataOffset = dataOffset;
		this.dataLen = dataLen;
		this.writeListenerList = writeListenerList;
	}

	public ByteBuffer getData()
	{
		return data;
	}

	public int getDataOffset()
	{
		return dataOffset;
	}

	public int getDataLen()
	{
		return dataLen;
	}

}
