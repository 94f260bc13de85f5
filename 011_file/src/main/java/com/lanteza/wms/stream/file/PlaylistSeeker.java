/*
 * Runs a reader seek on its own thread and hands the outcome to the playlist cursor. seek()
 * records the target and marks the cursor as seeking. run() takes the latest request, seeks the
 * reader, and loops while newer requests arrived during the seek, so only the last one is applied.
 * With nothing pending, it updates the cursor under the stream's lock: clears seeking, interrupts
 * play, records the requested and resulting locations, flags absolute timecodes for resending, and
 * restarts playing with a buffer fill. run starts from the location set by the last seek call, or
 * 0 if none.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean running = false;
	private boolean stopRequested = false;
	private long seekLocation;
	/**
	 * Set by seek and cleared when run takes the request. It is checked after each reader seek to
	 * decide whether to loop.
	 */
	private boolean seekPending = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;
	
	public PlaylistSeeker(IMediaStream stream,IMediaReader reader,PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}
	
	public void run()
	{
		long location = 0;
		
		synchronized(this)
		{
			running = true;
			location = seekLocation;
			seekPending = false;
		}
	
		while(true)
		{
			long reqLocation = location;
			long resLocation = 0;
			
			// Unpause seeks pass mode 1 to the reader, and every other seek type passes 3.
			PlaylistSeekResult result = reader.seek(location, seekType == PlaylistPlayer.SEEKTYPE_UNPAUSE ? 1 : 3);
			// A null result rewinds the reader and reports 0 as the resulting location.
			if(result == null)
			{
				resLocation = 0;
				reader.rewind();;
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.substring(102 + 90, ""));
			}
			else
			{
				resLocation = result.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.substring(293 / 53, "")+result.getResultTimecode());
			}
			
			// Checked under the same lock that seek() takes, so a request made during reader.seek
			// is picked up here as the next loop target.
			synchronized(this)
			{
				// if another request came in during seek use it
				if(seekPending)
				{
					location = seekLocation;
					seekPending = false;
				}
				else
				{
					running = false;
					stopRequested = false;
					
					// All cursor fields change in one block under the stream's monitor. The seek
					// type recorded is the latest one, and the requested location is the last
					// target taken.
					synchronized(stream)
					{
						cursor.setSeeking(false);
						cursor.setInterruptPlay();
						cursor.setSeekType(seekType);
						cursor.addSeekType(seekType);
						cursor.setSeekReqLocation(location);
						cursor.setSeekResLocation(resLocation);					
						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);
					}
					
					return;
				}
			}

		}

	}
	
	/**
	 * Starts nothing itself. It only sets the pending flag for run to pick up, and each call
	 * overwrites the location and type of any earlier one.
	 */
	public synchronized void seek(long location, int seektype)
	{
		cursor.setSeeking(true);
		this.seekLocation = location;
		this.seekType = seektype;
		this.seekPending = true;
	}
	
}
