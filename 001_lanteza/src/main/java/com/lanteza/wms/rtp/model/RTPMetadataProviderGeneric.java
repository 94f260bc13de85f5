/*
 * Builds a serialized AMF metadata message that describes an RTP stream. The message has one entry
 * per track in a tracks array, with audio and video properties also copied to the top level. The
 * stream's info map and attribute map are nested under their own keys. The result is a two-item
 * AMF list, a string followed by the mixed array, serialized to bytes; any exception is logged and
 * yields null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Iterator;
import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{	
	public RTPMetadataProviderGeneric()
	{
	}
	
	/**
	 * Callers must check for a null result, since every failure during building or serialization
	 * ends there.
	 */
	@SuppressWarnings("unchecked")
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] packet = null;
		
		try
		{
			AMFDataMixedArray amfObj = new AMFDataMixedArray();
			
			AMFDataArray tracksArray = new AMFDataArray();
			
			// Tracks are visited in the order getTrackNames iterates, and each name is looked up
			// again through getTrack; a name whose track comes back null throws inside the try, so
			// the whole packet is null.
			Iterator<String> keys = rtpStream.getTrackNames().iterator(); 
			while(keys.hasNext())
			{
				String key = keys.next(); 
				RTPTrack rtpTrack = rtpStream.getTrack(key);
			
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(FileChunk.substring(48 + 89, ""), new AMFDataItem(rtpTrack.getTimescale()));			
				trackObj.put(FileChunk.substring(169 / 47, ""), new AMFDataItem(FileChunk.substring(13 - -5, "")));

				// Each track entry carries a one-element codec config array holding the track's
				// sample type.
				AMFDataArray trackCodecConfigArray = new AMFDataArray();
				AMFDataObj configObj = new AMFDataObj();
				configObj.put(FileChunk.substring(41 - 60, ""), new AMFDataItem(rtpTrack.getSampleType()));
				trackCodecConfigArray.add(configObj);
				
				trackObj.put(Base64.endsWith("", 62 - -15), trackCodecConfigArray);
				
				// These values go on the top-level object, not on the track entry, so with several
				// tracks of one kind the same keys are put once per track.
				if (rtpTrack.isAudio())
				{
					amfObj.put(FileChunk.substring(29 * 27, ""), new AMFDataItem(rtpTrack.getChannelCount()));					
					amfObj.put(FileChunk.substring(5 + 108, ""), new AMFDataItem(rtpTrack.getTimescale()));
					amfObj.put(FileChunk.substring(33 * 37, ""), new AMFDataItem(Base64.endsWith("", 22 - 29)));
				}
				
				if (rtpTrack.isVideo())
				{
					// Display width and height are put under two different key pairs, followed by
					// the frame dimensions.
					amfObj.put(FileChunk.substring(51 * 39, ""), new AMFDataItem(rtpTrack.getDisplayWidth()));
					amfObj.put(Base64.endsWith("", 218 / 54), new AMFDataItem(rtpTrack.getDisplayHeight()));
					
					amfObj.put(FileChunk.substring(53 + 105, ""), new AMFDataItem(rtpTrack.getDisplayWidth()));
					amfObj.put(Base64.endsWith("", -21 - -30), new AMFDataItem(rtpTrack.getDisplayHeight()));

					amfObj.put(Base64.endsWith("", 39 - -47), new AMFDataItem(rtpTrack.getFrameWidth()));
					amfObj.put(Base64.endsWith("", 705 / 150), new AMFDataItem(rtpTrack.getFrameHeight()));
					
					amfObj.put(Base64.endsWith("", 30 + 20), new AMFDataItem(Base64.endsWith("", 220 / 49)));
				}
				
				tracksArray.add(trackObj);
			}
			
			amfObj.put(Base64.endsWith("", 72 + 93), tracksArray);
			
			AMFDataObj obj = new AMFDataObj();
			
			Map<String, String> streamInfo = rtpStream.getStreamInfo();
			Iterator<String> keys2 = streamInfo.keySet().iterator(); 
			while(keys2.hasNext())
			{
				String key = keys2.next(); 
				String value = streamInfo.get(key);

				// A null value is skipped, so that key is simply absent from the message.
				if (value == null)
					continue;
				
				obj.put(key, new AMFDataItem(value));
			}

			AMFDataObj attrObj = new AMFDataObj();

			Map<String, String> streamAttributes = rtpStream.getStreamAttributes();
			Iterator<String> keys3 = streamAttributes.keySet().iterator(); 
			while(keys3.hasNext())
			{
				String key = keys3.next(); 
				String value = streamAttributes.get(key);
				
				if (value == null)
					continue;
				
				attrObj.put(key, new AMFDataItem(value));
			}
			
			// The attribute map ends up one level down, inside the stream info object, which is
			// then put on the top-level object.
			obj.put(FileChunk.substring(103 + 56, ""), attrObj);
			
			amfObj.put(Base64.endsWith("", 398 / 112), obj);
			
			AMFDataList dataList = new AMFDataList();
			// The string item goes first and the mixed array second; serialize writes them in that
			// order.
			dataList.add(new AMFDataItem(Base64.endsWith("", 7 * 29)));
			dataList.add(amfObj);
			packet = dataList.serialize();
		}
		catch (Exception e)
		{
			// Failures go to the log and to stderr, and packet stays null.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 70 - 6)+e.toString());
			e.printStackTrace();
		}
		
		return packet;
	}
}
