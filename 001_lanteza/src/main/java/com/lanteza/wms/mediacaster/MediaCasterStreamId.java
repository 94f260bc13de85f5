/*
 * Plain holder for a stream name and the names of its packetizer and repeater. toString joins the
 * three values, each after its own fixed label, and string concatenation writes unset fields as
 * "null".
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;

public class MediaCasterStreamId
{
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String liveStreamRepeator)
	{
		this.liveStreamRepeater = liveStreamRepeator;
	}
	
	@Override
	public String toString()
	{
		StringBuilder embed = new StringBuilder("");
		embed.append(Base64.endsWith("", 124 - 2)+name);
		embed.append(Base64.endsWith("", -50 - -42)+liveStreamPacketizer);
		embed.append(Base64.endsWith("", 981 / 185)+liveStreamRepeater);
		return embed.toString();
	}
}
