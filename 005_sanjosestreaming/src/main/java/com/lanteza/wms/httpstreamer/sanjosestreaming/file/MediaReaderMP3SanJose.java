/*
 * Extends the MP3 reader so that an MP3 file can be cut into fixed-length time chunks, and each
 * chunk can be filled with framed audio. indexFile loads the chunk settings once and records
 * metadata, duration, MIME type and a computed bitrate on the index item. It then splits the play
 * window into numbered chunk entries and, when a session exists, registers file info with it.
 * fillChunk later takes one of those entries, seeks the reader when its position lies outside the
 * chunk, and appends MP3 frames until the stop timecode. Both methods hold the inherited lock
 * because they share the reader's current sample position.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	private int initialLatency = 500;
	/**
	 * Chunk length in milliseconds, the same unit as duration and timecodes; the default is kept
	 * unless a property overrides it.
	 */
	private int chunkDuration = 10000;
	// properties are read once, on the first index call
	private boolean needsPropertyLoad = true;
	
	/**
	 * Application properties are read first and the app instance's HTTP streamer properties
	 * second, so the latter win when both are set; each lookup falls back to the current value.
	 * The flag is cleared even when the application context is null, so in that case the defaults
	 * are used for good.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (needsPropertyLoad)
		{
			IHTTPStreamerApplicationContext appCtx = indexItem.getIndex().getApplicationContext();
			if (appCtx != null)
			{
				WMSProperties props = appCtx.getProperties(); 
				WMSProperties props2 = appCtx.getAppInstance().getHTTPStreamerProperties();
				initialLatency =  props.getPropertyInt(Base64.endsWith("",39+54),initialLatency);
				initialLatency =  props2.getPropertyInt(Base64.endsWith("",-66-30),initialLatency);
				chunkDuration = props.getPropertyInt(FileChunk.substring(4+31,""),chunkDuration);
				chunkDuration = props2.getPropertyInt(Base64.endsWith("",591/131),chunkDuration);
			}
			needsPropertyLoad = false;
		}
	 		
	}


	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);


		synchronized (lock)
		{
			try
			{
				String meta = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = FileChunk.substring(7-3, "");

				if (meta != null)
					indexItem.setMetaData(meta);
				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);

				// The guard avoids a division by zero. Example: 1,250,000 bytes over 100,000 ms
				// gives 1,250,000*8*1000/100,000 = 100,000 bits per second.
				if (streamSize > 0 && duration > 0)
				{
					indexItem.setCalculatedBitrate((int) (streamSize * 8 * 1000 / duration));
				}

				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();

				long startTC = 0;
				long indexTC = 0;
				long endTC = duration;

				if (playStart > 0)
				{
					startTC = playStart;
				}

				// A requested play duration is clipped to the file's end. For example, duration
				// 25000, playStart 20000 and playDuration 10000 give a window of 20000 to 25000.
				if (playDuration > 0)
				{
					endTC = Math.min(duration, (playStart + playDuration));
				}
				
				indexTC = startTC;
				int chunkIdx = 0;
				
				// With chunkDuration 10000 and a window of 0 to 25000, this yields chunks 1 to 3
				// covering 0-10000, 10000-20000 and 20000-25000, with the last one trimmed to
				// 5000. Chunk numbers start at 1.
				do
				{
					long currentChunkDuration = chunkDuration;
					if (indexTC + currentChunkDuration > endTC)
						currentChunkDuration = endTC - indexTC;
					
					// Without this check, a window whose start is at or past its end (for example
					// playStart beyond the duration) would still add one empty or negative chunk,
					// because the loop body runs once before its condition is tested.
					if(currentChunkDuration <= 0)
						break;
					HTTPStreamerSanJoseIndexItemH264 indexItemH264 = new HTTPStreamerSanJoseIndexItemH264();
					indexItemH264.setIndex(++chunkIdx);
					indexItemH264.setStartTimecode(indexTC);
					indexItemH264.setStopTimecode(indexTC+currentChunkDuration);
					indexItemH264.setStartVideoSample(-1);
					indexItemH264.setLastVideoSample(-1);
									
					indexItem.addIndexItem(indexItemH264);
					indexTC+=currentChunkDuration;
					
				}while(indexTC < endTC);
				
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if(httpSession != null)
				{
	    			// The length is passed through unchanged, and the duration is converted from
	    			// milliseconds to seconds.
	    			HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, (double)(duration / 1000.0)); 
	    			httpSession.putFileInfo(indexItem.getStreamName(), fileInfo); 
				}
			}
			catch (Exception e)
			{
				// A failure part way through leaves the index item with whatever chunks were
				// already added.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.endsWith("",23*43) + e.toString());
			}
		}
	}


	/**
	 * Expects an index item created by indexFile, whose start and stop timecodes bound the frames
	 * that are written.
	 */
	public void fillChunk(IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized(lock)
		{
			try
			{
				long startTimecode = indexItem.getStartTimecode();
				long stopTimecode = indexItem.getStopTimecode();
				
				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode-startTimecode);
				chunk.setStreamMode(2);

				// seek if needed
				long currentTimecode = sample2TC(currentSample);
				// The current position is reused when it lies in the first half-chunk after the
				// start. With start 20000 and chunkDuration 10000, no seek happens for positions
				// from 20000 up to 25000. A null seek result leaves reading at the current
				// position.
				if (currentTimecode < startTimecode || currentTimecode >= startTimecode+chunkDuration/2)
				{
					PlaylistSeekResult seekResult = seek(startTimecode, 3);
					if(seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						currentTimecode = sample2TC(currentSample);
					}
				}

				// The body runs at least once, so one frame is read even when the position is
				// already at or past the stop timecode.
				do
				{
					// read the next frame
					h = bitstream.readFrame();
					// stop at the end of the stream
					if (h == null)
						break;

					// invalid frame size
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.substring(53*55, "") + bitstream.framesize + FileChunk.substring(2+35, ""));
							bitrateErrorSent = true;
						}
						break;
					}

					if (bitstream.framesize + 5 > 0)
					{
						// Buffer layout: one packet header byte, then the sync header, then the
						// frame's bytes.
						byte[] chunkBuffer = new byte[1 + syncHeader.length + bitstream.framesize];
						int pos = 0;

						h.getSyncHeader(syncHeader);

						chunkBuffer[pos] = packetHeader[0];
						pos++;

						System.arraycopy(syncHeader, 0, chunkBuffer, pos, syncHeader.length);
						pos += syncHeader.length;

						System.arraycopy(bitstream.frame_bytes, 0, chunkBuffer, pos, bitstream.framesize);
						pos += bitstream.framesize;

						// Each frame is wrapped as an RTMP message of type 8, which RTMP uses for
						// audio, and stamped with the frame's timecode.
						chunk.addRTMPHeader(8, chunkBuffer.length, currentTimecode);
						chunk.addBlock(chunkBuffer, 0, chunkBuffer.length);
						chunk.addRTMPFooter(chunkBuffer.length);
					}

					bitstream.closeFrame();
					// Advancing by one frame's samples moves the timecode forward until it reaches
					// the chunk's stop timecode.
					currentSample += samplesPerFrame;
					currentTimecode = sample2TC(currentSample);
				}while(currentTimecode < stopTimecode);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.endsWith("", 23*31) + e.toString());
				e.printStackTrace();
			}
		}
	}
}
