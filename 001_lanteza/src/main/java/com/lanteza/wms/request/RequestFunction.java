/*
 * Gathers a message body over calls to addData until dataLen reaches the size given to setSize,
 * which isPartial reports; getMessage then parses the body once and keeps the list until more data
 * arrives.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;

import java.nio.ByteBuffer;

/**
 * One message received on an RTMP connection (a call, a data message, a shared object message): the header
 * values of its chunk stream and the body, filled from its chunks.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = null;
	private int dataLen = 0;
	private AMFDataList message = null;

	/**
	 * The first allocation is max(size, len), so with setSize called first the whole body fits
	 * without copying; e.g. size 300 in chunks of 128, 128 and 44 fills one 300-byte array. Adding
	 * data drops the cached parse.
	 */
	public void addData(byte[] buf, int offset, int len)
	{
		if (data == null)
			data = new byte[Math.max(size, len)];
		if (dataLen + len > data.length)
		{
			byte[] newData = new byte[dataLen + len];
			System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		System.arraycopy(buf, offset, data, dataLen, len);
		dataLen += len;
		message = null;
	}

	/**
	 * When the array is exactly full the internal array itself is returned, not a copy; otherwise
	 * a trimmed copy, and an empty array before any data.
	 */
	public byte[] getData()
	{
		if (data == null)
			return new byte[0];
		if (data.length != dataLen)
		{
			byte[] out = new byte[dataLen];
			System.arraycopy(data, 0, out, 0, dataLen);
			return out;
		}
		return data;
	}

	public boolean isPartial()
	{
		// With size left at 0 a message is never partial.
		return dataLen < size;
	}

	/**
	 * The body as a list of AMF values. AMF3 messages (types 0x11 and 0x0F) start with a format byte that is
	 * skipped; their values switch to AMF3 behind the marker 0x11.
	 */
	public AMFDataList getMessage()
	{
		// Returns null while no data has been added; the zero byte is skipped only when it is
		// there.
		if (message == null && data != null)
		{
			int offset = 0;
			if ((type == 0x11 || type == 0x0F) && dataLen > 0 && data[0] == 0)
				offset = 1;
			AMFDataContextDeserialize context = AMFData.createContextDeserialize();
			message = new AMFDataList(ByteBuffer.wrap(data, offset, dataLen - offset), context);
		}
		return message;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
