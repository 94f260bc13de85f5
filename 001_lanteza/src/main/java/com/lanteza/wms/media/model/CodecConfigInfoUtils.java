/*
 * Picks the parser for a video codec id's configuration bytes. Id 7 goes to the AVCC decoder, id
 * 10 to the MPEG-4 decoder and id 11 to the MPEG-2 decoder, the last two reading the whole array.
 * Any other id returns null.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int videoCodecId, byte[] data)
	{
		ICodecConfigInfoVideo codecConfigInfo = null;
		
		switch(videoCodecId)
		{
			case 7:
				codecConfigInfo = H264Utils.decodeAVCC(data);
				break;
			case 10:
				codecConfigInfo = MPEG4Utils.decodeConfigBytes(data, 0, data.length);
				break;
			case 11:
				codecConfigInfo = MPEG2Utils.decodeConfigBytes(data, 0, data.length);
				break;
				
			default:
				break;
		}

		return codecConfigInfo;
	}
	
}
