/*
 * A live-play stream that feeds playback from a media-caster source stream instead of from the
 * parent itself. init reads the caster type from the parent's properties, takes the application
 * instance's caster-stream map and looks up the matching caster definition in the virtual host's
 * list. startPlay registers this player with that map before live play starts, and close
 * unregisters it after live play stops; both happen only when the parent is in media-caster play.
 * Each play overload finds the source stream by an id built from the parent's name, packetizer and
 * repeater, and forwards to live play only if that stream exists.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	protected String mediaCasterType = Base64.endsWith("", 92 - 65);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	public MediaStreamMediaCasterPlay()
	{
		super();
	}
	
	@Override
	public void init(IMediaStream parent, MediaStreamMap streamMap)
	{
		super.init(parent, streamMap);
		
		WMSProperties props = getParent().getProperties();
		if(props!=null)
		{
			// The property overrides the default type set in the field initializer; without parent
			// properties the default stays.
			mediaCasterType = props.getPropertyStr(Base64.endsWith("", 23 + 83), mediaCasterType);
		}
		
		IApplicationInstance appInstance = streamMap.getAppInstance();
		
		mediaCasterStreams = appInstance.getMediaCasterStreams();
	
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		
		// A missing definition is only logged, so startPlay and close still pass a null definition
		// to the stream map.
		if(mediaCasterDef==null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.substring(59 - 42, "")+mediaCasterType);
		}

	}

	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.endsWith("", 1635 / 234));

		// Registration comes before the live start, while close unregisters only after super.close
		// has run.
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.startPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.substring(-14 - 46, ""));		
		super.close();
		
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

	public int play(OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		IMediaStream parentStream = getParent();
		String name = MediaCasterItem.getIdString(parentStream.getName(), parentStream.getLiveStreamPacketizer(), parentStream.getLiveStreamRepeater());
		IMediaStream source = getParent().getStreams().getStream(name);
		
		// With no stream under the id this returns 0 without writing to outputStream or touching
		// counters.
		return source==null ? 0 : super.play(source, outputStream, audioObj, videoObj, dataObj, counters);
	}
	
	public boolean play()
	{
		IMediaStream parent = getParent();
		String name = MediaCasterItem.getIdString(parent.getName(), parent.getLiveStreamPacketizer(), parent.getLiveStreamRepeater());
		IMediaStream source = getParent().getStreams().getStream(name);
		// Returns false, without starting playback, when no source stream exists under the id.
		return source==null ? false : super.play(source);
	}
}
