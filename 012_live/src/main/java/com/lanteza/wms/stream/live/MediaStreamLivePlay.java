/*
 * Every play, seek, pause, name and lifecycle call goes to the livePlayer field, so whichever
 * player the field holds at that moment receives the call. init must run before any other call,
 * because it creates the default LivePlayer; initLiveStreamRepeating may replace that player
 * later. setBufferTime is the only forwarding call that also updates the superclass.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.io.OutputStream;

/*
 * The player of a stream that plays a live stream: it plays through a LivePlayer, or, once the
 * stream repeats a packetizer to an edge, through the repeater player that the packetizer names.
 */
public class MediaStreamLivePlay extends MediaStreamPlay
{
	/**
	 * Null until init runs; initLiveStreamRepeating replaces it when a repeater player class is
	 * configured.
	 */
	protected ILivePlayer livePlayer = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// The superclass is set up first; then a new LivePlayer is built and bound to the same
		// parent and stream map.
		super.init(parent, streams);
		livePlayer = new LivePlayer(this);
		livePlayer.init(parent, streams);
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		try
		{
			IApplicationInstance appInstance = streams.getAppInstance();
			LiveStreamPacketizerItem item = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(liveStreamPacketizer);
			// If there is no packetizer definition or no repeater class named, the current player
			// stays in use.
			if (item == null)
				return;

			String playerClass = item.getLiveRepeaterPlayerClass();
			if (playerClass == null || playerClass.length() <= 0)
				return;

			// Loads the class by name through reflection, which needs a public no-argument
			// constructor. Any failure here, including a class that does not implement
			// ILivePlayer, is caught below and logged, and the old player stays in place.
			ILivePlayer repeaterPlayer = (ILivePlayer)Class.forName(playerClass).newInstance();
			repeaterPlayer.init(parent, streams);

			// The new player is initialised before the swap and the old one closed after it, so
			// livePlayer never holds a player that is uninitialised or already closed.
			ILivePlayer oldPlayer = livePlayer;
			livePlayer = repeaterPlayer;
			oldPlayer.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).error("initLiveStreamRepeating: " + liveStreamPacketizer + " " + e.toString());
		}
	}

	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		return livePlayer.play(outStream, audioObj, videoObj, dataObj, counters);
	}

	public int play(IMediaStream source, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		return livePlayer.play(source, outStream, audioObj, videoObj, dataObj, counters);
	}

	public boolean play()
	{
		return livePlayer.play();
	}

	public boolean play(IMediaStream source)
	{
		return livePlayer.play(source);
	}

	public void startPlay()
	{
		livePlayer.startPlay();
	}

	public void interruptPlay()
	{
		livePlayer.interruptPlay();
	}

	public void reset(boolean flush)
	{
		livePlayer.reset(flush);
	}

	public void resetNoLookup()
	{
		livePlayer.resetNoLookup();
	}

	public void seek(int timecode)
	{
		livePlayer.seek(timecode);
	}

	public void pause(int enable, long timecode)
	{
		livePlayer.pause(enable, timecode);
	}

	public void pauseRaw(int enable, long timecode)
	{
		livePlayer.pauseRaw(enable, timecode);
	}

	public void setBufferTime(int bufferTime)
	{
		// Stores the buffer time in the superclass as well as passing it to the current player.
		super.setBufferTime(bufferTime);
		livePlayer.setBufferTime(bufferTime);
	}

	/**
	 * The parameter names differ from ILivePlayer's, but the values pass through in the same
	 * order: altFileName arrives as oldName, extension as playType and reset as transition.
	 */
	public void setName(String name, String altFileName, String extension, String queryStr, double start, double length, int reset)
	{
		livePlayer.setName(name, altFileName, extension, queryStr, start, length, reset);
	}

	public void switchName(String name, String altFileName, String extension, String queryStr, double start, double length, int reset)
	{
		livePlayer.switchName(name, altFileName, extension, queryStr, start, length, reset);
	}

	public void stopName(String name, String altFileName, String extension, String queryStr, double start, double length, int reset)
	{
		livePlayer.stopName(name, altFileName, extension, queryStr, start, length, reset);
	}

	public void updateLoggingValues()
	{
		livePlayer.updateLoggingValues();
	}

	public double length()
	{
		return livePlayer.length();
	}

	public long size()
	{
		return livePlayer.size();
	}

	public void close()
	{
		livePlayer.close();
	}

	public void shutdown()
	{
		livePlayer.shutdown();
	}
}
