/*
 * Plain holder; parseSdtpAtom fills it, and data stays null until then.
 */
package com.lanteza.wms.parsers.atom;

// independent and disposable samples box (sdtp): one byte of dependency flags per sample
public class SdtpData
{
	public int version = 0;
	public int flags = 0;
	public byte[] data = null;
}
