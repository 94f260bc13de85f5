/*
 * A node of a box tree: an id, a payload and an ordered list of children, searched linearly by id
 * and optionally by a leading byte prefix.
 */
package com.lanteza.wms.parsers.atom;

import java.util.ArrayList;
import java.util.List;

// one box of an ISO base media file: a container holds child atoms, a leaf holds its payload (data is null for a container)
public class Atom implements IAtom
{
	private String id = null;
	private byte[] data = null;
	private List<IAtom> atoms = new ArrayList<IAtom>();

	public Atom(String id, byte[] data)
	{
		this.id = id;
		this.data = data;
	}

	public String getId()
	{
		return id;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public List<IAtom> getAtoms()
	{
		return atoms;
	}

	public void addAtom(IAtom atom)
	{
		atoms.add(atom);
	}

	/**
	 * Returns the first child with that id in insertion order, or null when none has it; a child
	 * with a null id never matches.
	 */
	public IAtom getAtom(String id)
	{
		for(IAtom atom : atoms)
		{
			if (atom.getId() != null && atom.getId().equals(id))
				return atom;
		}
		return null;
	}

	// a uuid atom's payload starts with its 16 byte extended type
	public IAtom getAtom(String id, byte[] uuid)
	{
		for(IAtom atom : atoms)
		{
			if (atom.getId() != null && atom.getId().equals(id) && startsWith(atom.getData(), uuid))
				return atom;
		}
		return null;
	}

	/**
	 * Removes only the first child that getAtom(id, uuid) finds; later duplicates stay in place.
	 */
	public IAtom removeAtom(String id, byte[] uuid)
	{
		IAtom atom = getAtom(id, uuid);
		if (atom != null)
			atoms.remove(atom);
		return atom;
	}

	private static boolean startsWith(byte[] data, byte[] prefix)
	{
		// A null payload, as a container has, or one shorter than the prefix never matches.
		if (data == null || prefix == null || data.length < prefix.length)
			return false;
		for(int i=0;i<prefix.length;i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}
}
