/*
 * A box tree node with an id, a payload or children, and lookups by id or by id and leading
 * payload bytes.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
	public String getId();

	public byte[] getData();

	public void setData(byte[] data);

	public List<IAtom> getAtoms();

	public IAtom getAtom(String id);

	public IAtom getAtom(String id, byte[] uuid);

	public IAtom removeAtom(String id, byte[] uuid);
}
