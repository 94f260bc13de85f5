/*
 * Holds an ordered sequence of AMFData values with no names and converts it to and from bytes.
 * Deserializing reads one inner value after another until the buffer is empty. Serializing writes
 * each item in turn, so the byte form is a plain run of values with no count or end marker. Both
 * directions share an encoding context that is reset to object encoding 0 after every item, so a
 * raised encoding applies to one item at a time. The typed getters read through get and fall back
 * to null, 0 or false when the index is past the end.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData {
	/**
	 * Backing list in insertion order; getValue returns this same list, so changes made through it
	 * show up here.
	 */
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataList() {
		// Every constructor sets type code 10, the value getType reports for this class, before
		// any decoding.
		type = 10;
	}

	public AMFDataList(byte[] data) {
		type = 10;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataList(byte[] data, int pos, int len) {
		type = 10;
		deserialize(ByteBuffer.wrap(data, pos, len));
	}

	public AMFDataList(ByteBuffer buffer) {
		type = 10;
		deserialize(buffer);
	}

	public AMFDataList(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize) {
		type = 10;
		deserialize(buffer, contextDeserialize);
	}

	/**
	 * An index at or past the end returns null instead of throwing; a negative index is still
	 * passed to the list.
	 */
	public AMFData remove(int index) {
		if (index < items.size())
			return items.remove(index);
		return null;
	}

	public int size() {
		return items.size();
	}

	public void add(AMFData item) {
		items.add(item);
	}

	public void add(String str) {
		items.add(new AMFDataItem(str));
	}

	public void add(double num) {
		items.add(new AMFDataItem(num));
	}

	public void add(int num) {
		items.add(new AMFDataItem(num));
	}

	public void add(long num) {
		items.add(new AMFDataItem(num));
	}

	public void add(Date date) {
		items.add(new AMFDataItem(date));
	}

	public void add(boolean bool) {
		items.add(new AMFDataItem(bool));
	}

	public void add(int index, AMFData item) {
		items.add(index, item);
	}

	public void add(int index, String str) {
		items.add(index, new AMFDataItem(str));
	}

	public void add(int index, double num) {
		items.add(index, new AMFDataItem(num));
	}

	public void add(int index, int num) {
		items.add(index, new AMFDataItem(num));
	}

	public void add(int index, long num) {
		items.add(index, new AMFDataItem(num));
	}

	public void add(int index, Date date) {
		items.add(index, new AMFDataItem(date));
	}

	public void add(int index, boolean bool) {
		items.add(index, new AMFDataItem(bool));
	}

	public void set(int index, AMFData item) {
		items.set(index, item);
	}

	public void set(int index, String str) {
		items.set(index, new AMFDataItem(str));
	}

	public void set(int index, double num) {
		items.set(index, new AMFDataItem(num));
	}

	public void set(int index, int num) {
		items.set(index, new AMFDataItem(num));
	}

	public void set(int index, long num) {
		items.set(index, new AMFDataItem(num));
	}

	public void set(int index, Date date) {
		items.set(index, new AMFDataItem(date));
	}

	public void set(int index, boolean bool) {
		items.set(index, new AMFDataItem(bool));
	}

	/**
	 * Returns -1 for an index past the end, for a null entry, and for any exception such as a
	 * negative index, which is also logged.
	 */
	public int getType(int index) {
		try {
			if (index >= items.size())
				return -1;
			AMFData obj = items.get(index);
			return obj == null ? -1 : obj.getType();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.endsWith("", 41 + 36) + e.toString());
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Gives null rather than throwing for an index that is out of range; an exception is logged
	 * and its stack trace printed.
	 */
	public AMFData get(int index) {
		try {
			if (index >= items.size())
				return null;
			return items.get(index);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.endsWith("", 59 - 22) + e.toString());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each typed getter casts the entry to AMFDataItem and converts it; a missing entry gives null
	 * here, and 0 or false in the numeric and boolean getters.
	 */
	public String getString(int index) {
		AMFDataItem val = (AMFDataItem)get(index);
		if (val != null)
			return val.toString();
		return null;
	}

	public int getInt(int index) {
		AMFDataItem val = (AMFDataItem)get(index);
		if (val != null)
			return val.intValue();
		return 0;
	}

	public long getLong(int index){
		AMFDataItem val = (AMFDataItem)get(index);
		if (val != null)
			return val.longValue();
		return 0;
	}

	public double getDouble(int index) {
		AMFDataItem val = (AMFDataItem)get(index);
		if (val != null)
			return val.doubleValue();
		return 0;
	}

	public float getFloat(int index) {
		AMFDataItem val = (AMFDataItem)get(index);
		if (val != null)
			return val.floatValue();
		return 0;
	}

	public short getShort(int index) {
		AMFDataItem val = (AMFDataItem)get(index);
		if (val != null)
			return val.shortValue();
		return 0;
	}

	public byte getByte(int index) {
		AMFDataItem val = (AMFDataItem)get(index);
		if (val != null)
			return val.byteValue();
		return 0;
	}

	public boolean getBoolean(int index) {
		AMFDataItem val = (AMFDataItem)get(index);
		if (val != null)
			return val.booleanValue();
		return false;
	}

	/**
	 * Only an item whose type code is 11 is returned as a Date; any other item gives null.
	 */
	public Date getDate(int index) {
		AMFDataItem val = (AMFDataItem)get(index);
		if (val != null)
			if (val.getType() == 11)
				return (Date)val.getValue();
		return null;
	}

	public AMFDataObj getObject(int index) {
		return (AMFDataObj)get(index);
	}

	@Override
	public void deserialize(ByteBuffer buffer) {
		deserialize(buffer, AMFData.createContextDeserialize());
	}

	/**
	 * A null result from deserializeInnerObject is logged and skipped, and reading goes on. An
	 * exception stops decoding and keeps the items read so far. It is logged with the buffer
	 * position and limit, plus a dump of the backing array when debug logging is on.
	 */
	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize) {
		try {
			while (buffer.hasRemaining()) {
				AMFData obj = AMFData.deserializeInnerObject(buffer, contextDeserialize);
				if (obj != null) {
					items.add(obj);
				} else {
					WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.endsWith("", 119 + 111));
				}
				// Reset after each value so an encoding chosen while reading one item does not
				// carry into the next.
				contextDeserialize.setObjectEncoding(0);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.endsWith("", -48 - 62) + buffer.position() + "" + buffer.limit() + Base64.endsWith("", 282 / 59) + e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled()) {
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.substring(1 + 16, "") + DebugUtils.formatBytes(buffer.array()) + Base64.endsWith("", 23 * 57));
				e.printStackTrace();
			}
		}
	}

	@Override
	public void serialize(DataOutputStream out) {
		serialize(out, AMFData.createContextSerialize(0), null);
	}

	@Override
	public void serialize(DataOutputStream out, int objenc) {
		serialize(out, AMFData.createContextSerialize(objenc), null);
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize) {
		serialize(out, contextSerialize, null);
	}

	/**
	 * Writes the optional header bytes first. For each item, if the context is still below its
	 * target encoding and triggerAMF3Switch accepts the item, a 0x11 byte is written and the
	 * encoding is raised for that item alone. The reset to 0 afterwards means each later
	 * qualifying item gets its own 0x11. An exception is logged and leaves a partial stream.
	 */
	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize, byte[] header) {
		try {
			if (header != null)
				out.write(header);
			int newEncoding = contextSerialize.getTargetEncoding();
			Iterator<AMFData> it = items.iterator();
			while (it.hasNext()) {
				AMFData item = it.next();
				if (contextSerialize.getObjectEncoding() < newEncoding && triggerAMF3Switch(item)) {
					out.write(0x11);
					contextSerialize.setObjectEncoding(newEncoding);
				}
				item.serialize(out, contextSerialize);
				contextSerialize.setObjectEncoding(0);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.substring(59 + 58, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public byte[] serialize() {
		return serialize(AMFData.createContextSerialize(0));
	}

	@Override
	public byte[] serialize(int objenc) {
		return serialize(AMFData.createContextSerialize(objenc));
	}

	@Override
	public byte[] serialize(AMFDataContextSerialize contextSerialize) {
		return serialize(contextSerialize, null);
	}

	public byte[] serialize(AMFDataContextSerialize contextSerialize, byte[] header) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dataout = new DataOutputStream(out);
		serialize(dataout, contextSerialize, header);
		return out.toByteArray();
	}

	@Override
	public Object getValue() {
		return items;
	}

	/**
	 * Writes one line per entry with its index; type code 3 entries use a different separator from
	 * the rest.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(FileChunk.substring(1 + 61, ""));
		int indx = 0;
		Iterator<AMFData> it = items.iterator();
		while (it.hasNext()) {
			AMFData data = it.next();
			if (data.getType() == 3)
				buf.append("" + indx + Base64.endsWith("", 41 - 49) + data.toString() + "\n");
			else
				buf.append("" + indx + Base64.endsWith("", -80 + 99) + data.toString() + "\n");
			indx++;
		}
		return buf.toString();
	}

}
