/*
 * Extra capabilities an index entry needs from a media reader. The entry calls the version,
 * track-choice and session setters before opening the file, and calls indexEntry after the file is
 * open. Fragment lookup then works by the index the entry computed from a timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

public interface IMediaReaderSmoothStreamer
{
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);
	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);
	public void setSmoothVideo(boolean isSmoothVideo);
	public void setSmoothAudio(boolean isSmoothAudio);
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);
	public RTPPacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long fragmentIndex);
	public RTPPacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long fragmentIndex);
	public void close();
}
