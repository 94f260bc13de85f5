/*
 * size counts bytes across all blocks. toByteArray and toByteBuffer copy them into one array in
 * write order, getBuffers wraps each non-empty block without copying, and encrypt changes blocks
 * in place. Owned blocks fill until full, and a by-reference write ends the current block to keep
 * order.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

import com.lanteza.wms.request.IRTMPEncrypt;

/**
 * Gathers written bytes in a list of blocks without copying them into one growing array; blocks written by
 * reference are kept as they are.
 */
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	private static class Block
	{
		byte[] data;
		int off;
		int len;
		boolean reference;

		Block(byte[] data, int off, int len, boolean reference)
		{
			this.data = data;
			this.off = off;
			this.len = len;
			this.reference = reference;
		}
	}

	private int blockSize;
	private List<Block> blocks = new ArrayList<Block>();
	private Block current = null;
	private int size = 0;

	public FasterByteArrayOutputStream()
	{
		this(1024);
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		// Requests below 16 are raised to 16 bytes.
		this.blockSize = Math.max(blockSize, 16);
	}

	public void write(int b)
	{
		if (current == null || current.off + current.len >= current.data.length)
			newBlock(1);
		current.data[current.off + current.len] = (byte)b;
		current.len++;
		size++;
	}

	public void write(byte[] buf)
	{
		write(buf, 0, buf.length);
	}

	public void write(byte[] buf, int off, int len)
	{
		while (len > 0)
		{
			// A new block is sized to the whole remaining length when that exceeds blockSize: with
			// blockSize 1024, 1000 bytes used and a 3000-byte write, 24 bytes top up the current
			// block and one new 2976-byte block takes the rest.
			if (current == null || current.off + current.len >= current.data.length)
				newBlock(len);
			int count = Math.min(len, current.data.length - (current.off + current.len));
			System.arraycopy(buf, off, current.data, current.off + current.len, count);
			current.len += count;
			size += count;
			off += count;
			len -= count;
		}
	}

	public void write(byte[] buf, int off, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(buf, off, len);
			return;
		}
		if (len <= 0)
			return;
		blocks.add(new Block(buf, off, len, true));
		// Clearing current keeps later writes from landing in the block before this reference,
		// which would reorder bytes; the caller's array is kept, not copied, so later changes to
		// it show in the output.
		current = null;
		size += len;
	}

	private void newBlock(int minSize)
	{
		current = new Block(new byte[Math.max(blockSize, minSize)], 0, 0, false);
		blocks.add(current);
	}

	public int size()
	{
		return size;
	}

	public void reset()
	{
		// Blocks are dropped, not reused.
		blocks.clear();
		current = null;
		size = 0;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (Block block : blocks)
		{
			System.arraycopy(block.data, block.off, ret, pos, block.len);
			pos += block.len;
		}
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>(blocks.size());
		for (Block block : blocks)
		{
			// The wrapped buffers share the block arrays, including the caller's arrays for
			// by-reference blocks.
			if (block.len > 0)
				ret.add(ByteBuffer.wrap(block.data, block.off, block.len));
		}
		return ret;
	}

	public void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte)
	{
		int skip = skipFirstByte ? 1 : 0;
		for (Block block : blocks)
		{
			// Only the stream's first byte is skipped: start is 1 in the first block holding data
			// and 0 after it.
			int start = Math.min(skip, block.len);
			skip -= start;
			if (block.len - start <= 0)
				continue;

			// a block written by reference belongs to the caller: encrypt a copy of it
			if (block.reference)
			{
				byte[] copy = new byte[block.len];
				System.arraycopy(block.data, block.off, copy, 0, block.len);
				block.data = copy;
				block.off = 0;
				block.reference = false;
			}
			// Encrypts in place, so a second call would encrypt the same bytes again.
			encrypt.encrypt(block.data, block.off + start, block.len - start);
		}
	}
}
