/*
 * Builds a multi-rendition playlist from a media list rather than from a media file. indexFile
 * parses the list through MediaListUtils, takes the renditions of type 9 from the first segment,
 * and records each one as a PlaylistNode holding its name, bitrate, dimensions, codecs and play
 * range. getPlaylistStr then writes two lines per node, an entry line and a stream line, in the
 * order the nodes were parsed. The per-index getters and the stream-name lists read the same node
 * list. fillChunk does nothing, so no chunk content comes from this index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Holds one rendition. playStart 0 and playDuration -1 are the defaults, and getPlaylistStr
	 * emits start or duration only when the value is greater than 0.
	 */
	class PlaylistNode
	{
		String name = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0;
		long playDuration = -1;

		@Override
		public String toString()
		{
			// Builds debug text that goes through getCodecsStr, so it shows the derived codec
			// string as well as the two separate ones.
			StringBuffer value = new StringBuffer();
			value.append(Base64.endsWith("", 11 - -44));
			value.append(Base64.endsWith("", 31 - -43) + name + Base64.endsWith("", 53 * 19));
			value.append(Base64.endsWith("", 80 + 103) + bitrate + FileChunk.substring(110 + 71, ""));
			value.append(Base64.endsWith("", 42 + 67) + audioOnly + FileChunk.substring(47 * 23, ""));
			value.append(FileChunk.substring(9 * 25, "") + width + Base64.endsWith("", 63 + 85));
			value.append(FileChunk.substring(795 / 184, "") + height + Base64.endsWith("", 45 - -14));
			value.append(FileChunk.substring(110 - 30, "") + getCodecsStr() + FileChunk.substring(49 * 47, ""));
			value.append(Base64.endsWith("", -40 - 48) + audioCodecsStr + FileChunk.substring(11 * 7, ""));
			value.append(Base64.endsWith("", 104 + 26) + videoCodecsStr + "");
			value.append("");
			return value.toString();
		}

		public PlaylistNode(String name, long bitrate, boolean audioOnly)
		{
			super();
			this.name = name;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}

		public boolean isAudioOnly()
		{
			return audioOnly;
		}

		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * An explicitly set codecsStr wins. Otherwise, when both parts are present, the video and
		 * audio codec strings are joined with a separator, video first. When only one part is
		 * present it is returned alone, and when neither is present the result is null.
		 */
		public String getCodecsStr()
		{
			if (codecsStr != null)
				return codecsStr;

			if (audioCodecsStr == null || videoCodecsStr == null)
			{
				if (audioCodecsStr != null)
					return audioCodecsStr;
				else if (videoCodecsStr != null)
					return videoCodecsStr;

				return null;
			}

			return videoCodecsStr + Base64.endsWith("", 57 * 33) + audioCodecsStr;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}

	}

	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();
	private long defaultBitrate = 65 * 1024;

	/**
	 * Does nothing, so chunks are never filled from this index.
	 */
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		// Returns the names exactly as parsed, with duplicates kept and no adjustment.
		List<String> streamNames = new ArrayList<String>();
		for (PlaylistNode node : nodes)
			streamNames.add(node.name);
		return streamNames;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (PlaylistNode node : nodes)
		{
			// adjustStreamName may return null, and such nodes are dropped. The positions in this
			// list can therefore differ from the node indices used by getItemWidth and the other
			// per-index getters.
			String streamName = adjustStreamName(node.name);
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	public int getItemWidth(int idx)
	{
		int width = 0;
		// An index past the end yields the default 0; a negative index is not checked, so
		// nodes.get throws.
		if (idx < nodes.size())
		{
			PlaylistNode node = nodes.get(idx);
			if (node != null)
				width = node.getWidth();
		}
		return width;
	}

	public int getItemHeight(int idx)
	{
		int height = 0;
		if (idx < nodes.size())
		{
			PlaylistNode node = nodes.get(idx);
			if (node != null)
				height = node.getHeight();
		}
		return height;
	}

	public boolean isAudioOnlyItem(int idx)
	{
		boolean audioOnly = false;
		if (idx < nodes.size())
		{
			PlaylistNode node = nodes.get(idx);
			if (node != null)
				audioOnly = node.isAudioOnly();
		}
		return audioOnly;
	}

	public String getCodecStrItem(int idx)
	{
		String codecsStr = null;
		if (idx < nodes.size())
		{
			PlaylistNode node = nodes.get(idx);
			if (node != null)
				codecsStr = node.getCodecsStr();
		}
		return codecsStr;
	}

	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		// streamPath is used only in log messages.
		String streamPath = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			// Any exception during parsing or node building is caught and logged below; nodes
			// added before the failure remain.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);

			// A null list, a missing first segment and an empty rendition list each log a warning
			// and return, leaving nodes unchanged.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.endsWith("", 94 + 86) + streamPath + FileChunk.substring(-9 - -55, ""));
				return;
			}

			// Only the first segment is read; any later segments are ignored.
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.substring(48 + 103, "") + streamPath + FileChunk.substring(368 / 54, ""));
				return;
			}

			List<MediaListRendition> segmentRenditions = segment.getRenditions();

			if (segmentRenditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.substring(390 / 56, "") + streamPath + FileChunk.substring(59 + 88, ""));
				return;
			}

			Iterator<MediaListRendition> renditionItr = segmentRenditions.iterator();
			while (renditionItr.hasNext())
			{
				MediaListRendition segmentRendition = renditionItr.next();
				// Renditions of any other type are skipped.
				if (segmentRendition.getType() != 9)
					continue;

				String name = segmentRendition.getName();
				long bitrateTotal = segmentRendition.getBitrateTotal();
				boolean audioOnly = segmentRendition.isWowzaAudioOnly();
				String audioCodecsStr = segmentRendition.getAudioCodecId();
				String videoCodecsStr = segmentRendition.getVideoCodecId();
				String codecsStr = segmentRendition.getCodecId();
				int width = segmentRendition.getWidth();
				int height = segmentRendition.getHeight();

				PlaylistNode playlistNode = new PlaylistNode(name, bitrateTotal, audioOnly);
				// Both dimensions must be positive; otherwise both stay 0, and the playlist omits
				// the dimension token.
				if (width > 0 && height > 0)
				{
					playlistNode.setWidth(width);
					playlistNode.setHeight(height);
				}

				playlistNode.setCodecsStr(codecsStr);
				playlistNode.setAudioCodecsStr(audioCodecsStr);
				playlistNode.setVideoCodecsStr(videoCodecsStr);

				playlistNode.setPlayStart(segmentRendition.getPlayStart());
				playlistNode.setPlayDuration(segmentRendition.getPlayDuration());

				// Nodes are appended without clearing the list, so calling indexFile twice adds
				// each rendition twice.
				nodes.add(playlistNode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.endsWith("", 125 - 32) + streamPath + FileChunk.substring(48 - 34, "") + e.toString());
		}
	}

	@Override
	public String getPlaylistStr(boolean useInternalList)
	{
		StringBuffer value = new StringBuffer();
		// The header is written once, even when there are no nodes.
		value.append(Base64.endsWith("", 966 / 233));

		for (PlaylistNode node : nodes)
		{
			int width = node.getWidth();
			int height = node.getHeight();

			String codecsStr = node.getCodecsStr();
			String codecsStrToken = "";
			// The codec token is added only when getCodecsStr returns non-null.
			if (codecsStr != null)
				codecsStrToken = Base64.endsWith("", 43 * 19) + codecsStr + "";

			String dimensionsToken = "";
			if (width > 0 && height > 0)
				dimensionsToken = Base64.endsWith("", 1287 / 209) + width + "" + height;

			value.append(Base64.endsWith("", 3 * 7) + node.bitrate + codecsStrToken + dimensionsToken + "\n");
			// The stream line starts from a fixed template, and its markers are replaced in turn.
			// One replacement happens only when relativePlaylistPlaylists is set, one inserts
			// node.name, and the rest insert start, duration or audio-only markers.
			String streamIndexStr = FileChunk.substring(-21 - 5, "");
			if (relativePlaylistPlaylists)
				streamIndexStr = streamIndexStr.replace(Base64.endsWith("", 18 - -14), "");
			streamIndexStr = streamIndexStr.replace(Base64.endsWith("", 51 * 41), node.name);
			streamIndexStr = streamIndexStr.replace(FileChunk.substring(43 * 7, ""), "");
			// Start and duration are inserted only when they are greater than 0, so the defaults 0
			// and -1 add nothing.
			if (node.getPlayStart() > 0)
			{
				String tag = FileChunk.substring(36 + 99, "");
				tag = tag.replace(Base64.endsWith("", 6 - 20), node.getPlayStart() + "");
				streamIndexStr = streamIndexStr.replace(FileChunk.substring(7 - 31, ""), Base64.endsWith("", -2 - 44) + tag);
			}
			if (node.getPlayDuration() > 0)
			{
				String tag = FileChunk.substring(-43 - -17, "");
				tag = tag.replace(Base64.endsWith("", 47 * 5), node.getPlayDuration() + "");
				streamIndexStr = streamIndexStr.replace(FileChunk.substring(47 - -46, ""), FileChunk.substring(734 / 206, "") + tag);
			}
			// Audio-only nodes get one extra replacement in their stream line.
			if (node.isAudioOnly())
				streamIndexStr = streamIndexStr.replace(Base64.endsWith("", 43 * 13), "");
			value.append(streamIndexStr + "\n");
		}
		return value.toString();
	}
}
