package com.lanteza.wms.rtp.model;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Where a stream that the server sends on its own goes: one host (or one host per media type),
 * one port for an MPEG-TS stream or a port per media type, the multicast TTL and whether the
 * MPEG-TS is wrapped in RTP.
 */
public class RTPDestination
{
	private String host = null;
	private String audioHost = null;
	private String videoHost = null;
	private int streamPort = -1;
	private int audioPort = -1;
	private int videoPort = -1;
	private int ttl = 63;
	private boolean rtpWrapped = true;

	public RTPDestination()
	{
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getAudioHost()
	{
		return audioHost == null ? host : audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getVideoHost()
	{
		return videoHost == null ? host : videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	/**
	 * One MPEG-TS stream rather than a port per media type.
	 */
	public boolean isStream()
	{
		return streamPort > 0;
	}

	public boolean isMulticast()
	{
		InetAddress address = getAddress();
		return address != null && address.isMulticastAddress();
	}

	/**
	 * The SDP address type (RFC 4566) of the host.
	 */
	public String getHostType()
	{
		return (getAddress() instanceof Inet6Address) ? "IP6" : "IP4";
	}

	private final InetAddress getAddress()
	{
		String addr = host != null ? host : (videoHost != null ? videoHost : audioHost);
		if (addr == null)
			return null;
		try
		{
			return InetAddress.getByName(addr);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
