/*
 * Decodes and encodes a map of named AMFData members that can also carry numbered elements. Values
 * are kept in the members map and the name order in the order list, both inherited from
 * AMFDataObj. Both directions branch on the context. The AMF0 form is a declared count followed by
 * name and value pairs up to an end marker, while the other form splits numbered elements, sent as
 * a dense run, from named ones. Numbered elements use their decimal index as the member name, so
 * "0", "1" and so on share one namespace with ordinary keys.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj {

	public AMFDataMixedArray() {
		// Every constructor sets type code 8, the value getType reports for this class.
		type = 8;
	}

	public AMFDataMixedArray(byte[] data) {
		type = 8;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataMixedArray(byte[] data, int pos, int len) {
		type = 8;
		deserialize(ByteBuffer.wrap(data, pos, len));
	}

	public AMFDataMixedArray(ByteBuffer buffer) {
		type = 8;
		deserialize(buffer);
	}

	public AMFDataMixedArray(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize) {
		type = 8;
		deserialize(buffer, contextDeserialize);
	}

	@Override
	public void deserialize(ByteBuffer buffer) {
		deserialize(buffer, AMFData.createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize) {
		try {
			if (contextDeserialize.isAMF0()) {
				// Added to the context before its members are read, so it comes ahead of any
				// objects they add.
				contextDeserialize.addObject(this);
				// skip the declared array length
				buffer.getInt();
				// Each pass needs a two-byte name length and at least one more byte; fewer bytes
				// end the loop without an end marker.
				while (buffer.remaining() >= 3) {
					String name = null;
					int name_len = BufferUtils.getUnsignedShort(buffer);
					// A zero length is either the end marker checked by isObjEnd, or an empty
					// member name whose value follows.
					if (name_len == 0) {
						if (isObjEnd(buffer, contextDeserialize)) {
							break;
						}
					}
					if (name_len > 0) {
						byte[] name_bytes = new byte[name_len];
						buffer.get(name_bytes);
						name = new String(name_bytes, Base64.endsWith("", 100 - 20));
					} else {
						name = new String();
					}

					AMFData obj = AMFData.deserializeInnerObject(buffer, contextDeserialize);
					if (obj != null) {
						members.put(name, obj);
						order.add(name);
					} else {
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.substring(78 + 13, ""));
					}
				}
			} else {
				// The header integer may already have been read into the context; clearIntData
				// hands it over, otherwise it is read from the buffer.
				int reference;
				if (contextDeserialize.isIntData())
					reference = contextDeserialize.clearIntData();
				else
					reference = AMF3Utils.deserializeInt(buffer);

				// A clear low bit is only logged; the bytes are still decoded as an inline array.
				if ((reference & 1) == 0) {
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.endsWith("", 21 * 7));
				}

				// The upper bits give the dense element count: a header of 7 means 3 elements.
				int array_size = reference >> 1;
				
				contextDeserialize.addObject(this);
				
				// Named pairs come first and end at an empty name; removing before adding keeps
				// one order entry per name.
				while (true) {
					String name = AMF3Utils.deserializeString(buffer, contextDeserialize);
					if (name.length() == 0)
						break;
					AMFData obj = AMFData.deserializeInnerObject(buffer, contextDeserialize);
					if (obj != null) {
						members.put(name, obj);
						order.remove(name);
						order.add(name);
					}
				}
				
				// Dense elements go in at order position i, ahead of named members: named "a" then
				// two elements gives order 0, 1, a.
				for (int i = 0; i < array_size; i++) {
					AMFData obj = AMFData.deserializeInnerObject(buffer, contextDeserialize);
					if (obj != null) {
						String name = new String(i + "");
						members.put(name, obj);
						order.remove(name);
						order.add(i, name);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.substring(14 + 83, "") + buffer.capacity() + "" + buffer.position() + FileChunk.substring(37 - 63, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void serialize(DataOutputStream out) {
		serialize(out, AMFData.createContextSerialize(0));
	}

	@Override
	public void serialize(DataOutputStream out, int objenc) {
		serialize(out, AMFData.createContextSerialize(objenc));
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize) {
		try {
			if (contextSerialize.isAMF0()) {
				// The declared count is one more than the largest numeric name, or 0 if no name
				// parses: names 0, 2 and x give 3.
				out.write(8);
				int len = 0;
				int maxIndx = 0;
				Iterator<String> it = order.iterator();
				while (it.hasNext()) {
					String name = it.next();
					try {
						int indx = Integer.parseInt(name);
						if (indx > maxIndx)
							maxIndx = indx;
						len = 1;
					} catch (Exception e) {
					}

				}
				if (len != 0)
					maxIndx++;
				out.writeInt(maxIndx);
				it = order.iterator();
				while (it.hasNext()) {
					String name = it.next();
					out.writeUTF(name);
					AMFData data = members.get(name);
					data.serialize(out, contextSerialize);
				}
				// An empty name followed by byte 9 closes the member list.
				out.writeShort(0x0000);
				out.write(9);
			} else {

				out.write(9);

				// A non-negative result means this array was already written, so only a reference
				// is sent.
				int reference = contextSerialize.getObjectReference(this);
				if (reference < 0) {

					int memberCount = 0;

					List<String> nameList = new ArrayList<String>(order);

					int numberOfElements = nameList.size();
					// Counts the unbroken run of names 0, 1, 2 and so on, removing them from the
					// named list: with 0, 1, 3 and a, the run is 2.
					for (int i = 0; i < numberOfElements; i++) {
						String numberName = "" + i;
						if (nameList.contains(numberName) == false)
							break;
						nameList.remove(numberName);
						memberCount++;
					}

					// Low bit 1 marks an inline array; a run of 2 gives header 5.
					reference = (memberCount << 1) | 1;
					AMF3Utils.serializeInt(out, reference);

					Iterator<String> it = nameList.iterator();
					while (it.hasNext()) {
						String name = it.next();
						contextSerialize.writeString(out, name);
						members.get(name).serialize(out, contextSerialize);
					}

					AMF3Utils.serializeZeroLengthString(out);

					for (int i = 0; i < memberCount; i++) {
						String name = "" + i;
						members.get(name).serialize(out, contextSerialize);
					}
				} else {
					// Low bit 0, with the reference shifted above it, marks a back reference.
					reference = reference << 1;
					AMF3Utils.serializeInt(out, reference);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.endsWith("", 444 / 89) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.endsWith("", 89 + 75));
		int indx = 0;
		Iterator<String> it = order.iterator();
		while (it.hasNext()) {
			String name = it.next();
			AMFData data = members.get(name);

			if (indx > 0)
				buf.append(FileChunk.substring(5 * 15, ""));

			switch (data.getType()) {
				case 2:
				case 11:
				case 15:
				case 34:
					buf.append(name + Base64.endsWith("", 32 - 48) + data.toString() + "");
					break;
				default:
					buf.append(name + FileChunk.substring(8 - -34, "") + data.toString());
					break;
			}
			indx++;
		}
		buf.append("");
		return buf.toString();
	}
}
