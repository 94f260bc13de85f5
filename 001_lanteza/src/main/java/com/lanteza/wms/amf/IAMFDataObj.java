/*
 * Keyed get, put and remove over AMF values, with a string shortcut for put.
 */
package com.lanteza.wms.amf;

/**
 * The keyed side of an AMF object or mixed array.
 */
public interface IAMFDataObj
{
	public AMFData get(String name);

	public void put(String name, AMFData data);

	public void put(String name, String value);

	public AMFData remove(String name);
}
