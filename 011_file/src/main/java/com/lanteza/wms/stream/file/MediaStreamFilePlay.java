/*
 * Plays stored media files for a stream by keeping a Playlist of file entries and handing playback
 * control to a PlaylistPlayer built over that same list. init must run first. Before init, and
 * after shutdown, both fields are null, so every forwarding method does nothing or returns 0 or
 * false. setName turns each requested name into a PlaylistNode whose URL points under the
 * application instance's stream storage folder, and starts the player when the list was empty.
 * seek, pause, play, reset and the rest forward to the player, and play also checks that the
 * parent map is open.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;
import java.net.URL;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	private Playlist playlist = null;
	private PlaylistPlayer playlistPlayer = null;
	
	/**
	 * Starts true and is only read and written through the getter and setter below.
	 */
	private boolean throttled = true;
	
    public Playlist getPlaylist()
    {
    	return playlist;
    }
	
    @Override
	public void init(IMediaStream stream,MediaStreamMap parent)
    {
    	super.init(stream,parent);
    	
    	playlist = new Playlist();
		// The player is given the same playlist instance, so nodes added later by setName are
		// visible to it.
		playlistPlayer = new PlaylistPlayer(playlist,stream);
		
    }
    
	public void switchName(String name,String altFileName,String streamExt,String queryStr,double start,double len,int reset)
	{
		if(playlistPlayer != null)
			playlistPlayer.switchName(name, altFileName, streamExt, queryStr, start, len, reset);
	}

	/**
	 * Stop requests are ignored, and the playlist and player state stay unchanged.
	 */
	public void stopName(String name,String altFileName,String streamExt,String queryStr,double start,double len,int reset)
	{
		// DO Nothing
	}
	
	public void setName(String name,String altFileName,String streamExt,String queryStr,double start,double len,int reset)
	{
		if(playlist == null)
			return;
		
		try
		{
			// A name that climbs out of the storage folder is refused. The exception is caught
			// below and only logged, so no node is added.
			if(leavesStorageFolder(name))
				throw new IllegalArgumentException(name);

			// Reset values 1 and 3 replace the playlist: the player is reset and the old entries
			// are dropped before the new one goes in. Other values, e.g. 0 or 2, append to the
			// current list.
			if(reset == 1 || reset == 3)
			{
				reset(true);

				playlist.clear();
			}
			
			PlaylistNode node = new PlaylistNode();
			
			node.setName(name);
			node.setPlayStart(start);
			node.setPlayLen(len);
			node.setPlayReset(reset);
			node.setStreamExt(streamExt);
			node.setQueryStr(queryStr);
			
			// The URL is plain concatenation of the storage path as a file URL, then the name,
			// then the extension, e.g. storage URL + "clip" + ext. No separator is inserted, so
			// the storage URL string must end with its own separator for the name to land inside
			// the folder.
			String strRealStreamPath = URLUtils.pathToFileURL(parent.getStreams().getAppInstance().getStreamStoragePath());
			String strFN = strRealStreamPath+""+name+""+node.getStreamExt();
			URL url = new URL(strFN);			
			node.setURL(url);
			
			// playStart runs before the add, and only when this node is the first entry.
			if(playlist.size() == 0)
				playlistPlayer.playStart();
			
			playlist.add(node);
			
		}
		catch(Exception e)
		{
			// Any failure, such as a malformed URL or a refused name, is logged and swallowed, and
			// the caller gets no signal.
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(FileChunk.substring(-4 - -56, "")+e.toString());
		}

	}

	/**
	 * Decodes %2e to "." and %2f or %5c to "/" without regard to case, turns backslashes into "/",
	 * and then looks for an exact ".." segment. E.g. "a/%2E%2e%5Cb" becomes "a/../b" and returns
	 * true, while "a..b" stays one segment and returns false. Null returns false.
	 */
	private static boolean leavesStorageFolder(String name)
	{
		if(name == null)
			return false;
		String path = name.replaceAll("(?i)%2e", ".").replaceAll("(?i)%2f|%5c", "/").replace('\\', '/');
		for(String segment : path.split("/"))
		{
			if(segment.equals(".."))
				return true;
		}
		return false;
	}

	public void seek(int ms)
	{
		if(playlistPlayer != null)
			playlistPlayer.seek(ms);		
	}
	
	public void pause(int pause,long location)
	{
		if(playlistPlayer != null)
			playlistPlayer.pause(pause,location);
	}

	public void pauseRaw(int pause,long location)
	{
		if(playlistPlayer != null)
			playlistPlayer.pauseRaw(pause,location);
	}
	
	public int play(OutputStream out,AMFObj amf,AMFObj req,AMFObj data,long[] availableSize)
	{
		// When the parent map is closed nothing is written and 0 is returned.
		if(!parent.isOpen())
			return 0;
		if(playlistPlayer != null)
		{
			return playlistPlayer.play(parent,out,amf,req,data,availableSize);
		}	
		
		return 0;
	}
	
	/**
	 * Returns true only when the parent is open and a player exists. It starts no playback itself.
	 */
	public boolean play()
	{
		if(!parent.isOpen())
			return false;
		if(playlistPlayer != null)
			return true;
		return false;
	}
	
	public void setBufferTime(int time)
	{
		// The superclass stores the buffer time, and the same value is also pushed to the player.
		super.setBufferTime(time);
		if(playlistPlayer != null)
			playlistPlayer.setBufferTime(time);
	}
	
	public void resetNoLookup()
	{
		reset(true);
	}
	
	public void reset(boolean ready)
	{
		if(playlistPlayer != null)
			playlistPlayer.reset(ready);
	}
	
	/**
	 * The player is shut down before the playlist is cleared. Both are nulled, so later forwarding
	 * calls do nothing and setName returns at once.
	 */
	public void shutdown()
	{
		if(playlistPlayer != null)
			playlistPlayer.shutdown();
		playlistPlayer = null;
		
		if(playlist != null)
			playlist.clear();
		playlist = null;
	}
	
	public void close()
	{
		
	}
	
	public void interruptPlay()
	{
		if(playlistPlayer != null)
			playlistPlayer.interruptPlay();
	}
	
	public void startPlay()
	{
		if(playlistPlayer != null)
			playlistPlayer.startPlay();
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}

	public void updateLoggingValues()
	{
		if(playlistPlayer != null)
			playlistPlayer.updateLoggingValues();
	}

	/**
	 * Gives 0 when there is no player, i.e. before init or after shutdown.
	 */
	public double length()
	{
		double l = 0; 
		if(playlistPlayer != null)
			l = playlistPlayer.length();
		return l;
	}

	public long size()
	{
		long s = 0; 
		if(playlistPlayer != null)
			s = playlistPlayer.size();
		return s;
	}
    
}
