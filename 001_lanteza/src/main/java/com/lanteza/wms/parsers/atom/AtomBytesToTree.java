/*
 * Parses a buffer of ISO base media boxes into an Atom tree. Each box header gives a size and a
 * four character type. Container types are parsed recursively into children, and every other box
 * becomes a leaf that holds a copy of its payload. Parsing stops quietly at the first header that
 * does not fit the enclosing range.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{
	// box types whose payload is a list of boxes (the ISO 14496-12 containers that the readers walk)
	private static final int[] CONTAINER_TYPES = {0x6d6f6f76, 0x7472616b, 0x6d646961, 0x6d696e66, 0x7374626c, 0x64696e66, 0x65647473, 0x75647461, 0x6d766578, 0x6d6f6f66, 0x74726166, 0x6d667261};

	// the root atom (no id) holds the top level atoms
	public IAtom bytesToAtoms(byte[] bytes)
	{
		Atom root = new Atom(null, null);
		parseAtoms(root, bytes, 0, bytes.length);
		return root;
	}

	private static boolean isContainer(int type)
	{
		for(int i=0;i<CONTAINER_TYPES.length;i++)
		{
			if (CONTAINER_TYPES[i] == type)
				return true;
		}
		return false;
	}

	public static String typeToId(int type)
	{
		char[] chars = new char[4];
		for(int i=0;i<4;i++)
			chars[i] = (char)((type >> (24 - (i * 8))) & 0xFF);
		return new String(chars);
	}

	private void parseAtoms(Atom parent, byte[] bytes, int start, int end)
	{
		int pos = start;
		while(pos + 8 <= end)
		{
			long size = BufferUtils.byteArrayToLong(bytes, pos, 4);
			int type = BufferUtils.byteArrayToInt(bytes, pos+4, 4);
			int headerSize = 8;
			// A size of 1 means a 64-bit size follows the type, which makes the header 16 bytes; a
			// size of 0 means the box runs to the end of its enclosing range.
			if (size == 1)
			{
				size = BufferUtils.byteArrayToLong(bytes, pos+8, 8);
				headerSize = 16;
			}
			else if (size == 0)
				size = end - pos;

			if (size < headerSize || pos + size > end)
				break;

			int dataStart = pos + headerSize;
			int dataEnd = (int)(pos + size);
			if (isContainer(type))
			{
				Atom atom = new Atom(typeToId(type), null);
				parseAtoms(atom, bytes, dataStart, dataEnd);
				parent.addAtom(atom);
			}
			else
			{
				byte[] data = new byte[dataEnd - dataStart];
				System.arraycopy(bytes, dataStart, data, 0, data.length);
				parent.addAtom(new Atom(typeToId(type), data));
			}
			pos = dataEnd;
		}
	}
}
