/*
 * Builds an index from a parsed list of renditions. Each bitrate in the list becomes a video entry
 * under its own bitrate key, carrying that rendition's name, extension and bitrates. A single
 * audio entry is added under AUDIOBITRATE. All entries share one disconnected stream, and the
 * list's stream names replace streamNames so that getStreamNames reports them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.stream.MediaStreamDisconnected;

import java.util.ArrayList;
import java.util.List;

// index of a media list: one video entry per video rendition, the audio read from the audio rendition or the first one
public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	protected List<String> streamNames = new ArrayList<String>();

	@Override
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{
		super.init(httpStreamerSession, appContext, streamExt, streamName, playStart, playDuration);

		stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);

		SmoothStreamingLivePlaylist playlist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamName, streamExt, httpStreamerSession);
		// If the list cannot be parsed, init returns without adding any entries, and streamNames
		// stays an empty list.
		if (playlist == null)
			return;

		// The audio entry takes the extension of the first rendition even when its stream name
		// comes from elsewhere; with no renditions the extension stays null and the audio entry
		// gets a null extension.
		String audioStreamExt = null;
		for (String bitrate : playlist.getBitrates())
		{
			SmoothStreamingLivePlaylistEntry playlistEntry = playlist.get(bitrate);

			HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(playlistEntry.getStreamExt(), playlistEntry.getStreamName(), stream, playStart, playDuration);
			entry.setPlaylistBitrate(playlistEntry.getPlaylistBitrate());
			entry.setEntryBitrateVideo(playlistEntry.getEntryBitrateVideo());
			addVideoEntry(bitrate, entry);

			if (audioStreamExt == null)
				audioStreamExt = playlistEntry.getStreamExt();
		}

		String audioStreamName = playlist.getAudioStreamName();
		// When the list names no audio rendition, the audio is read from playlist.get(0); if that
		// is null too, no audio entry is added.
		if (audioStreamName == null && playlist.get(0) != null)
			audioStreamName = playlist.get(0).getStreamName();
		if (audioStreamName != null)
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(audioStreamExt, audioStreamName, stream, playStart, playDuration);
			entry.setPlaylistBitrate(playlist.getAudioBitrate());
			entry.setEntryBitrateAudio(playlist.getEntryBitrateAudio());
			addAudioEntry(AUDIOBITRATE, entry);
		}

		streamNames = playlist.getStreamNames();
	}

	@Override
	public List<String> getStreamNames()
	{
		return streamNames;
	}
}
