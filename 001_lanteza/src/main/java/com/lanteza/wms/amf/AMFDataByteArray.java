/*
 * Holds raw bytes as an AMF3 byte array. Reading resolves a reference to an earlier byte array by
 * sharing its bytes. Writing from an AMF0 context switches to AMF3 for just this value and then
 * switches back.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * An AMF3 byte array (marker 0x0C). AMF0 has none, so an AMF0 writer puts it behind the switch marker 0x11.
 */
public class AMFDataByteArray extends AMFData
{
	private byte[] data = new byte[0];

	public AMFDataByteArray()
	{
		type = 17;
	}

	public AMFDataByteArray(byte[] data)
	{
		type = 17;
		this.data = data;
	}

	@Override
	public Object getValue()
	{
		return data;
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize)
	{
		int header = AMF3Utils.deserializeInt(buffer);
		if ((header & 1) == 0)
		{
			AMFData ref = contextDeserialize.getObject(header >> 1);
			// A reference to an object of another type is ignored, leaving data as it was, which
			// starts empty.
			if (ref instanceof AMFDataByteArray)
				data = ((AMFDataByteArray)ref).data;
			return;
		}
		// Header 9 gives 4 bytes. If fewer remain, buffer.get throws before this object is
		// registered.
		data = new byte[header >> 1];
		buffer.get(data);
		contextDeserialize.addObject(this);
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
			{
				out.write(0x11);
				// Switching to 3 clears the AMF3 tables, so the nested call writes the bytes
				// inline in a fresh reference run.
				contextSerialize.setObjectEncoding(3);
				serialize(out, contextSerialize);
				// Switches back to AMF0 so that the values following in the stream are written as
				// AMF0.
				contextSerialize.setObjectEncoding(0);
				return;
			}
			out.write(0x0C);
			int reference = contextSerialize.getObjectReference(this);
			if (reference >= 0)
			{
				AMF3Utils.serializeInt(out, reference << 1);
				return;
			}
			AMF3Utils.serializeInt(out, (data.length << 1) | 1);
			out.write(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: " + e.toString());
		}
	}
}
