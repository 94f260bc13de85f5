/*
 * Wraps one scalar AMF value with its AMF0 type number and reads or writes it in either encoding.
 * Numbers are stored as Double even when built from int or long; the integral flag records that
 * origin so AMF3 can choose its integer form. Deserializing goes through the shared dispatcher and
 * copies the result's fields into this instance. The typed accessors coerce any stored value to a
 * number or boolean without throwing.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A simple AMF value: number (0, held as a Double), boolean (1), string (2), null (5), undefined (6), date (11)
 * or xml (15). In AMF3 a whole number in the 29 bit range is written as an integer.
 */
public class AMFDataItem extends AMFData
{
	private Object value = null;
	/**
	 * Set only by the int and long constructors, and copied on deserialize.
	 */
	private boolean integral = false;

	public AMFDataItem()
	{
		type = 5;
	}

	public AMFDataItem(String value)
	{
		// A null string makes a null item (type 5) rather than an empty string.
		this.type = value == null ? 5 : 2;
		this.value = value;
	}

	public AMFDataItem(boolean value)
	{
		this.type = 1;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(double value)
	{
		this.type = 0;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(int value)
	{
		this.type = 0;
		this.value = Double.valueOf(value);
		this.integral = true;
	}

	public AMFDataItem(long value)
	{
		this.type = 0;
		// A long beyond 2^53 loses precision once widened to Double.
		this.value = Double.valueOf(value);
		this.integral = true;
	}

	public AMFDataItem(Date value)
	{
		this.type = value == null ? 5 : 11;
		this.value = value;
	}


	static AMFDataItem createUndefined()
	{
		AMFDataItem item = new AMFDataItem();
		item.type = 6;
		return item;
	}

	static AMFDataItem createXML(String xml)
	{
		AMFDataItem item = new AMFDataItem(xml);
		item.type = 15;
		return item;
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize)
	{
		AMFData data = AMFData.deserializeInnerObject(buffer, contextDeserialize);
		// If the next value is an object or array, it is still consumed from the buffer, but this
		// item keeps its previous fields.
		if (data instanceof AMFDataItem)
		{
			AMFDataItem item = (AMFDataItem)data;
			this.type = item.type;
			this.value = item.value;
			this.integral = item.integral;
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
				serializeAMF0(out);
			else
				serializeAMF3(out, contextSerialize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	private final void serializeAMF0(DataOutputStream out) throws Exception
	{
		switch (type)
		{
			case 0:
				out.write(0x00);
				out.writeDouble(((Double)value).doubleValue());
				break;
			case 1:
				out.write(0x01);
				out.write(((Boolean)value).booleanValue() ? 1 : 0);
				break;
			case 2:
			{
				byte[] bytes = AMFData.toBytes((String)value);
				// UTF-8 strings over 65535 bytes switch to the long-string marker with a 32-bit
				// length.
				if (bytes.length > 0xFFFF)
				{
					out.write(0x0C);
					out.writeInt(bytes.length);
				}
				else
				{
					out.write(0x02);
					out.writeShort(bytes.length);
				}
				out.write(bytes);
				break;
			}
			case 6:
				out.write(0x06);
				break;
			case 11:
				out.write(0x0B);
				// Writes the milliseconds as a double followed by a zero 16-bit time-zone field.
				out.writeDouble(((Date)value).getTime());
				out.writeShort(0);
				break;
			case 15:
			{
				byte[] bytes = AMFData.toBytes((String)value);
				out.write(0x0F);
				out.writeInt(bytes.length);
				out.write(bytes);
				break;
			}
			// Null (5) and any unlisted type number write the null marker.
			default:
				out.write(0x05);
				break;
		}
	}

	private final void serializeAMF3(DataOutputStream out, AMFDataContextSerialize contextSerialize) throws Exception
	{
		switch (type)
		{
			case 0:
			{
				double num = ((Double)value).doubleValue();
				// Only numbers built from int or long qualify, and only within -2^28 to 2^28 - 1.
				// For example, int 300 becomes 0x04 then 0x82 0x2C, while a double 300.0 or a long
				// 2^30 stays an 8-byte double.
				if (integral && num >= -0x10000000 && num <= 0x0FFFFFFF)
				{
					out.write(0x04);
					// A negative value keeps only its low 29 bits in serializeInt and is
					// sign-extended again when read.
					AMF3Utils.serializeInt(out, (int)num);
				}
				else
				{
					out.write(0x05);
					out.writeDouble(num);
				}
				break;
			}
			case 1:
				out.write(((Boolean)value).booleanValue() ? 0x03 : 0x02);
				break;
			case 2:
				out.write(0x06);
				contextSerialize.writeString(out, (String)value);
				break;
			case 6:
				out.write(0x00);
				break;
			case 11:
				out.write(0x08);
				// Dates take an object table slot, so writing the same item twice in one AMF3 run
				// sends a reference the second time.
				int dateRef = contextSerialize.getObjectReference(this);
				if (dateRef >= 0)
				{
					AMF3Utils.serializeInt(out, dateRef << 1);
					break;
				}
				// Header 1 means inline; a date carries no length.
				AMF3Utils.serializeInt(out, 1);
				out.writeDouble(((Date)value).getTime());
				break;
			case 15:
			{
				byte[] bytes = AMFData.toBytes((String)value);
				out.write(0x0B);
				// XML takes an object table slot like dates, and repeats of the same instance are
				// sent as references.
				int xmlRef = contextSerialize.getObjectReference(this);
				if (xmlRef >= 0)
				{
					AMF3Utils.serializeInt(out, xmlRef << 1);
					break;
				}
				AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
				out.write(bytes);
				break;
			}
			default:
				out.write(0x01);
				break;
		}
	}

	private final double numberValue()
	{
		// Coerces in order: a number as itself, a boolean as 1 or 0, a date as epoch milliseconds,
		// then a numeric string. Anything else, including null and unparsable text, gives 0.
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (Exception e)
			{
			}
		}
		return 0;
	}

	public double doubleValue()
	{
		return numberValue();
	}

	public float floatValue()
	{
		return (float)numberValue();
	}

	public long longValue()
	{
		return (long)numberValue();
	}

	public int intValue()
	{
		// A double cast to int saturates at the int range and maps NaN to 0. shortValue and
		// byteValue narrow through int and wrap, so 70000.0 gives short 4464.
		return (int)numberValue();
	}

	public short shortValue()
	{
		return (short)numberValue();
	}

	public byte byteValue()
	{
		return (byte)numberValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof String)
			return Boolean.valueOf(((String)value).trim()).booleanValue();
		return numberValue() != 0;
	}

	/**
	 * The string value, the number or date as text, or null for null and undefined.
	 */
	@Override
	public String toString()
	{
		if (value == null)
			return null;
		if (type == 0)
		{
			double num = ((Double)value).doubleValue();
			// Whole numbers below 1e15 print without a decimal point, so 42.0 prints "42". Values
			// such as 42.5 or 1e20 fall through to Double.toString.
			if (num == Math.rint(num) && !Double.isInfinite(num) && Math.abs(num) < 1e15)
				return Long.toString((long)num);
		}
		return value.toString();
	}
}
