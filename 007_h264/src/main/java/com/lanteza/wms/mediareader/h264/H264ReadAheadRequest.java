/*
 * Collects the file offset and size of upcoming media packets for three streams, then reads them
 * all from the file into one shared buffer. Callers fill a request through addPacket,
 * setFileStream and setReadAheadTrigger, then call run. Run merges the three packet lists by file
 * offset, joins ranges that touch into single seek-and-read calls, and points each packet at its
 * slice of the buffer. Consumers block in waitForComplete before fetching packets through
 * getReadAheadPacket. The buffer and packet arrays survive clear, so a later request can reuse
 * them.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Packet arrays start at this length and grow by this amount whenever a packet's slot falls
	 * past the end.
	 */
	public static final int BLOCKSIZE = 100;
	/**
	 * Slots are indexed by trackCounter minus videoBase, and videoCount is the filled length that
	 * run and getReadAheadPacket read up to; the audio and data triples work the same way.
	 */
	H264ReadAheadPacket videoPackets[] = null;
	long videoBase = 0;
	int videoCount = 0;
	H264ReadAheadPacket audioPackets[] = null;
	long audioBase = 0;
	int audioCount = 0;
	H264ReadAheadPacket dataPackets[] = null;
	long dataBase = 0;
	int dataCount = 0;
	/**
	 * One target buffer for all packets of all streams, kept across clear and replaced only when a
	 * request needs more bytes than it holds.
	 */
	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;
	/**
	 * Set at the end of run while holding the object's lock, so waitForComplete can return without
	 * waiting.
	 */
	private boolean complete = false;
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264ReadAheadRequest()
	{
	}

	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}

	/**
	 * Resets the counts, bases and stream references for reuse. Old entries stay in the packet
	 * arrays but are ignored, because both run and lookups stop at the counts, which restart at
	 * zero.
	 */
	public void clear()
	{
		videoBase = 0;
		videoCount = 0;
		audioBase = 0;
		audioCount = 0;
		dataBase = 0;
		dataCount = 0;
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}

	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}

	/**
	 * Type 8 goes to the video array, type 9 to the audio array, and any other type to the data
	 * array. Example: the first video packet, with trackCounter 500, sets videoBase to 500 and
	 * lands in slot 0. A later counter of 600 gives offset 100, which grows the array from 100 to
	 * 200 slots before the packet is stored.
	 */
	public void addPacket(int type,long trackCounter,long foffset,long size,long startTimecode)
	{
		H264ReadAheadPacket videoPacket = new H264ReadAheadPacket(foffset, size, startTimecode);
		
		if (type == 8)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];

			// The first packet after a reset fixes the base, so slots start at zero.
			if (videoCount == 0)
				videoBase = trackCounter;

			int offset = (int) (trackCounter - videoBase);

			// The array grows by one block per call, so the offset must lie less than one block
			// past the current end.
			if (offset >= videoPackets.length)
			{
				H264ReadAheadPacket temp[] = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				System.arraycopy(videoPackets, 0, temp, 0, videoPackets.length);
				videoPackets = temp;
			}

			videoPackets[offset] = videoPacket;
			videoCount++;
		}
		else if (type == 9)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (audioCount == 0)
				audioBase = trackCounter;

			int offset = (int) (trackCounter - audioBase);

			if (offset >= audioPackets.length)
			{
				H264ReadAheadPacket temp[] = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				System.arraycopy(audioPackets, 0, temp, 0, audioPackets.length);
				audioPackets = temp;
			}

			audioPackets[offset] = videoPacket;
			audioCount++;
		}
		else
		{
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (dataCount == 0)
				dataBase = trackCounter;

			int offset = (int) (trackCounter - dataBase);

			if (offset >= dataPackets.length)
			{
				H264ReadAheadPacket temp[] = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
				System.arraycopy(dataPackets, 0, temp, 0, dataPackets.length);
				dataPackets = temp;
			}

			dataPackets[offset] = videoPacket;
			dataCount++;
		}
	}

	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}

	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	/**
	 * Maps a type and track counter back to a slot using the same base as addPacket. Returns null
	 * when the counter is below the base or at or beyond the number of packets added to that
	 * stream.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type, long trackCounter)
	{
		if (type == 8)
		{
			int offset = (int) (trackCounter - videoBase);

			if (offset >= 0 && offset < videoCount)
				return videoPackets[offset];
		}
		else if (type == 9)
		{
			int offset = (int) (trackCounter - audioBase);

			if (offset >= 0 && offset < audioCount)
				return audioPackets[offset];
		}
		else
		{
			int offset = (int) (trackCounter - dataBase);

			if (offset >= 0 && offset < dataCount)
			{
				H264ReadAheadPacket packet = dataPackets[offset];
				
				// When a handler is set, a data packet is converted on every lookup. A non-null
				// result is placed on the packet's clone rather than on the stored packet, and a
				// null result returns the stored packet unchanged.
				if (dataDataToAMFHandler != null)
				{
					byte data[] = dataDataToAMFHandler.dataDataToAMF(dataTrack, dataPackets[offset].getBuffer(), dataPackets[offset].getBufferOffet(), (int)dataPackets[offset].getSize());
					if(data != null)
					{
						packet = packet.clone();
						packet.buffer = data;
						packet.boffset = 0;
						packet.size = data.length;
					}
				}
				
				return packet;
			}
		}

		return null;
	}

	/**
	 * The first check skips the lock once run has finished. The flag is checked again under the
	 * lock because run sets it and notifies while holding that same lock. An interrupt or other
	 * exception is logged, and the method returns.
	 */
	public void waitForComplete()
	{
		if(complete)
			return;

		synchronized (this)
		{
			if (!complete)
			{
				try
				{
					wait();
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
					logger.error(Base64.endsWith("", -56 - -63) + e.toString());
				}
			}
		}
	}

	/**
	 * Holds the lock for the whole read, so a waiter either sees complete already set or is
	 * waiting before notify is called.
	 */
	public void run()
	{
		synchronized (this)
		{
			// Three-way merge by ascending file offset; ties go to video, then audio, then data.
			// Exhausted streams report Long.MAX_VALUE so they never win. Example: video at 100 and
			// 300 with audio at 200 gives the order 100, 200, 300.
			H264ReadAheadPacket packets[] = new H264ReadAheadPacket[videoCount + audioCount + dataCount];
			int packetsAudioOffset = 0;
			int packetsVideoOffset = 0;
			int packetsDataOffset = 0;
			int packetsOffset = 0;

			long totalSize =0;
			do
			{
				long audioOffset = (packetsAudioOffset < audioCount ? audioPackets[packetsAudioOffset].foffset : Long.MAX_VALUE);
				long videoOffset = (packetsVideoOffset < videoCount ? videoPackets[packetsVideoOffset].foffset : Long.MAX_VALUE);
				long dataOffset = (packetsDataOffset < dataCount ? dataPackets[packetsDataOffset].foffset : Long.MAX_VALUE);

				if (videoOffset <= audioOffset && videoOffset <= dataOffset)
				{
					packets[packetsOffset] = videoPackets[packetsVideoOffset];
					packetsVideoOffset++;
				}
				else if (audioOffset <= videoOffset && audioOffset <= dataOffset)
				{
					packets[packetsOffset] = audioPackets[packetsAudioOffset];
					packetsAudioOffset++;
				}
				else
				{
					packets[packetsOffset] = dataPackets[packetsDataOffset];
					packetsDataOffset++;
				}

				totalSize += packets[packetsOffset].size;
				packetsOffset++;
			}
			while (packetsOffset < packets.length);

			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);

			// The buffer is allocated on first use and replaced only when it is too small, so it
			// may be longer than this request's total.
			if (buffer == null)
				buffer = new byte[(int) totalSize];

			if(buffer.length < totalSize)
				buffer = new byte[(int) totalSize];

			// contiguous file region that is read in one go
			class LastBlock
			{
				long foffset = -1;
				long bsize = 0;
				int boffset = 0;
			}

			// A packet that starts exactly where the current block ends extends the block. A gap
			// flushes the block with one seek and read and starts a new block at the next buffer
			// position. Example: packets at 1000 (50 bytes), 1050 (30 bytes) and 2000 (20 bytes)
			// give one 80-byte read from 1000 into buffer offset 0, then a 20-byte read from 2000
			// into offset 80.
			LastBlock lastBlock = null;

			int bufferOffset = 0;
			for (int i = 0; i < packets.length; i++)
			{
				H264ReadAheadPacket packet = packets[i];
				
				if (lastBlock == null)
				{
					lastBlock = new LastBlock();
					lastBlock.foffset = packet.foffset;
					lastBlock.bsize = packet.size;
					lastBlock.boffset = 0;
				}
				else if (packet.foffset == (lastBlock.foffset + lastBlock.bsize))
				{
					lastBlock.bsize += packet.size;
				}
				else
				{
					try
					{
						fileStream.seek(lastBlock.foffset);
						fileStream.read(buffer, lastBlock.boffset, (int) lastBlock.bsize);
					}
					catch (Exception e)
					{
						logger.error(FileChunk.substring(57 * 37,"") + e.toString());
					}

					lastBlock.foffset = packet.foffset;
					lastBlock.boffset += lastBlock.bsize;
					lastBlock.bsize = packet.size;
				}

				try
				{
					// Buffer positions follow the merged order, which matches the layout of the
					// block reads, since each block is placed right after the previous one.
					packet.boffset = (int) bufferOffset;
					// Example: with a trigger of 4096, a packet placed at buffer offset 4096 or
					// beyond is flagged.
					packet.isAfterTrigger = (bufferOffset>=readAheadTrigger);
					packet.buffer = buffer;
					bufferOffset += packet.size;
				}
				catch (Exception e)
				{
					logger.error(FileChunk.substring(11 * 41,"") + e.toString());
				}				
			}
			
			// The loop flushes a block only when a later gap appears, so the last open block is
			// read here.
			if(lastBlock != null)
			{
				try
				{
					fileStream.seek(lastBlock.foffset);
					fileStream.read(buffer, lastBlock.boffset, (int) lastBlock.bsize);
				}
				catch (Exception e)
				{
					logger.error(Base64.endsWith("", (1304/190)) + e.toString());
				}
			}

			// Set before notify and still under the lock, so both a woken waiter and any later
			// caller see completion.
			complete = true;
			try
			{
				notify();
			}
			catch (Exception e)
			{
				logger.error(FileChunk.substring(785/157,"") + e.toString());
			}
		}
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		// Passed to the data handler when getReadAheadPacket converts data packets.
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
}
