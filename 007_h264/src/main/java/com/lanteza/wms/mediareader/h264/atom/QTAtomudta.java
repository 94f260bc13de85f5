/*
 * Keeps what the parser finds in a user data atom: a name, a payload type number and its string,
 * and named hint byte arrays.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

// user data of a movie or track: its name, the RTP payload type of a hint track and the hint statistics
public class QTAtomudta extends QTAtom
{
	private String name = null;
	/**
	 * Stays -1 until setPaytType is called.
	 */
	private int paytType = -1;
	private String paytStr = null;
	private Map<String, byte[]> hinfData = new HashMap<String, byte[]>();

	public QTAtomudta(QTAtom in)
	{
		super(in);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	/**
	 * A second entry with the same name replaces the first.
	 */
	public void addHinfData(String name, byte[] data)
	{
		hinfData.put(name, data);
	}
}
