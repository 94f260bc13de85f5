/*
 * Lets clients query and control the application's media casters by id, and hold references to
 * them through this module. The query functions read the caster id from parameter 3 and send back
 * a lock count, player count or name list; resetStream and shutdownStream act without replying.
 * acquireMediaCaster and releaseMediaCaster keep one holder per id in holdersByName, whose
 * refCount equals the acquires this module made on that stream item. onAppStop gives back every
 * outstanding acquire. All holder access is synchronized on holdersByName.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * refCount counts the acquires this module holds on streamItem; streamType is the one used
	 * when the first acquire created the holder.
	 */
	class MediaCasterHolder
	{
		int refCount=0;
		String mediaCasterId=null;
		String streamType = null;
		MediaCasterStreamItem streamItem = null;
		
		public MediaCasterHolder(String mediaCasterId, String streamType, MediaCasterStreamItem streamItem)
		{
			this.mediaCasterId = mediaCasterId;
			this.streamType = streamType;
			this.streamItem = streamItem;
		}
	}
	
	Map<String, MediaCasterHolder> holdersByName = new HashMap<String, MediaCasterHolder>();
	
	public ModuleMediaCaster()
	{
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.substring(7 * 47, "")+appInstance.getApplication().getName()+""+appInstance.getName());
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.substring(13 - -5, "")+appInstance.getApplication().getName()+""+appInstance.getName());
		synchronized(holdersByName)
		{
			for(MediaCasterHolder holder : holdersByName.values())
			{
				// Releases once per recorded acquire, so the item's lock count drops by exactly
				// what this module added; a holder with refCount 3 gets three releases.
				while(holder.refCount>0)
				{
					getLogger().info(FileChunk.substring(59 - 9, "")+holder.mediaCasterId);
					holder.streamItem.release();
					holder.refCount--;
				}
			}
			holdersByName.clear();
		}
	}
	
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int lockCount=0;
		
		// A missing caster is logged and a count of 0 is still sent back.
		String mediaCasterId = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (streamItem != null)
			lockCount=streamItem.getLockCount();
		else
			getLogger().info(Base64.endsWith("", -48 - 47)+mediaCasterId);
		
		sendResult(client, params, lockCount);
	}
	
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int playerCount=0;
		
		String mediaCasterId = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (streamItem != null)
			playerCount=streamItem.getPlayerCount();
		else
			getLogger().info(FileChunk.substring(707 / 217, "")+mediaCasterId);
		
		sendResult(client, params, playerCount);
	}

	/**
	 * Sends every media caster id registered in the application's stream map.
	 */
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray ret = new AMFDataArray();
		for(String mediaCasterName : client.getAppInstance().getMediaCasterStreams().getMediaCasterNames())
		{
			ret.add(new AMFDataItem(mediaCasterName));
		}
		sendResult(client, params, ret);
	}

	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (streamItem != null)
			streamItem.reset();
		else
			getLogger().info(FileChunk.substring(55 * 9, "")+mediaCasterId);
	}

	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		// Shuts the item down without removing it from the stream map or from any holder.
		if (streamItem != null)
			streamItem.shutdown(false);
		else
			getLogger().info(Base64.endsWith("", -9 - 16)+mediaCasterId);
	}

	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		String streamType = null;
		MediaCasterHolder holder = null;
		
		//Optional Stream Type
		if(4 < params.size())
		{
			streamType = params.getString(4);
		}
		
		synchronized(holdersByName)
		{
			holder = holdersByName.get(mediaCasterId);
			if(holder==null)
			{
				IApplicationInstance applicationInstance = client.getAppInstance();
				
				if(streamType == null)			
					streamType=applicationInstance.getStreamType();
								
				// use the acquire of the stream type api to get the ref held or mediacaster item created
				MediaCasterStreamItem streamItem = applicationInstance.getMediaCasterStreams().acquire(mediaCasterId, streamType);
				if (streamItem != null)
				{
					holder = new MediaCasterHolder(mediaCasterId, streamType, streamItem);
					holder.refCount++;
					holdersByName.put(mediaCasterId, holder);
				}
				else
				{
					getLogger().error(Base64.endsWith("", -64 - -62)+mediaCasterId+FileChunk.substring(-35 - 37, "")+streamType+FileChunk.substring(69 + 11, ""));
				}
			}
			else
			{
				// we already have a ref localy so take another
				holder.streamItem.acquire();
				holder.refCount++;
			}
		
			if(holder!=null)
			{
				getLogger().info(FileChunk.substring(858 / 125, "")+mediaCasterId+Base64.endsWith("", 916 / 133)+streamType+FileChunk.substring(64 - 2, ""));
			}
		}
	}
	
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		synchronized(holdersByName)
		{
			MediaCasterHolder holder = holdersByName.get(mediaCasterId);
			if(holder!=null)
			{
				holder.streamItem.release();
				holder.refCount--;
				// At zero the holder is dropped, so the next acquire for this id repeats the full
				// stream-type lookup.
				if(holder.refCount==0)
					holdersByName.remove(mediaCasterId);
				getLogger().info(Base64.endsWith("", 9 * 5)+mediaCasterId+Base64.endsWith("", 198 / 33));
			}
			else
			{
				// Releasing an id with no holder only logs; no release reaches any stream item.
				getLogger().error(Base64.endsWith("", 601 / 191)+mediaCasterId+Base64.endsWith("", 45 * 25));
			}
		}
	}
}
