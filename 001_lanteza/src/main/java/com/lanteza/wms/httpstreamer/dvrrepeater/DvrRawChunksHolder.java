/*
 * Holds a list of DvrRawChunkBlock and converts it to and from bytes: a version byte of 1, a block
 * count, then each block's own bytes behind an int length. getBlockList returns the live list and
 * setBlockList stores the given list itself, so changes made through either are shared with the
 * caller. Errors are logged rather than thrown.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;
	private List<DvrRawChunkBlock> blocks = new ArrayList<DvrRawChunkBlock>();

	public void addChunk(DvrRawChunkBlock chunk)
	{
		blocks.add(chunk);
	}
	
	public List<DvrRawChunkBlock> getBlockList() {
		return blocks;
	}

	public void setBlockList(List<DvrRawChunkBlock> chunkList) {
		this.blocks = chunkList;
	}

	public int getNumberChunks()
	{
		// The list can be null only after setBlockList(null).
		if(blocks == null)
			return 0;
		
		return blocks.size();
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// A null or empty list writes nothing and logs a warning. The byte[] form then returns
			// zero bytes, and deserializing those fails at the version read; that failure is
			// caught and logged.
			if(blocks != null && !blocks.isEmpty())
			{
				dos.writeByte(1);			
				int numberBlocks = blocks.size();
				dos.writeInt(numberBlocks);
				for(int i=0; i<numberBlocks; i++)
				{
					DvrRawChunkBlock chunkBlock = blocks.get(i);
					byte[] serializedData = chunkBlock.serialize();
					// A block that produced no bytes is still recorded, as length 0, so the entry
					// count written above stays correct.
					if(serializedData != null && serializedData.length > 0)
					{
						dos.writeInt(serializedData.length);
						dos.write(serializedData);
					}
					else
						dos.writeInt(0);						
				}
			}
			else
				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith("", 337/67)+blocks);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 35*47)+e.toString());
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

	/**
	 * Decoded blocks are appended to the current list rather than replacing it, and a failure
	 * partway keeps the blocks already added.
	 */
	public void deserialize(ByteBuffer bytebuffer)
	{		
		try
		{
			bytebuffer.get();	// version byte
			int size = bytebuffer.getInt();

			for(int i = 0; i < size; i++)
			{
				int chunkSize = bytebuffer.getInt();
				// Zero-length entries are skipped, so the list can end up shorter than the count.
				// For example, a count of 3 with one zero entry adds 2 blocks.
				if(chunkSize > 0)
				{
					// The remaining-bytes check turns a corrupt length into a logged underflow
					// before any oversized array is allocated.
					if(chunkSize > bytebuffer.remaining())
						throw new BufferUnderflowException();
					byte[] dvrChunkBlockSerialized = new byte[chunkSize];
					bytebuffer.get(dvrChunkBlockSerialized,  0, dvrChunkBlockSerialized.length);
					DvrRawChunkBlock dvrChunkBlock = new DvrRawChunkBlock();
					dvrChunkBlock.deserialize(dvrChunkBlockSerialized);
					addChunk(dvrChunkBlock);
				}					
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(627/94, "")+bytebuffer.capacity()+""+bytebuffer.position()+Base64.endsWith("", -3-63)+e.toString());
			e.printStackTrace();
		}
	}
}
