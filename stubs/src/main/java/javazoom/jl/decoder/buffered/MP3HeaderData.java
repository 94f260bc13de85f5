// Stands in for javazoom.jl.decoder.buffered.MP3HeaderData, which the served JLayer 1.0.1 jar lacks: the decoded
// fields of one MPEG audio frame header, filled by MP3BufferedDecoder.
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	public static final int VERSION_MPEG2 = 0;
	public static final int VERSION_MPEG1 = 1;
	public static final int VERSION_MPEG25 = 2;

	public int h_version = VERSION_MPEG1;        // VERSION_*
	public int h_layer = 0;                      // 1, 2 or 3
	public int h_protection_bit = 1;             // 0: a 16-bit CRC follows the header
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;           // index into the sample rate table
	public int h_padding_bit = 0;
	public int h_mode = 0;                       // 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
	public int h_mode_extension = 0;
	public int h_copyright = 0;
	public int h_original = 0;
	public int h_emphasis = 0;

	// the header bits that stay the same from frame to frame of one stream, kept by an initial sync
	public int syncword = 0;
	public boolean single_ch_mode = false;

	/**
	 * Bitrate of this frame in bits per second.
	 */
	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}
}
