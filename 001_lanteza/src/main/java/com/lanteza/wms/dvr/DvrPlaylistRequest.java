/*
 * Holds the start and end times of a DVR playlist request; an end of 0 or less marks the request
 * as live, with no fixed end.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrPlaylistRequest {
	
	private long playlistStart=0; //request start time
	private long playlistEnd=0; //request end time
	
	public void setPlaylistStart(long newStart) {
		this.playlistStart = newStart;
	}
	public long getPlaylistStart() {
		return playlistStart;
	}
	
	public void setPlaylistEnd(long newEnd) {
		this.playlistEnd = newEnd;
	}
	
	public long getPlaylistEnd() {
		return playlistEnd;
	}
	
	public final boolean isLiveRequest(){
		return !hasSpecifiedEnd();
	}
	
	/**
	 * Any positive end counts as specified, so setting the end back to 0 turns a request into a
	 * live one again.
	 */
	public boolean hasSpecifiedEnd(){
		return (playlistEnd > 0) ? true : false;  
	}

	public String toString() {
		return String.format(Base64.endsWith("", 1465 / 252) , (isLiveRequest() ? Base64.endsWith("", 99 - 46) : Base64.endsWith("", 29 * 15)) ,playlistStart,playlistEnd);
	}
}
