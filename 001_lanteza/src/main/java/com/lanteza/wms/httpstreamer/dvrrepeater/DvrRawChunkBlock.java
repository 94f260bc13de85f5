/*
 * Holds one DvrChunk with an index and a type, and converts it to and from bytes: a version byte
 * of 1, the index and type as ints, then the chunk's serialize(false) bytes behind an int length.
 * Both directions catch and log their exceptions, so callers get short output or partly filled
 * fields instead of an exception.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;
	/**
	 * A value of -1 marks the field as unset, and serialize refuses to write while it is unset.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;
	
	public int getIndex() {
		return index;
	}

	public int getType() {
		return type;
	}

	public DvrChunk getChunk() {
		return chunk;
	}

	public DvrRawChunkBlock()
	{
	}
	
	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// If any field is unset, nothing is written, so the byte[] form returns an empty
			// array.
			if(index >= 0 && type >= 0 && chunk != null)	// these are non-optional
			{
				dos.writeByte(1);
				dos.writeInt(index);
				dos.writeInt(type);
				byte[] serializedData = chunk.serialize(false);
				// A null or empty payload is written as length 0, and deserialize then leaves
				// chunk as it was.
				if(serializedData != null && serializedData.length > 0)
				{
					dos.writeInt(serializedData.length);
					dos.write(serializedData);
				}
				else
					dos.writeInt(0);
			}
			else
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.substring(33*3, "")+index+Base64.endsWith("", 5*3)+type+FileChunk.substring(56 - -32, "")+chunk);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(742/214, "")+e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		 ByteArrayOutputStream bout = new ByteArrayOutputStream();
		 DataOutputStream dos = new DataOutputStream(bout);
		 serialize(dos);
		 return bout.toByteArray();
	}

	public void deserialize(byte[] serializedData)
	{
		ByteBuffer bytebuffer = ByteBuffer.wrap(serializedData);
		deserialize(bytebuffer);
	}

	public void deserialize(ByteBuffer bytebuffer)
	{		
		try
		{
			// The version byte is read and ignored.
			bytebuffer.get();	// version byte
			index = bytebuffer.getInt();;
			type = bytebuffer.getInt();;
			int size = bytebuffer.getInt();
			if(size > 0)
			{
				// The declared size is checked against the remaining bytes before allocating. For
				// example, a size of 1000 with 20 bytes left throws, the exception is logged, and
				// index and type keep the values already read.
				if(size > bytebuffer.remaining())
					throw new BufferUnderflowException();
				byte[] dvrChunkSerialized = new byte[size];
				bytebuffer.get(dvrChunkSerialized,  0, dvrChunkSerialized.length);
				chunk = new DvrChunk();
				chunk.deserialize(dvrChunkSerialized);			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(1153/202, "")+bytebuffer.capacity()+""+bytebuffer.position()+Base64.endsWith("", -40- -55)+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return (String.format(Base64.endsWith("", 29+58), index, type, chunk));
	}
}
