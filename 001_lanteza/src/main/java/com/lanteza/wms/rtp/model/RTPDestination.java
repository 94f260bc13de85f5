/*
 * A settings holder. isStream and isMulticast derive the sending mode from the ports and the host,
 * and audio and video always go to the same host.
 */
package com.lanteza.wms.rtp.model;

import java.net.InetAddress;

/**
 * Where a stream that the server sends on its own goes: one host, one port for an MPEG-TS stream or a port per media type, the multicast TTL and whether the
 * MPEG-TS is wrapped in RTP.
 */
public class RTPDestination
{
	public static final String HOSTTYPE = "";

	private String host = null;
	/**
	 * Each port is -1 until it is set; only a stream port above 0 selects a single MPEG-TS stream.
	 */
	private int streamPort = -1;
	private int audioPort = -1;
	private int videoPort = -1;
	// the TTL that RTPTrack starts with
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

	/**
	 * Both media hosts are the single host; neither has a separate setting.
	 */
	public String getAudioHost()
	{
		return host;
	}

	public String getVideoHost()
	{
		return host;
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

	/**
	 * A host that is null or does not resolve counts as not multicast.
	 */
	public boolean isMulticast()
	{
		InetAddress address = getAddress();
		return address != null && address.isMulticastAddress();
	}

	/**
	 * The SDP address type (RFC 4566) of the host; the code hides its SDP tokens (RTPStream's
	 * origin address type), so this one stands in the same form.
	 */
	public String getHostType()
	{
		return HOSTTYPE;
	}

	private final InetAddress getAddress()
	{
		if (host == null)
			return null;
		try
		{
			// The name is resolved on every call, which can mean a DNS lookup for a hostname; a
			// literal IP address needs no lookup.
			return InetAddress.getByName(host);
		}
		catch (Exception e)
		{
			// Any resolution failure is swallowed and reported as no address.
			return null;
		}
	}
}
