/*
 * Holds one shared object property and converts it to and from the text of a storage element.
 * flush writes the name and one Base64 line of the AMF0-serialized value. load reads that text
 * back into a new slot and marks it as set or deleted.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;

/**
 * The name is fixed at construction; every other value is a plain field with no locking of its
 * own.
 */
public class SharedObjectSlot implements ISharedObjectSlot
{
	private String name = null;
	private AMFData data = null;
	private int lastOperation = 0;
	private int lastClientId = 0;
	private int soVersion = 0;
	private int slotVersion = 0;

	public SharedObjectSlot(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public AMFData getData()
	{
		return data;
	}

	public void setData(AMFData data)
	{
		this.data = data;
	}

	public void setData(byte[] data)
	{
		setData(data, null);
	}

	/**
	 * Sets the value from its serialized form (AMF0, AMF3 behind the switch marker).
	 */
	public void setData(byte[] data, AMFDataContextDeserialize contextDeserialize)
	{
		// A null array clears the value rather than failing.
		if (data == null)
		{
			this.data = null;
			return;
		}
		// Without a caller's context, each call decodes with a fresh one.
		if (contextDeserialize == null)
			contextDeserialize = AMFData.createContextDeserialize();
		this.data = AMFData.deserializeInnerObject(ByteBuffer.wrap(data), contextDeserialize);
		// Resets the context to AMF0 after reading. A context the caller reuses for the next value
		// then does not stay in AMF3 because this value switched it.
		contextDeserialize.setObjectEncoding(0);
	}

	public int getLastOperation()
	{
		return lastOperation;
	}

	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	public void incSlotVersion()
	{
		slotVersion++;
	}

	/**
	 * Writes the slot as the text of its element: the name, then the value (AMF, Base64) when it has one.
	 */
	public void flush(PrintWriter writer, String indent)
	{
		// The name is XML-escaped, and load gets it back unescaped because getTextContent decodes
		// entities.
		writer.println(indent + StringEscapeUtils.escapeXml(name));
		// DONT_BREAK_LINES keeps the whole value on one line, which load needs because it takes
		// exactly the second line as the value.
		if (data != null)
			writer.println(indent + Base64.encodeBytes(data.serialize(0), Base64.DONT_BREAK_LINES));
	}

	/**
	 * Reads a slot written by flush; a slot without a value is a deleted one.
	 */
	public static SharedObjectSlot load(Element element)
	{
		try
		{
			// Trimming and then splitting on newlines with their surrounding blanks drops the
			// indent. For example, the text "\n  color\n  <base64>\n" gives the two lines "color"
			// and "<base64>".
			String[] lines = element.getTextContent().trim().split("\\s*\\n\\s*");
			// An empty element splits into a single empty string, so this test catches it and
			// returns null.
			if (lines.length < 1 || lines[0].length() == 0)
				return null;
			SharedObjectSlot slot = new SharedObjectSlot(lines[0]);
			if (lines.length > 1)
			{
				slot.setData(Base64.decode(lines[1]));
				slot.setLastOperation(3);
			}
			else
			{
				// No value line means the slot was stored as deleted.
				slot.setLastOperation(10);
			}
			return slot;
		}
		catch (Exception e)
		{
			// Bad Base64 or a value that will not decode ends up here; the slot is dropped and the
			// caller gets null.
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error("SharedObjectSlot.load: " + e.toString());
		}
		return null;
	}
}
