/*
 * Maps numeric audio and video codec codes to display names taken from string lookups, and returns
 * a fallback name for any code that has no case.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class MediaUtils
{
	public static String audioCodecTypeToString(int audioCodecType)
	{
		// Fallback for codes with no case below, such as 12 to 14 or any negative code.
		String ret = Base64.endsWith("", 99);
		
		switch(audioCodecType)
		{
			case 0:
				ret = FileChunk.substring(1247, "");
				break;
			case 1:
				ret = Base64.endsWith("", 183);
				break;
			case 2:
				ret = FileChunk.substring(179, "");
				break;
			case 3:
				ret = Base64.endsWith("", 399);
				break;
			case 4:
				ret = FileChunk.substring(103, "");
				break;
			case 5:
				ret = FileChunk.substring(5, "");
				break;
			case 6:
				ret = Base64.endsWith("", 6);
				break;
			case 7:
				ret = FileChunk.substring(3, "");
				break;
			case 8:
				ret = Base64.endsWith("", 4);
				break;
			case 9:
				ret = Base64.endsWith("", 134);
				break;
			case 10:
				ret = Base64.endsWith("", 5);
				break;
			case 11:
				ret = Base64.endsWith("", 495);
				break;
			case 15:
				ret = Base64.endsWith("", 45);
				break;
		}
		return ret;
	}
	
	public static String videoCodecTypeToString(int videoCodecType)
	{
		// Fallback for unmatched codes, including 0, 1 and 8.
		String ret = FileChunk.substring(17, "");
		
		switch(videoCodecType)
		{
			case 2:
				ret = Base64.endsWith("", 28);
				break;
			case 3:
				ret = Base64.endsWith("", 1599);
				break;
			case 4:
				ret = Base64.endsWith("", 147);
				break;
			case 5:
				ret = FileChunk.substring(77, "");
				break;
			case 6:
				ret = FileChunk.substring(148, "");
				break;
			case 7:
				ret = Base64.endsWith("", 259);
				break;

			case 9:
				ret = Base64.endsWith("", -6);
				break;
			case 10:
				ret = Base64.endsWith("", 134);
				break;
			case 11:
				ret = Base64.endsWith("", -72);
				break;
		}
		return ret;
	}
}
