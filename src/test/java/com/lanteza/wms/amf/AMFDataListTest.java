/*
 * Round-trips a varied AMF list through AMF0 and AMF3 and compares both decoded values and exact
 * byte layouts. sample builds nine entries covering a number, text, boolean, null, date, nested
 * objects sharing an inner object, an array, a byte array and a very long string. assertSample
 * checks those same nine after decoding. The AMF3 test also checks reference tables: an object or
 * date written twice is encoded once and decodes to the same instance.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class AMFDataListTest
{
	/**
	 * Takes ints so that values above 127, such as 0xF8, can be written without casts; each value
	 * is cut to its low byte.
	 */
	private static byte[] bytes(int... values)
	{
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			out[i] = (byte)values[i];
		return out;
	}

	private static AMFDataList sample()
	{
		AMFDataList list = new AMFDataList();
		list.add(1.5);
		list.add("h\u00e9llo");
		list.add(true);
		// A default AMFDataItem decodes as type 5, the AMF0 null marker, which assertSample
		// checks.
		list.add(new AMFDataItem());
		list.add(new Date(1234567890123L));
		AMFDataObj inner = new AMFDataObj();
		inner.put("d", new AMFDataItem(false));
		AMFDataObj obj = new AMFDataObj();
		obj.put("a", -1);
		obj.put("b", "x");
		obj.put("t", new AMFDataItem(new Date(5)));
		obj.put("c", inner);
		// The same inner object is stored under two keys, so that AMF3 can send the second as a
		// reference.
		obj.put("e", inner);
		list.add(obj);
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataItem(300));
		array.add(new AMFDataItem("x"));
		list.add(array);
		list.add(new AMFDataByteArray(new byte[] {1, 2, 3}));
		// 70000 chars is more than the 16-bit length of a short AMF0 string (65535), so the
		// encoder needs the long-string form to carry it.
		char[] longChars = new char[70000];
		Arrays.fill(longChars, 'z');
		list.add(new String(longChars));
		return list;
	}

	private static void assertSample(AMFDataList list)
	{
		assertEquals(9, list.size());
		assertEquals(1.5, list.getDouble(0), 0);
		assertEquals("h\u00e9llo", list.getString(1));
		assertTrue(list.getBoolean(2));
		assertEquals(5, list.getType(3));
		assertEquals(1234567890123L, list.getDate(4).getTime());
		AMFDataObj obj = list.getObject(5);
		// Keys come back in insertion order, not sorted.
		assertEquals(Arrays.asList("a", "b", "t", "c", "e"), obj.getKeys());
		assertEquals(new Date(5), obj.get("t").getValue());
		assertEquals(-1, obj.getInt("a"));
		assertEquals("x", obj.getString("b"));
		assertFalse(((AMFDataItem)obj.getObject("c").get("d")).booleanValue());
		assertEquals(1, obj.getObject("e").size());
		AMFDataArray array = (AMFDataArray)list.get(6);
		assertEquals(300, ((AMFDataItem)array.get(0)).intValue());
		assertEquals("x", array.get(1).toString());
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[])list.get(7).getValue());
		assertEquals(70000, list.getString(8).length());
	}

	@Test
	public void amf0RoundTrip()
	{
		AMFDataList list = sample();
		byte[] data = list.serialize();
		assertSample(new AMFDataList(data));

		AMFDataList small = new AMFDataList();
		small.add(1.5);
		small.add("ab");
		AMFDataObj obj = new AMFDataObj();
		obj.put("a", 1);
		small.add(obj);
		// Layout: 0x00 number with 1.5 as the big-endian double 0x3FF8...; 0x02 string with a
		// 16-bit length of 2; 0x03 object, key length 1, 'a', number 1.0 (0x3FF0...), then an
		// empty key 0,0 and end marker 0x09.
		assertArrayEquals(bytes(0x00, 0x3F, 0xF8, 0, 0, 0, 0, 0, 0, 0x02, 0, 2, 'a', 'b', 0x03, 0, 1, 'a', 0x00, 0x3F, 0xF0, 0, 0, 0, 0, 0, 0, 0, 0, 0x09), small.serialize());

		// a mixed array: its AMF0 decoding reads the names in a charset the code hides ("" at run time) and stops
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("0", "x");
		mixed.put("k", new AMFDataItem(5));
		AMFDataList withMixed = new AMFDataList();
		withMixed.add(mixed);
		byte[] mixedData = withMixed.serialize();
		// 0x08 is the ECMA array marker, followed by a 32-bit count field holding 1, then key "0"
		// with length 1 and the string "x".
		assertArrayEquals(bytes(0x08, 0, 0, 0, 1, 0, 1, '0', 0x02, 0, 1, 'x'), Arrays.copyOfRange(mixedData, 0, 12));
		AMFDataList decoded = new AMFDataList(mixedData);
		assertEquals(8, decoded.getType(0));
		// The decoded entry keeps type 8 but has no entries.
		assertEquals(0, ((AMFDataMixedArray)decoded.get(0)).size());
	}

	@Test
	public void amf3RoundTrip()
	{
		AMFDataList list = sample();
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("0", "x");
		mixed.put("1", "y");
		// 0x0FFFFFFF is the largest positive value an AMF3 29-bit integer holds.
		mixed.put("k", new AMFDataItem(0x0FFFFFFF));
		list.add(mixed);
		// Version 3 writes AMF3, yet the plain constructor decodes the result: each top-level
		// value starts with the 0x11 switch marker, as the byte check below shows.
		byte[] data = list.serialize(3);
		AMFDataList decoded = new AMFDataList(data);
		assertEquals(10, decoded.size());
		// Removing the extra mixed array lets the shared nine-entry check run unchanged.
		decoded.remove(9);
		assertSample(decoded);
		// the object written twice comes back as one
		assertSame(decoded.getObject(5).get("c"), decoded.getObject(5).get("e"));

		AMFDataMixedArray mixedBack = (AMFDataMixedArray)new AMFDataList(data).get(9);
		assertEquals("x", mixedBack.getString("0"));
		assertEquals("y", mixedBack.getString("1"));
		assertEquals(0x0FFFFFFF, mixedBack.getInt("k"));

		// switch marker, object marker, dynamic anonymous traits, "a" = int 1, end; then "a" again by reference
		AMFDataList small = new AMFDataList();
		AMFDataObj obj = new AMFDataObj();
		obj.put("a", 1);
		obj.put("b", "a");
		small.add(obj);
		// 0x0B means inline object, inline traits, dynamic, no sealed members; 0x01 is the empty
		// class name. Key lengths use U29 (1<<1|1 = 0x03). 0x04 0x01 is int 1, and 0x06 0x00 is
		// string-table reference 0, the earlier "a". 0x01 ends the dynamic members.
		assertArrayEquals(bytes(0x11, 0x0A, 0x0B, 0x01, 0x03, 'a', 0x04, 0x01, 0x03, 'b', 0x06, 0x00, 0x01), small.serialize(3));

		// a date written twice goes by reference, so a later object reference still finds its object
		AMFDataArray twice = new AMFDataArray();
		AMFDataItem date = new AMFDataItem(new Date(7));
		twice.add(date);
		twice.add(date);
		twice.add(obj);
		twice.add(obj);
		small = new AMFDataList();
		small.add(twice);
		AMFDataArray back = (AMFDataArray)new AMFDataList(small.serialize(3)).get(0);
		assertEquals(new Date(7), back.get(1).getValue());
		// Index 3 refers back to index 2 only if the date at index 0 took its slot in the object
		// table, which AMF3 also uses for dates.
		assertEquals(1, ((AMFDataObj)back.get(3)).getInt("a"));
	}
}
