/*
 * RTPTrack holds the state of one RTP media track inside an RTPStream: codec parameters parsed
 * from session description attributes, local and remote port numbers, the sockets bound to them,
 * TTL and address counts, and whether packets travel over UDP or interleaved on the session
 * connection. The usual order of calls is announce, which chooses a depacketizer name, then setup,
 * which parses the transport header, creates the depacketizer in publish mode or matches a preset
 * destination in play mode, and reserves local ports. After that, record or play call bind to open
 * RTPPort sockets, and shutdown unbinds and returns the ports. Incoming packets go from the ports
 * or the interleave session to the inner handlers and on to the depacketizer; outgoing packets
 * leave through sendRTPMessage and sendRCTPMessage. Most media fields are guarded by the stream's
 * lock, so a stream must be set before they are used.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";

	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";

	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";

	/**
	 * Default for samplesPerFrame; a track can change its own value with setSamplesPerFrame.
	 */
	public static final int SAMPLES_PERFRAME = 1024;
	/**
	 * 14 is the static RTP/AVP payload type for MPEG audio; 96 and 97 lie in the dynamic payload
	 * range.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;

	/**
	 * The only constructor overwrites this initial value, so it is never seen after construction.
	 */
	private String trackId = Base64.endsWith("", 13 * 37);

	private RTPStream stream = null;
	/**
	 * Attribute name/value pairs for this track, read by the codec extraction methods; guarded by
	 * the stream lock.
	 */
	private Map<String, String> trackInfos = new HashMap<String, String>();

	/**
	 * 0 marks a single-stream track, 8 audio and 9 video, as tested by isStreamTrack, isAudio and
	 * isVideo.
	 */
	private int trackType = 0;

	/**
	 * A value of 0 or less means unknown; the getters then try to fill these fields from the codec
	 * config through updateCodecDimensions.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;

	/**
	 * Both handlers are bound to this track; bind registers them on the UDP ports, and
	 * attachToWMSSession registers them on the session for interleaved transport.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);

	/**
	 * Created in setup only when the stream is in publish mode, using the name chosen in announce
	 * or given by the setter.
	 */
	private IRTPDePacketizer rtpDePacketizer = null;
	private String rtpDePacketizerName = null;

	private int timescale = 0;
	private int channelCount = 0;
	private String sampleType = "";
	private String announceData = "";
	/**
	 * When true, packets are framed onto the session output stream rather than sent over UDP, and
	 * bind opens no sockets.
	 */
	private boolean interleaved = false;
	/**
	 * Set only when setup assigns interleave channels by itself; getTransportStr then reports
	 * those channels back.
	 */
	private boolean interleaveAutoAllocated = false;
	/**
	 * setCodecConfig replaces codecConfig, sps and pps together; extractCodecConfigFromTrackInfo
	 * assigns them directly.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> pps = null;

	private int samplesPerFrame = SAMPLES_PERFRAME;
	private boolean waitForFirstEnd = true;

	private String host = null;
	private String outHost = null;
	/**
	 * Assigned from a shared generator in the constructor, so each new track starts with the next
	 * SSRC in that sequence.
	 */
	private long ssrc = 0;
	private int maxPacketSize = 1438;
	/**
	 * -1 means not set.
	 */
	private int rtpMapType = -1;
	private int bitrate = -1;

	/**
	 * Let a failing interleaved write log only once; bind turns them back on.
	 */
	private boolean reportRtpSendErrors = true;
	private boolean reportRtcpSendErrors = true;

	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;

	/**
	 * Out ports are the remote client ports, or the channel numbers in interleaved mode, taken
	 * from the transport header; -1 means not given.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;

	/**
	 * In ports are the local ports reserved from the RTPContext as an RTP/RTCP pair; -1 means none
	 * reserved, and 0 asks addPorts for new ones.
	 */
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;

	/**
	 * TTL and address count are applied to the ports in bind; connection data and the transport
	 * header can override them.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;

	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;

	/**
	 * Turned off when the transport header names only one client port or interleave channel.
	 */
	private boolean rtcp = true;
	/**
	 * Passed to the packetizer in bind; setup may change it for MPEG-TS output based on the
	 * destination.
	 */
	private boolean rtpWrapped = true;
	/**
	 * Set in setup when the stream's preset RTPDestination matches the requested multicast mode;
	 * bind then opens no sockets, and getTransportStr reports the destination.
	 */
	private boolean destinationMatched = false;
	private String rtspSetupUrl = null;
	
    /**
     * Built on the first call that sees a positive out port, then reused; later changes to the
     * port or host do not rebuild them.
     */
    private InetSocketAddress rtpOutAddress = null;
    private InetSocketAddress rtcpOutAddress = null;
    
    private IRTPPacketizer rtpPacketizer = null;

	/**
	 * The SSRC is assigned here, so tracks built with the same id still get different SSRC values.
	 */
	public RTPTrack(String trackId)
	{
		super();
		this.trackId = trackId;
		ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public RTPStream getStream()
	{
		return stream;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Falls back to the stream's value when no per-track host is set, so the stream must be set
	 * before either host getter is called.
	 */
	public String getOutHost()
	{
		return outHost == null ? stream.getOutHost() : outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	public String getHost()
	{
		return host == null ? stream.getHost() : host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * Like the other type accessors, reads under the stream lock, so the stream must be set first.
	 */
	public boolean isStreamTrack()
	{
		synchronized (stream.getStreamLock())
		{
			return trackType == 0;
		}
	}

	public boolean isAudio()
	{
		synchronized (stream.getStreamLock())
		{
			return trackType == 8;
		}
	}

	public boolean isVideo()
	{
		synchronized (stream.getStreamLock())
		{
			return trackType == 9;
		}
	}

	public int getTrackType()
	{
		synchronized (stream.getStreamLock())
		{
			return trackType;
		}
	}

	public void setTrackType(int trackType)
	{
		synchronized (stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate the keys without holding it.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (stream.getStreamLock())
		{
			keys.addAll(trackInfos.keySet());
		}
		return keys;
	}

	public void addTrackInfo(String key, String info)
	{
		synchronized (stream.getStreamLock())
		{
			trackInfos.put(key, info);
		}
	}

	public String getTrackInfo(String key)
	{
		String info = null;
		synchronized (stream.getStreamLock())
		{
			info = trackInfos.get(key);
		}
		return info;
	}

	/**
	 * Returns -1 until the RTPStream has a media stream.
	 */
	public int getVideoCodecId()
	{
		int codecId = -1;
		IMediaStream ms = stream.getStream();
		if (ms != null)
			codecId = ms.getPublishVideoCodecId();
		return codecId;
	}

	public int getAudioCodecId()
	{
		int codecId = -1;
		IMediaStream ms = stream.getStream();
		if (ms != null)
			codecId = ms.getPublishAudioCodecId();
		return codecId;
	}

	/**
	 * Parses the stored codec config with the published video codec id and copies all four
	 * dimensions at once. Nothing changes for non-video tracks, when there is no config, or when
	 * parsing returns null. The getters call it while they already hold the stream lock; Java
	 * monitors are reentrant, so the nested locks here and in isVideo do not block.
	 */
	private final void updateCodecDimensions()
	{
		if (isVideo())
		{
			byte[] codecConfig = this.codecConfig;
			if (codecConfig != null)
			{
				ICodecConfigInfoVideo info = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
				if (info != null)
				{
					synchronized (stream.getStreamLock())
					{
						frameWidth = info.getFrameWidth();
						frameHeight = info.getFrameHeight();
						displayWidth = info.getDisplayWidth();
						displayHeight = info.getDisplayHeight();
					}
				}
			}
		}
	}
	
	/**
	 * A display width of 0 or less triggers a lazy parse, and if the display width is still not
	 * positive the frame width is used; for example, display 0 and frame 1280 returns 1280.
	 */
	public int getDisplayWidth()
	{
		int dw = 0;
		synchronized (stream.getStreamLock())
		{
			if (displayWidth <= 0)
				updateCodecDimensions();

			dw = displayWidth > 0 ? displayWidth : frameWidth;
		}
		return dw;
	}
	
	/**
	 * Parses the codec config the first time the width is still unknown; it returns 0 if no config
	 * can be parsed.
	 */
	public int getFrameWidth()
	{
		synchronized (stream.getStreamLock())
		{
			if (frameWidth <= 0)
				updateCodecDimensions();

			return frameWidth;
		}
	}

	public void setFrameWidth(int frameWidth)
	{
		synchronized (stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}

	public void setDisplayWidth(int displayWidth)
	{
		synchronized (stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}
	
	public int getDisplayHeight()
	{
		int dw = 0;
		synchronized (stream.getStreamLock())
		{
			if (displayHeight <= 0)
				updateCodecDimensions();

			dw = displayHeight > 0 ? displayHeight : frameHeight;
		}
		return dw;
	}

	public int getFrameHeight()
	{
		synchronized (stream.getStreamLock())
		{
			if (frameHeight <= 0)
				updateCodecDimensions();
			return frameHeight;
		}
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		synchronized (stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}
	
	public void setFrameHeight(int frameHeight)
	{
		synchronized (stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}

	/**
	 * True as soon as any config is stored, whether or not SPS/PPS could be split from it.
	 */
	public boolean isCodecConfig()
	{
		synchronized (stream.getStreamLock())
		{
			return codecConfig != null;
		}
	}

	/**
	 * Returns the stored array reference, not a copy.
	 */
	public byte[] getSPS()
	{
		byte[] sps = null;
		synchronized (stream.getStreamLock())
		{
			sps = this.sps;
		}
		return sps;
	}

	public List<byte[]> getPPS()
	{
		List<byte[]> pps = null;
		synchronized (stream.getStreamLock())
		{
			pps = this.pps;
		}
		return pps;
	}

	public byte[] getCodecConfig()
	{
		byte[] codecConfig = null;
		synchronized (stream.getStreamLock())
		{
			codecConfig = this.codecConfig;
		}
		return codecConfig;
	}

	/**
	 * Clears SPS/PPS first so they never describe an older config. It then tries to split the
	 * bytes as an AVCC record whatever the track type; if that returns null, the config is still
	 * stored but SPS/PPS stay null.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized (stream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			pps = null;
			sps = null;
			if (this.codecConfig != null)
			{
				H264CodecConfigParts codecParts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if (codecParts != null)
				{
					pps = codecParts.ppss;
					sps = codecParts.sps;
				}
			}
		}
	}

	/**
	 * Decodes a hex-string attribute; returns null when the attribute is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] config = null;
		String configStr = getTrackInfo(FileChunk.substring(902 / 190, ""));
		if (configStr != null)
			config = BufferUtils.decodeHexString(configStr);
		return config;
	}

	/**
	 * Returns null when the stream is set to ignore the profile level id, when the attribute is
	 * absent, or when hex decoding throws.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] profileLevelIdBytes = null;
		String val = getTrackInfo(FileChunk.substring(77 + 25, ""));

		RTPStream stream = getStream();
		boolean b = stream == null ? false : stream.isRTPIgnoreProfileLevelId();

		if (!b && val != null)
		{
			try
			{
				profileLevelIdBytes = BufferUtils.decodeHexString(val.replace("", "").replace("", ""));
			}
			catch (Exception e)
			{
				profileLevelIdBytes = null;
			}
		}
		return profileLevelIdBytes;
	}

	/**
	 * Builds the codec config for this track from its attributes, and also sets the SPS/PPS for
	 * video and the connection host, TTL and address count.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] codecConfigBytes = null;
		byte[] sps = null;
		int numPPS = 0;
		List<byte[]> ppss = null;

		if (isVideo())
		{
			if (codecConfigBytes == null)
			{
				String sprop = getTrackInfo(FileChunk.substring(29 - 42, " $'9'u);)=0;+es/paqu"));
				if (sprop != null)
				{
					// Each non-empty part is Base64-decoded, and the NAL unit type is the low 5
					// bits of its first byte. For example, 0x67 & 0x1f = 7 is an SPS and 0x68 &
					// 0x1f = 8 is a PPS. A later SPS replaces an earlier one, while every PPS is
					// kept in order.
					String[] parts = sprop.split(FileChunk.substring(780 / 173, ""));

					for (int i = 0; i < parts.length; i++)
					{
						if (parts[i].trim().length() > 0)
						{
							byte[] val = Base64.decode(parts[i].trim());
							if (val != null)
							{
								int naluType = val[0] & 0x1f;

								if (naluType == 7)
								{
									sps = val;
								}
								else if (naluType == 8)
								{
									if (ppss == null)
										ppss = new ArrayList<byte[]>();
									ppss.add(val);
									numPPS++;
								}
							}
						}
					}

					// An AVC config is built only when both an SPS and at least one PPS were
					// found; otherwise a warning names whichever is missing.
					if (sps != null && numPPS > 0)
					{
						try
						{
							codecConfigBytes = RTPUtils.formatH264CodecConfig(sps, ppss, getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.endsWith("", 56 - 22) + e.toString());
						}
					}
					else
					{
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.substring(-37 - 50, ""));

						if (ppss == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.substring(43*33, ""));
						else if (ppss.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.substring(4 - -5, ""));
					}
				}
			}
		}
		else if (isAudio())
		{
			// For audio, a Base64 config is read only when the stream-type attribute matches; a
			// hex config attribute read afterwards takes its place whenever present.
			String streamType = getTrackInfo(Base64.endsWith("", 39 * 35));
			if (streamType != null && streamType.equalsIgnoreCase(FileChunk.substring(3 + 67, "")))
			{
				String config = getTrackInfo(FileChunk.substring(56 + 70, ""));
				if (config != null)
					codecConfigBytes = Base64.decode(config);
			}

			String config = getTrackInfo(FileChunk.substring(29 * 11, ""));
			if (config != null)
				codecConfigBytes = BufferUtils.decodeHexString(config);
		}

		// Replaced only when something was derived, so an earlier config survives. The assignment
		// bypasses setCodecConfig, which is why SPS/PPS are set separately below.
		if (codecConfigBytes != null)
			this.codecConfig = codecConfigBytes;

		// extract SPS/PPS
		if (isVideo())
		{
			// For video these are replaced even with null, which clears values from an earlier
			// config.
			this.sps = sps;
			this.pps = ppss;
		}

		// The track's own connection data wins over the stream-level value. Its third token is the
		// address field, whose sub-fields give the host, TTL and address count. Here a TTL or
		// count of 0 is accepted, while setup only accepts a TTL above 0; values that fail to
		// parse leave the defaults.
		String connectionData = getTrackInfo(FileChunk.substring(-31 - 61, ""));
		if (connectionData == null)
			connectionData = getStream().getStreamInfo(Base64.endsWith("", 41 - -53));
		if (connectionData != null)
		{
			String[] parts = connectionData.split(Base64.endsWith("", 52 - 3));
			if (parts.length >= 3)
			{
				connectionData = parts[2];
				String port = null;
				if (connectionData.indexOf("") >= 0)
				{
					parts = connectionData.split("");
					if (parts.length > 0)
						host = parts[0];
					if (parts.length > 1)
					{
						int ttl = -1;
						try
						{
							ttl = Integer.parseInt(parts[1]);
						}
						catch (Exception e)
						{
						}

						if (ttl >= 0)
						{
							rtpTTL = ttl;
							rtcpTTL = ttl;
						}
					}
					if (parts.length > 2)
					{
						int addressCount = -1;
						try
						{
							addressCount = Integer.parseInt(parts[2]);
						}
						catch (Exception e)
						{
						}

						if (addressCount >= 0)
						{
							rtpAddressCount = addressCount;
							rtcpAddressCount = addressCount;
						}
					}
				}
				else
				{
					host = connectionData;
				}
			}
		}
	}

	/**
	 * These out-port accessors lock this object, not the stream lock used by the media fields.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}

	public IVHost getVHost()
	{
		return stream.getVHost();
	}

	/**
	 * Returns null without a vhost; bind, addPorts and unbind use the result directly, so a vhost
	 * is required before they run.
	 */
	public RTPContext getRTPContext()
	{
		IVHost vhost = stream.getVHost();
		if (vhost != null)
			return vhost.getRTPContext();
		return null;
	}

	/**
	 * Opens the UDP sockets for this track. Nothing is bound when a preset destination matched or
	 * the transport is interleaved, because packets then do not use this track's sockets.
	 */
	public void bind()
	{
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null)
			packetizer.setRTPWrapped(rtpWrapped);

		if (!destinationMatched && !interleaved)
		{
			String bindAddress = resolveBindAddress();
			String dhost = getOutHost();
			if (dhost == null)
				dhost = getRTPStream().getOutHost();

			// In publish mode, multicast is decided by the local bind address, where packets
			// arrive; in play mode, it is decided by the destination host.
			boolean isMulticast = false;
			if (getRTPStream().isModePublish())
				isMulticast = NetworkUtils.isAddressMulticast(bindAddress);
			else
				isMulticast = NetworkUtils.isAddressMulticast(dhost);

			// A unicast track with no local port yet reserves a pair; RTCP uses the next port, so
			// 6970 gives 6971.
			if (!isMulticast && rtpInPortNum < 0)
			{
				rtpInPortNum = getRTPContext().acquireUDPPortPair();
				rtcpInPortNum = rtpInPortNum + 1;
			}

			int portCount = getRTPStream().isModePublish() ? 1 : 2;

			// Existing ports are reused, but handler, TTL and address count are applied again and
			// bind is called each time.
			if (rtpPort == null)
			{
				rtpPort = new RTPPort(bindAddress, rtpInPortNum, dhost, rtpOutPortNum, isMulticast);
				rtpPort.setTrack(this);
			}

			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(portCount);
			}

			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindAddress, rtcpInPortNum, dhost, rtcpOutPortNum, isMulticast);
					rtcpPort.setTrack(this);
				}

				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(portCount);
				}
			}
		}
		// Reset even when no sockets were bound, so the next send failure is logged again.
		reportRtpSendErrors = true;
		reportRtcpSendErrors = true;
	}

	/**
	 * A pair is returned with one call only when RTP is even and RTCP is the next port, as in
	 * 6970/6971. Otherwise, for example 6971/6980, each port is released by its own call.
	 * Resetting to -1 makes the next bind reserve new ports.
	 */
	public void unbind()
	{
		if (rtpPort != null)
			rtpPort.shutdown();
		rtpPort = null;

		if (rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;

		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
			if ((rtpInPortNum % 2) == 0 && (rtpInPortNum + 1) == rtcpInPortNum)
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}

		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}

	/**
	 * The depacketizer is shut down after the sockets close, so no packet arrives after that
	 * shutdown.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();

		if (rtpDePacketizer != null)
			rtpDePacketizer.shutdown(this);

		rtpDePacketizer = null;
	}

	/**
	 * For unicast RTSP the socket binds to the stream's RTSP bind IP; otherwise it binds to the
	 * track host, such as a multicast group.
	 */
	private final String resolveBindAddress()
	{
		String bindAddress = null;

		String hostStr = getHost();
		boolean isMulticast = false;
		if (hostStr != null && hostStr.length() > 0)
			isMulticast = NetworkUtils.isAddressMulticast(hostStr);

		if (!isMulticast && stream.isRTSP())
			bindAddress = stream.getRTSPBindIpAddress();
		else
			bindAddress = getHost();

		return bindAddress;
	}

	/**
	 * Reserves a pair only when neither port is set; setup sets both to 0 to force a new pair,
	 * while SDP ports above 0 are kept.
	 */
	public void addPorts()
	{
		// don't overwrite
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum + 1;
		}
	}

	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}

	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}

	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}

	/**
	 * In interleaved mode, the out-port fields hold the channel numbers, so each handler is
	 * registered under its channel; UDP tracks register nothing.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (interleaved)
		{
			sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}

	/**
	 * The flag tells whether ports were already bound in an earlier step; if so, they are not
	 * bound again here.
	 */
	public void record(RTPRequestStatus status, boolean wasAnnounced)
	{
		// allocate and bind ports
		if (!wasAnnounced)
			bind();
	}

	public void play(RTPRequestStatus status, boolean wasSetup)
	{
		// allocate and bind ports
		if (!wasSetup)
			bind();
	}

	public void pause(RTPRequestStatus status)
	{

	}

	public int getTimescale()
	{
		synchronized (stream.getStreamLock())
		{
			return timescale;
		}
	}

	public void setTimescale(int timescale)
	{
		synchronized (stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		synchronized (stream.getStreamLock())
		{
			return channelCount;
		}
	}

	public void setChannelCount(int channelCount)
	{
		synchronized (stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		String sampleType = null;
		synchronized (stream.getStreamLock())
		{
			sampleType = this.sampleType;
		}
		return sampleType;
	}

	public void setSampleType(String sampleType)
	{
		synchronized (stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return stream;
	}

	/**
	 * Drops the port references without calling shutdown on them.
	 */
	public void clearPorts()
	{
		synchronized (stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}

	// parse the transport header and set up ports and depacketizer
	public void setup(RTPRequestStatus status, String transport)
	{
		// The outer try only logs failures. The inner try also sets status 500, so errors while
		// creating the depacketizer or reserving ports are reported to the client, while parse
		// errors are not.
		try
		{
			String destination = null;
			boolean isMulticast = false;

			if (transport != null)
			{
				// Only the stream's best-matching transport is parsed, split into its parameters.
				transport = getRTPStream().transportFindBestMatch(transport);
				String transportParts[] = transport.split(Base64.endsWith("", 48 - 8));
				for (int ii = 0; ii < transportParts.length; ii++)
				{
					String part = transportParts[ii].trim();
					if (part.length() <= 0)
						continue;
					// The first parameter, the protocol profile, is kept as destination; play mode
					// later checks its prefix and suffix.
					if (ii == 0)
						destination = part;
					if (part.startsWith(Base64.endsWith("", -42 - -59)))
					{
						isMulticast = true;
					}
					else if (part.startsWith(Base64.endsWith("", 712 / 175)))
					{
						isMulticast = false;
					}
					else if (part.startsWith(Base64.endsWith("", 45 - 17)))
					{
						int colonIndex = part.indexOf("");
						if (colonIndex >= 0)
							part = part.substring(0, colonIndex);

						int eqIndex = part.indexOf("");
						if (eqIndex < 0)
							eqIndex = part.indexOf("");
						if (eqIndex >= 0)
						{
							// Two numbers set the RTP and RTCP ports; a single number sets RTP
							// only and turns RTCP off. A number that fails to parse leaves the
							// earlier values.
							String[] portParts = part.substring(eqIndex + 1).split(FileChunk.substring(63 * 21, ""));
							if (portParts.length >= 2)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(portParts[0]);
									rtcpOutPortNum = Integer.parseInt(portParts[1]);
								}
								catch (Exception e)
								{
								}
							}
							else if (portParts.length >= 1)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(portParts[0]);
									setRTCP(false);
								}
								catch (Exception e)
								{
								}
							}
						}
					}
					else if (part.startsWith(Base64.endsWith("", -25 - -5)))
					{
						int colonIndex = part.indexOf("");
						if (colonIndex >= 0)
						{
							String ttlStr = part.substring(colonIndex + 1);
							int ttl = -1;
							try
							{
								ttl = Integer.parseInt(ttlStr);
							}
							catch (Exception e)
							{
							}

							// Only a TTL above 0 is accepted, and it applies to both RTP and RTCP.
							if (ttl > 0)
							{
								rtpTTL = ttl;
								rtcpTTL = ttl;
							}
						}
					}
					else if (part.startsWith(FileChunk.substring(790 / 128, "")))
					{
						// The channel numbers are stored in the out-port fields, using the same
						// one-or-two number rule as client ports.
						interleaved = true;
						int eqIndex = part.indexOf("");
						if (eqIndex < 0)
							eqIndex = part.indexOf("");
						if (eqIndex >= 0)
						{
							String[] portParts = part.substring(eqIndex + 1).split(Base64.endsWith("", 17 - -35));
							if (portParts.length >= 2)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(portParts[0]);
									rtcpOutPortNum = Integer.parseInt(portParts[1]);
								}
								catch (Exception e)
								{
								}
							}
							else if (portParts.length >= 1)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(portParts[0]);
									setRTCP(false);
								}
								catch (Exception e)
								{
								}
							}
						}
					}
				}
			}

			RTPContext rtpContext = getRTPStream().getRTPContext();
			try
			{
				synchronized (stream.getStreamLock())
				{
					// In publish mode, a depacketizer is created from the context's list by name.
					// If the name is unknown, a warning is logged and the depacketizer stays null,
					// and the handlers then drop incoming packets.
					if (getRTPStream().isModePublish())
					{
						// create depacketizer for published streams
						RTPDePacketizerItem itm = rtpContext.getDePacketizerList().getDePacketizerItem(rtpDePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						if (itm != null)
						{
							rtpDePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, itm, appInstance);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.substring(13*59, "") + getSampleType() + "");
						}

						if (rtpDePacketizer != null)
							rtpDePacketizer.startup(this);
					}
					else
					{
						if (destination != null)
						{
							RTPStream rtpStream = getRTPStream();
							RTPDestination rtpDestination = rtpStream.getRTPDestination();
							if (rtpDestination != null)
							{
								// A preset destination whose multicast mode differs from the
								// request is removed from the stream. A match marks the track as
								// matched and, for multicast, copies the destination TTL onto both
								// ports, which must already exist.
								if (isMulticast != rtpDestination.isMulticast())
									rtpStream.setRTPDestination(null);
								else
								{
									destinationMatched = true;
									if (rtpDestination.isMulticast())
									{
										getRTPPort().setTTL(rtpDestination.getTTL());
										getRTCPPort().setTTL(rtpDestination.getTTL());
									}
								}
							}

							if (!destinationMatched)
							{
								// For MPEG-TS output, the profile prefix decides whether packets
								// are wrapped in RTP headers.
								if (rtpStream.isMPEGTSOut())
								{
									if (destination.startsWith(FileChunk.substring(1263/228, "")))
										rtpWrapped = false;
									else if (destination.startsWith(Base64.endsWith("", 89 - 74)))
										rtpWrapped = true;
								}

								// A matching profile suffix without explicit interleave makes the
								// track take the next free channel pair from the stream, n for RTP
								// and n + 1 for RTCP.
								if (destination.endsWith(Base64.endsWith("", -15 - 47)) && !interleaved)
								{
									int interleavePort = getRTPStream().getAutoAllocateInterleavePorts();
									interleaved = true;
									interleaveAutoAllocated = true;
									rtpOutPortNum = interleavePort;
									rtcpOutPortNum = interleavePort + 1;
								}
							}
						}
					}

					if (!destinationMatched && !interleaved)
					{
						String hostStr = getHost();
						boolean isMulticast2 = false;
						if (hostStr != null && hostStr.length() > 0)
							isMulticast2 = NetworkUtils.isAddressMulticast(hostStr);

						// For unicast RTSP, unless the stream is set to always use SDP ports, the
						// ports are set to 0 so addPorts reserves a new pair.
						if (!isMulticast2 && stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts())
						{
							rtpInPortNum = 0;
							rtcpInPortNum = 0;
						}

						addPorts();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(49 * 55, "") + e.toString());
				e.printStackTrace();
				RTSPStatics.setStatus(status, 500);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(49 * 55, "") + e.toString());
			e.printStackTrace();
		}
	}

	public String getAnnounceData()
	{
		return announceData;
	}

	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer rtpDePacketizer = null;
		synchronized (stream.getStreamLock())
		{
			return rtpDePacketizer = this.rtpDePacketizer;
		}
	}

	public String getRTPDePacketizerName()
	{
		String rtpDepacketizerName = null;
		synchronized (stream.getStreamLock())
		{
			return rtpDepacketizerName = this.rtpDePacketizerName;
		}
	}

	/**
	 * Unlike the getter, this setter takes no lock.
	 */
	public void setRTPDePacketizerName(String rtpDePacketizerName)
	{
		this.rtpDePacketizerName = rtpDePacketizerName;
	}

	/**
	 * Status 461 is the RTSP "Unsupported Transport" code, sent when no depacketizer can handle
	 * this track.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if (rtpDePacketizerName == null)
				rtpDePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);

			if (rtpDePacketizerName == null)
				RTSPStatics.setStatus(status, 461, FileChunk.substring(21 + 49, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(83 + 39, "") + e.toString());
		}
	}

	/**
	 * Builds the transport line sent back for SETUP, starting from the best match. Mode 1 appends
	 * the SSRC in upper-case hex. Exactly one branch adds addressing: the matched destination, the
	 * auto-assigned channels, or the local UDP ports. A client-chosen interleave gets nothing
	 * added, not even the SSRC trailer.
	 */
	public String getTransportStr(String transport)
	{
		RTPStream stream = getRTPStream();
		transport = stream.transportFindBestMatch(transport);

		String trailer = "";
		if (stream.getMode() == 1)
		{
			String ssrcStr = Long.toHexString(getSSRC());
			while (ssrcStr.length() < 8)
				ssrcStr = "" + ssrcStr;
			ssrcStr = ssrcStr.toUpperCase();
			trailer = Base64.endsWith("", 38 + 66) + ssrcStr;
		}

		if (destinationMatched)
		{
			RTPDestination destination = stream.getRTPDestination();
			if (destination != null)
			{
				String host = null;
				int portNum = 0;

				// The host and port come from the destination's stream, video or audio entry; for
				// port 5000, the pair 5000 and 5001 is reported.
				if (destination.isStream())
				{
					host = destination.getHost();
					portNum = destination.getStreamPort();
				}
				else if (isVideo())
				{
					host = destination.getVideoHost();
					portNum = destination.getVideoPort();
				}
				else
				{
					host = destination.getAudioHost();
					portNum = destination.getAudioPort();
				}

				transport += Base64.endsWith("", 3*31) + host + FileChunk.substring(-4 - 25, "") + portNum + "" + (portNum + 1) + Base64.endsWith("", 109 + 62) + destination.getTTL() + trailer;
			}
		}
		else if (interleaveAutoAllocated)
		{
			transport += Base64.endsWith("", 10 + 126) + rtpOutPortNum + (isRTCP() ? "" + rtcpOutPortNum : "") + trailer;
		}
		else if (!interleaved)
		{
			// The RTSP connection IP is used unless it is null or equal to one special value, in
			// which case the track host is reported.
			String connectionAddress = getStream().getRTSPConnectionIpAddress();
			if (connectionAddress == null)
				connectionAddress = getHost();
			else if (connectionAddress.equals(FileChunk.substring(802 / 219, "")))
				connectionAddress = getHost();
			transport += Base64.endsWith("", 7*31) + connectionAddress + Base64.endsWith("", 1008 / 160) + getRTPInPortNum() + (isRTCP() ? "" + getRTCPInPortNum() : "") + trailer;
		}

		WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.substring(511 / 95, "") + transport);

		return transport;
	}

	public void setInterleaved(boolean interleaved)
	{
		synchronized (stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}

	public boolean isInterleaved()
	{
		boolean interleaved = false;
		synchronized (stream.getStreamLock())
		{
			interleaved = this.interleaved;
		}
		return interleaved;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	public void checkSendMetadata(long ts)
	{
		stream.checkSendMetadata(ts, this);
	}

	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitratePerSecond)
	{
		this.bitrate = bitratePerSecond;
	}

	/**
	 * Uses the stream's out host, not the per-track override, and returns null until a positive
	 * out port is known.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTPOutPortNum();
			if (port > 0)
				rtpOutAddress = new InetSocketAddress(host, port);
		}
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTCPOutPortNum();
			if (port > 0)
				rtcpOutAddress = new InetSocketAddress(host, port);
		}
		return rtcpOutAddress;
	}

	/**
	 * Interleaved frames are '$', the channel masked to 7 bits, and a two-byte length, then the
	 * payload; for example, 1200 bytes on channel 2 gives '$', 2, then 1200. Over UDP, nothing is
	 * sent until an out address exists. The counters add the payload size whether or not anything
	 * was written.
	 */
	public void sendRTPMessage(OutputStream os, byte[] binaryMessage, int messageOffset, int messageSize)
	{
		if (interleaved)
		{
			try
			{
				byte interleavedHdr[] = new byte[4];
				interleavedHdr[0] = (byte) '$';
				interleavedHdr[1] = (byte) (rtpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(messageSize, interleavedHdr, 2, 2);
				os.write(interleavedHdr, 0, interleavedHdr.length);
				os.write(binaryMessage, messageOffset, messageSize);
			}
			catch (Exception e)
			{
				if (reportRtpSendErrors)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.substring(21*55, "") + e.toString());
				reportRtpSendErrors = false;
			}
		}
		else
		{
			InetSocketAddress inetSocketAddress = getRTPOutAddress();
			if (inetSocketAddress != null)
				getRTPPort().sendResponse(binaryMessage, messageOffset, messageSize, inetSocketAddress);
		}

		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(messageSize, 1);    					
		IMediaStream ms = stream.getStream();
		if (ms != null)
			ms.getMediaIOPerformance().incrementMessagesOut(messageSize, 1);
	}

	/**
	 * Returns header plus payload bytes only for a successful interleaved write, so a 200-byte
	 * packet returns 204; it returns 0 on the UDP path and on failure.
	 */
	public int sendRCTPMessage(OutputStream os, byte[] binaryMessage, int messageOffset, int messageSize)
	{
		int bytesSent = 0;

		if (interleaved)
		{
			try
			{
				byte interleavedHdr[] = new byte[4];
				interleavedHdr[0] = (byte) '$';
				interleavedHdr[1] = (byte) (rtcpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(messageSize, interleavedHdr, 2, 2);
				os.write(interleavedHdr, 0, interleavedHdr.length);
				os.write(binaryMessage, messageOffset, messageSize);

				bytesSent += interleavedHdr.length + messageSize;
			}
			catch (Exception e)
			{
				if (reportRtcpSendErrors)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.endsWith("", 120 + 41) + e.toString());
				reportRtcpSendErrors = false;
			}
		}
		else
		{
			InetSocketAddress inetSocketAddress = getRTCPOutAddress();
			if (inetSocketAddress != null)
				getRTCPPort().sendResponse(binaryMessage, messageOffset, messageSize, inetSocketAddress);
		}
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(messageSize, 1);    					
		IMediaStream ms = stream.getStream();
		if (ms != null)
			ms.getMediaIOPerformance().incrementMessagesOut(messageSize, 1);

		return bytesSent;
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcp;
	}

	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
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
	 * Does nothing until the stream has a media stream.
	 */
	public void setPublishVideoCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream ms = rtpStream.getStream();
			if (ms != null)
				ms.setPublishVideoCodecId(codecId);
		}
	}

	public void setPublishAudioCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream ms = rtpStream.getStream();
			if (ms != null)
				ms.setPublishAudioCodecId(codecId);
		}
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupUrl;
	}

	public void setRTSPSetupURL(String rtspSetupUrl)
	{
		this.rtspSetupUrl = rtspSetupUrl;
	}
	
	/**
	 * The handler is an inner class, so it reads the outer track's current depacketizer on every
	 * packet. Each packet marks the stream active and is passed on under the stream lock, and the
	 * counters are updated outside the lock. The media stream is cast to MediaStream to run queued
	 * direct messages, and that runs under the lock again.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;

		public HandleRTPMessage(RTPTrack track)
		{
			super();
			this.track = track;
		}

		public void handleMessage(SocketAddress address, byte[] binaryMessage, int messageOffset, int messageSize)
		{							
			RTPStream stream = track.getRTPStream();
			Object apiLock = stream.getStreamLock();
			synchronized (apiLock)
			{
				stream.touch();

				if (rtpDePacketizer != null)
					rtpDePacketizer.handleRTPPacket(address, track, binaryMessage, messageOffset, messageSize);
			}
			
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(messageSize, 1);    					
			IMediaStream ms = stream.getStream();
			if (ms != null)
			{
				ms.getMediaIOPerformance().incrementMessagesIn(messageSize, 1);
				if (((MediaStream) ms).isSendDirectMessages())
				{
					synchronized (apiLock)
					{
						((MediaStream) ms).processSendDirectMessages();
					}
				}
			}
		}
	}

	/**
	 * Same flow as the RTP handler, except packets go to the depacketizer's RTCP method.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;

		public HandleRTCPMessage(RTPTrack track)
		{
			super();
			this.track = track;
		}

		public void handleMessage(SocketAddress address, byte[] binaryMessage, int messageOffset, int messageSize)
		{
			RTPStream stream = track.getRTPStream();
			Object apiLock = stream.getStreamLock();
			synchronized (apiLock)
			{
				stream.touch();

				if (rtpDePacketizer != null)
					rtpDePacketizer.handleRTCPPacket(address, track, binaryMessage, messageOffset, messageSize);
			}
			
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(messageSize, 1);    					
			IMediaStream ms = stream.getStream();
			if (ms != null)
			{
				ms.getMediaIOPerformance().incrementMessagesIn(messageSize, 1);
				if (((MediaStream) ms).isSendDirectMessages())
				{
					synchronized (apiLock)
					{
						((MediaStream) ms).processSendDirectMessages();
					}
				}
			}
		}
	}


}
