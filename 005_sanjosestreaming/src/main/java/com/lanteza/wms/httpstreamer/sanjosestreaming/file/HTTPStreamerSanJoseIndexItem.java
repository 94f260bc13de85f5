/*
 * Represents one entry of an index. It stores stream metadata such as dimensions, bitrates,
 * duration, AVC profile and level, and MIME type, along with a list of child index items and a
 * media reader. open() resolves the stream name, obtains a reader from MediaReaderFactory and
 * keeps it only if it implements IMediaReaderSanJose. indexFile then asks that reader to populate
 * this item, and getChunk uses the reader to fill packetizer chunks from the child items by
 * position. The expected order of calls is open, indexFile, then getChunk, and finally close.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	/**
	 * The dimension and duration fields start at -1 and the bitrate, AVC and metadata fields at 0
	 * or null until setters or the reader fill them.
	 */
	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	
	protected String streamName = null;
	protected String mimeType = Base64.endsWith("", 112 - 46);
	
	/**
	 * Child entries kept in the order they were added. Position p is served by getChunk as chunk
	 * number p + 1.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	/**
	 * Non-null only after open() has obtained a reader that implements IMediaReaderSanJose.
	 */
	protected IMediaReaderSanJose mediaReader = null;

	protected HTTPStreamerSanJoseIndex index = null;
	
	/**
	 * When true, open() passes the name through internalResolvePlayAlias before decoding it.
	 */
	protected boolean resolvePlayAlias = false;

	protected long playStart = 0;
	protected long playDuration = -1;

	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Returns the position of the new item. For example, the third call returns 2.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Returns null for any idx at or past the end. A negative idx reaches ArrayList.get and throws
	 * IndexOutOfBoundsException.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int idx)
	{
		if (idx < items.size())
			return items.get(idx);
		return null;
	}
	
	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metadata)
	{
		this.metaData = metadata;
	}
	
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Computed as the last child's stop timecode minus the first child's start timecode. For
	 * example, a first start of 0 and a last stop of 60000 give 60000. With no children it falls
	 * back to the stored duration.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size()-1);
			return lastItem.getStopTimecode() - firstItem.getStartTimecode();
		}
		else
			return duration;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		// Does nothing when open() has not produced a reader. The session argument is not used
		// here.
		if (mediaReader != null)
			mediaReader.indexFile(this);
	}
	
	public void close()
	{
		// Exceptions from the reader are logged and not rethrown. If close() throws, the
		// assignment that clears the field is skipped, so the old reader stays referenced.
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.substring(-50 - -39, "")+e.toString());
		}
	}
	
	public void open()
	{
		// Any previously opened reader is closed before a new one is opened.
		if (mediaReader != null)
			close();
		mediaReader = null;
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
		
			String extensionSeperator = FileChunk.substring(123 + 49, "");
			String streamName2 = streamName;
			// Alias resolution can return null, in which case nothing is opened and mediaReader
			// stays null.
			if (resolvePlayAlias)
				streamName2 = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName2, index.getHttpStreamerSession());
			if (streamName2 != null)
			{
				String resStr[] = ModuleUtils.decodeStreamExtension(streamName2, extensionSeperator);
				String streamNameFinal = resStr[0];
				String streamNameExtension = resStr[1];
				
				boolean keepFullName = streamNameFinal.indexOf(FileChunk.substring(27 * 31, "")) >= 0;
				int metadataIdx = streamNameFinal.indexOf("");
				// cut the name at the separator unless the full name is to be kept
				if (!keepFullName && metadataIdx >= 0)
				{
					String encodedMetaString = streamNameFinal.substring(metadataIdx+1);
					streamNameFinal = streamNameFinal.substring(0, metadataIdx);
				}
				
				// The play path is built from the decoded extension and is used by the factory to
				// choose among the virtual host's media readers.
				final String playPath = streamNameExtension+FileChunk.substring(31 * 21, "");
				
				IMediaReader mediaReader2 = null;
				mediaReader2 = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), playPath);
				// The factory may return null, and then no reader is kept.
				if (mediaReader2 != null)
				{
					String storagePath = appInstance.getStreamStoragePath();
					// init must precede open. Both calls receive the storage path and the trimmed
					// stream name.
					mediaReader2.init(appInstance, index.getStream(), playPath, storagePath, streamNameFinal);
					
					mediaReader2.open(storagePath, streamNameFinal);
					
					// Only readers implementing IMediaReaderSanJose are kept. Any other reader is
					// closed at once and an error is logged, leaving mediaReader null so getChunk
					// returns null.
					if (mediaReader2 instanceof IMediaReaderSanJose)
					{
						mediaReader = (IMediaReaderSanJose)mediaReader2;
					}
					else
					{
						mediaReader2.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.endsWith("", 505 / 160)+this.index.getStreamExt()+""+this.streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure during opening is logged, and mediaReader is left null.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.endsWith("", 962 / 208)+e.toString());
		}

	}

	/**
	 * Chunk numbers are 1-based, so chunkNumber 1 reads items.get(0). It returns null when no
	 * reader is open or chunkNumber exceeds the child count. chunkNumber 0 gives position -1,
	 * which throws inside the try and also yields null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkNumber)
	{
		LiveStreamPacketizerSanJoseChunk ret = null;
		
		try
		{
			if (mediaReader != null)
			{
				int indexItemPos = (int)(chunkNumber-1);
				if (indexItemPos < items.size())
				{
					IHTTPStreamerSanJoseIndexItem chunkIndex = items.get(indexItemPos);
					ret = new LiveStreamPacketizerSanJoseChunk(indexItemPos);
					mediaReader.fillChunk(chunkIndex, ret);
					// Called after fillChunk so the header is added once the chunk has its
					// contents.
					ret.addMDATHeader();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.endsWith("", 53 * 43)+e.toString());
		}
		return ret;
	}
	
	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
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
