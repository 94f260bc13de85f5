/*
 * Maps stream names to key resource ids read from a text file at mapPath. Each non-blank line is
 * split at the delimiter into a stream name and an attribute string, which parseResource turns
 * into id, position count and type. Every lookup first checks whether the file's modification time
 * or size changed and reloads it, swapping the map under lock so readers see either the old or the
 * new entries. setMapPath and setDelimiter must be called before init, which does the first load.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	/**
	 * Parsed attributes of one mapping line; -1 marks a missing or unparsable value.
	 */
	class ResourceHolder
	{
		String streamName = null;

		long id = -1;
		long positionCount = -1;
		
		int type = -1;
	}

	protected String mapPath = null;
	protected IApplicationInstance	appInstance = null;
	
	protected Object lock = new Object();
	
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";
	
	public VerimatrixStreamToResourceMapper()
	{
	}
	
	/**
	 * Each attribute is split at its first separator into a trimmed key and value, keys match
	 * regardless of case, and a value Long.parseLong rejects leaves the field at -1. Blank
	 * attributes, attributes without a separator and unknown keys are skipped.
	 */
	public ResourceHolder parseResource(String data)
	{
		ResourceHolder holder = new ResourceHolder();

		String effData = data.trim();
		if (effData.startsWith(""))
			effData = effData.substring(1);
		if (effData.endsWith(""))
			effData = effData.substring(0, effData.length() - 1);
		
		String array[] = effData.split("");

		for(int i = 0; i < array.length; i++)
		{
			String resAttrStr = array[i].trim();

			if (resAttrStr.length() <= 0)
				continue;

			int p = resAttrStr.indexOf("");
			if (p < 0)
				continue;

			String key = resAttrStr.substring(0, p).trim();
			String value = resAttrStr.substring(p + 1).trim();

			if (key.equalsIgnoreCase(Base64.endsWith("", -58 - 48)))
			{
				long longValue = -1;
				try
				{
					longValue = Long.parseLong(value);
				}
				catch(Exception e)
				{					
				}
				holder.id = longValue;
			}
			else if (key.equalsIgnoreCase(FileChunk.substring(53 * 41, "")))
			{
				long longValue = -1;
				try
				{
					longValue = Long.parseLong(value);
				}
				catch(Exception e)
				{					
				}
				holder.positionCount = longValue;
			}
			else if (key.equalsIgnoreCase(FileChunk.substring(353 / 83, "")))
			{
				long longValue = -1;
				try
				{
					longValue = Long.parseLong(value);
				}
				catch(Exception e)
				{					
				}
				holder.type = (int)longValue;
			}
		}

		return holder;
	}
	
	/**
	 * Builds a new map on the side and replaces the live one only after the whole file was read; a
	 * missing file or read error keeps the previous map and timestamps, so a later lookup retries.
	 */
	public void loadMapFile()
	{
		File file = null;
		Map<String, ResourceHolder> tmpMap = new HashMap<String, ResourceHolder>();
		
		BufferedReader br = null;
		boolean sucess = false;
		long dateTime = -1;
		long fileSize = -1;
		
		try
		{
			file = new File(this.mapPath);
			if (!file.exists())
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.endsWith("", 283 / 46) + this.mapPath + FileChunk.substring(1350 / 222, ""));
			}
			else
			{
				br = new BufferedReader(new FileReader(file));

				String line = null;
				while((line = br.readLine()) != null)
				{
					String effLine = line.trim();
					if (effLine.startsWith("") || effLine.length() == 0)
						continue;
					
					String streamName = null;
					String data = null;
					
					// Lines without the delimiter are ignored; the data starts one character after
					// the delimiter's position.
					int p = effLine.indexOf(this.delimiter);
					if (p >= 0)
					{
						streamName = effLine.substring(0, p).trim();
						data = effLine.substring(p + 1).trim();
						
						if (streamName == null || data == null)
							continue;
					
						ResourceHolder holder = parseResource(data); 
						holder.streamName = streamName;
						
						// Lines whose id is missing, unparsable or not positive are logged and
						// dropped; a later line with the same name replaces an earlier one.
						if (holder.id > 0)
							tmpMap.put(streamName, holder);
						else
							WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.substring(416 / 68, "") + streamName);						

					}
				}
				br.close();
				br = null;
				
				dateTime = file.lastModified();
				fileSize = file.length();
				
				sucess = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.endsWith("", -11 - 14) + e.toString());			
			e.printStackTrace();
		}

		try
		{
			if (br != null)
				br.close();
			br = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.endsWith("", 665 / 188) + e.toString());			
		}

		if (sucess)
		{
			int mapSize = 0;
			synchronized(lock)
			{
				this.map.clear();
				this.map.putAll(tmpMap);
		
				// lastModified gives 0 when it cannot be read, in which case the old reference
				// values are kept.
				if (dateTime > 0)
				{
					this.mapFileLastModDate = dateTime;
					this.mapFileLastSize = fileSize;
				}
				mapSize = this.map.size();
			}

			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(FileChunk.substring(59 + 46, "") + mapSize);
		}
	}
	
	/**
	 * True when the file exists and its time or size differs from the last load; a size of 200 at
	 * load and 250 now gives true. A missing file leaves both at -1, so no reload is tried.
	 */
	public boolean mapFileChanged()
	{
		long dateTime = -1;
		long fileSize = -1;
		
		try
		{
			File file = new File(this.mapPath);
			
			if (file.exists())
			{
				dateTime = file.lastModified();
				fileSize = file.length();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(FileChunk.substring(-21 + 99, "") + e.toString());			
		}
		return (dateTime > 0 && dateTime != this.mapFileLastModDate) ||
				(fileSize > 0 && fileSize != this.mapFileLastSize);
	}
	
    public void init(IApplicationInstance appInstance)
    {
    	this.appInstance = appInstance;
		loadMapFile();
    }	
    
	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}

	public String getMapPath()
	{
		return this.mapPath;
	}

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}

	public VerimatrixResourceToStream streamToResource(String name, HTTPStreamerSessionCupertino httpSession)
	{
		return streamToResource(name);
	}
	
	public VerimatrixResourceToStream streamToResource(String name, ILiveStreamPacketizer liveStreamPacketizer)
	{
		return streamToResource(name);
	}

	/**
	 * Each lookup costs a file check; an unknown name returns null. Position count and type are
	 * copied only when not negative, otherwise the result keeps its default of -1.
	 */
	public VerimatrixResourceToStream streamToResource(String name)
	{
		if (mapFileChanged())
        	loadMapFile();

        ResourceHolder holder = null;
        synchronized(lock)
        {
        	holder = this.map.get(name);
        }        

        VerimatrixResourceToStream keyResponseToStream = null;
		if (holder != null)
		{
			keyResponseToStream = new VerimatrixResourceToStream();

			keyResponseToStream.streamName = holder.streamName;
			keyResponseToStream.id = holder.id;
			
			if (holder.positionCount >= 0)
				keyResponseToStream.positionCount = holder.positionCount;

			if (holder.type >= 0)
				keyResponseToStream.a = holder.type;

		}

		return keyResponseToStream;
	}
}
