/*
 * Holds the DecoderSpecificInfo bytes. specData stays null when readESDSData finds no such
 * descriptor or finds one of size 0.
 */
package com.lanteza.wms.mediareader.h264.atom;

// elementary stream descriptor of an audio sample entry: its DecoderSpecificInfo (for AAC the AudioSpecificConfig)
public class ESDSData
{
	public byte[] specData = null;

	public ESDSData()
	{
	}
}
