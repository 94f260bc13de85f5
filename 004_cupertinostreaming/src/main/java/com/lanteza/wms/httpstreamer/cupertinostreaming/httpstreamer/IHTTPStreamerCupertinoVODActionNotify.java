/*
 * Listener for the life of an HLS VOD index built for an HTTP session.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IHTTPStreamerCupertinoVODActionNotify
{
	/**
	 * The create, init, open and index calls each receive the index with the application context,
	 * the HTTP session and the stream's name, extension and path.
	 */
	public void onCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String streamPath);
	public void onInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String streamPath);
	public void onOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String streamPath);
	public void onIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String streamPath);
	/**
	 * The start and end calls bracket the filling of one index item's chunk and say whether it is
	 * audio only.
	 */
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	/**
	 * Only the index is passed at destroy time.
	 */
	public void onDestroy(IHTTPStreamerCupertinoIndex index);
}
