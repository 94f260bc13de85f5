/*
 * Contract for an index that is set up from a session, an application context, a stream extension
 * and name, and a play range. The index returns fragments by track type, track ID and timecode,
 * with an info flag.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration);
	public void open();
	public void indexFile();
	public void close();
	public String getPlaylistStr();
	public List<String> getStreamNames();
	public RTPPacketFragmentList getFragment(int trackType, int trackID, long timecode, boolean info);
}
