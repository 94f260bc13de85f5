package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();
	public int nalLengthSize = 4;

	public H264CodecConfigParts()
	{
	}

	// profile-level-id (RFC 6184): profile_idc, constraint flags and level_idc of the SPS as hex
	public String getProfileLevelIdStr()
	{
		if (sps == null || sps.length < 4)
			return null;
		StringBuffer sb = new StringBuffer();
		for(int i=1;i<4;i++)
		{
			sb.append(Character.forDigit((sps[i] >> 4) & 0x0F, 16));
			sb.append(Character.forDigit(sps[i] & 0x0F, 16));
		}
		return sb.toString();
	}

	// sprop-parameter-sets (RFC 6184): base64 of the SPS and each PPS, comma separated
	public String getSpropParameterSetsStr()
	{
		if (sps == null)
			return null;
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.encodeBytes(sps, Base64.DONT_BREAK_LINES));
		for(byte[] pps : ppss)
		{
			sb.append(',');
			sb.append(Base64.encodeBytes(pps, Base64.DONT_BREAK_LINES));
		}
		return sb.toString();
	}
}
