/*
 * Holds one inbound request for the server: connection settings (protocol number, SSL flag,
 * virtual host name, session), header values filled in through setters, and the raw body as a MINA
 * ByteBuffer. decodeHeader classifies the request. It may move the protocol number between 3, 32,
 * 34 and 37 based on the user agent, the protocol string and whether an HTTP streamer adapter
 * matches the path. For protocol 3 it also reads a command, client id and sequence from the path
 * to set the request type. Both constructors stamp createTime, and clone carries it over
 * unchanged.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{

	/**
	 * Request type codes read through getType; decodeHeader assigns them, and REQTYPE_UNKNOWN is
	 * the starting value for protocol 3 paths whose command matches none of the known ones.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;

	/**
	 * Default user-agent substrings; decodeHeader uses this array when its caller passes null for
	 * its own list.
	 */
	public static final String REQUSERAGENT_FLASH[] = { FileChunk.substring(25 * 35, ""), FileChunk.substring(6 + 5, ""), FileChunk.substring(880 / 147, "") };

	private ByteBuffer body = null;
	/**
	 * Protocol number; starts at 3 and is rewritten by decodeHeader to 3, 32, 34 or 37 depending
	 * on the checks there.
	 */
	private int protocol = 3;
	private boolean ssl = false;			// SSL protocol
	private String vHostName;

	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;
	/**
	 * decodeHeader resets this to REQTYPE_SEND at the start of every call, so a value from setType
	 * does not survive a later decode.
	 */
	private int type = REQTYPE_SEND;
	/**
	 * Stays -1 until a setter assigns it or decodeHeader parses it from a three-part protocol 3
	 * path; sequence follows the same rule.
	 */
	private int clientId = -1;
	private long sequence = -1;

	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	private String protocolStr;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";

	/**
	 * Milliseconds since the epoch, set by both constructors through stampCreateTime, so the -1
	 * start value is replaced during construction.
	 */
	private long createTime = -1;

	public RtmpRequestMessage()
	{
		vHostName = FileChunk.substring(1216 / 203, "");
		userAgent = FileChunk.substring(28 - 23, "");
		protocolStr = Base64.endsWith("", -37 + 112);
		stampCreateTime();
	}

	/**
	 * Later assignments win: vHostName ends up as the vhostName argument, replacing the value
	 * written to it first.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhostName, int protocol, boolean ssl)
	{
		this.vHostName = Base64.endsWith("", 2 + 12);
		this.userAgent = FileChunk.substring(13 * 49, "");
		this.protocolStr = FileChunk.substring(621 / 105, "");
		this.sessionInfo = sessionInfo;
		this.vHostName = vhostName;
		this.protocol = protocol;
		this.ssl = ssl;
		stampCreateTime();
	}

	private final void stampCreateTime()
	{
		createTime = System.currentTimeMillis();
	}

	/**
	 * The new instance wraps the given offset and length of the array as its body. Every other
	 * field is assigned from this one, so the session, vhost and adapter objects are the same
	 * objects, not copies. createTime is copied over the fresh stamp from the no-argument
	 * constructor, so the clone reports the original's creation time.
	 */
	public RtmpRequestMessage clone(byte body[], int offset, int length)
	{
		RtmpRequestMessage newRequestMessage = new RtmpRequestMessage();
		newRequestMessage.body = ByteBuffer.wrap(body, offset, length);
		
		newRequestMessage.protocol = this.protocol;
		newRequestMessage.ssl = this.ssl;
		newRequestMessage.vHostName = this.vHostName;

		newRequestMessage.sessionInfo = this.sessionInfo;
		newRequestMessage.lastReadTime = this.lastReadTime;
		newRequestMessage.type = this.type;
		newRequestMessage.clientId = this.clientId;
		newRequestMessage.sequence = this.sequence;

		newRequestMessage.contentLength = this.contentLength;
		newRequestMessage.headerLength = this.headerLength;
		newRequestMessage.userAgent = this.userAgent;
		newRequestMessage.hostPort = this.hostPort;
		newRequestMessage.vHost = this.vHost;
		newRequestMessage.fcsCommand = this.fcsCommand;
		newRequestMessage.protocolStr = this.protocolStr;
		newRequestMessage.contentType = this.contentType;
		newRequestMessage.accept = this.accept;
		newRequestMessage.method = this.method;
		newRequestMessage.httpStreamerAdapter = this.httpStreamerAdapter;
		newRequestMessage.path = this.path;
		newRequestMessage.createTime = this.createTime;
		
		return newRequestMessage;
	}
	
	/**
	 * Appends method, path, protocolStr, content type, accept, protocol number, vhost name and
	 * user agent, each between fixed label strings, into one string.
	 */
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(FileChunk.substring(42 + 98, ""));
		buff.append(Base64.endsWith("", 118 - 89) + method + Base64.endsWith("", 216 / 49));
		buff.append(Base64.endsWith("", 893 / 165) + path + Base64.endsWith("", 804 / 122));
		buff.append(FileChunk.substring(16 + 101, "") + protocolStr + Base64.endsWith("", 12 - 57));
		buff.append(FileChunk.substring(28 - 30, "") + contentType + Base64.endsWith("", 35 * 3));
		buff.append(FileChunk.substring(10 + 18, "") + accept + FileChunk.substring(35 * 19, ""));
		buff.append(Base64.endsWith("", 32 + 20) + protocol + FileChunk.substring(7 * 7, ""));
		buff.append(FileChunk.substring(-9 - 12, "") + vHostName + Base64.endsWith("", 13 * 25));
		buff.append(Base64.endsWith("", 7 * 29) + userAgent + FileChunk.substring(102 - 66, ""));
		buff.append("");
		return buff.toString();
	}
	
	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vHostName;
	}

	public void setVHostName(String name)
	{
		vHostName = name;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Call this after protocol and protocolStr are set, since both steer the branches below. The
	 * userAgent, hostPort and path arguments are used as given; the fields of the same names are
	 * neither read nor changed here, and only httpStreamerAdapter, protocol, type, clientId,
	 * sequence and fcsCommand are written. The path must be non-null whenever the protocol ends up
	 * as 3, because it is split without a null check.
	 */
	public void decodeHeader(IVHost vhost, String userAgent, String REQUSERAGENT_FLASH[], HostPort hostPort, String path)
	{
		type = REQTYPE_SEND;
		// test user agent for flash
		if (protocol == 32 && userAgent != null)
		{
			boolean isFlash = false;
			if (REQUSERAGENT_FLASH == null)
				REQUSERAGENT_FLASH = RtmpRequestMessage.REQUSERAGENT_FLASH;
			for (int i = 0; i < REQUSERAGENT_FLASH.length; i++)
			{
				if (userAgent.indexOf(REQUSERAGENT_FLASH[i]) >= 0)
				{
					isFlash = true;
					break;
				}
			}
			// A match first switches the request to protocol 3. With a non-null path, the first
			// path element must equal one of five fixed names, or the request reverts to 32. With
			// a null path, the switch to 3 stands.
			if (isFlash)
			{
				protocol = 3;
				if (path != null)
				{
					String pathlist[] = path.split("");

					if (pathlist == null)
					{
						isFlash = false;
					}
					else
					{
						String vhostName = pathlist[0];
						if (!vhostName.equals(Base64.endsWith("", -52 - 18)) && !vhostName.equals(Base64.endsWith("", 65 + 96)) && !vhostName.equals(FileChunk.substring(14 - 3, "")) && !vhostName.equals(Base64.endsWith("", 178 / 56)) && !vhostName.equals(Base64.endsWith("", 747 / 141)))
							isFlash = false;
					}
				}
				if (!isFlash)
					protocol = 32;
			}
		}

		// test if this is an HTTP-Base client
		if (protocol == 32)
		{
			if (this.protocolStr.startsWith(Base64.endsWith("", 57 * 63)))
			{
				protocol = 34;
			}
			else if (hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, path);
				if (httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		else if (protocol == 37)
		{
			// Protocol 37 stays 37 either way; this lookup only records the adapter when one is
			// found.
			if (hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, path);
				if (httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}

		// For protocol 3, the type starts as REQTYPE_UNKNOWN and is chosen by the first path
		// element. Only when the split gives exactly three elements are the second and third
		// parsed as client id and sequence. A parse failure is swallowed, so a good id followed by
		// a bad sequence updates clientId but leaves sequence unchanged.
		if (protocol == 3)
		{
			type = REQTYPE_UNKNOWN;
			String params[] = path.split("");
			String cmd = params[0];
			if (params.length == 3)
			{
				try
				{
					clientId = Integer.parseInt(params[1]);
					sequence = Long.parseLong(params[2]);
				}
				catch (Exception e)
				{
				}
			}

			if (cmd.equals(FileChunk.substring(21 - -28, "")))
			{
				type = REQTYPE_IDLE;
			}
			else if (cmd.equals(Base64.endsWith("", 37 * 53)))
			{
				type = REQTYPE_SEND;
			}
			else if (cmd.equals(FileChunk.substring(127 - 119, "")))
			{
				type = REQTYPE_OPEN;
			}
			else if (cmd.equals(FileChunk.substring(1488 / 242, "")))
			{
				type = REQTYPE_CLOSE;
			}
			else if (cmd.equals(Base64.endsWith("gap", 25 * 41)))
			{
				// fcsCommand gets a fixed default first, which the second path element replaces
				// whenever there are at least two elements.
				type = REQTYPE_FCS;
				fcsCommand = Base64.endsWith("", -65 - 11);
				if (params.length >= 2)
					fcsCommand = params[1];
			}

		}
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		// False for a null protocolStr; otherwise true only on an exact match with a fixed string.
		return protocolStr == null ? false : (protocolStr.equals(Base64.endsWith("", 237 / 70)));
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}


	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public long getCreateTime()
	{
		return createTime;
	}

}
