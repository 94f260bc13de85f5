/*
 * Loads the native transcoder libraries once, when the class initializes, and exposes the native
 * transcoding calls as instance methods that return long values. The static block reads a load
 * list file under the bootstrap native lib path and calls System.load for each accepted entry. It
 * then makes an instance and calls nativeInitialize, so every native method below relies on that
 * block having run. Most native methods take an instanceID first and many also take encoder,
 * decoder, buffer or buffer-set IDs. Extra results come back through TranscoderLongByReference
 * arguments or in caller-supplied lists.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative
{
	/**
	 * Fixed sample buffer sizes per codec; the MP3 size is twice the AAC size.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024l;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048l;
	
	public static final long CODEC_IMPL_DEFAULT = 0l;
	
	/**
	 * Each decode result flag is a distinct bit from 0x1 to 0x40, so flags can be combined with |
	 * and tested with &; for example 0x1 | 0x2 = 0x3 carries both FRAMEDONE and FRAMEREADY.
	 */
	public static final long DECODERESULT_FRAMEDONE = 0x1;
	public static final long DECODERESULT_FRAMEREADY = 0x2;
	public static final long DECODERESULT_FRAMEVALID = 0x4;
	public static final long DECODERESULT_FRAMESKIP = 0x8;
	public static final long DECODERESULT_FRAMEERROR = 0x10;
	public static final long DECODERESULT_SEQHEADER = 0x20;
	public static final long DECODERESULT_ERROR = 0x40;
	
	/**
	 * H.264 type numbers run consecutively from 0 to 26, and H264_LAST_H264_TYPE = 27 is one past
	 * the last of them.
	 */
	public static final long H264_BASELINE = 0;
	public static final long H264_CIF = 1;
	public static final long H264_MAIN = 2;
	public static final long H264_SVCD = 3;
	public static final long H264_D1 = 4;
	public static final long H264_HIGH = 5;
	public static final long H264_DVD = 6;
	public static final long H264_HD_DVD = 7;
	public static final long H264_BD	= 	8;
	public static final long H264_BD_HDMV = 9;
	public static final long H264_PSP	 =  10;
	public static final long H264_HDTV_720p = 11;
	public static final long H264_HDTV_1080i = 12;
	public static final long H264_iPOD = 13;
	public static final long H264_AVCHD = 14;
	public static final long H264_iPOD_640x480 = 15;
	public static final long H264_1SEG = 16;
	public static final long H264_INTRA_HIGH_10 = 17;
	public static final long H264_INTRA_CLASS_50 = 18;
	public static final long H264_INTRA_CLASS_100 = 19;
	public static final long H264_PSP_480x270 = 20;
	public static final long H264_PSP_640x480 = 21;
	public static final long H264_DIVX = 22;
	public static final long H264_FLASH_LOWRES = 23;
	public static final long H264_FLASH_HIGHRES = 24;
	public static final long H264_3GP = 25;
	public static final long H264_SILVERLIGHT = 26;
	public static final long H264_LAST_H264_TYPE = 27;
	
	/**
	 * Sits at 64, outside the 0 to 27 run above, so a range check against H264_LAST_H264_TYPE does
	 * not cover it.
	 */
	public static final long H264_HD_DVD_BD_MV			= 64;
	
	/**
	 * Starts true and is cleared inside the static block, so the loading work runs only on the
	 * first pass that holds the lock.
	 */
	private static boolean initialized = true;
	
	/**
	 * Lock object for the static block; it guards reads and writes of initialized.
	 */
	private static Object lock = new Object();
	
	static
	{
		synchronized(lock)
		{
			if(initialized)
			{
				// Cleared before any loading is tried, so a later pass through this block does
				// nothing even if loading below fails.
				initialized = false;
				BufferedReader reader = null;
				
				// Every config and library path below is built by plain string concatenation onto
				// this value, with no separator added here.
				String nativeLibPath = Bootstrap.getNativeLibPath();
				
				try
				{
					// The load list file sits directly under the native lib path. If it is
					// missing, only a warning is logged and no library is loaded.
					File loadConfigFile = new File(nativeLibPath+FileChunk.substring(47 * 31, ""));
					if(!loadConfigFile.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.endsWith("", 1 + 49) + nativeLibPath);	
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.endsWith("", 63 * 57) + nativeLibPath + FileChunk.substring(7 * 47, "") );	
						// reader is declared outside this try so that the separate cleanup block
						// below can close it.
						reader = new BufferedReader(new FileReader(loadConfigFile));
						String line;
		
						// Reads one entry per line until end of file; each trimmed line is either
						// skipped or loaded.
						while((line = reader.readLine()) != null)
						{
							String filePath = line.trim();
							// A line that passes this skip test, or is empty after trimming, is
							// never loaded.
							if(filePath.startsWith("") || filePath.length() == 0)
								continue;
							
							// relative entries are resolved against the native lib folder
							String loadPath = filePath;
							if(!filePath.startsWith(""))
								loadPath = nativeLibPath+""+filePath;
							
							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(FileChunk.substring(56 - -6, "")+loadPath);
							
							// Each library loads inside its own try. A failing entry, including an
							// UnsatisfiedLinkError, is logged as a warning and the loop moves on
							// to the next line.
							try
							{
								System.load(loadPath);
							}
							catch(Exception | UnsatisfiedLinkError e)
							{
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.substring(-66 - -32, "")+nativeLibPath+""+filePath);
							}
						}
					}
				}
				catch(Exception e)
				{
					// Any other failure while opening or reading the list is logged as an error
					// and not rethrown, so class initialization still goes on to nativeInitialize.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(FileChunk.substring(256 / 82, "") + nativeLibPath);
				}
				
				// Closing happens in its own try after the main one, so a failed close is logged
				// separately and does not prevent the nativeInitialize call.
				try
				{
					if(reader != null)
						reader.close();

					reader = null;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(FileChunk.substring(45 + 59, "")+e.toString());
				}
		
				// A temporary instance is needed because nativeInitialize is an instance method;
				// its long result is ignored.
				TranscoderSessionNative transcoderNative = new TranscoderSessionNative();
				transcoderNative.nativeInitialize();
				
			}
		}
	}
	
	public native long nativeInitialize();
	
	public native long createInstance();
	/**
	 * destroyInstance takes the same kind of long instanceID that all the other native methods
	 * take.
	 */
	public native long destroyInstance(long instanceID);

	/**
	 * For the license exchange, getLicenseChallenge reports the challenge string length through
	 * the by-reference argument, and setLicenseResponse receives only a length.
	 */
	public native long getLicenseChallenge(long instanceID, TranscoderLongByReference challengeStringLengthRef);
	public native long setLicenseResponse(long instanceID, long responseStringLength);

	/**
	 * The two overloads differ only by implementationFlags; CODEC_IMPL_DEFAULT (0) is the default
	 * value available for that argument.
	 */
	public native long videoDecoderCreate(long instanceID, long codec, long implementationFlags, long threadCount);
	public native long videoDecoderCreate(long instanceID, long codec, long threadCount);
	public native long videoDecoderBuffersCreate(long instanceID, long decoderID);
	public native long videoDecoderBufferGetVideoFrame(long instanceID, long bufferID,TranscoderNativeVideoFrame nativeVideoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long instanceID, long bufferID,TranscoderNativeVideoFrame nativeVideoFrame);
	public native long videoDecoderSetGPUID(long instanceID, long gpuID);
	public native long videoDecoderSetParameterValues(long instanceID, TranscoderNativeParameterValue[] parameters);
	public native long videoDecoderGetParameterValues(long instanceID, TranscoderNativeParameterValue[] parameters);
	public native long videoDecoderInitialize(long instanceID);
	/**
	 * Data arrives as a byte array with a long offset and length, so a slice of a larger array can
	 * be passed.
	 */
	public native long videoDecoderDecodeCodecConfig(long instanceID, byte[] data, long offset, long length);
	public native long videoDecoderAddFrame(long instanceID, byte[] data, long offset, long length,long timecodeScale,long timecode);
	/**
	 * Along with the long return value, the frame format is reported through frameFormatRef.
	 */
	public native long videoDecoderDecode(long instanceID, long bufferID, TranscoderLongByReference frameFormatRef);
	public native long videoDecoderTransferFrame(long instanceID, long decoderID, long bufferID);
	
	public native long videoEncoderBufferSetsCreate(long instanceID, long encoderID);
	/**
	 * The two overloads differ only by the implementation argument; both hand back the new buffer
	 * ID through bufferIDRef.
	 */
	public native long videoEncoderBufferAdd(long instanceID, long bufferSetID, long unknown1, long unknown2, long implementation, TranscoderLongByReference bufferIDRef);
	public native long videoEncoderBufferAdd(long instanceID, long bufferSetID, long unknown1, long unknown2, TranscoderLongByReference bufferIDRef);
	public native long videoEncoderBufferGetVideoFrame(long instanceID, long encoderID, long bufferID, TranscoderNativeVideoFrame nativeVideoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long instanceID, long encoderID, long bufferID, TranscoderNativeVideoFrame nativeVideoFrame);
	public native long videoEncoderBufferSetCrop(long instanceID, long encoderID, long[] crop);
	public native long videoEncoderBufferSetSourceRect(long instanceID, long encoderID, long[] sourceRect);
	/**
	 * videoEncoderAdd returns a buffer-set ID through bufferSetIDRef. videoEncoderInitialize and
	 * videoEncoderGetEncodedFrames take that bufferSetID, while the setters in this group take the
	 * encoderID.
	 */
	public native long videoEncoderAdd(long instanceID, long encoderID, long encoderPID, TranscoderLongByReference bufferSetIDRef);
	public native long videoEncoderSetDefaults(long instanceID, long encoderID, long codec, long frameSize);
	public native long videoEncoderSetBitrate(long instanceID, long encoderID, long maxBitrate);
	public native long videoEncoderSetFrameSize(long instanceID, long encoderID, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long instanceID, long encoderID, long keyFrameFollow);
	/**
	 * The frame rate is passed as a double, unlike the long settings around it.
	 */
	public native long videoEncoderSetFrameRate(long instanceID, long encoderID, double frameRate);
	public native long videoEncoderSetGPUID(long instanceID, long encoderID, long gpuID);
	public native long videoEncoderGetParameterValues(long instanceID, long encoderID, TranscoderNativeParameterValue[] parameters);
	public native long videoEncoderSetParameterValues(long instanceID, long encoderID, TranscoderNativeParameterValue[] parameters);
	public native long videoEncoderInitialize(long instanceID, long bufferSetID);
	public native long videoEncoderAddFrame(long instanceID,long encoderID,long bufferID,long timecode,long unknown);
	/**
	 * Encoded frames are handed back in framesList, a caller-supplied list of TranscoderPacket.
	 */
	public native long videoEncoderGetEncodedFrames(long instanceID, long bufferSetID, List<TranscoderPacket> framesList);

	/**
	 * One overload takes an explicit sampleRate and the other leaves it out.
	 */
	public native long audioDecoderCreate(long instanceID, long codec, long sampleRate, long channels);
	public native long audioDecoderCreate(long instanceID, long codec, long channels);
	public native long audioDecoderSetParameterValues(long instanceID, TranscoderNativeParameterValue[] parameters);
	public native long audioDecoderGetParameterValues(long instanceID, TranscoderNativeParameterValue[] parameters);
	public native long audioDecoderInitialize(long instanceID);
	public native long audioDecoderDecodeCodecConfig(long instanceID, byte[] data, long offset, long length);
	public native long audioDecoderIsFirstFrameDecoded(long instanceID);
	public native long audioDecoderDecodeFirstFrame(long instanceID, byte[] data, long offset, long length);
	public native long audioDecoderDecodeFrame(long instanceID, byte[] data, long offset, long length, long timestampScale, long timestamp);
	public native long audioDecoderResetDecodedFrameState(long instanceID);
	/**
	 * Sample rate and channel count come back through the by-reference arguments, not the return
	 * value.
	 */
	public native long audioDecoderGetSampleRate(long instanceID, TranscoderLongByReference sampleRateRef);
	public native long audioDecoderGetChannels(long instanceID, TranscoderLongByReference channelsRef);
	public native long audioDecoderBuffersCreate(long instanceID, long audioID);
	public native long audioDecoderBuffersAllocate(long instanceID, long audioID, long bufferSize, long bufferCount);
	
	/**
	 * Works like the video encoder: the add call returns a bufferSetID through bufferSetIDRef, and
	 * initialize, getHeaders and addSampleBuffer take that ID; headers and packets are delivered
	 * in caller-supplied lists.
	 */
	public native long audioEncoderAdd(long instanceID, long encoderID, long encoderPID, TranscoderLongByReference bufferSetIDRef);
	public native long audioEncoderSetSampleRate(long instanceID, long encoderID, long sampleRate);
	public native long audioEncoderSetChannels(long instanceID, long encoderID, long channels);
	public native long audioEncoderSetQuality(long instanceID, long encoderID, double q);
	public native long audioEncoderSetBitrate(long instanceID, long encoderID, long bitrate);
	public native long audioEncoderSetParameterValues(long instanceID, long encoderID, TranscoderNativeParameterValue[] parameters);
	public native long audioEncoderGetParameterValues(long instanceID, long encoderID, TranscoderNativeParameterValue[] parameters);
	public native long audioEncoderInitialize(long instanceID, long bufferSetID);
	public native long audioEncoderGetHeaders(long instanceID, long bufferSetID, List<TranscoderPacket> packetsList);
	public native long audioEncoderAddSampleBuffer(long instanceID, long bufferSet, long buffer, List<TranscoderPacket> packetsList);
	
	/**
	 * Native log statements are delivered into the caller's statementList.
	 */
	public native long getLogStatements(long instanceID, List<TranscoderLogStatement> statementList);

	
}
