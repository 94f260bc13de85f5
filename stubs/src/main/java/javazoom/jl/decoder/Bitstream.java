// Stands in for javazoom.jl.decoder.Bitstream of JLayer, in the form the code uses: built on an IRandomAccessReader,
// with public framesize/frame_bytes, rewind(), header_pos() and tail_size(); the served JLayer 1.0.1 class has
// another form. It reads the MPEG audio frames of an MP3 file one at a time.
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public final class Bitstream
{
	private static final int ID3V2_HEADER_SIZE = 10;
	private static final int ID3V1_TAG_SIZE = 128;

	private final IRandomAccessReader reader;
	private final MP3HeaderData syncData = new MP3HeaderData();
	private final byte[] headerBytes = new byte[4];
	private boolean firstFrame = true;
	private int headerPos = 0;
	private int tailSize = 0;

	/** Size of the current frame after its header, -1 when there is none. */
	public int framesize = -1;
	/** The current frame's bytes after its header. */
	public byte[] frame_bytes = new byte[1732];

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		long start = reader.getFilePointer();
		headerPos = readID3v2Size(start);
		tailSize = readID3v1Size();
		reader.seek(start + headerPos);
	}

	/**
	 * Size of an ID3v2 tag at pos (header, tag and footer), else 0.
	 */
	private int readID3v2Size(long pos)
	{
		byte[] tag = new byte[ID3V2_HEADER_SIZE];
		reader.seek(pos);
		if (!readFully(tag, 0, tag.length))
			return 0;
		// 'I' 'D' '3', version, flags, four 7-bit size bytes
		if (tag[0] != 0x49 || tag[1] != 0x44 || tag[2] != 0x33)
			return 0;
		int size = ((tag[6] & 0x7F) << 21) | ((tag[7] & 0x7F) << 14) | ((tag[8] & 0x7F) << 7) | (tag[9] & 0x7F);
		boolean footer = (tag[5] & 0x10) != 0;
		return ID3V2_HEADER_SIZE + size + (footer ? ID3V2_HEADER_SIZE : 0);
	}

	/**
	 * Size of an ID3v1 tag at the end of the stream, else 0.
	 */
	private int readID3v1Size()
	{
		long length = reader.length();
		if (length < ID3V1_TAG_SIZE)
			return 0;
		byte[] tag = new byte[3];
		reader.seek(length - ID3V1_TAG_SIZE);
		if (!readFully(tag, 0, tag.length))
			return 0;
		// 'T' 'A' 'G'
		return (tag[0] == 0x54 && tag[1] == 0x41 && tag[2] == 0x47) ? ID3V1_TAG_SIZE : 0;
	}

	private boolean readFully(byte[] buf, int off, int len)
	{
		while (len > 0)
		{
			int count = reader.read(buf, off, len);
			if (count <= 0)
				return false;
			off += count;
			len -= count;
		}
		return true;
	}

	/**
	 * Reads the next frame from the reader's position: finds the next frame header, then reads the frame into
	 * frame_bytes. Returns null at the end of the stream.
	 */
	public Header readFrame()
	{
		framesize = -1;

		if (!readFully(headerBytes, 0, 4))
			return null;

		while (true)
		{
			byte syncMode = firstFrame ? MP3BufferedDecoder.INITIAL_SYNC : MP3BufferedDecoder.STRICT_SYNC;
			int header = MP3BufferedDecoder.syncHeader(syncMode, headerBytes, syncData);
			if (header != 0)
			{
				MP3HeaderData headerData = new MP3HeaderData();
				MP3BufferedDecoder.decodeHeader(header, MP3BufferedDecoder.INITIAL_SYNC, headerData);
				int size = MP3BufferedDecoder.calculateFrameSize(headerData);
				if (size > 0)
				{
					if (frame_bytes.length < size)
						frame_bytes = new byte[size];
					if (!readFully(frame_bytes, 0, size))
						return null;

					Header h = new Header(header, size);
					if (firstFrame)
					{
						MP3BufferedDecoder.decodeHeader(header, MP3BufferedDecoder.INITIAL_SYNC, syncData);
						readVBRHeader(h, headerData, size);
						firstFrame = false;
					}
					framesize = size;
					return h;
				}
			}

			// no frame here: slide on by one byte
			System.arraycopy(headerBytes, 1, headerBytes, 0, 3);
			if (!readFully(headerBytes, 3, 1))
				return null;
		}
	}

	/**
	 * Looks in the first frame for a Xing or VBRI header, which mark a VBR stream and give its frame and byte counts.
	 */
	private void readVBRHeader(Header h, MP3HeaderData headerData, int size)
	{
		boolean mpeg1 = headerData.h_version == MP3HeaderData.VERSION_MPEG1;
		boolean mono = headerData.h_mode == 3;
		int sideInfoSize = mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17);

		// 'X' 'i' 'n' 'g' after the side information
		int pos = sideInfoSize;
		if (pos + 16 <= size && frame_bytes[pos] == 0x58 && frame_bytes[pos + 1] == 0x69 && frame_bytes[pos + 2] == 0x6E && frame_bytes[pos + 3] == 0x67)
		{
			int flags = readInt(pos + 4);
			int field = pos + 8;
			int frames = 0;
			int bytes = 0;
			if ((flags & 0x01) != 0)
			{
				frames = readInt(field);
				field += 4;
			}
			if ((flags & 0x02) != 0 && field + 4 <= size)
				bytes = readInt(field);
			h.setVBR(frames, bytes);
			return;
		}

		// 'V' 'B' 'R' 'I' 32 bytes after the header: version, delay, quality, bytes, frames
		pos = 32;
		if (pos + 18 <= size && frame_bytes[pos] == 0x56 && frame_bytes[pos + 1] == 0x42 && frame_bytes[pos + 2] == 0x52 && frame_bytes[pos + 3] == 0x49)
			h.setVBR(readInt(pos + 14), readInt(pos + 10));
	}

	private int readInt(int pos)
	{
		return ((frame_bytes[pos] & 0xFF) << 24) | ((frame_bytes[pos + 1] & 0xFF) << 16) | ((frame_bytes[pos + 2] & 0xFF) << 8) | (frame_bytes[pos + 3] & 0xFF);
	}

	/**
	 * Done with the current frame.
	 */
	public void closeFrame()
	{
		framesize = -1;
	}

	/**
	 * Back to the first frame.
	 */
	public void rewind()
	{
		reader.seek(headerPos);
		framesize = -1;
	}

	/**
	 * Position of the first frame: the size of a leading ID3v2 tag.
	 */
	public int header_pos()
	{
		return headerPos;
	}

	/**
	 * Size of the tag that follows the last frame.
	 */
	public int tail_size()
	{
		return tailSize;
	}

	public void close()
	{
		// Any exception from closing the reader is dropped here, whereas JLayer's close throws a
		// BitstreamException when closing the stream fails.
		try
		{
			reader.close();
		}
		catch (Exception e)
		{
		}
		framesize = -1;
	}
}
