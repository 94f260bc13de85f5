/*
 * Holds the state shared by index implementations: application context and instance, stream name
 * and extension, the HTTP streamer session, the play window, a chunk duration target and a maximum
 * SMIL file size. The seven-argument init only records its arguments. The no-argument init reads
 * the chunk duration target from properties once, and getChunkDurationTarget triggers that read.
 * adjustStreamName resolves a play alias through the application instance and then splits the
 * result with ModuleUtils.decodeStreamExtension. Subclasses are expected to set the stream field.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Stays true until the no-argument init has read the properties, so that lookup runs only once
	 * per index.
	 */
	protected boolean init = true;
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * Default returned by getChunkDurationTarget when none of the four property lookups in init()
	 * supplies a value.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * 65536 + 1024 = 66560. getMaxSMILFileSize returns this until setMaxSMILFileSize changes it.
	 */
	protected long maxFileSize = 65536+1024;

	protected long playStart = 0;
	protected long playDuration = -1;

	/**
	 * Calls appContext.getAppInstance(), so appContext must not be null. streamNameBase is
	 * accepted but not stored, and the stream field is left for subclasses to set.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamNameBase, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;

	}
	
	/**
	 * Pairs an integer id with its string data.
	 */
	class ABSTCacheItem
	{
		int abstId = 0;
		String abstData = null;
		
		public ABSTCacheItem(int abstId, String abstData)
		{
			this.abstId = abstId;
			this.abstData = abstData;
		}
	}
	
	/**
	 * Returns null when alias resolution returns null. Otherwise it returns the name part produced
	 * by decodeStreamExtension after the separator check below. The cast throws ClassCastException
	 * if appInstance is not an ApplicationInstance.
	 */
	protected String adjustStreamName(String streamName)
	{
		String streamNameNoExtension = "";
		String extensionSeperator = FileChunk.substring(1323 / 224, "");
		
		String uriStr = null;
		uriStr = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (uriStr != null)
		{
			// Element 0 is taken as the stream name and element 1 as its extension.
			String resStr[] = ModuleUtils.decodeStreamExtension(uriStr, extensionSeperator);

			String streamNameFinal= resStr[0];
			String streamNameExtension = resStr[1];

			boolean keepFullName = streamNameFinal.indexOf(FileChunk.substring(137 / 39, "")) >= 0;
			int metadataIdx = streamNameFinal.indexOf("");

			// cut the name at the separator unless the full name is to be kept
			if (keepFullName || metadataIdx < 0)
				streamNameNoExtension = streamNameFinal;
			else
			{
				String encodedMetaString = streamNameFinal.substring(metadataIdx+1);
				streamNameNoExtension = streamNameFinal.substring(0, metadataIdx);
			}
			
			uriStr = streamNameNoExtension;
		}
		return uriStr;
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	/**
	 * Each lookup passes the current value as its default, so a key found in a later source
	 * overrides earlier ones. For example, if the application properties give 8000 and none of the
	 * later keys exist, the result stays 8000. Application properties and HTTP streamer properties
	 * are read alternately, twice each.
	 */
	public void init()
	{
		if (init)
		{			
			WMSProperties props = appContext.getProperties();
			WMSProperties serverProps = appContext.getAppInstance().getHTTPStreamerProperties();
			
			chunkDurationTarget = props.getPropertyInt(Base64.endsWith("", 444 / 80), chunkDurationTarget);
			chunkDurationTarget = serverProps.getPropertyInt(FileChunk.substring(15 - 23, ""), chunkDurationTarget);

			chunkDurationTarget = props.getPropertyInt(FileChunk.substring(70 + 81, ""), chunkDurationTarget);
			chunkDurationTarget = serverProps.getPropertyInt(Base64.endsWith("", 636 / 108), chunkDurationTarget);

			// Cleared only after all four lookups, so every later call, including each
			// getChunkDurationTarget, skips the property reads.
			init = false;
		}
	} 

	public int getChunkDurationTarget()
	{
		// Ensures the properties have been applied before the value is handed out.
		init();
		return chunkDurationTarget;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public String xmlCleanStr(String str)
	{
		// Returns the input unchanged.
		return str;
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
