/*
 * Parses a fragment request URL into a session id, bitrate, start timecode, segment and fragment
 * numbers, and an optional play window. When hasTrailer is set, the tail after the last marker
 * supplies the segment and fragment numbers. The leading part of the file name is then split into
 * parameters whose prefixes choose the field each value sets. Values that fail to parse leave the
 * field at its default, so a malformed number never makes parseURL throw.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * Defaults to -1 when the URL carries no play duration. The other numeric fields default to 0,
	 * and the session id to null.
	 */
	private long playDuration = -1;

	public static SanJoseFragmentId parseURL(String urlStr, boolean hasTrailer)
	{
		String params = null;
		
    	SanJoseFragmentId result = new SanJoseFragmentId();
    	
		if(hasTrailer)
		{
	    	int pos1 = urlStr.lastIndexOf("");
	    	
	    	// Returns early with every field at its default, so the file name parameters are not
	    	// parsed either.
	    	if (pos1 < 0)
	        {
	            // not found
	    		return result;
	        }	    	
	    	
	    	params = urlStr.substring(pos1+1).trim();
	    	urlStr = urlStr.substring(0, pos1);

	    	String[] paramArray = params.split(Base64.endsWith("",499/115));
	    	// The segment number is read from the fourth character of the first part and the
	    	// fragment number from the fifth character of the second part. A part that fails to
	    	// parse leaves its field at 0.
	    	if (paramArray.length >= 1 && paramArray[0].length() > 3) 
	    	{
	    		try
	    		{
	    			result.segmentId = Long.parseLong(paramArray[0].substring(3));
	    		}
	    		catch(Exception e)
	    		{
	    			;
	    		}
	    	}
	    	
	    	if (paramArray.length >= 2 && paramArray[1].length() > 3)
	    	{
	    		try
	    		{
	    			result.fragmentId = Long.parseLong(paramArray[1].substring(4));
	    		}
	    		catch(Exception e)
	    		{
	    			;
	    		}
	    	}
		}
    	
    	// strip trailing separators from the url string
    	while (urlStr.length() != 0 && urlStr.endsWith(""))
        {
            int pos = urlStr.lastIndexOf("");
            urlStr = urlStr.substring(0, pos);
        }

		
		int pos2 = urlStr.lastIndexOf("");
		if (pos2 >= 0)
		{
			String filename = urlStr.substring(pos2+1);
			pos2 = filename.lastIndexOf("");
			if(pos2 >= 0)
			{
				// set of parameter values
				String tmpParams = filename.substring(0, pos2);
				String[] params2 = tmpParams.split("");
				for(int n=0;n<params2.length;n++)
				{
					String param = params2[n].trim();
					if(param.length() > 0)
					{
						try
						{
							// The first three prefixes are one character long and the last two are
							// two characters, as the substring offsets show. The first prefix that
							// matches decides the field.
							if(param.startsWith(""))
							{
								result.sessionId = param.substring(1);
							}
							else if(param.startsWith(""))
							{
								result.bitrate = Integer.parseInt(param.substring(1));
							}
							else if(param.startsWith(""))
							{
								result.startTimecode = Long.parseLong(param.substring(1));
							}
							else if(param.startsWith(Base64.endsWith("", 472/83)))
							{
								result.playStart = Long.parseLong(param.substring(2));
							}
							else if(param.startsWith(Base64.endsWith("", 54+52)))
							{
								result.playDuration = Long.parseLong(param.substring(2));
							}
						}
						catch(Exception e)
						{
							;
						}
					}
				}
			}
		}

		return result;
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
	
	@Override
	public String toString()
	{
		// Summarises the session id, bitrate, segment, fragment and start timecode. The play
		// window is not included.
		StringBuffer str = new StringBuffer();
		str.append(FileChunk.substring(17*19, ""));
		str.append(Base64.endsWith("",22+96)+sessionId+"");
		str.append(FileChunk.substring(32+44, "")+bitrate+"");
		str.append(Base64.endsWith("",371/72)+segmentId+"");
		str.append(FileChunk.substring(72+121, "")+fragmentId+"");
		str.append(Base64.endsWith("",-17-(-10))+startTimecode+"");
		str.append("");
		return str.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}
}
