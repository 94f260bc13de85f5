/*
 * Holds an ordered list of AMF values and reads or writes it as a dense array. The count comes
 * from a 32-bit AMF0 length, or from the AMF3 header that the dispatcher may have parked in the
 * context. The array registers itself in the reference table before reading its items, so nested
 * references to it resolve, then reads each item through the shared dispatcher. Errors on either
 * path are logged, keeping whatever was read or written so far.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A dense AMF array (type 10): AMF0 strict array (0x0A), AMF3 array (0x09) with an empty associative part.
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = 10;
	}

	public int size()
	{
		return items.size();
	}

	public AMFData get(int index)
	{
		// A high out-of-range index gives null instead of throwing, but a negative index still
		// throws from the list.
		return index < items.size() ? items.get(index) : null;
	}

	public void add(AMFData item)
	{
		items.add(item);
	}

	public AMFData remove(int index)
	{
		return index < items.size() ? items.remove(index) : null;
	}

	@Override
	public Object getValue()
	{
		return items;
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			int count = 0;
			if (contextDeserialize.isAMF0())
			{
				count = buffer.getInt();
			}
			else
			{
				// Uses the header parked by the AMF3 0x09 case when there is one and otherwise
				// reads it here. clearIntData consumes it so that a nested array reads its own
				// header.
				int header = contextDeserialize.isIntData() ? contextDeserialize.clearIntData() : AMF3Utils.deserializeInt(buffer);
				// The low bit is the inline flag, so header 7 gives 3 items.
				count = header >> 1;
				// the empty associative part
				AMF3Utils.deserializeString(buffer, contextDeserialize);
			}
			// Registered before its items, in step with the writer, where getObjectReference
			// numbers the array before its items are written.
			contextDeserialize.addObject(this);
			for (int i = 0; i < count; i++)
				items.add(AMFData.deserializeInnerObject(buffer, contextDeserialize));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: " + e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
			{
				out.write(0x0A);
				out.writeInt(items.size());
			}
			else
			{
				out.write(0x09);
				// A second write of the same instance in one AMF3 run becomes a reference; index 2
				// is written as header 4.
				int reference = contextSerialize.getObjectReference(this);
				if (reference >= 0)
				{
					AMF3Utils.serializeInt(out, reference << 1);
					return;
				}
				// The inline header for 3 items is (3 << 1) | 1 = 7. The empty string that follows
				// is the associative part.
				AMF3Utils.serializeInt(out, (items.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(out);
			}
			for (AMFData item : items)
				item.serialize(out, contextSerialize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		return items.toString();
	}
}
