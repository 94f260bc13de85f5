// Stands in for javazoom.jl.decoder.Header of JLayer, in the form the code uses (made by the Bitstream stand-in
// beside it, with getSyncHeader(byte[])); the served JLayer 1.0.1 class has another form. One MPEG audio frame header.
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public final class Header
{
	private final int header;
	private final MP3HeaderData headerData = new MP3HeaderData();
	private final int framesize;
	private boolean vbr = false;
	private int vbrFrames = 0;
	private int vbrBytes = 0;

	Header(int header, int framesize)
	{
		this.header = header;
		this.framesize = framesize;
		MP3BufferedDecoder.decodeHeader(header, MP3BufferedDecoder.INITIAL_SYNC, headerData);
	}

	void setVBR(int frames, int bytes)
	{
		this.vbr = true;
		this.vbrFrames = frames;
		this.vbrBytes = bytes;
	}

	public int layer()
	{
		return headerData.h_layer;
	}

	public int mode()
	{
		return headerData.h_mode;
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(headerData);
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(headerData);
	}

	public boolean vbr()
	{
		return vbr;
	}

	/**
	 * Bitrate in bits per second: the stream's average for a VBR stream whose header gives frames and bytes,
	 * else this frame's.
	 */
	public int bitrate()
	{
		int frequency = frequency();
		if (vbr && vbrFrames > 0 && vbrBytes > 0 && frequency > 0)
			return (int)((vbrBytes * 8L * frequency) / ((long)vbrFrames * samples_per_frame()));
		return headerData.bitrate_instant();
	}

	/**
	 * Frames in streamsize bytes: the count a VBR header gives, else the stream size over this frame's size.
	 */
	public int max_number_of_frames(int streamsize)
	{
		if (vbr && vbrFrames > 0)
			return vbrFrames;
		int frameLength = framesize + 4 - headerData.h_padding_bit;
		if (frameLength <= 0)
			return 0;
		return streamsize / frameLength;
	}

	/**
	 * Writes the four header bytes into syncHeader.
	 */
	public void getSyncHeader(byte[] syncHeader)
	{
		syncHeader[0] = (byte)(header >>> 24);
		syncHeader[1] = (byte)(header >>> 16);
		syncHeader[2] = (byte)(header >>> 8);
		syncHeader[3] = (byte)header;
	}
}
