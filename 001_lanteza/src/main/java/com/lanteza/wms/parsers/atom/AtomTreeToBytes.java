/*
 * Serializes an Atom tree back into box bytes. getSize totals each named atom's 8 byte header plus
 * its payload, or its children when it has no payload, and write fills a buffer of exactly that
 * size depth first.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

public class AtomTreeToBytes
{
	// the root atom (no id) is written as the list of its atoms
	public byte[] toBytes(IAtom root)
	{
		byte[] bytes = new byte[getSize(root)];
		write(root, bytes, 0);
		return bytes;
	}

	private int getSize(IAtom atom)
	{
		int size = (atom.getId() != null) ? 8 : 0;
		if (atom.getData() != null)
			size += atom.getData().length;
		else
		{
			for(IAtom child : atom.getAtoms())
				size += getSize(child);
		}
		return size;
	}

	private int write(IAtom atom, byte[] bytes, int pos)
	{
		if (atom.getId() != null)
		{
			// Sizes are recomputed from the current tree, so edits made through setData or
			// removeAtom are reflected; an id shorter than 4 chars is padded with spaces.
			BufferUtils.intToByteArray(getSize(atom), bytes, pos, 4);
			String id = atom.getId();
			for(int i=0;i<4;i++)
				bytes[pos+4+i] = (byte)((i < id.length()) ? id.charAt(i) : ' ');
			pos += 8;
		}
		byte[] data = atom.getData();
		if (data != null)
		{
			System.arraycopy(data, 0, bytes, pos, data.length);
			pos += data.length;
		}
		else
		{
			for(IAtom child : atom.getAtoms())
				pos = write(child, bytes, pos);
		}
		return pos;
	}
}
