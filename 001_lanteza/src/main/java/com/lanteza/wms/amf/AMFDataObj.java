/*
 * Keeps an AMF object's members in a hash map and keeps a separate list of their names in
 * insertion order. Reads and writes those members in AMF0 or AMF3 form, depending on the context
 * passed in. put appends a name to the order list only on first insert, and serialize walks that
 * list, so output order follows first insertion. deserialize registers the object with the context
 * before reading any member, and AMF3 trait definitions are stored in the context so later objects
 * can refer to them by index.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An AMF object (type 3): named members kept in the order they were put. AMF0 marker 0x03, AMF3 marker 0x0A
 * (written as a dynamic anonymous object).
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * Every key in members appears exactly once in order; put and remove keep the two in step.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();

	public AMFDataObj()
	{
		type = 3;
	}

	public int size()
	{
		return order.size();
	}

	public boolean containsKey(String name)
	{
		return members.containsKey(name);
	}

	public List<String> getKeys()
	{
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		// Only an index at or past the end gives null, and get(int) passes that null on.
		return index < order.size() ? order.get(index) : null;
	}

	public AMFData get(int index)
	{
		String name = getKey(index);
		return name == null ? null : members.get(name);
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	public void put(String name, AMFData data)
	{
		// Only a new name is appended to order, so putting an existing name replaces its value but
		// keeps its original position.
		if (!members.containsKey(name))
			order.add(name);
		members.put(name, data);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, int value)
	{
		put(name, new AMFDataItem(value));
	}

	public AMFData remove(String name)
	{
		// Both structures must change together, or serialize would look up a name whose member is
		// gone.
		order.remove(name);
		return members.remove(name);
	}

	public String getString(String name)
	{
		AMFData data = members.get(name);
		// Only scalar items give a string; a nested object, any other AMFData or an absent name
		// gives null.
		return data instanceof AMFDataItem ? data.toString() : null;
	}

	public int getInt(String name)
	{
		AMFData data = members.get(name);
		// A missing or non-item member gives 0, so a stored 0 and an absent name cannot be told
		// apart here.
		return data instanceof AMFDataItem ? ((AMFDataItem)data).intValue() : 0;
	}

	public double getDouble(String name)
	{
		AMFData data = members.get(name);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).doubleValue() : 0;
	}

	public AMFDataObj getObject(String name)
	{
		AMFData data = members.get(name);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	@Override
	public Object getValue()
	{
		// Returns the live member map itself, so changes made through it bypass the order list.
		return members;
	}

	/**
	 * After a zero length name: true (and the end marker 0x09 read) when the object ends here.
	 */
	protected boolean isObjEnd(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize)
	{
		// Peeks at the next byte without moving the position and consumes it only when it is 0x09.
		// A zero-length name followed by any other byte is therefore read as a member with an
		// empty name.
		if (buffer.hasRemaining() && buffer.get(buffer.position()) == 0x09)
		{
			buffer.get();
			return true;
		}
		return false;
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			// Registered first so that a member referring back to this object by reference index
			// finds it.
			contextDeserialize.addObject(this);
			if (contextDeserialize.isAMF0())
			{
				// At least 3 bytes are needed for a 2-byte name length plus one value marker, so a
				// short tail also ends the loop.
				while (buffer.remaining() >= 3)
				{
					int nameLen = BufferUtils.getUnsignedShort(buffer);
					if (nameLen == 0 && isObjEnd(buffer, contextDeserialize))
						break;
					String name = AMFData.readString(buffer, nameLen);
					AMFData obj = AMFData.deserializeInnerObject(buffer, contextDeserialize);
					// A member whose value decodes to null is skipped rather than stored.
					if (obj != null)
						put(name, obj);
				}
			}
			else
			{
				// If the context has already read the header int, it is taken from there and
				// cleared so it is not reused; otherwise it is read from the buffer.
				int header = contextDeserialize.isIntData() ? contextDeserialize.clearIntData() : AMF3Utils.deserializeInt(buffer);
				Object[] traits = null;
				// Bit 1 clear means the traits are a reference whose index is header >> 2; for
				// example header 0x05 gives traits index 1.
				if ((header & 2) == 0)
				{
					traits = contextDeserialize.getTraits(header >> 2);
				}
				else
				{
					// For inline traits, bit 2 marks externalizable, bit 3 dynamic, and bits 4 and
					// up give the sealed count. For example, 0x0B means inline, not
					// externalizable, dynamic, with 0 sealed names.
					boolean dynamic = (header & 8) != 0;
					String[] sealed = new String[header >> 4];
					String className = AMF3Utils.deserializeString(buffer, contextDeserialize);
					for (int i = 0; i < sealed.length; i++)
						sealed[i] = AMF3Utils.deserializeString(buffer, contextDeserialize);
					// Traits layout is {class name, dynamic flag, sealed names}, which is read
					// back by index at the sealed and dynamic loops.
					traits = new Object[] {className, Boolean.valueOf(dynamic), sealed};
					// Stored before the externalizable check, so even rejected traits take up a
					// trait reference index.
					contextDeserialize.addTraits(traits);
					if ((header & 4) != 0)
					{
						WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: externalizable object not supported: " + className);
						// Moving to the limit means nothing more is read from this buffer after
						// the unsupported object.
						buffer.position(buffer.limit());
						return;
					}
				}
				String[] sealed = (String[])traits[2];
				for (int i = 0; i < sealed.length; i++)
				{
					// Sealed values arrive in the order of the sealed names, without names on the
					// wire.
					AMFData obj = AMFData.deserializeInnerObject(buffer, contextDeserialize);
					if (obj != null)
						put(sealed[i], obj);
				}
				if (((Boolean)traits[1]).booleanValue())
				{
					while (true)
					{
						String name = AMF3Utils.deserializeString(buffer, contextDeserialize);
						// An empty name marks the end of the dynamic members.
						if (name.length() == 0)
							break;
						AMFData obj = AMFData.deserializeInnerObject(buffer, contextDeserialize);
						if (obj != null)
							put(name, obj);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and swallowed; members read before it stay in the object.
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
			{
				// Written as marker 0x03, then for each name a 2-byte byte length, the name bytes
				// and the value, then an empty name and end marker 0x09.
				out.write(0x03);
				Iterator<String> it = order.iterator();
				while (it.hasNext())
				{
					String name = it.next();
					byte[] nameBytes = AMFData.toBytes(name);
					out.writeShort(nameBytes.length);
					out.write(nameBytes);
					// Values are written in the order of the names list, so the wire order is the
					// put order.
					members.get(name).serialize(out, contextSerialize);
				}
				out.writeShort(0x0000);
				out.write(0x09);
			}
			else
			{
				out.write(0x0A);
				// If the context already knows this object, only its index shifted left one bit
				// (low bit 0) is written; reference 2 becomes 4.
				int reference = contextSerialize.getObjectReference(this);
				if (reference >= 0)
				{
					AMF3Utils.serializeInt(out, reference << 1);
					return;
				}
				// inline traits, dynamic, no sealed members, anonymous
				AMF3Utils.serializeInt(out, 0x0B);
				// An empty class name makes the object anonymous.
				AMF3Utils.serializeZeroLengthString(out);
				Iterator<String> it = order.iterator();
				while (it.hasNext())
				{
					String name = it.next();
					contextSerialize.writeString(out, name);
					members.get(name).serialize(out, contextSerialize);
				}
				// An empty string closes the dynamic member list, matching what deserialize stops
				// on.
				AMF3Utils.serializeZeroLengthString(out);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		return members.toString();
	}
}
