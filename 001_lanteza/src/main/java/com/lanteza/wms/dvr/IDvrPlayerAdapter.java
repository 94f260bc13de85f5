/*
 * Declares the playback side of a DVR store: choosing the stream version for a request, building
 * playlist requests, checking readiness, computing bitrate, and a debug flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

/**
 * Plays DVR stores back through an HTTP streaming protocol.
 */
public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager manager, Map<String, String> requestParameters, String dvrEntryName);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, Map<String, String> parameterMap);
	/**
	 * Overload for a playlist that spans a list of stores.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, List<IDvrStreamStore> storeList, Map<String, String> parameterMap);
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest);
	public int calcBitrate(IDvrStreamStore store, int pType, long startTime);
	public boolean isDebug();
	public void setDebug(boolean debug);
}
