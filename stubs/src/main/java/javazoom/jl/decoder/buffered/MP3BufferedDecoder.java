// Stands in for javazoom.jl.decoder.buffered.MP3BufferedDecoder, which the served JLayer 1.0.1 jar lacks: MPEG-1,
// MPEG-2 and MPEG-2.5 audio (layer I, II, III) frame header sync and decode, written from the header layout and
// tables of ISO/IEC 11172-3 and 13818-3.
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	public static final byte INITIAL_SYNC = 0;
	public static final byte STRICT_SYNC = 1;

	private static final int SYNC_MASK = 0xFFE00000;
	private static final int STREAM_MASK = 0xFFF80C00; // sync, version, layer, sample rate

	// [version: MPEG2, MPEG1, MPEG2.5][sample rate index] in Hz
	private static final int[][] FREQUENCIES = {
		{22050, 24000, 16000},
		{44100, 48000, 32000},
		{11025, 12000, 8000}};

	// [lsf: 0 MPEG1, 1 MPEG2/2.5][layer-1][bitrate index] in kbit/s, 0 for free format
	private static final int[][][] BITRATES = {
		{
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}},
		{
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}}};

	/**
	 * Takes the four bytes in header as a frame header. Returns them as a big-endian int when they hold a valid
	 * header, else 0. With STRICT_SYNC the header must also belong to the stream that the last INITIAL_SYNC decode
	 * of headerData started (same version, layer, sample rate and single channel mode).
	 */
	public static int syncHeader(byte syncMode, byte[] header, MP3HeaderData headerData)
	{
		if (header == null || header.length < 4)
			return 0;

		int value = ((header[0] & 0xFF) << 24) | ((header[1] & 0xFF) << 16) | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
		if ((value & SYNC_MASK) != SYNC_MASK)
			return 0;

		int version = (value >>> 19) & 0x03;
		int layer = (value >>> 17) & 0x03;
		int bitrateIndex = (value >>> 12) & 0x0F;
		int frequencyIndex = (value >>> 10) & 0x03;
		if (version == 1 || layer == 0 || bitrateIndex == 15 || frequencyIndex == 3)
			return 0;

		if (syncMode == STRICT_SYNC && headerData.syncword != 0)
		{
			boolean singleChannel = ((value >>> 6) & 0x03) == 3;
			if ((value & STREAM_MASK) != headerData.syncword || singleChannel != headerData.single_ch_mode)
				return 0;
		}

		return value;
	}

	/**
	 * Decodes the header fields into headerData. With INITIAL_SYNC it also keeps the stream's constant header bits
	 * for later STRICT_SYNC checks.
	 */
	public static void decodeHeader(int header, int syncMode, MP3HeaderData headerData)
	{
		int version = (header >>> 19) & 0x03;
		if (version == 3)
			headerData.h_version = MP3HeaderData.VERSION_MPEG1;
		else if (version == 2)
			headerData.h_version = MP3HeaderData.VERSION_MPEG2;
		else
			headerData.h_version = MP3HeaderData.VERSION_MPEG25;

		headerData.h_layer = 4 - ((header >>> 17) & 0x03);
		headerData.h_protection_bit = (header >>> 16) & 0x01;
		headerData.h_bitrate_index = (header >>> 12) & 0x0F;
		headerData.h_sample_frequency = (header >>> 10) & 0x03;
		headerData.h_padding_bit = (header >>> 9) & 0x01;
		headerData.h_mode = (header >>> 6) & 0x03;
		headerData.h_mode_extension = (header >>> 4) & 0x03;
		headerData.h_copyright = (header >>> 3) & 0x01;
		headerData.h_original = (header >>> 2) & 0x01;
		headerData.h_emphasis = header & 0x03;

		if (syncMode == INITIAL_SYNC)
		{
			headerData.syncword = header & STREAM_MASK;
			headerData.single_ch_mode = headerData.h_mode == 3;
		}
	}

	/**
	 * Sample rate in Hz.
	 */
	public static int frequency(MP3HeaderData headerData)
	{
		if (headerData.h_sample_frequency > 2)
			return 0;
		return FREQUENCIES[headerData.h_version][headerData.h_sample_frequency];
	}

	/**
	 * Bitrate in bits per second; 0 for free format or an invalid index.
	 */
	public static int bitrate(MP3HeaderData headerData)
	{
		if (headerData.h_layer < 1 || headerData.h_layer > 3 || headerData.h_bitrate_index > 14)
			return 0;
		int lsf = headerData.h_version == MP3HeaderData.VERSION_MPEG1 ? 0 : 1;
		return BITRATES[lsf][headerData.h_layer - 1][headerData.h_bitrate_index] * 1000;
	}

	public static int samples_per_frame(MP3HeaderData headerData)
	{
		if (headerData.h_layer == 1)
			return 384;
		if (headerData.h_layer == 3 && headerData.h_version != MP3HeaderData.VERSION_MPEG1)
			return 576;
		return 1152;
	}

	/**
	 * Size of the frame in bytes after its four header bytes (CRC and side information included); 0 where the
	 * header gives no size (free format).
	 */
	public static int calculateFrameSize(MP3HeaderData headerData)
	{
		int bitrate = bitrate(headerData);
		int frequency = frequency(headerData);
		if (bitrate <= 0 || frequency <= 0)
			return 0;

		int frameSize;
		if (headerData.h_layer == 1)
			frameSize = (12 * bitrate / frequency + headerData.h_padding_bit) * 4;
		else
		{
			// samples per frame / 8 bits
			int slotFactor = samples_per_frame(headerData) / 8;
			frameSize = slotFactor * bitrate / frequency + headerData.h_padding_bit;
		}
		return frameSize - 4;
	}
}
