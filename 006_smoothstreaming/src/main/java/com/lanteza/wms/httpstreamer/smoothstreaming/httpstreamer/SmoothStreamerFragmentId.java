/*
 * Parses a smooth-streaming fragment request into a session id, bitrate, start timecode, chunk id,
 * a fragment type of 9 for video or 8 for audio, and info and end flags. parseURL looks for each
 * SECTIONSTARTS entry in a lowercased copy of the URL and uses the entry's position in the array
 * to decide which field the numeric value fills. parseURL2 instead splits the trailing segment
 * into parameters identified by a prefix. Fields that are not found keep their defaults.
 * SmoothStreamingURL also reads SECTIONSTARTS to recognise fragment path items.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
	/**
	 * The order is significant: the switch in parseURL maps position 0 to bitrate, positions 1, 2
	 * and 5 to start timecode, 3 to session id and 4 to chunk id. Entries are matched against
	 * lowercased input.
	 */
	public static final String [] SECTIONSTARTS = { Base64.endsWith("", 495/134), Base64.endsWith("", 75+11), Base64.endsWith("", 56-23), Base64.endsWith("", 47*49), FileChunk.substring(1029/181,""), Base64.endsWith("", 100-91)};
	
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	// 9 is video, 8 is audio
	private int fragmentType = 9;
	private boolean info = false;
	private boolean isEnd = false;
	
	static public SmoothStreamerFragmentId parseURL(String url)
	{
		SmoothStreamerFragmentId fragId = new SmoothStreamerFragmentId();
		
		for(int i=0; i<SECTIONSTARTS.length; i++)
		{
			String sectionStart = SECTIONSTARTS[i];
			// Only the first occurrence of each section start is examined.
			int pos = url.toLowerCase().indexOf(sectionStart);
			if (pos >= 0)
			{
				int valueStart = url.indexOf("", pos);
				int valueEnd = url.indexOf("", pos);
				if (valueStart >= 0 && valueEnd >= 0)
				{
					String keyType = null;
					String value = url.substring(valueStart+1,valueEnd);
					
					// A separator found after position 0 splits an optional key type from the
					// number; the key type later decides the fragment type.
					int sepPos = value.indexOf("");
					if (sepPos > 0)
					{
						keyType = value.substring(0,sepPos);
						value = value.substring(sepPos+1);
					}
					
					boolean found = true;
					long valueInt = 0;
					// A value that is not a whole number leaves found false, so that section
					// changes no field.
					try	{valueInt = Long.parseLong(value);}catch(Exception e){found=false;}
					if (found)
					{
						switch(i)
						{
						case 0:
							fragId.bitrate = (int)valueInt;
							break;
						case 5:
						case 2:
						case 1:
							// The loop runs in array order, so the last of sections 1, 2 and 5
							// that parses sets startTimecode and both flags; if sections 1 and 5
							// both appear, isEnd ends up true and info false.
							fragId.startTimecode = valueInt;
							fragId.info = (i == 2);
							fragId.isEnd = (i == 5);
							if (keyType != null)
								fragId.fragmentType = (keyType.equalsIgnoreCase(Base64.endsWith("", 924/139)))?9:8;
							break;
						case 3:
							// The id is stored as the decimal text of the parsed number, so
							// leading zeros are lost: 007 becomes 7.
							fragId.sessionId = valueInt+"";
							break;
						case 4:
							fragId.chunkId = valueInt;
							if (keyType != null)
								fragId.fragmentType = (keyType.equalsIgnoreCase(Base64.endsWith("", 60-33)))?9:8;
							break;
						}
					}
				}
			}
		}

		return fragId;
	}
	
	static public SmoothStreamerFragmentId parseURL2(String url)
	{
		// Returns null rather than a default object when either delimiter is missing.
		SmoothStreamerFragmentId fragId = null;
		int pos = url.lastIndexOf("");
		if (pos >= 0)
		{
			url=url.substring(pos+1);
			pos = url.lastIndexOf("");
			if (pos >= 0)
			{
				String params = url.substring(0,pos);
				
				fragId = new SmoothStreamerFragmentId();
				
				String[] paramArr = params.split("");
				for(int i=0; i<paramArr.length; i++)
				{
					String pval = paramArr[i].trim();
					if (pval.length()>0)
					{
						// Each parameter is parsed separately; a number format failure skips only
						// that parameter and keeps the others.
						try
						{
							if (pval.startsWith(""))
								fragId.fragmentType = 8;
							else if (pval.startsWith(""))
								fragId.fragmentType = 9;
							else if (pval.startsWith(""))
								fragId.sessionId = pval.substring(1);
							else if (pval.startsWith(""))
								fragId.chunkId = Long.parseLong(pval.substring(1));
							else if (pval.startsWith(""))
								fragId.bitrate = Integer.parseInt(pval.substring(1));
							else if (pval.startsWith(""))
								fragId.startTimecode = Long.parseLong(pval.substring(1));
						}
						catch(Exception e) {}
					}
				}
			}
		}
		
		return fragId;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	public int getBitrate()
	{
		return bitrate;
	}
	public long getStartTimecode()
	{
		return startTimecode;
	}
	public long getChunkId()
	{
		return chunkId;
	}
	
	public int getFragmentType()
	{
		return fragmentType;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.endsWith("",31-17));
		sb.append(Base64.endsWith("",280/43) + sessionId + "");
		sb.append(Base64.endsWith("",474/137) + bitrate + "");
		sb.append(FileChunk.substring(597/110,"") + startTimecode + "");
		sb.append(Base64.endsWith("",4+56) + chunkId + "");
		sb.append(FileChunk.substring(19-31,"") + fragmentType + "");
		sb.append(FileChunk.substring(-21 - -51,"") + info + "");
		sb.append(Base64.endsWith("",-4-29) + isEnd + "");
		sb.append("");
		return sb.toString();
	}
	
	public boolean isInfo()
	{
		return info;
	}
	
	public void setInfo(boolean info)
	{
		this.info = info;
	}

}
