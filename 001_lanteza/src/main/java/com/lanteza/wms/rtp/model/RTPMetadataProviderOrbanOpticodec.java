/*
 * Produces AMF metadata messages for an audio RTP stream and re-sends them when RTCP SDES reports
 * change the values. OnMetaDataData holds the current values, prefilled with defaults.
 * getMetadataPacket refreshes it in place from the stream's audio track and serializes it. onSDES
 * instead works on a clone, applies track and SDES values, and only when the clone differs does it
 * replace metaData and write the packet into the media stream. Sending needs a timecode provider
 * set through setTimecodeProvider; without one, changes are recorded but never written.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{	
	/**
	 * Stays null until setTimecodeProvider is called, and sendMetadata gives up while it is null.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	/**
	 * Set from the first stream passed to getMetadataPacket and kept from then on.
	 */
	private RTPStream stream = null;

	/**
	 * Snapshot of every value the message carries; the defaults apply until a track or an SDES
	 * report overwrites them.
	 */
	class OnMetaDataData implements Serializable {
		int bitDepth = 32;
		int bufferSize = 10;
		int bitrate = 100;
		int channels = 2;
		int sampleRate = 44100;
		String encoder = Base64.endsWith("", 5 + 117);
		String title = "";
		String comment = "";
		String copyright = "";
		String artist = "";
		String fmtp = "";
		String encodingName = "";
		String mimeType = "";
		String sdp = "";
		String cname = "";
		String tool = "";
		
		/**
		 * Each field appears between fixed text pieces, in declaration order.
		 */
		public String toString()
		{
			StringBuffer buff = new StringBuffer();
			buff.append(Base64.endsWith("", 7 * 11));
			buff.append(Base64.endsWith("", 670 / 193)+bitDepth+"");
			buff.append(FileChunk.substring(43 * 49, "")+bufferSize+"");
			buff.append(Base64.endsWith("", 27 - -13)+bitrate+"");
			buff.append(Base64.endsWith("", 59 * 29)+channels+"");
			buff.append(FileChunk.substring(-22 - 27, "")+sampleRate+"");
			buff.append(Base64.endsWith("", 262 / 57)+encoder+FileChunk.substring(53 * 51, ""));
			buff.append(Base64.endsWith("", -42 - 53)+title+FileChunk.substring(20 + 85, ""));
			buff.append(Base64.endsWith("", 55 - 54)+comment+Base64.endsWith("", 114 + 86));
			buff.append(Base64.endsWith("", 72 - 67)+copyright+FileChunk.substring(776 / 235, ""));
			buff.append(FileChunk.substring(39 * 15, "")+artist+Base64.endsWith("", 34 - -63));
			buff.append(Base64.endsWith("", 25 - -28)+fmtp+Base64.endsWith("", 1346 / 202));
			buff.append(Base64.endsWith("", 134 / 43)+encodingName+Base64.endsWith("", 59 * 17));
			buff.append(FileChunk.substring(-30 - 27, "")+mimeType+Base64.endsWith("", 2 + 75));
			buff.append(Base64.endsWith("", 123 + 15)+sdp+FileChunk.substring(386 / 56, ""));
			buff.append(Base64.endsWith("", 63 * 19)+cname+FileChunk.substring(9 + 43, ""));
			buff.append(Base64.endsWith("", -63 - 56)+tool+"");
			buff.append("");
			
			return buff.toString();
		}
		
		/**
		 * Strings are shared between the copies, but they are immutable, so editing a field of the
		 * copy never changes the original.
		 */
		public OnMetaDataData clone()
		{
			OnMetaDataData md = new OnMetaDataData();
			md.bitDepth = bitDepth;
			md.bufferSize = bufferSize;
			md.bitrate = bitrate;
			md.channels = channels;
			md.sampleRate = sampleRate;
			md.encoder = encoder;
			md.title = title;
			md.comment = comment;
			md.copyright = copyright;
			md.artist = artist;
			md.fmtp = fmtp;
			md.encodingName = encodingName;
			md.mimeType = mimeType;
			md.sdp = sdp;
			md.cname = cname;
			md.tool = tool;
			return md;
		}
		
		/**
		 * Overloads rather than overrides Object.equals, so it is chosen only when the argument is
		 * typed OnMetaDataData; a null argument, or a null string field on md, throws
		 * NullPointerException.
		 */
		public boolean equals(OnMetaDataData md)
		{
			if (md.bitDepth != bitDepth)
				return false;
			if (md.bufferSize != bufferSize)
				return false;
			if (md.bitrate != bitrate)
				return false;
			if (md.channels != channels)
				return false;
			if (md.sampleRate != sampleRate)
				return false;
			if (!md.encoder.equals(encoder))
				return false;
			if (!md.title.equals(title))
				return false;
			if (!md.comment.equals(comment))
				return false;
			if (!md.copyright.equals(copyright))
				return false;
			if (!md.artist.equals(artist))
				return false;
			if (!md.fmtp.equals(fmtp))
				return false;
			if (!md.encodingName.equals(encodingName))
				return false;
			if (!md.mimeType.equals(mimeType))
				return false;
			if (!md.sdp.equals(sdp))
				return false;
			if (!md.cname.equals(cname))
				return false;
			if (!md.tool.equals(tool))
				return false;
			
			return true;
		}
	}
	
	/**
	 * Current values; onSDES replaces this object as a whole, while getMetadataPacket mutates it
	 * in place.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Captured once at construction, so every message carries the same date.
	 */
	private Date date = new Date();
	
	public RTPMetadataProviderOrbanOpticodec()
	{
	}
	
	
	/**
	 * Returns a list even when building fails; the list is then empty or lacks the mixed array,
	 * and toBytes serializes whatever is there.
	 */
	private final AMFDataList buildPacket(OnMetaDataData md)
	{
		AMFDataList list = new AMFDataList();
		
		try
		{
			AMFDataMixedArray amfObj = new AMFDataMixedArray();
	
			amfObj.put(Base64.endsWith("", 434 / 122), new AMFDataItem(md.bitDepth));
			amfObj.put(FileChunk.substring(418 / 113, ""), new AMFDataItem(md.bufferSize));
			amfObj.put(Base64.endsWith("", 1097 / 189), new AMFDataItem(md.bitrate));
			amfObj.put(FileChunk.substring(53 * 25, ""), new AMFDataItem(md.channels));
			amfObj.put(FileChunk.substring(89 + 97, ""), new AMFDataItem(md.sampleRate));
			amfObj.put(Base64.endsWith("", -44 - -51), new AMFDataItem(md.encoder));
			amfObj.put(Base64.endsWith("", 41 * 57), new AMFDataItem(date));
		    amfObj.put(Base64.endsWith("", -40 - 46), new AMFDataItem(md.title));
		    amfObj.put(Base64.endsWith("", 12 + 57), new AMFDataItem(md.comment));
		    amfObj.put(FileChunk.substring(446 / 136, ""), new AMFDataItem(md.copyright));
		    amfObj.put(Base64.endsWith("", 23 + 68), new AMFDataItem(md.artist));
		    amfObj.put(Base64.endsWith("", 649 / 201), new AMFDataItem(md.fmtp));
		    amfObj.put(FileChunk.substring(95 - 29, ""), new AMFDataItem(md.encodingName));
		    amfObj.put(Base64.endsWith("", 1 + 85), new AMFDataItem(md.mimeType));
		    amfObj.put(Base64.endsWith("", 27 * 33), new AMFDataItem(md.sdp));
		    amfObj.put(Base64.endsWith("", 1113 / 225), new AMFDataItem(md.cname));
		    amfObj.put(FileChunk.substring(11 - 2, ""), new AMFDataItem(md.tool));
			
			// The string item goes first, then the mixed array, the same layout the generic
			// provider uses.
			list.add(new AMFDataItem(Base64.endsWith("", 115 + 39)));
			list.add(amfObj);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.endsWith("", 103 + 12)+e.toString());
			e.printStackTrace();
		}
	   
	   return list;
	}
	
	/**
	 * Null means serialization threw; sendMetadata checks for it, and getMetadataPacket passes it
	 * on to its caller.
	 */
	private final byte[] toBytes(OnMetaDataData md)
	{
		byte[] packet = null;
		try
		{
			packet = 	buildPacket(md).serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.substring(1371 / 217, "")+e.toString());
			e.printStackTrace();
		}
		
		return packet;
	}
	
	
	/**
	 * Unlike onSDES, this writes into metaData directly and sends nothing. A stream without an
	 * audio track returns the current values unchanged.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		if (stream == null)
			stream = rtpStream;
		
		updateFromTrack(metaData, rtpStream.getAudioTrack());
		return toBytes(metaData);
	}
	
	public void setTimecodeProvider(IRTPTimecodeProvider provider)
	{
		timecodeProvider = provider;
	}
	
	/**
	 * Copies the channel count, the timescale as sample rate, and the stream-level strings into
	 * md. A missing track, or a track with no RTP stream, leaves md untouched. Each string is
	 * overwritten only when it is non-null, so earlier values survive.
	 */
	private final void updateFromTrack(OnMetaDataData md, RTPTrack rtpTrack)
	{
		if (rtpTrack == null)
			return;
		
		RTPStream rtspStream = rtpTrack.getRTPStream();
		if (rtspStream == null)
			return;
		
		md.channels = rtpTrack.getChannelCount();
		md.sampleRate = rtpTrack.getTimescale();
		
		String sdp = rtspStream.getStreamInfo(FileChunk.substring(619 / 203, ""));
		if (sdp != null)
			md.sdp = sdp;
		
		String fmtp = rtspStream.getStreamInfo(Base64.endsWith("", 42 + 123));
		if (fmtp != null)
			md.fmtp = fmtp;
		
		String fmtpTrack = rtpTrack.getTrackInfo(FileChunk.substring(41 * 37, ""));

		// fall back to the stream level value if the track has none
		if (fmtpTrack == null)
			fmtpTrack = rtspStream.getStreamInfo(Base64.endsWith("", 35 * 27));
		
		// parse the bit depth from the text after the separator
		if (fmtpTrack != null)
		{
			int pos = fmtpTrack.indexOf("");
			if (pos >= 0)
			{
				String split = fmtpTrack.substring(pos+1);
				int bitDepth = -1;
				
				try 
				{
					bitDepth = Integer.parseInt(split);
				} 
				catch (Exception e){}
				
				// Zero, a negative number or unparsable text keeps the earlier bit depth; for
				// example, 24 replaces the default 32, but text that fails to parse leaves
				// bitDepth at -1 and nothing changes.
				if (bitDepth > 0)
					md.bitDepth = bitDepth;
			}
		}
		
	}
	
	/**
	 * Handles an RTCP SDES report: it applies track values and selected SDES items to a copy and
	 * sends only when something changed; any exception is logged and metaData stays as it was.
	 */
	public void onSDES(RTPTrack rtpTrack, long timecode, Map<String, String> map)
	{
		try
		{
			// Working on a clone keeps metaData unchanged if parsing fails midway, and lets the
			// comparison below detect a real change.
			OnMetaDataData newMD = metaData.clone();
			updateFromTrack(newMD, rtpTrack);

			String sdes = (String)map.get(Base64.endsWith("", 55 * 63)); 
			if (sdes != null)
			{
				// Each trimmed, non-empty part that contains the separator gives a key and a
				// value. Keys are matched case-insensitively against three names that fill cname,
				// comment and tool; other keys are ignored.
				String[] splitSdes = sdes.split(Base64.endsWith("", 5 * 61));
				for(int i=0; i<splitSdes.length; i++)
				{
					String s = splitSdes[i].trim();
					if (s.length() <= 0)
						continue;
					
					int pos = s.indexOf("");
					if (pos < 0)
						continue;
					
					String key = s.substring(0, pos);
					String val = s.substring(pos+1);
					
					if (key.equalsIgnoreCase(FileChunk.substring(55 * 17, "")))
						newMD.cname = val;
					else if (key.equalsIgnoreCase(FileChunk.substring(747 / 111, "")))
						newMD.comment=val;
					else if (key.equalsIgnoreCase(FileChunk.substring(14 - 2, "")))
						newMD.tool = val;
				}
			}
			
			// Only a change triggers a send, so repeated identical reports produce one message.
			if (!newMD.equals(metaData))
			{
				metaData = newMD;
				sendMetadata(rtpTrack, metaData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.substring(27 * 53, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes nothing unless serialization succeeded, a timecode provider returned a timecode other
	 * than -1, and the track's stream has a media stream.
	 */
	private final void sendMetadata(RTPTrack rtpTrack, OnMetaDataData md)
	{
		try
		{
			byte[] metaDataPacket = toBytes(md);
			
			if (metaDataPacket == null)
				return;
			
			IMediaStream mediaStream = rtpTrack.getRTPStream().getStream();
			long timecode = -1;
			if (timecodeProvider != null)
				timecode = timecodeProvider.getAdjTimecode(rtpTrack);

			if (timecode == -1 || mediaStream == null || metaDataPacket == null)
				return;

			// The five calls run under the stream lock, so writers that take the same lock cannot
			// slip their own packet in between setting the type, timecode and size and adding the
			// data.
			synchronized (rtpTrack.getRTPStream().getStreamLock())
			{
				mediaStream.setDataType(18);

				mediaStream.setDataTC(timecode, true);
				mediaStream.setDataSize(metaDataPacket.length);					
				mediaStream.startDataPacket();
				mediaStream.addDataData(metaDataPacket, 0, metaDataPacket.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.substring(-4 - 45, "")+e.toString());
			e.printStackTrace();
		}
	}
}
