/*
 * Indexes one or more renditions of a stream and serves, from that index, a bootstrap box, a text
 * manifest and media chunks. init either parses a media list into one item per qualifying
 * rendition, keyed by total bitrate, or builds a single item from the requested name. open,
 * indexFile and close pass through to every item in order. getABSTData turns an item's index
 * entries into a box with one segment run table and one fragment run table. getPlaylistStr embeds
 * those boxes, Base64 encoded, in the manifest, and getChunk hands a position to the item chosen
 * by bitrate.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Bitrate string to item, for example "800000". Only indexPlaylist fills this map, so
	 * single-file items are never in it.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();

	/**
	 * Every item in insertion order. This is the list that open, close, indexFile and the manifest
	 * iterate. When it holds exactly one item, lookups use it directly and skip the map.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	public HTTPStreamerSanJoseIndex()
	{
		super();
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String serviceGroup, String streamNamePrefix, String streamNameExt, long startTime, long endTime)
	{
		super.init(appContext, httpSession, serviceGroup, streamNamePrefix, streamNameExt, startTime, endTime);

		// A disconnected stream is created and named before indexing, so the items built below can
		// refer to it through this index.
		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamNameExt, null, streamNamePrefix, null, 0, -1, 1);

		// Media reader content type 2 selects the media list path. Any other type is indexed as a
		// single item.
		if (appInstance.getMediaReaderContentType(streamNamePrefix) == 2)
		{
			indexPlaylist();
		}
		else
		{
			// The single item's name is the prefix followed by the extension. It gets no bitrate
			// and no map key, so callers reach it only through the order.size() == 1 branches.
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			item.setStreamName(streamNamePrefix + "" + streamNameExt);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			// Additions to both collections are made while holding the items monitor.
			synchronized (items)
			{
				order.add(item);
			}
		}
	}

	public List<String> getStreamNamesRaw()
	{
		// Names come back exactly as stored, one per item in order, so index i matches
		// getBitrates().get(i).
		List<String> sIAL = new ArrayList<String>();
		Iterator<HTTPStreamerSanJoseIndexItem> iterator = order.iterator();
		while (iterator.hasNext())
		{
			HTTPStreamerSanJoseIndexItem i = iterator.next();
			sIAL.add(i.getStreamName());
		}
		return sIAL;
	}
	
	public List<String> getStreamNames()
	{
		List<String> sIAL = new ArrayList<String>();
		Iterator<HTTPStreamerSanJoseIndexItem> iterator = order.iterator();
		while(iterator.hasNext())
		{
			HTTPStreamerSanJoseIndexItem i = iterator.next();
			String streamName = i.getStreamName();
			// adjustStreamName may return null. Such items are dropped, so this list can be
			// shorter than order and its indexes may not line up with getBitrates.
			streamName = adjustStreamName(streamName);
			if(streamName != null)
				sIAL.add(streamName);
		}
		return sIAL;
	}
	
	public List<Long> getBitrates()
	{
		// One value per item in order, including items whose bitrate was never set.
		List<Long> bAL = new ArrayList<Long>();

		Iterator<HTTPStreamerSanJoseIndexItem> iterator = order.iterator();
		while (iterator.hasNext())
		{
			HTTPStreamerSanJoseIndexItem slai = iterator.next();
			bAL.add(new Long(slai.getBitrate()));
		}
		
		return bAL;
	}
	
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String result = null;
		// Exact string match on the key written by indexPlaylist (bitrate + ""). The result is
		// null for an unknown bitrate and whenever the single-file path was used.
		HTTPStreamerSanJoseIndexItem slai = items.get(bitrateStr);
		if(slai != null)
			result = adjustStreamName(slai.getStreamName());
		return result;
	}
	
	public void indexPlaylist()
	{
		// This string is used only in log messages. The lookup itself uses the streamName and
		// streamExt fields.
		String streamNameStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;

		try
		{
			// A null media list, a missing first segment and an empty rendition list each log a
			// warning and leave both collections unchanged.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.substring(1527 / 226, "")+streamNameStr+Base64.endsWith("", 127 - 62));
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.substring(795 / 233, "")+streamNameStr+FileChunk.substring(114 + 40, ""));
				else
				{
					List<MediaListRendition> renditionList = mediaListSegment.getRenditions();
					if (renditionList.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.endsWith("", 908 / 153)+streamNameStr+FileChunk.substring(-6 - -53, ""));
					else
					{
						// Only the first segment's renditions are indexed.
						for (MediaListRendition rendition : renditionList)
						{
							// Renditions whose type is not 9, or that are flagged audio only, are
							// skipped.
							if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
								continue;

							String streamName = rendition.getName();
							long bitrate = rendition.getBitrateTotal();

							HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
							item.setStreamName(streamName);
							item.setBitrate(bitrate);
							item.setResolvePlayAlias(true);
							item.setPlayStart(getPlayStart());
							item.setPlayDuration(getPlayDuration());
							synchronized (items)
							{
								// Two renditions with the same total bitrate both stay in order,
								// but the later one replaces the earlier under the shared key.
								items.put(bitrate + "", item);
								order.add(item);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop. Items already added stay in the index.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.substring(49 * 17, "")+streamNameStr+FileChunk.substring(1020 / 163, "")+e.toString());
		}
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Each item is indexed on its own. A failure is logged with the item's context name and
		// the loop moves on to the next item; open and close below follow the same rule.
		Iterator<HTTPStreamerSanJoseIndexItem> iterator = order.iterator();
		while (iterator.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iterator.next();
			String streamNameStr = appInstance.getContextStr()+""+item.getStreamName();
			try
			{
				item.indexFile(httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.endsWith("", 15 * 21)+streamNameStr+FileChunk.substring(765 / 205, "")+e.toString());
			}
		}
	}

	public void close()
	{
		Iterator<HTTPStreamerSanJoseIndexItem> iterator = order.iterator();
		while (iterator.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iterator.next();
			String streamNameStr = appInstance.getContextStr()+""+item.getStreamName();
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.substring(30 - 14, "")+streamNameStr+FileChunk.substring(617 / 160, "")+e.toString());
			}
		}
	}

	public void open()
	{
		Iterator<HTTPStreamerSanJoseIndexItem> iterator = order.iterator();
		while (iterator.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iterator.next();
			String streamNameStr = appInstance.getContextStr()+""+item.getStreamName();
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.endsWith("", 62 - 4)+streamNameStr+Base64.endsWith("", 31 * 23)+e.toString());
			}
		}
	}

	public byte[] getABSTData(String bitrateStr)
	{
		// Selection rule: with one item, that item is used whatever bitrateStr holds. With
		// several, the exact bitrate key must match. A null or unknown key then returns null, and
		// so does an empty order.
		init();

		byte[] result = null;

		HTTPStreamerSanJoseIndexItem item = null;
		if (order.size() == 1)
			item = order.get(0);
		else if (bitrateStr != null && order.size() > 1)
			item = items.get(bitrateStr);

		if (item != null)
			result = getABSTData(item);

		return result;
	}
	
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		init();

		byte[] result = null;
		if (item != null)
		{
			SanJoseRandomAccessBuffer assetDataBuffer = null;

			int boxSize = 0;

			try
			{
				int entryCount = item.getIndexCount();
				// An item with no index entries yields null, not an empty box.
				if (entryCount > 0)
				{
					int segmentRunCount = 1;
					
					// zero terminated strings
					String assetName = "";
					String qualityEntry = "";
					String drmData = "";
					String metaData = "";

					// asrt box content
					String asrtQualityEntry = "";

					// afrt box content
					String afrtQualityEntry = "";

					// The fixed part of the box is summed first. Each fragment entry adds 16 bytes
					// (4 for the id, 8 for the timestamp, 4 for the duration) when the buffer is
					// allocated, so ten entries add 160 bytes.
					int entryCountAFRA = entryCount;

					boxSize += 8; // '....abst' atom
					boxSize += 4; // version and flags
					boxSize += 4; // info version
					boxSize += 1; // Profiel,Update,Live,Count
					boxSize += 4; // time scale
					boxSize += 8; // current media time
					boxSize += 8; // currentSMPTETimecode

					boxSize += SanJoseUtilities.getABSTStringLength(assetName);
					boxSize += 1; // serverEntryCount
					boxSize += 1; // empty server entry
					boxSize += 1; // qualityEntryCount

					boxSize += SanJoseUtilities.getABSTStringLength(qualityEntry);
					boxSize += SanJoseUtilities.getABSTStringLength(drmData);
					boxSize += SanJoseUtilities.getABSTStringLength(metaData);
					boxSize += 1; // segmentRunTableCount

					// asrtsize
					boxSize += 8;
					boxSize += 4; // version and flags
					boxSize += 1; // qualityEntryCount
					boxSize += SanJoseUtilities.getABSTStringLength(asrtQualityEntry);
					boxSize += 4; // segment count

					boxSize += 8 * segmentRunCount; // segment run entry table

					boxSize += 1; // fragmentRunTableCount

					// afrtsize
					boxSize += 8;
					boxSize += 4; // version and flags
					boxSize += 4; // time scale
					boxSize += 1; // qualityEntryCount
					boxSize += SanJoseUtilities.getABSTStringLength(afrtQualityEntry);
					boxSize += 4; // entry count

					// fragment entries: 32 bit id, 64 bit timestamp, 32 bit duration
					assetDataBuffer = new SanJoseRandomAccessBuffer(boxSize + (16 * entryCountAFRA));

					byte[] buffer4bytes = new byte[4];
					byte[] buffer8bytes = new byte[8];

					long boxSizeOffset = 0;

					// ABST BEGIN
					boxSizeOffset = assetDataBuffer.getFilePointer();
					assetDataBuffer.write(buffer4bytes); // box size
					assetDataBuffer.write((FileChunk.substring(39 * 31, "")).getBytes()); // box type

					// version
					BufferUtils.longToByteArray(1, buffer4bytes, 0, 1);
					assetDataBuffer.write(buffer4bytes, 0, 1);

					// flags
					BufferUtils.longToByteArray(0, buffer4bytes, 0, 3);
					assetDataBuffer.write(buffer4bytes, 0, 3);

					// info version
					BufferUtils.intToByteArray(1, buffer4bytes, 0, 4);
					assetDataBuffer.write(buffer4bytes);

					// Profiel,Update,Live,Count
					int profileBits = 0;
					int updateBit = 0;
					int isLiveBit = 0;
					// Profile sits in the top two bits, update adds 32 and live adds 1. With all
					// three at zero the byte is 0; with update and live both set it would be 33.
					BufferUtils.intToByteArray((profileBits << 6) + (updateBit != 0 ? (1 << 5) : 0) + (isLiveBit != 0 ? 1 : 0), buffer4bytes, 0, 1);
					assetDataBuffer.write(buffer4bytes, 0, 1);

					// Timescale 1000 applies to the timecodes written below, which are copied from
					// the index entries unchanged.
					BufferUtils.longToByteArray(1000, buffer8bytes, 0, 4); // timescale
					assetDataBuffer.write(buffer8bytes, 0, 4);
					// Current media time is the stop timecode of the last entry; a last entry
					// stopping at 60000 gives 60 seconds at this timescale.
					BufferUtils.longToByteArray(item.getIndexItem(entryCount - 1).getStopTimecode(), buffer8bytes, 0, 8); // currentMediaTime
					assetDataBuffer.write(buffer8bytes);

					BufferUtils.longToByteArray(0, buffer8bytes, 0, 8); // smpte
					assetDataBuffer.write(buffer8bytes);

					assetDataBuffer.write((assetName).getBytes()); // asset name
					assetDataBuffer.write(0);

					assetDataBuffer.write(1); // serverEntryCount
					assetDataBuffer.write(0); // empty server entry
					assetDataBuffer.write(1); // qualityEntryCount

					assetDataBuffer.write((qualityEntry).getBytes());
					assetDataBuffer.write(0);
					assetDataBuffer.write((drmData).getBytes());
					assetDataBuffer.write(0);
					assetDataBuffer.write((metaData).getBytes());
					assetDataBuffer.write(0);

					assetDataBuffer.write(1); // segmentRunTableCount

					// ASRT
					long boxSizeOffsetAsrt = assetDataBuffer.getFilePointer();
					assetDataBuffer.write(buffer4bytes); // asrtsize
					assetDataBuffer.write((Base64.endsWith("", 33 + 74)).getBytes());
					// version
					BufferUtils.longToByteArray(1, buffer4bytes, 0, 1);
					assetDataBuffer.write(buffer4bytes, 0, 1);

					// flags
					BufferUtils.longToByteArray(0, buffer4bytes, 0, 3);
					assetDataBuffer.write(buffer4bytes, 0, 3);

					assetDataBuffer.write(1); // qualityEntryCount
					assetDataBuffer.write((asrtQualityEntry).getBytes());
					assetDataBuffer.write(0); // zero terminated

					// segmentRunCount
					BufferUtils.longToByteArray(segmentRunCount, buffer4bytes, 0, 4);
					assetDataBuffer.write(buffer4bytes);

					// With segmentRunCount 1 this writes a single run: first segment 1, holding
					// all entryCount fragments. Fragment ids below start at 1 to match.
					int fragmentStart = 1; // start with one not zero
					for (int segment = 0; segment < segmentRunCount; segment++)
					{
						// first segment
						BufferUtils.longToByteArray(fragmentStart, buffer4bytes, 0, 4);
						assetDataBuffer.write(buffer4bytes);

						// fragments per segment
						BufferUtils.longToByteArray(entryCount, buffer4bytes, 0, 4);
						assetDataBuffer.write(buffer4bytes);

						fragmentStart++;
					}
					// The inner size is patched once its entries are written and before any later
					// box content follows.
					assetDataBuffer.writeAtomSize(boxSizeOffsetAsrt); // asrtsize

					assetDataBuffer.write(1);// fragmentRunTableCount

					// AFRT
					long boxSizeOffsetAfrt = assetDataBuffer.getFilePointer();
					assetDataBuffer.write(buffer4bytes); // afrtsize
					assetDataBuffer.write((FileChunk.substring(123 + 118, "")).getBytes());

					// version
					BufferUtils.longToByteArray(1, buffer4bytes, 0, 1);
					assetDataBuffer.write(buffer4bytes, 0, 1);

					// flags
					BufferUtils.longToByteArray(0, buffer4bytes, 0, 3);
					assetDataBuffer.write(buffer4bytes, 0, 3);

					BufferUtils.longToByteArray(1000, buffer4bytes, 0, 4); // timeScale
					assetDataBuffer.write(buffer4bytes);

					assetDataBuffer.write(1);// qualityEntryCount
					assetDataBuffer.write((afrtQualityEntry).getBytes());
					assetDataBuffer.write(0);// zero terminated

					// The fragment count written here must equal the number of entries the loop
					// writes, and entryCountAFRA was set from entryCount.
					BufferUtils.longToByteArray(entryCountAFRA, buffer4bytes, 0, 4); // fragCount
					assetDataBuffer.write(buffer4bytes);

					for (int i = 0; i < entryCount; i++)
					{
						// Entries are numbered from 1. For an entry starting at 4000 and stopping
						// at 8000 this writes id i+1, time 4000 and duration 4000.
						int fragmentId = i + 1;
						IHTTPStreamerSanJoseIndexItem entry = item.getIndexItem(i);
						
						long time = entry.getStartTimecode();
						long duration = entry.getStopTimecode() - entry.getStartTimecode();

						BufferUtils.longToByteArray(fragmentId, buffer4bytes, 0, 4);
						assetDataBuffer.write(buffer4bytes);
						BufferUtils.longToByteArray(time, buffer8bytes, 0, 8);
						assetDataBuffer.write(buffer8bytes);
						BufferUtils.longToByteArray(duration, buffer4bytes, 0, 4);
						assetDataBuffer.write(buffer4bytes);
					}

					assetDataBuffer.writeAtomSize(boxSizeOffsetAfrt); // afrtsize

					// The outer size is patched last, after both tables, so it covers everything
					// written from boxSizeOffset onward.
					assetDataBuffer.writeAtomSize(boxSizeOffset); // ABST size

					assetDataBuffer.close();
					// toArray is read after close, and the resulting bytes become the result.
					result = assetDataBuffer.toArray();
				}
			}
			catch (Exception e)
			{
				// On any exception the result stays null and the stack trace is also printed.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", 17 * 7)+e.toString());
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public String getPlaylistStr()
	{
		init();

		StringBuffer strBuf = new StringBuffer();

		// These start at -1 or null, so a value is written to the header only when some item
		// supplies a usable one.
		int playlistWidth = -1;
		int playlistHeight = -1;
		long playlistDuration = -1;
		String playlistMimeType = null;

		// find max resolution, duration and mime type
		Iterator<HTTPStreamerSanJoseIndexItem> iterator = order.iterator();
		while (iterator.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iterator.next();

			int width = item.getWidth();
			int height = item.getHeight();
			if (height > 0 && width > 0)
			{
				// A resolution is taken only when both sides exceed the current best. After
				// 1280x720, 1920x1080 replaces it, but 640x2000 would not.
				if (width > playlistWidth && height > playlistHeight)
				{
					playlistWidth = width;
					playlistHeight = height;
				}
			}

			// Duration comes from the first item. If that item reports 0, the value stays 0
			// because it is no longer below zero, and the header omits it.
			if (playlistDuration < 0)
				playlistDuration = item.getTrimmedDuration();
			
			if(playlistMimeType == null)
				playlistMimeType = item.getMimeType();
		}

		try
		{
			strBuf.append(Base64.endsWith("", 72 + 123));
			strBuf.append(Base64.endsWith("", 3 * 15));
			if (streamName != null)
				strBuf.append(FileChunk.substring(31 * 21, "") + xmlCleanStr(streamName) + Base64.endsWith("", 76 + 115) + "\n");
			if (playlistWidth > 0 && playlistHeight > 0)
			{
				strBuf.append(FileChunk.substring(59 * 25, "") + playlistWidth + FileChunk.substring(55 * 47, "") + "\n");
				strBuf.append(Base64.endsWith("", 53 + 25) + playlistHeight + Base64.endsWith("", 48 + 4) + "\n");
			}
			if (playlistDuration > 0)
				strBuf.append(Base64.endsWith("", 32 - 19) + ((double)playlistDuration / 1000.0) + FileChunk.substring(47 * 15, "") + "\n");
			if (playlistMimeType != null)
				strBuf.append(FileChunk.substring(84 + 30, "") + playlistMimeType + FileChunk.substring(68 + 30, "") + "\n");

			strBuf.append(Base64.endsWith("", 7 * 13));
			strBuf.append(FileChunk.substring(20 + 19, ""));

			iterator = order.iterator();
			int entryCount = 1;

			Map<String, ABSTCacheItem> cache = new HashMap<String, ABSTCacheItem>();
			int abstId = 1;
			while (iterator.hasNext())
			{
				HTTPStreamerSanJoseIndexItem item = iterator.next();

				// The default of 125000 applies when neither the explicit nor the calculated
				// bitrate is positive.
				long bitrate = 125000;

				if (item.getBitrate() > 0)
					bitrate = item.getBitrate();
				else if (item.getCalculatedBitrate() > 0)
					bitrate = item.getCalculatedBitrate();

				// Integer division by 1024, so 800000 gives 781. The result is raised to at least
				// 1.
				long kbitRate = bitrate / 1024L;
				if (kbitRate <= 0)
					kbitRate = 1;

				String bitrateStr = bitrate + "";
				String kbitRateStr = kbitRate + "";

				// A null box (for an item with no index entries) leaves cacheId at 0 and writes no
				// bootstrap element for this item.
				byte[] abstData = getABSTData(item);
				
				String cacheIdStr = FileChunk.substring(-45 - -16, "");
				int cacheId = 0;
				if(abstData != null)
				{
					if(order.size() > 1)
					{
						// identical bootstrap data is written only once
						Checksum checksum = new CRC32();
						checksum.update(abstData, 0, abstData.length);
						long dataCheckSum = checksum.getValue();
						
						ABSTCacheItem abst = cache.get(cacheIdStr+""+dataCheckSum);
						if(abst == null)
						{
							abst = new ABSTCacheItem(abstId,Base64.encodeBytes(abstData, 8));
							// abstId advances only when a new box is written, so written ids are
							// consecutive from 1.
							abstId++;
							cache.put(cacheIdStr+""+dataCheckSum, abst);
							strBuf.append(FileChunk.substring(917 / 240, "")+cacheIdStr+FileChunk.substring(13 * 49, "")+abst.abstId+FileChunk.substring(19 * 63, "")+abst.abstData+FileChunk.substring(77 + 15, "")+"\n");
						}
						cacheId = abst.abstId;
					}
					else
					{
						// With a single item there is nothing to share, so the id is always 1 and
						// the box is written directly.
						cacheId = 1;
						strBuf.append(Base64.endsWith("", 46 + 26)+cacheIdStr+FileChunk.substring(123 + 21, "")+cacheId+FileChunk.substring(-39 - 36, "")+Base64.encodeBytes(abstData, 8)+FileChunk.substring(1020 / 253, "")+"\n");
					}
				}

				String sizeStr = "";
				int vw = item.getWidth();
				int vh = item.getHeight();
				// A size is included only when both dimensions are positive.
				if (vw > 0 && vh > 0)
				{
					sizeStr = Base64.endsWith("", 66 + 36) + vw + Base64.endsWith("", -7 - -26) + vh + Base64.endsWith("", 54 + 115);
				}

				String streamingURLTemplate = Base64.endsWith("", 19 * 41);

				// Each placeholder is either filled with the positive playStart or playDuration
				// value or removed, so no placeholder text is left in the URL.
				if (playStart > 0)
					streamingURLTemplate = streamingURLTemplate.replace(Base64.endsWith("", 43 - 19), Base64.endsWith("", 99 - 6) + playStart);
				else
					streamingURLTemplate = streamingURLTemplate.replace(Base64.endsWith("", 1100 / 164), "");

				if (playDuration > 0)
				{
					streamingURLTemplate = streamingURLTemplate.replace(FileChunk.substring(-38 - -52, ""), Base64.endsWith("", 30 - 44) + playDuration);
				}
				else
				{
					streamingURLTemplate = streamingURLTemplate.replace(FileChunk.substring(695 / 220, ""), "");
				}

				// The URL carries the full bitrate in bits per second, while the entry below
				// carries the kbit value.
				streamingURLTemplate = streamingURLTemplate.replace(FileChunk.substring(83 - 81, ""), bitrateStr);

				// entryCount numbers the entries from 1 in order, and cacheId links each one to
				// its bootstrap element.
				strBuf.append(Base64.endsWith("", 987 / 148) + entryCount + Base64.endsWith("", 884 / 252) + cacheId + Base64.endsWith("", 96 - 66) + sizeStr + Base64.endsWith("", 1152 / 229) + kbitRateStr + FileChunk.substring(-60 - 29, "") + streamingURLTemplate + Base64.endsWith("", 201 / 57) + "\n");
				String mediaMetaData = item.getMetaData();
				// Metadata is appended only when the item has some.
				if(mediaMetaData != null)
					strBuf.append(Base64.endsWith("", 15 * 41)+mediaMetaData+FileChunk.substring(221 / 68, "")+"\n");

				strBuf.append(Base64.endsWith("", 1199 / 181));
				entryCount++;
			}
			strBuf.append(Base64.endsWith("", -34 - 58));
		}
		catch (Exception e)
		{
			// On an exception the error is logged and whatever was appended so far is still
			// returned.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.substring(23 * 15, "") + e.toString());
		}
		return strBuf.toString();
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate,long position)
	{
		LiveStreamPacketizerSanJoseChunk result = null;
		
		String bitrateStr = null;
		// A bitrate of 0 or less gives a null key. That still works with a single item but returns
		// null when there are several.
		if (bitrate > 0)
			bitrateStr = "" + bitrate;

		HTTPStreamerSanJoseIndexItem item = null;
		// Same selection rule as getABSTData(String). Unlike that method, this one does not call
		// init() first.
		if (order.size() == 1)
			item = order.get(0);
		else if (bitrateStr != null && order.size() > 1)
			item = items.get(bitrateStr);

		if(item != null)
			result = item.getChunk(position);
		
		return result;
	}
		
}
