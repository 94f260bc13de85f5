/*
 * Represents one track source of an index and holds the reader that serves it. open looks up a
 * reader for the extension and requires it to implement IMediaReaderSmoothStreamer. It then gives
 * the reader the protocol version, the video and audio flags and the session, opens the file from
 * the application's storage path, and passes this entry to the reader through indexEntry. Each
 * fragment request maps a timecode to a position in videoFrags or audioFrags and asks the reader
 * for that fragment. Call setVideo and setAudio before open, because open copies the flags into
 * the reader; close clears the reader and the open flag together.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragments;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;

import java.util.ArrayList;
import java.util.List;

// one track source of a file index: a media file read for its video or its audio track
public class HTTPStreamerSmoothStreamerIndexEntry
{
	/**
	 * Back reference to the owning index, set through setStreamerIndex; no method of the entry
	 * reads it.
	 */
	private HTTPStreamerSmoothStreamerIndexBase streamerIndex = null;
	private String streamExt = null;
	private String streamName = null;
	private IMediaStream stream = null;
	private long playStart = 0;
	private long playDuration = -1;
	private int index = 0;
	private boolean video = false;
	private boolean audio = false;
	private String playlistBitrate = null;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;

	/**
	 * The getters return these live lists and the setters replace them outright, so a list
	 * obtained before a set call no longer belongs to the entry.
	 */
	private List<SmoothStreamerIndexBaseFrag> videoFrags = new ArrayList<SmoothStreamerIndexBaseFrag>();
	private List<SmoothStreamerIndexBaseFrag> audioFrags = new ArrayList<SmoothStreamerIndexBaseFrag>();
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	private PlayReadyMediaInfo playReadyMediaInfo = null;

	/**
	 * Non-null only after a successful open and cleared by close; both fragment getters return
	 * null while it is null.
	 */
	private IMediaReaderSmoothStreamer mediaReader = null;
	private boolean open = false;

	public HTTPStreamerSmoothStreamerIndexEntry(String streamExt, String streamName, IMediaStream stream, long playStart, long playDuration)
	{
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.stream = stream;
		this.playStart = playStart;
		this.playDuration = playDuration;
	}

	// opens the media reader and indexes the file into fragments
	public void open(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, int smoothStreamingMediaMajorVersion, int smoothStreamingMediaMinorVersion)
	{
		// Releases the reader from any earlier open, so calling open again never leaves two
		// readers alive.
		close();
		try
		{
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			// When no reader exists for this extension, open returns with open still false and
			// logs nothing.
			if (reader == null)
				return;

			// A reader without the smooth streaming interface is closed at once, and the extension
			// and stream name are logged.
			if (!(reader instanceof IMediaReaderSmoothStreamer))
			{
				reader.close();
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexEntry.class).error(IMediaReaderSmoothStreamer.class.getName() + ": " + streamExt + "/" + streamName);
				return;
			}

			IMediaReaderSmoothStreamer smoothReader = (IMediaReaderSmoothStreamer)reader;
			smoothReader.setSmoothStreamingMediaMajorVersion(smoothStreamingMediaMajorVersion);
			smoothReader.setSmoothStreamingMediaMinorVersion(smoothStreamingMediaMinorVersion);
			smoothReader.setSmoothVideo(video);
			smoothReader.setSmoothAudio(audio);
			smoothReader.setHttpStreamerSession(httpStreamerSession);

			String storagePath = appInstance.getStreamStoragePath();
			reader.init(appInstance, stream, streamExt, storagePath, streamName);
			reader.open(storagePath, streamName);
			// If the file fails to open, mediaReader stays null, so later fragment requests return
			// null.
			if (!reader.isOpen())
			{
				reader.close();
				return;
			}

			// mediaReader is set before indexEntry runs, and open becomes true only if indexEntry
			// returns without throwing.
			mediaReader = smoothReader;
			smoothReader.indexEntry(this);
			open = true;
		}
		catch(Exception e)
		{
			// An exception during lookup, opening or indexing is logged with the stream name, and
			// open stays false.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexEntry.class).error(streamName + ": " + e.toString());
		}
	}

	public boolean isOpen()
	{
		return open;
	}

	public void close()
	{
		if (mediaReader != null)
			mediaReader.close();
		mediaReader = null;
		open = false;
	}

	// fragment whose start, relative to the first fragment, is the last at or before timecode; an absolute start matches at once
	private final int getFragmentIndex(List<SmoothStreamerIndexBaseFrag> frags, long timecode)
	{
		// Callers check that the list is not empty before calling this, because frags.get(0)
		// throws on an empty list.
		long firstTimecode = frags.get(0).timecode;
		int fragmentIndex = 0;
		for (int i = 0; i < frags.size(); i++)
		{
			long fragTimecode = frags.get(i).timecode;
			if (fragTimecode == timecode)
				return i;
			// The loop scans the whole list and the last qualifying index wins. For starts 1000,
			// 3000 and 5000 with timecode 2500, the relative starts are 0, 2000 and 4000, giving
			// index 1. Timecode 5000 matches index 2 as an absolute start, and any negative
			// timecode gives 0.
			if (fragTimecode - firstTimecode <= timecode)
				fragmentIndex = i;
		}
		return fragmentIndex;
	}

	public RTPPacketFragmentList getAudioFragment(long timecode, boolean info)
	{
		if (mediaReader == null || audioFrags.isEmpty())
			return null;

		RTPPacketFragmentList fragment = mediaReader.getAudioFragment(this, getFragmentIndex(audioFrags, timecode));
		if (fragment != null && info)
			fragment = SmoothStreamingFragments.getMoofOnly(fragment);
		return fragment;
	}

	public RTPPacketFragmentList getVideoFragment(long timecode, boolean info)
	{
		if (mediaReader == null || videoFrags.isEmpty())
			return null;

		RTPPacketFragmentList fragment = mediaReader.getVideoFragment(this, getFragmentIndex(videoFrags, timecode));
		if (fragment != null && info)
			fragment = SmoothStreamingFragments.getMoofOnly(fragment);
		return fragment;
	}

	public HTTPStreamerSmoothStreamerIndexBase getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(HTTPStreamerSmoothStreamerIndexBase streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isVideo()
	{
		return video;
	}

	public void setVideo(boolean video)
	{
		this.video = video;
	}

	public boolean isAudio()
	{
		return audio;
	}

	public void setAudio(boolean audio)
	{
		this.audio = audio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public List<SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(List<SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public List<SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(List<SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}
}
