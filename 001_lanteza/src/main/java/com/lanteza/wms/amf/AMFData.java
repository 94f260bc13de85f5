/*
 * Serves as the base of the AMF value tree and the dispatcher that reads any value. The short
 * serialize and deserialize forms build a fresh context and delegate to the abstract context
 * forms, so reference tables last only for that call. Callers writing several values into one
 * stream pass one shared context instead. deserializeInnerObject picks the AMF0 or AMF3 reader
 * from the context, builds the matching subclass and lets it read its own payload. On an unknown
 * marker, each reader logs, moves the buffer to its limit so nothing more is read, and returns
 * null.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Base of the AMF values. The type numbers are the AMF0 markers: 0 number, 1 boolean, 2 string, 3 object,
 * 5 null, 6 undefined, 8 mixed (ECMA) array, 10 array (and the argument list), 11 date, 15 xml, 17 byte array.
 * A value is written in AMF0 or, once the serialize context is switched (marker 0x11), in AMF3.
 */
public abstract class AMFData
{
	/**
	 * Starts as null (5), and each subclass constructor sets its own type.
	 */
	protected int type = 5;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public void deserialize(ByteBuffer buffer)
	{
		deserialize(buffer, createContextDeserialize());
	}

	public abstract void deserialize(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize);

	public void serialize(DataOutputStream out)
	{
		// objenc 0 targets AMF0. The value becomes the context's target encoding, not its current
		// encoding, which always starts at AMF0.
		serialize(out, createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int objenc)
	{
		serialize(out, createContextSerialize(objenc));
	}

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize);

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int objenc)
	{
		return serialize(createContextSerialize(objenc));
	}

	public byte[] serialize(AMFDataContextSerialize contextSerialize)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serialize(new DataOutputStream(out), contextSerialize);
		// The subclass serialize methods shown here catch and log their own errors, so this
		// returns whatever bytes were written.
		return out.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int objenc)
	{
		AMFDataContextSerialize context = new AMFDataContextSerialize();
		context.setTargetEncoding(objenc);
		return context;
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * True for the values that an AMF3 target writes in AMF3 behind the switch marker: objects, arrays and byte
	 * arrays. Numbers, strings, booleans, dates and nulls stay AMF0.
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		// A null value gives false.
		return data != null && !(data instanceof AMFDataItem) && !(data instanceof AMFDataList);
	}

	/**
	 * Reads the next value in the context's current encoding. An AMF0 switch marker (0x11) moves the context to
	 * AMF3 for the value that follows; the caller sets it back.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize)
	{
		if (contextDeserialize.isAMF0())
			return deserializeAMF0(buffer, contextDeserialize);
		return deserializeAMF3(buffer, contextDeserialize);
	}

	private static AMFData deserializeAMF0(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize)
	{
		// Each case reads its payload directly after the one-byte marker.
		int marker = buffer.get() & 0xFF;
		switch (marker)
		{
			case 0x00:
				return new AMFDataItem(buffer.getDouble());
			case 0x01:
				return new AMFDataItem(buffer.get() != 0);
			case 0x02:
				// Short strings carry an unsigned 16-bit length, so masking turns 0xFFFF into
				// 65535 rather than -1.
				return new AMFDataItem(readString(buffer, buffer.getShort() & 0xFFFF));
			case 0x03:
			{
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(buffer, contextDeserialize);
				return obj;
			}
			case 0x05:
				return new AMFDataItem();
			case 0x06:
			case 0x0D:
				return AMFDataItem.createUndefined();
			case 0x07:
				// A 0x07 reference indexes the AMF0 object list, which arrays add themselves to
				// while reading.
				return contextDeserialize.getObject(buffer.getShort() & 0xFFFF);
			case 0x08:
				return new AMFDataMixedArray(buffer, contextDeserialize);
			case 0x0A:
			{
				AMFDataArray array = new AMFDataArray();
				array.deserialize(buffer, contextDeserialize);
				return array;
			}
			case 0x0B:
			{
				double time = buffer.getDouble();
				// The two bytes after the time are the time-zone field; they are read and
				// discarded.
				buffer.getShort();
				return new AMFDataItem(new Date((long)time));
			}
			case 0x0C:
				// A long string (0x0C) has a 32-bit length and comes back as an ordinary string
				// item.
				return new AMFDataItem(readString(buffer, buffer.getInt()));
			case 0x0F:
				return AMFDataItem.createXML(readString(buffer, buffer.getInt()));
			case 0x10:
			{
				// typed object: the class name, then the members as in an object
				readString(buffer, buffer.getShort() & 0xFFFF);
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(buffer, contextDeserialize);
				return obj;
			}
			case 0x11:
				// setObjectEncoding(3) also clears the AMF3 tables, so each switched value starts
				// with empty string, object and traits tables.
				contextDeserialize.setObjectEncoding(3);
				return deserializeAMF3(buffer, contextDeserialize);
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: AMF0 marker not supported: " + marker);
				buffer.position(buffer.limit());
				return null;
		}
	}

	private static AMFData deserializeAMF3(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize)
	{
		int marker = buffer.get() & 0xFF;
		switch (marker)
		{
			case 0x00:
				return AMFDataItem.createUndefined();
			case 0x01:
				return new AMFDataItem();
			case 0x02:
				return new AMFDataItem(false);
			case 0x03:
				return new AMFDataItem(true);
			case 0x04:
			{
				int value = AMF3Utils.deserializeInt(buffer);
				// 29 bit signed
				if ((value & 0x10000000) != 0)
					value -= 0x20000000;
				return new AMFDataItem(value);
			}
			case 0x05:
				return new AMFDataItem(buffer.getDouble());
			case 0x06:
				return new AMFDataItem(AMF3Utils.deserializeString(buffer, contextDeserialize));
			case 0x07:
			case 0x0B:
			{
				int header = AMF3Utils.deserializeInt(buffer);
				// A low header bit of 0 means the rest of the header indexes the AMF3 object
				// table.
				if ((header & 1) == 0)
					return contextDeserialize.getObject(header >> 1);
				AMFDataItem xml = AMFDataItem.createXML(readString(buffer, header >> 1));
				// Added after reading so that later references in the same AMF3 run can point back
				// to it.
				contextDeserialize.addObject(xml);
				return xml;
			}
			case 0x08:
			{
				int header = AMF3Utils.deserializeInt(buffer);
				if ((header & 1) == 0)
					return contextDeserialize.getObject(header >> 1);
				AMFDataItem date = new AMFDataItem(new Date((long)buffer.getDouble()));
				contextDeserialize.addObject(date);
				return date;
			}
			case 0x09:
			{
				int header = AMF3Utils.deserializeInt(buffer);
				if ((header & 1) == 0)
					return contextDeserialize.getObject(header >> 1);
				// The header is parked in the context because the array or mixed array reads it as
				// its own count. The absolute get below peeks at the next byte without moving the
				// position.
				contextDeserialize.setIntData(header);
				// an empty associative part makes a plain array, else a mixed array
				if (buffer.get(buffer.position()) == 0x01)
				{
					AMFDataArray array = new AMFDataArray();
					array.deserialize(buffer, contextDeserialize);
					return array;
				}
				return new AMFDataMixedArray(buffer, contextDeserialize);
			}
			case 0x0A:
			{
				int header = AMF3Utils.deserializeInt(buffer);
				if ((header & 1) == 0)
					return contextDeserialize.getObject(header >> 1);
				// Parked for AMFDataObj, which reads its traits from this header rather than
				// reading a new one.
				contextDeserialize.setIntData(header);
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(buffer, contextDeserialize);
				return obj;
			}
			case 0x0C:
			{
				// Byte arrays read their own header, so no int data is parked for them.
				AMFDataByteArray byteArray = new AMFDataByteArray();
				byteArray.deserialize(buffer, contextDeserialize);
				return byteArray;
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: AMF3 marker not supported: " + marker);
				buffer.position(buffer.limit());
				return null;
		}
	}

	static String readString(ByteBuffer buffer, int len)
	{
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		// Decodes as UTF-8 whatever the platform charset. A length larger than the remaining bytes
		// throws BufferUnderflowException from buffer.get.
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static byte[] toBytes(String str)
	{
		// Encodes as UTF-8, mirroring readString, so string lengths written elsewhere count UTF-8
		// bytes.
		return str.getBytes(StandardCharsets.UTF_8);
	}
}
