/*
 * Declares one write overload that adds a byReference choice to the usual buffer, offset and
 * length arguments.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	/**
	 * Writes len bytes of buf from off; where byReference is set, the stream keeps buf itself instead of a copy,
	 * so the caller must not change those bytes afterwards.
	 */
	public void write(byte[] buf, int off, int len, boolean byReference);
}
