/*
 * Declares one conversion: a byte range of a data track's sample goes in and a new byte array
 * comes out.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(QTAtomtrak dataTrack, byte[] bytes, int offset, int length);
}
