/*
 * Splits an incoming ShoutCast-style byte stream into a header block, optional inline metadata
 * blocks and audio, and turns the audio into MP3 or AAC frames for an IShoutCastFrameReceiver.
 * addData drives a small state machine: first it collects bytes up to a blank-line terminator and
 * parses them as headers, which pick the sound format and the metadata interval. After that, every
 * metaInterval audio bytes are followed by a metadata block whose first byte gives its length.
 * Audio bytes build up in frameBuffer, where the format handler scans for frame sync and then
 * moves any leftover bytes to the front. After repeated decode failures a ForceReset task is sent
 * to the receiver's handler thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Upper bound on an accepted MP3 frame size; a header that decodes to a larger frame is
	 * treated as a false sync, which counts as an error.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	/**
	 * Number of audio bytes that must be buffered before the first-chunk search runs, both at
	 * start and after a resync is requested.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;

	/**
	 * True once the current header or metadata block has been fully read, so the bytes that follow
	 * are audio; set back to false after metaInterval audio bytes so that the next byte starts a
	 * metadata block.
	 */
	private boolean blockComplete = false;
	/**
	 * Bytes of a header block whose terminator has not yet arrived; they are rescanned together
	 * with the next call's data, so a terminator split across calls is still found.
	 */
	private byte[] pendingHeaderBytes = null;
	private byte[] headerBlock = null;
	
	/**
	 * Audio bytes waiting to be framed: the first bufferLength bytes are valid and bufferPosition
	 * is the read cursor; each processing call ends by moving unread bytes to index 0.
	 */
	private byte[] frameBuffer = null;
	private long bufferLength = 0;
	private long bufferPosition = 0;

	/**
	 * Reused for every MP3 sync attempt; syncHeader and decodeHeader write the decoded header
	 * fields into it.
	 */
	private MP3HeaderData mp3Header = new MP3HeaderData();
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	/**
	 * Sliding four-byte window over frameBuffer that is tested for an MP3 frame header.
	 */
	private byte[] syncBytes = new byte[4];

	/**
	 * Guards the parser state in addData and reset; the ForceReset scheduling in addData happens
	 * after the lock is released.
	 */
	private Object lock = new Object();

	/**
	 * While true, audio is only buffered until SYNCBLOCKSIZE bytes exist, then a first-chunk
	 * decode picks the start offset; a bad frame sets it again to force a resync.
	 */
	private boolean needsFirstChunk = true;
	/**
	 * Shared map that parseHeaders clears and refills; handleHeaders and the MP3 first-chunk step
	 * both read from it.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	
	/**
	 * Audio bytes between metadata blocks, taken from the headers; 0 means the stream has no
	 * inline metadata and all bytes after the headers are audio.
	 */
	private int metaInterval = 0;
	private int metaBytesRead = 0;

	private boolean readingHeaders = true;
	private int soundFormat = SOUNDFORMAT_MP3;
	private boolean codecConfigPending = true;
	
	private long lastWarningTime = -1;
	
	/**
	 * Counts failed frame decodes across calls; once it exceeds five, each further failure makes
	 * the handler return false, which leads addData to schedule a stream reset.
	 */
	private int errorCount = 0;
	
	/**
	 * -1 means the length byte of the next metadata block has not been read yet.
	 */
	private int metaLength = -1;
	private byte[] metaBlock = null;
	private int metaBlockPos = 0;
	
	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}
	
	/**
	 * Throttles warnings: returns true on the first call and afterwards only when more than 5000
	 * ms have passed since the last true result, updating the timestamp only then. Example: calls
	 * at 0, 3000 and 5001 return true, false and true.
	 */
	public boolean sendWarningReport(long currentTime)
	{
		boolean send = false;
		if (lastWarningTime == -1)
		{
			send = true;
			lastWarningTime = currentTime;
		}
		else if ((currentTime - lastWarningTime) > 5000)		// only send warning every 5 seconds if there is on-going issue
		{
			send = true;
			lastWarningTime = currentTime;
		}
		return send;
	}
	
	/**
	 * Drops buffered header and audio bytes and sets the format back to MP3 with codec config
	 * pending; readingHeaders, metaInterval, metaBytesRead, needsFirstChunk and errorCount keep
	 * their values.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			blockComplete = false;
			headerBlock = null;
			pendingHeaderBytes = null;

			frameBuffer = null;
			bufferLength = 0;
			bufferPosition = 0;
			
			soundFormat = SOUNDFORMAT_MP3;
			codecConfigPending = true;
			mp3Header = new MP3HeaderData();
		}
	}
	
	/**
	 * Consumes the whole data range, looping until dataPosition reaches length. Example:
	 * metaInterval 8192, metaBytesRead 8000 and 500 new bytes: 192 go to the format handler, the
	 * count reaches 8192 and clears blockComplete, and the next pass hands the remaining 308 bytes
	 * to readMetaBlock.
	 */
	public void addData(byte[] data, int offset, int length)
	{
		boolean resetStream = false;
		
		synchronized(lock)
		{
			try
			{
				int dataPosition = 0;
				do
				{
					if (!blockComplete)
					{
						if (readingHeaders)
						{
							// readHeaderBlock returns only the bytes of this call up to the end of
							// the terminator, so audio that follows in the same chunk is left for
							// the steps below.
							dataPosition += readHeaderBlock(data, offset + dataPosition, length - dataPosition);
							if (blockComplete)
							{
								handleHeaders(headerBlock);
								readingHeaders = false;
								resetHeaderBlock();
							}
						}
						else
						{
							dataPosition += readMetaBlock(data, offset + dataPosition, length - dataPosition);
							if (blockComplete)
							{
								parseMetaData(headerBlock);
								resetMetaBlock();
							}
						}
					}
					
					if (dataPosition < length)
					{
						if (metaInterval > 0)
						{
							int dataLen = length - dataPosition;
							// Caps the audio slice at the bytes left before the next metadata
							// block, so metadata bytes never reach the frame parser.
							if (dataLen >= (metaInterval - metaBytesRead))
								dataLen = (metaInterval - metaBytesRead);
							if (dataLen > 0)
							{
								switch(soundFormat)
								{
									case SOUNDFORMAT_AAC:
										if (!processAacData(data, offset + dataPosition, dataLen))
											resetStream = true;
										break;
									case SOUNDFORMAT_MP3:
										if (!processMp3Data(data, offset + dataPosition, dataLen))
											resetStream = true;
										break;
								}
								
								dataPosition += dataLen;
								metaBytesRead += dataLen;
							}
							if (metaBytesRead == metaInterval)
							{
								blockComplete = false;
								metaBytesRead = 0;
							}
						}
						else
						{
							switch(soundFormat)
							{
								case SOUNDFORMAT_AAC:
									if (!processAacData(data, offset + dataPosition, length - dataPosition))
										resetStream = true;
									break;
								case SOUNDFORMAT_MP3:
									if (!processMp3Data(data, offset + dataPosition, length - dataPosition))
										resetStream = true;
									break;
							}
							dataPosition += length - dataPosition;
						}
					}
				}
				while (dataPosition != length);
			}
			catch(Exception ex)
			{
				// Any exception ends processing of this call's remaining bytes; it is only logged,
				// and the stream is reset only if a format handler had already reported failure.
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.endsWith("", 27+31) + ex.toString());
				ex.printStackTrace();
			}
		}
		
		// The reset runs after the lock is released and as a task on the virtual host's handler
		// thread pool, so receiver.forceReset does not run inside addData.
		if (resetStream)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.substring(1373/240, "") + receiver.getStream().getName() + Base64.endsWith("", -54-(-6)));
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}
	
	/**
	 * Wraps receiver.forceReset for the thread pool; any exception it throws is ignored.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
				
			}
			catch(Exception ex)
			{}
		}
	}	
	
	private final void resetMetaBlock()
	{
		metaLength = -1;
		metaBlock = null;
		metaBlockPos = 0;
	}

	/**
	 * The first byte times 16 gives the block length, e.g. 0x02 gives 32 bytes and 0x00 an empty
	 * block that completes at once. Later bytes are copied until that length is reached, even
	 * across calls; the return value counts the length byte too.
	 */
	private final int readMetaBlock(byte[] data, int offset, int length)
	{
		int dataReadLen = 0;
		
		int dataLen;
		
		if (metaLength == -1)
		{
			metaLength = 0xff & data[offset];
			metaLength <<= 4;
			metaBlock = new byte[metaLength];
			metaBlockPos = 0;
			dataReadLen += 1;
			offset += 1;
			length -= 1;
		}
		
		dataLen = length;
		if (dataLen > (metaLength - metaBlockPos))
			dataLen = (metaLength - metaBlockPos);
			
		if (dataLen > 0)
		{
			System.arraycopy(data, offset, metaBlock, metaBlockPos, dataLen);
			metaBlockPos += dataLen;
			dataReadLen += dataLen;
		}

		if (metaBlockPos == metaLength)
			blockComplete = true;
		
		return dataReadLen;
	}
	
	/**
	 * Reads metaBlock, not its parameter. The text is decoded with the receiver's character
	 * encoding and split into lines, each line into a name and value; a value wrapped in single
	 * quotes loses them, so 'Song' becomes Song. Only a non-empty map goes to onMetaData, and
	 * decoding errors are logged and the block dropped.
	 */
	private final void parseMetaData(byte[] data)
	{
		if (metaBlock == null || metaBlock.length <= 0)
			return;
			
		try
		{
			Map<String, String> metaHeader = new HashMap<String, String>();
			String metaStr = new String(metaBlock, receiver.getCharacterEncoding());
			
			String[] metaLines = metaStr.split(Base64.endsWith("", 65+96));
			for (int i=0; i<metaLines.length; i++)
			{
				String metaLine = metaLines[i].trim();
				if (metaLine.length() <= 0)
					continue;
				
				int eqPos = metaLine.indexOf("");
				if (eqPos <= 0)
					continue;
				
				String metaName = metaLine.substring(0, eqPos);
				String metaValue = metaLine.substring(eqPos+1);
				if (metaValue.length()>=2 && metaValue.charAt(0)=='\'' && metaValue.charAt(metaValue.length()-1)=='\'')
					metaValue = metaValue.substring(1, metaValue.length()-1);
				
				metaHeader.put(metaName, metaValue);
			}
			if (metaHeader.size() > 0 && frameReceiver != null)
				frameReceiver.onMetaData(metaHeader);
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.substring(121+64, "") + ex.toString());
		}
	}
	

	/**
	 * Also zeroes metaBytesRead, so the metadata interval is counted from the first audio byte
	 * after the headers.
	 */
	private final void resetHeaderBlock()
	{
		headerBlock = null;
		metaBytesRead=0;
	}

	/**
	 * Searches the carried-over bytes plus the new data for CRLFCRLF, four LFs or four CRs. The
	 * return value counts only bytes of this call: with 10 pending bytes, 20 new ones and the
	 * terminator at index 15, headerLen is 15 and it returns 15 + 4 - 10 = 9. Without a terminator
	 * it returns length, so the whole call is consumed.
	 */
	private final int readHeaderBlock(byte[] data, int offset, int length)
	{
		int dataReadLen = 0;

		byte[] tempBuffer;
		if (pendingHeaderBytes != null)
		{
			dataReadLen = pendingHeaderBytes.length;
			tempBuffer = new byte[pendingHeaderBytes.length + length];
			System.arraycopy(pendingHeaderBytes, 0, tempBuffer, 0, pendingHeaderBytes.length);
			System.arraycopy(data, offset, tempBuffer, pendingHeaderBytes.length, length);
			pendingHeaderBytes = null;
		}
		else
		{
			tempBuffer = new byte[length];
			System.arraycopy(data, offset, tempBuffer, 0, length);
		}
		
		int headerLen = 0;
		
		for (; headerLen <= tempBuffer.length - 4; headerLen++)
		{
			if (	(tempBuffer[headerLen+0]=='\r' && tempBuffer[headerLen+1]=='\n' && tempBuffer[headerLen+2]=='\r' && tempBuffer[headerLen+3]=='\n') ||
					(tempBuffer[headerLen+0]=='\n' && tempBuffer[headerLen+1]=='\n' && tempBuffer[headerLen+2]=='\n' && tempBuffer[headerLen+3]=='\n') ||
					(tempBuffer[headerLen+0]=='\r' && tempBuffer[headerLen+1]=='\r' && tempBuffer[headerLen+2]=='\r' && tempBuffer[headerLen+3]=='\r')
				)
			{
				blockComplete = true;
				break;
			}
		}
		
		// The header block stored keeps the bytes before the terminator and leaves the terminator
		// out.
		if (!blockComplete)
		{
			pendingHeaderBytes = tempBuffer;
			// all of the new data is kept pending
			headerLen = tempBuffer.length - 4;
		}
		else
		{
			pendingHeaderBytes = null;
			headerBlock = new byte[headerLen];
			System.arraycopy(tempBuffer, 0, headerBlock, 0, headerLen);
		}		
		
		dataReadLen = headerLen + 4 - dataReadLen;
		
		return dataReadLen;
	}
	
	/**
	 * The sound format is set again from a header value's prefix, and metaInterval from a numeric
	 * header, keeping 0 if it is missing or not a number. When the two status-line fields exist,
	 * one status code causes a redirect to the location header, another forwards the headers to
	 * onHeaderData, and any other is logged.
	 */
	private final void handleHeaders(byte[] data)
	{
		Map<String, String> headers = parseHeaders(data);
		
		String icyName = headers.get(FileChunk.substring(1046/195, ""));
		String statusCode = headers.get(FileChunk.substring(36-58, ""));
		// parseHeaders returns this.headers, so reading the field here sees the same map as the
		// local variable.
		String fileFormat = this.headers.get(FileChunk.substring(992/186, ""));

		soundFormat = SOUNDFORMAT_MP3;
		if (fileFormat != null && fileFormat.toLowerCase().startsWith(FileChunk.substring(39*41, "")))
			soundFormat = SOUNDFORMAT_AAC;
		
		metaInterval = 0;
		String metaIntervalStr = headers.get(FileChunk.substring(676/102, ""));
		if (metaIntervalStr != null)
		{
			try
			{
				metaInterval = Integer.parseInt(metaIntervalStr);
			}
			catch(Exception ex)
			{}
		}
		
		if (icyName != null && statusCode != null)
		{
			if (icyName.toLowerCase().startsWith(FileChunk.substring(17*59, "")))
			{
				if (statusCode.equals(Base64.endsWith("", 18+30)))
				{
					String location = headers.get(FileChunk.substring(-58-40, ""));
					if (location != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.endsWith("", 398/81) + receiver.getStream().getName() + Base64.endsWith("", 21*17) + location);
						receiver.doRedirect(location);
					}
				}
				else if (statusCode.equals(FileChunk.substring(121+32, "")))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.substring(23*25, "") + receiver.getStream().getName() + Base64.endsWith("", -55-33));
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headers);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.endsWith("", 51*43) + receiver.getStream().getName() + Base64.endsWith("", -50-29) + statusCode);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.substring(799/136, "") + receiver.getStream().getName() + FileChunk.substring(65-10, "") + headers.get(FileChunk.substring(725/191, "")));
				if (statusCode.startsWith(""))
				{
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headers);
				}
			}
		}
	}
	
	/**
	 * Clears and refills the shared map. Line breaks are normalized to \n; the first non-empty
	 * line is stored whole and as its first three space-separated parts, so a shorter status line
	 * throws after some entries are stored, and that exception is logged. Later lines give
	 * lower-cased names mapped to values.
	 */
	private final Map<String, String> parseHeaders(byte[] headerBlock)
	{
		headers.clear();
		
		String hdr = null;
		String[] hdrlines = null;
		try
		{
			hdr = new String(headerBlock, receiver.getCharacterEncoding());
			hdrlines = hdr.replace(FileChunk.substring(27*47, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.endsWith("", 291/42) + ex.toString());
		}
		
		if (hdrlines != null)
		{
			for (int i=0; i<hdrlines.length; i++)
			{
				if (hdrlines[i].length() == 0)
					continue;
				
				if (i==0)
				{
					try
					{
						String[] temp = hdrlines[i].split(" ");
						headers.put(Base64.endsWith("", 6+52), hdrlines[i]);
						headers.put(Base64.endsWith("", 45*9), temp[0]);
						headers.put(FileChunk.substring(103-58, ""), temp[1]);
						headers.put(FileChunk.substring(15*27, ""), temp[2]);
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.substring(51*29, "") + ex.toString());
					}
				}
				else
				{
					try
					{
						String[] temp = hdrlines[i].split(FileChunk.substring(51-35, ""));
						if (temp.length != 2)
							temp = hdrlines[i].split("");
						
						if (temp.length == 2)
							headers.put(temp[0].toLowerCase(), temp[1]);
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.substring(93+79, "") + ex.toString());
					}
				}
			}
		}
		
		return headers;
	}
	
	/**
	 * Has no bounds check of its own; callers must make sure getAvailableBytes is at least length,
	 * or System.arraycopy throws.
	 */
	private final void readFromBuffer(byte[] dst, int offset, int length)
	{
		System.arraycopy(frameBuffer, (int)bufferPosition, dst, offset, length);
		bufferPosition += length;
	}
		
	private final long getBufferPosition()
	{
		return bufferPosition;
	}

	private final void setBufferPosition(long position)
	{
		bufferPosition = position;
	}
	
	private final long getAvailableBytes()
	{
		return bufferLength - bufferPosition;
	}
	
	/**
	 * Modes 0 to 2 give two channels and mode 3 gives one. The one-byte codec payload is 0x22 plus
	 * channels minus one plus a rate step; for 44100 Hz stereo that is 0x22 + 1 + 0x0c = 0x2F. The
	 * four header bytes go big-endian into the meta payload, and frameSize bytes are read from
	 * just after them.
	 */
	private final void emitMp3Frame(MP3HeaderData mp3Header, int headerBits, int frameSize)
	{
		int audioChannels = 0;
		int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
		int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
		switch(mp3Header.h_mode)
		{
			case 0: // MODE_STEREO:
				audioChannels = 2;
				break;
			case 1: // MODE_JOINT_STEREO:
				audioChannels = 2;
				break;
			case 2: // MODE_DUAL_CHANNEL:
				audioChannels = 2;
				break;
			case 3: // MODE_SINGLE_CHANNEL:
				audioChannels = 1;
				break;
		}
		
		byte[] newAacMetaPayload = new byte[4];
		
		// Generate publish header
		byte[] newAacCodecPayload;
		newAacCodecPayload = new byte[1];
		newAacCodecPayload[0] = 0x22;
		newAacCodecPayload[0] += (audioChannels - 1);
		if (sampleRate > 22050)
			newAacCodecPayload[0] += 0x0c;
		else if (sampleRate > 11025)
			newAacCodecPayload[0] += 0x08;
		else if (sampleRate > 8000)
			newAacCodecPayload[0] += 0x04;
		
		newAacMetaPayload[3] = (byte) (0x000000FF & (headerBits ));
		newAacMetaPayload[2] = (byte) (0x000000FF & (headerBits >> 8));
		newAacMetaPayload[1] = (byte) (0x000000FF & (headerBits >> 16));
		newAacMetaPayload[0] = (byte) (0x000000FF & (headerBits >> 24));
		byte[] newAacFramePayload = new byte[frameSize];
		readFromBuffer(newAacFramePayload, 0, newAacFramePayload.length);
		
		if (frameReceiver != null)
			frameReceiver.onFrameMP3(sampleRate, samplesPerFrame, audioChannels, newAacMetaPayload, newAacCodecPayload, newAacFramePayload);
	}
	
	/**
	 * frameBuffer grows to exactly the bytes held. Frames are decoded from the buffer cursor while
	 * at least seven bytes remain; a frame that is not yet complete waits for the next call.
	 */
	private final boolean processAacData(byte[] data, int offset, int length)
	{
		boolean success = true;
		
		try
		{
			AACFrame lastFrame = null;
			if (frameBuffer == null)
				frameBuffer = new byte[length];
			
			int bufferLen = (int)(bufferLength + length);
			if (frameBuffer.length < bufferLen)
			{
				byte[] newReadBuffer = new byte[bufferLen];
				System.arraycopy(frameBuffer, 0, newReadBuffer, 0, (int)bufferLength);
				frameBuffer = newReadBuffer;
			}
			System.arraycopy(data, offset, frameBuffer, (int)bufferLength, length);
			
			bufferLength += length;

			if (needsFirstChunk)
			{
				if (bufferLength < SYNCBLOCKSIZE)
					return success;
				
				// Sets the cursor to the offset that decodeFirstChunkAACP finds within the first
				// SYNCBLOCKSIZE or more bytes.
				setBufferPosition(AACUtils.decodeFirstChunkAACP(frameBuffer, 0, bufferLength));
				needsFirstChunk = false;
			}
			
			int frameCount = 0;
			while (true)
			{
				long dataLen = getAvailableBytes();
				if (dataLen < 7)
					break;
	
				lastFrame = AACUtils.decodeFrame(frameBuffer, getBufferPosition());
				// An undecodable frame asks for a fresh first-chunk sync, and after more than five
				// such errors the stream is reported as failed.
				if (lastFrame == null)
				{
					needsFirstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.substring(15-(-53), "") + receiver.getStream().getName() + Base64.endsWith("", -23-48));
						success = false;
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.substring(22-(-64), "") + receiver.getStream().getName() + FileChunk.substring(7-51, ""));
					}
					break;
				}
					
				if (dataLen < lastFrame.getSize())
					break;
				
				// The first complete frame after construction or reset also serves as the codec
				// config, sent once.
				if (codecConfigPending)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(lastFrame, frameBuffer, getBufferPosition());
					codecConfigPending = false;
				}
	
				// The receiver gets the shared buffer and an offset, not a copy; the bytes are
				// moved to the front of the buffer at the end of this method, so they are only
				// valid during the callback.
				if (frameReceiver != null)
					frameReceiver.onFrameAAC(lastFrame, frameBuffer, getBufferPosition());
				setBufferPosition(getBufferPosition() + lastFrame.getSize());
				frameCount++;
			}
	
			if (frameCount > 0 && frameReceiver != null)
				frameReceiver.onTrim();
			
			// Compaction: with bufferLength 5000 and bufferPosition 4600, the 400 unread bytes
			// move to index 0 and bufferLength becomes 400.
			System.arraycopy(frameBuffer, (int)bufferPosition, frameBuffer, 0, (int)(bufferLength - bufferPosition));
			bufferLength -= bufferPosition;
			bufferPosition = 0;
		}
		catch(Exception ex)
		{
			// An exception is logged but the method still returns true, so it alone does not
			// trigger a stream reset.
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.endsWith("", 66+17) + offset + Base64.endsWith("", 36+26) + length + Base64.endsWith("", 96+33) + ex.toString());
			ex.printStackTrace();
		}

		return success;
	}
	
	private final boolean processMp3Data(byte[] data, int offset, int length)
	{
		boolean success = true;
		
		try
		{
			if (frameBuffer == null)
				frameBuffer = new byte[length];
			
			int bufferLen = (int)(bufferLength + length);
			if (frameBuffer.length < bufferLen)
			{
				byte[] newReadBuffer = new byte[bufferLen];
				System.arraycopy(frameBuffer, 0, newReadBuffer, 0, (int)bufferLength);
				frameBuffer = newReadBuffer;
			}
			System.arraycopy(data, offset, frameBuffer, (int)bufferLength, length);
			
			bufferLength += length;

			if (needsFirstChunk)
			{
				if (bufferLength < SYNCBLOCKSIZE)
					return success;

				int audioSampleRate = -1;
				// A numeric sample-rate header helps decodeFirstChunkMP3; a missing or unparsable
				// value is passed as -1, and a negative returned offset is clamped to 0.
				String audioSampleRateHeader = headers.get(FileChunk.substring(11*9, ""));
				if (audioSampleRateHeader != null)
				{
					try
					{
						audioSampleRate = Integer.parseInt(audioSampleRateHeader);
					}
					catch(Exception ex)
					{
						audioSampleRate = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(FileChunk.substring(1140/230, "") + audioSampleRateHeader);
					}
				}
				
				int offsetFirst = MP3Utils.decodeFirstChunkMP3(frameBuffer, 0, bufferLength, audioSampleRate);
				if (offsetFirst < 0)
					offsetFirst = 0;
				setBufferPosition(offsetFirst);
				needsFirstChunk = false;
			}

			// Grab 4 bytes and then shift one byte at a time while searching for the sync
			long dataLen = getAvailableBytes();
			int frameCount = 0;
			if (dataLen >= 4)
			{
				readFromBuffer(syncBytes, 0, 4);
				dataLen -= 4;
				
				while (true)
				{
					int headerBits = MP3BufferedDecoder.syncHeader((byte)0, syncBytes, mp3Header);
					
					if (headerBits != 0)
					{
						MP3BufferedDecoder.decodeHeader(headerBits, 0, mp3Header);
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int bitRate = mp3Header.bitrate_instant();
						
						// Requires four more bytes than the frame so that the next header window
						// can be filled. Example: dataLen 1000 and frameSize 417 passes, since 421
						// is at most 1000; after the frame dataLen is 580 and the shift below
						// leaves 579.
						if (frameSize > 0 && frameSize <= LARGEST_FRAMESIZE && bitRate > 0 && samplesPerFrame > 0)
						{
							if (frameSize + 4 > dataLen)
							{
								// move the buffer read position back; we'll pick it up later
								setBufferPosition(getBufferPosition()-4);
								break;
							}
							emitMp3Frame(mp3Header, headerBits, frameSize);
							frameCount++;
							
							// We know we already have the byte at position 0, so only try to fill the remaining bytes
							readFromBuffer(syncBytes, 1, 3);
							dataLen -= (frameSize + 3);
						}
						else
						{
							// A header with an impossible size, bitrate or sample count counts as
							// a decode error and stops the scan until a new first-chunk sync.
							this.needsFirstChunk = true;
							errorCount++;
							if (errorCount > 5)
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.substring(17-(-33), "") + receiver.getStream().getName() + Base64.endsWith("", 46+29));
								success = false;
							}
							else
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.endsWith("", -6-7) + receiver.getStream().getName() + Base64.endsWith("", -21-52));
							}
							break;
						}
					}
					else
					{
						// No header at this position: after a throttled warning the window moves
						// one byte forward.
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.substring(979/194, "") + receiver.getStream().getName() + FileChunk.substring(55*33, ""));
					}
						
					if (dataLen == 0)
					{
						break;
					}
					
					// Shifts the window one byte and reads the next one; after a frame this drops
					// the stale byte kept at index 0, so the window holds the four bytes that
					// follow the frame.
					syncBytes[0] = syncBytes[1];
					syncBytes[1] = syncBytes[2];
					syncBytes[2] = syncBytes[3];
					readFromBuffer(syncBytes, 3, 1);
					dataLen--;
				}
			}
			
			if (frameCount > 0 && frameReceiver != null)
				frameReceiver.onTrim();
			
			System.arraycopy(frameBuffer, (int)bufferPosition, frameBuffer, 0, (int)(bufferLength - bufferPosition));
			bufferLength -= bufferPosition;
			bufferPosition = 0;
		}
		catch(Exception ex)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.endsWith("", -42-9) + offset + Base64.endsWith("", 7*49) + length + Base64.endsWith("", 567/122) + ex.toString());
			ex.printStackTrace();
		}
		
		return success;
	}
	
}
