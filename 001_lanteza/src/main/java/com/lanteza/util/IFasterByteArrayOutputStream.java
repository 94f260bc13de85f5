/*
 * Declares an OutputStream whose written bytes can be counted or cleared. They can also be copied
 * out as one array or one MINA buffer, taken as a list of MINA buffers, or encrypted in place with
 * an IRTMPEncrypt.
 */
package com.lanteza.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

import com.lanteza.wms.request.IRTMPEncrypt;

/**
 * An output stream that gathers its bytes in blocks and hands them on as MINA buffers. It is an abstract class
 * rather than an interface because its users hand it on where an OutputStream is wanted.
 */
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	public abstract void write(byte[] buf) throws IOException;
	/**
	 * Unlike write(byte[]), this overload declares no IOException, so callers can use it without a
	 * try block.
	 */
	public abstract void write(byte[] buf, int off, int len);
	public abstract int size();
	public abstract void reset();
	public abstract byte[] toByteArray();
	public abstract ByteBuffer toByteBuffer();
	public abstract List<ByteBuffer> getBuffers();

	/**
	 * Encrypts the gathered bytes in place; where skipFirstByte is set, the first byte stays clear.
	 */
	public abstract void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte);
}
