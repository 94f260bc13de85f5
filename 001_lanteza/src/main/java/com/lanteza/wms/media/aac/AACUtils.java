package com.lanteza.wms.media.aac;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;

public class AACUtils
{
	public static final int ADTS_HEADER_SIZE = 7;

	// samplingFrequencyIndex (ISO 14496-3 table 1.18); 13 and 14 are reserved, 15 is an explicit rate
	public static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0};

	// channels by channelConfiguration
	public static final int[] AAC_CHANNELS = {0, 1, 2, 3, 4, 5, 6, 8};

	private static int channelsFromIndex(int channelIndex)
	{
		return (channelIndex >= 0 && channelIndex < AAC_CHANNELS.length) ? AAC_CHANNELS[channelIndex] : 0;
	}

	private static int readObjectType(BitReader bitReader)
	{
		int objectType = bitReader.getInt(5);
		if (objectType == 31)
			objectType = 32 + bitReader.getInt(6);
		return objectType;
	}

	private static int readSampleRate(BitReader bitReader, int rateIndex)
	{
		if (rateIndex == 15)
			return bitReader.getInt(24);
		return AAC_SAMPLERATES[rateIndex];
	}

	// AudioSpecificConfig (ISO 14496-3 1.6.2.1)
	public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
	{
		if (data == null || data.length - offset < 2)
			return null;

		byte[] config = new byte[data.length - offset];
		System.arraycopy(data, offset, config, 0, config.length);
		BitReader bitReader = new BitReader(config);

		AACFrame frame = new AACFrame();
		try
		{
			int objectType = readObjectType(bitReader);
			int rateIndex = bitReader.getInt(4);
			int sampleRate = readSampleRate(bitReader, rateIndex);
			int channelIndex = bitReader.getInt(4);

			frame.setProfileObjectType(objectType);
			frame.setRateIndex(rateIndex);
			frame.setSampleRate(sampleRate);
			frame.setChannelIndex(channelIndex);
			frame.setChannels(channelsFromIndex(channelIndex));
			frame.setSampleCount(1024);

			int coreObjectType = objectType;
			if (objectType == 5 || objectType == 29)
			{
				// explicit SBR: the output rate follows, then the core object type
				int extRateIndex = bitReader.getInt(4);
				frame.setSampleRate(readSampleRate(bitReader, extRateIndex));
				frame.setSampleCount(2048);
				coreObjectType = readObjectType(bitReader);
			}

			if (coreObjectType == 1 || coreObjectType == 2 || coreObjectType == 3 || coreObjectType == 4 || coreObjectType == 6 || coreObjectType == 7)
			{
				// GASpecificConfig
				if (bitReader.getInt(1) == 1) // frameLengthFlag
					frame.setSampleCount(frame.getSampleCount() / 1024 * 960);
				if (bitReader.getInt(1) == 1) // dependsOnCoreCoder
					bitReader.skip(14);
				bitReader.skip(1); // extensionFlag

				// backward compatible SBR signalling
				if (objectType != 5 && objectType != 29 && bitReader.remaining() >= 16 && bitReader.getInt(11) == 0x2B7)
				{
					int extObjectType = readObjectType(bitReader);
					if (extObjectType == 5 && bitReader.getInt(1) == 1)
					{
						int extRateIndex = bitReader.getInt(4);
						frame.setProfileObjectType(extObjectType);
						frame.setSampleRate(readSampleRate(bitReader, extRateIndex));
						frame.setSampleCount(frame.getSampleCount() * 2);
					}
				}
			}
		}
		catch(Exception e)
		{
			// what was read before the end of the config stands
		}

		if (frame.getSampleRate() <= 0)
			return null;
		return frame;
	}

	// two byte AudioSpecificConfig from an ADTS frame
	public static void encodeAACCodecConfig(AACFrame frame, byte[] data, int offset)
	{
		int objectType = frame.getProfileObjectType();
		int rateIndex = frame.getRateIndex();
		int channelIndex = frame.getChannelIndex();
		data[offset+0] = (byte)(((objectType & 0x1F) << 3) | ((rateIndex >> 1) & 0x07));
		data[offset+1] = (byte)(((rateIndex & 0x01) << 7) | ((channelIndex & 0x0F) << 3));
	}

	public static AACFrame decodeFrame(byte[] data, long offset)
	{
		return decodeFrame(data, (int)offset);
	}

	// ADTS header (ISO 14496-3 1.A.2.2); reading past the end of the data throws, as the scanning callers expect
	public static AACFrame decodeFrame(byte[] data, int offset)
	{
		if ((data[offset] & 0xFF) != 0xFF || (data[offset+1] & 0xF6) != 0xF0)
			return null;

		int profile = (data[offset+2] >> 6) & 0x03;
		int rateIndex = (data[offset+2] >> 2) & 0x0F;
		int channelIndex = ((data[offset+2] & 0x01) << 2) | ((data[offset+3] >> 6) & 0x03);
		int frameLength = ((data[offset+3] & 0x03) << 11) | ((data[offset+4] & 0xFF) << 3) | ((data[offset+5] >> 5) & 0x07);
		int rawDataBlocks = data[offset+6] & 0x03;

		if (rateIndex >= 13 || frameLength < ADTS_HEADER_SIZE)
			return null;

		AACFrame frame = new AACFrame();
		frame.setErrorBitsAbsent((data[offset+1] & 0x01) == 1);
		frame.setProfileObjectType(profile + 1);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(AAC_SAMPLERATES[rateIndex]);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(channelsFromIndex(channelIndex));
		frame.setSize(frameLength);
		frame.setSampleCount((rawDataBlocks + 1) * 1024);
		return frame;
	}

	public static boolean compareFrameParams(byte[] data, int offset, int rateIndex, int channelIndex)
	{
		if (offset + ADTS_HEADER_SIZE > data.length)
			return false;
		AACFrame frame = decodeFrame(data, offset);
		if (frame == null)
			return false;
		return frame.getRateIndex() == rateIndex && frame.getChannelIndex() == channelIndex;
	}

	// seven byte ADTS header without CRC for a frame of frame.getSize() bytes (header included)
	public static void frameToDTSBuffer(AACFrame frame, byte[] data, int offset)
	{
		int profile = (frame.getProfileObjectType() - 1) & 0x03;
		int rateIndex = frame.getRateIndex() & 0x0F;
		int channelIndex = frame.getChannelIndex() & 0x07;
		int frameLength = frame.getSize() & 0x1FFF;

		data[offset+0] = (byte)0xFF;
		data[offset+1] = (byte)0xF1;
		data[offset+2] = (byte)((profile << 6) | (rateIndex << 2) | (channelIndex >> 2));
		data[offset+3] = (byte)(((channelIndex & 0x03) << 6) | (frameLength >> 11));
		data[offset+4] = (byte)((frameLength >> 3) & 0xFF);
		data[offset+5] = (byte)(((frameLength & 0x07) << 5) | 0x1F);
		data[offset+6] = (byte)0xFC;
	}

	// offset of the first ADTS frame that is followed by a frame of the same kind
	public static int decodeFirstChunkAACP(byte[] data, int offset, long dataLen)
	{
		int end = (int)(offset + dataLen);
		for(int i=offset;i+ADTS_HEADER_SIZE<=end;i++)
		{
			AACFrame frame = decodeFrame(data, i);
			if (frame == null)
				continue;
			int next = i + frame.getSize();
			if (next + ADTS_HEADER_SIZE > end)
				continue;
			if (compareFrameParams(data, next, frame.getRateIndex(), frame.getChannelIndex()))
				return i - offset;
		}
		return (int)Math.max(0, dataLen - ADTS_HEADER_SIZE);
	}

	// WAVEFORMATEX (little endian) for raw AAC followed by the AudioSpecificConfig
	public static byte[] codecConfigToWaveFormatEX(byte[] data, int offset, int len)
	{
		byte[] config = new byte[len];
		System.arraycopy(data, offset, config, 0, len);
		AACFrame frame = decodeAACCodecConfig(config, 0);
		int channels = (frame != null) ? frame.getChannels() : 2;
		int sampleRate = (frame != null) ? frame.getSampleRate() : 44100;
		int blockAlign = channels * 2;

		byte[] waveFormat = new byte[18 + len];
		int pos = 0;
		BufferUtils.intToByteArray(0xFF, waveFormat, pos, 2, true);					// wFormatTag
		pos += 2;
		BufferUtils.intToByteArray(channels, waveFormat, pos, 2, true);				// nChannels
		pos += 2;
		BufferUtils.intToByteArray(sampleRate, waveFormat, pos, 4, true);			// nSamplesPerSec
		pos += 4;
		BufferUtils.intToByteArray(sampleRate * blockAlign, waveFormat, pos, 4, true);	// nAvgBytesPerSec
		pos += 4;
		BufferUtils.intToByteArray(blockAlign, waveFormat, pos, 2, true);			// nBlockAlign
		pos += 2;
		BufferUtils.intToByteArray(16, waveFormat, pos, 2, true);					// wBitsPerSample
		pos += 2;
		BufferUtils.intToByteArray(len, waveFormat, pos, 2, true);					// cbSize
		pos += 2;
		System.arraycopy(config, 0, waveFormat, pos, len);
		return waveFormat;
	}

	public static String profileObjectTypeToString(int profileObjectType)
	{
		return Integer.toString(profileObjectType);
	}
}
