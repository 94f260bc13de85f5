/*
 * Builds one DVR playlist request from query parameters that give a start time and a duration,
 * bounded by the default request for the given stream store or stores. The names of the query
 * parameters are read from application properties, falling back to the constants defined here. A
 * value that fails to parse or falls outside the default range is ignored, which leaves the
 * default start or end in place.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

/**
 * Playlist request delegate that generates a single request to serve a playlist for a specified start time and duration.
 *
 */
public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "dvrPlaylistStartQueryParameter";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "dvrPlaylistDurationQueryParameter";
	
	public static final String DVR_QUERYSTR_PLAYLIST_START = "wowzadvrplayliststart";
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "wowzadvrplaylistduration";

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, Map<String, String> queryParams)
	{
		DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(streamStore);
		return buildRequest(appCtx, queryParams, defaultRequest);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> streamStores, Map<String, String> queryParams)
	{
		DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(streamStores);
		return buildRequest(appCtx, queryParams, defaultRequest);
	}

	private final DvrPlaylistRequest buildRequest(IHTTPStreamerApplicationContext appCtx, Map<String, String> queryParams, DvrPlaylistRequest defaultRequest)
	{
		// Copies the default start and end, so any parameter that is missing or rejected keeps its
		// default value.
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		if (defaultRequest != null)
		{
			request.setPlaylistEnd(defaultRequest.getPlaylistEnd());
			request.setPlaylistStart(defaultRequest.getPlaylistStart());
		}
		
		String startQueryParam = appCtx.getProperties().getPropertyStr(Base64.endsWith("", 30 - 58), DVR_QUERYSTR_PLAYLIST_START);
		String durationQueryParam = appCtx.getProperties().getPropertyStr(Base64.endsWith("", -48 - 62), DVR_QUERYSTR_PLAYLIST_DURATION);
		
		// check to see if a custom timestamp was specified
		String startStr = queryParams.get(startQueryParam);
		if (startStr != null)
		{
			try
			{
				long start = Long.parseLong(startStr);
				// A custom start is used only if it lies inside the default range; for example,
				// with default start 100 and end 500, a start of 50 or 600 is ignored and 200 is
				// used. When no end is specified, any start at or after the default start is
				// accepted.
				if (start >= defaultRequest.getPlaylistStart())
				{
					if (!defaultRequest.hasSpecifiedEnd() || start <= defaultRequest.getPlaylistEnd())
						request.setPlaylistStart(start);
				}
			}
			catch (Exception ignore)
			{ /* no-op */ }
		}

		// check to see if a custom duration was specified
		String durationStr = queryParams.get(durationQueryParam);
		if (durationStr != null)
		{
			try
			{
				long duration = Long.parseLong(durationStr);
				// The end is measured from the request's start, which is already the custom start
				// if that was accepted; for example, start 200 and duration 100 give end 300,
				// which is then checked against the same default range.
				long end = request.getPlaylistStart()+duration;
				if (end >= defaultRequest.getPlaylistStart())
				{
					if (!defaultRequest.hasSpecifiedEnd() || end <= defaultRequest.getPlaylistEnd())
						request.setPlaylistEnd(end);
				}

			}
			catch (Exception ignore)
			{ /* no-op */ }
		}

		return request;
	}
}
