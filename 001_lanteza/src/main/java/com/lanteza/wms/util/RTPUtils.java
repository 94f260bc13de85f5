/*
 * Static helpers for RTP sessions and SDP text. They rewrite an SDP body with destination ports
 * and hosts, parse a range header into start and end seconds, and start or stop a pulled RTP
 * session on a vhost. Other helpers write codec config packets into a media stream, load
 * de-packetizer definitions from an XML file into an RTPContext, and parse SDP text into an
 * RTPStream with tracks. They also build H.264 decoder configuration records. The vhost's
 * RTPContext is the shared state: startRTPPull adds a session and an idle handler to it, and
 * stopRTPPull removes the handler and shuts the session down, so stop must get the session that
 * start returned.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no instance state; every member is static and all shared state lives in the RTPContext and
 * vhost objects passed in.
 */
public class RTPUtils
{
	/**
	 * Rebuilds the SDP line by line from the destination's ports and hosts and returns the new
	 * text, or the input unchanged when it is null or any step throws.
	 */
	public static String updateSDPDestination(RTPDestination destinationInfo, String sdpData) 
	{
		// The input is the fallback result; it is replaced only after the whole loop finishes, so
		// a failure partway never returns a half-built SDP.
		String updatedSdpData = sdpData;
		try
		{
			if (sdpData == null)
				return updatedSdpData;
			
			String sdpLines[] = sdpData.split(FileChunk.substring(642 / 179, ""));
			
			StringBuffer sbNewSDP = new StringBuffer();

			String strConnection = null;

			// For a single-stream destination the stream port stands in for the video port, while
			// the audio port is always read from the audio setting.
			int videoPort = destinationInfo.isStream()?destinationInfo.getStreamPort():destinationInfo.getVideoPort();
			int audioPort = destinationInfo.getAudioPort();	
			boolean isMulticast = destinationInfo.isMulticast();
			
			for(int i = 0; i < sdpLines.length; i++)
			{
				// Each line is trimmed, and lines that are empty after trimming are dropped from
				// the output.
				String sdpLine = sdpLines[i].trim();
				if (sdpLine.length() > 0)
				{
					boolean validLine = true;
					
					// Lines matching this first prefix are left out of the output entirely.
					if (sdpLine.startsWith(FileChunk.substring(17 - -64, "")))
					{
						validLine = false;
					}
					else if (sdpLine.startsWith(FileChunk.substring(51 * 27, "")))
					{
						// A second prefix inside the matching lines decides audio versus video,
						// which in turn picks both the port and the host used below.
						boolean isAudio = sdpLine.startsWith(FileChunk.substring(37 * 51, ""));
						int destPort = isAudio ? audioPort : videoPort;
						
						// When the separator is found, the text before it is kept, then the
						// destination port between spaces, then the text after the three
						// characters starting at the match; with no match the line keeps its old
						// port.
						int sepPos = sdpLine.indexOf(Base64.endsWith("", 28 - -45));
						if (sepPos >= 0)
						{
							sdpLine = sdpLine.substring(0, sepPos) + " " + destPort + " " + sdpLine.substring(sepPos+3);
						}
						
						if (isAudio)
						{
							// The connection line is only built here; it is written after the
							// current line and then cleared, so each rewritten line is followed by
							// exactly one connection line. The TTL part is added only for
							// multicast destinations.
							strConnection = FileChunk.substring(23 - 50, "") + destinationInfo.getHostType() + " " + destinationInfo.getAudioHost() + (isMulticast ? ("" + destinationInfo.getTTL()) : "");
						}
						else
						{
							strConnection = Base64.endsWith("", 34 - -2) + destinationInfo.getHostType() + " " + destinationInfo.getVideoHost() + (isMulticast ? ("" + destinationInfo.getTTL()) : "");
						}
					}
					
					if (validLine)
					{
						sbNewSDP.append(sdpLine+Base64.endsWith("", 1102 / 169));
						
						// Emitting the pending connection text right after the line it belongs to
						// keeps it attached to that entry rather than to the next one.
						if (strConnection != null)
						{
							sbNewSDP.append(strConnection + Base64.endsWith("", 658 / 183));
							strConnection = null;
						}
					}					
				}
			}
		
			updatedSdpData = sbNewSDP.toString();
		}
		catch(Exception e)
		{
			// The error is logged and swallowed, and the caller gets the original SDP back.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.substring(4 + 74, "")+e.toString());	
		}
		
		return updatedSdpData;
	}
	
	/**
	 * Returns a two-element array {start, end}. Each element stays -1 when absent or not a number,
	 * and the two values are parsed independently. For example, a start of 10.5 with an empty end
	 * gives {10.5, -1}.
	 */
	public static double[] decodeRangeHeader(String strRTSPRange) 
	{
		double[] rangeResp = new double[2];
		
		rangeResp[0] = -1;
		rangeResp[1] = -1;

		if (strRTSPRange != null)
		{
			if (strRTSPRange.startsWith(Base64.endsWith("", -57 - 47)))
			{
				// The first four characters are skipped before the start and end are split apart.
				String strRange = strRTSPRange.substring(4).trim();
				int sepPos = strRange.indexOf("");
				String strPlayStart = strRange;
				String strPlayEnd = null;
				
				if (sepPos >= 0)
				{
					strPlayEnd = strRange.substring(sepPos+1).trim();
					strPlayStart = strRange.substring(0,sepPos).trim();
					
					// An end that is blank after trimming counts as missing and leaves the second
					// element at -1.
					if (strPlayEnd.length() <= 0)
						strPlayEnd = null;
				}
				
				// A start beginning with this prefix leaves both values at -1, even when an end
				// value is present.
				if (!strPlayStart.startsWith(Base64.endsWith("", 52 - 11)))
				{
					try
					{
						// A start that fails to parse is ignored without blocking the end value.
						rangeResp[0] = Double.parseDouble(strPlayStart);
					}
					catch(Exception e) {}
					
					if (strPlayEnd != null)
					{
						try
						{
							rangeResp[1] = Double.parseDouble(strPlayEnd);
						}
						catch(Exception e) {}
					}
				}			
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.substring(41 * 37, "")+strRTSPRange);
		}

		return rangeResp; 
	}
	
	/**
	 * Tears down a session made by startRTPPull. It silently does nothing when the wrapper holds
	 * no RTPSession or the session has no application instance.
	 */
	public static void stopRTPPull(RTPPushPublishSession pushPublishSession)
	{
		try
		{			
			RTPSession rtpSession = pushPublishSession.getRTPSession();
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();
					RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
					if (idleHandler != null)
					{
						// This undoes the idle-client registration made at the end of
						// startRTPPull, before the context shuts the session down.
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					}
					// the session leaves the vhost's sessions as it shuts down
					vhost.getRTPContext().shutdownRTPSession(rtpSession);
				}
			}
		}
		catch(Exception e)
		{
			// Failures are logged with a stack trace and are not rethrown to the caller.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.substring(35 - 56, "")+e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * In stream mode, port is used as the stream port; otherwise it is the audio port and the
	 * video port is -1.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port, boolean rtpWrapped)
	{
		return startRTPPull(appInstance, streamName, isStream, host, port, -1, rtpWrapped);
	}

	/**
	 * The RTP-wrapped flag defaults to true in this overload.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port)
	{
		return startRTPPull(appInstance, streamName, isStream, host, port, -1, true);
	}

	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int audioPort, int videoPort)
	{
		return startRTPPull(appInstance, streamName, isStream, host, audioPort, videoPort, true);
	}
	
	/**
	 * When isStream is true, the audioPort argument is stored as the stream port and videoPort is
	 * ignored.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int audioPort, int videoPort, boolean rtpWrapped)
	{
		RTPDestination destinationInfo = new RTPDestination();
		destinationInfo.setHost(host);
		if (isStream)
			destinationInfo.setStreamPort(audioPort);
		else
		{
			destinationInfo.setAudioPort(audioPort);
			destinationInfo.setVideoPort(videoPort);
		}
		destinationInfo.setRTPWrapped(rtpWrapped);		
		return startRTPPull(appInstance, streamName, destinationInfo);
	}

	/**
	 * Creates and registers an RTPSession, attaches an RTSP-mode RTPStream, and runs describe to
	 * get the SDP. It then creates the stream if needed, sets up and plays its tracks, and
	 * registers an idle handler. A wrapper is returned whenever the session was created, even if a
	 * later step threw; its SDP may then be null.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination destinationInfo)
	{
		RTPPushPublishSession pushPublishSession = null;
	
		int streamPort = destinationInfo.getStreamPort();
		int audioPort = destinationInfo.getAudioPort();	
		int videoPort = destinationInfo.getVideoPort();
		String host = destinationInfo.getHost();
		String audioHost = destinationInfo.getAudioHost();
		String videoHost = destinationInfo.getVideoHost();
		// This mode value goes to describe: 1 for a single stream, -1 for separate audio and
		// video.
		int sdpMode = destinationInfo.isStream() ? 1 : -1;
		boolean rtpWrapped = destinationInfo.isRTPWrapped();
		boolean isMulticast = destinationInfo.isMulticast();
		int connectionTTL = destinationInfo.getTTL();
		
		// Host fallback runs host, then video host, then audio host. Afterwards each missing
		// per-media host takes the main host. For example, with only a video host "v" set, the
		// host and the audio host both become "v".
		if (host == null)
			host = videoHost;
		if (host == null)
			host = audioHost;
		if (audioHost == null)
			audioHost = host;
		if (videoHost == null)
			videoHost = host;

		RTPSession rtpSession = null;
		String sdpData = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			RTPContext context = vhost.getRTPContext();
			RTPSessions rtpSessions = context.getSessions();

			String newSessionId = rtpSessions.getNextSessionId();
			rtpSession = new RTPSession(newSessionId);
			// The session is registered before any stream work, so it stays in the context and is
			// still returned if setup fails later; stopRTPPull can then remove it.
			rtpSessions.addSession(rtpSession);

			String wmsStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			RTPStream stream = new RTPStream(context, wmsStreamName);
			stream.setRTSP(true);
			stream.setMode(1);	
			stream.setOutHost(host);
		
			rtpSession.addRTSPStream(stream);
			rtpSession.setAppInstance(appInstance);

			stream.setAppName(appInstance.getApplication().getName());
			stream.setAppInstanceName(appInstance.getName());
			
			// Splits the requested name into base name [0] and extension [1]; only the base name
			// is used for the stream and logging names.
			String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, Base64.endsWith("", 106 + 32));
			String streamNameOnly = streamNameParts[0];
			String streamExt = streamNameParts[1];

			stream.setStreamName(streamNameOnly);
			stream.setStreamNameLogging(streamNameOnly);
			stream.setStreamExt(streamExt);
			
			// SSRC checking is turned off and source-address checking is turned on for incoming
			// packets.
			stream.setCheckSSRC(false);
			stream.setCheckIpAddr(true);

			// Listeners are told about the session after its stream and app instance are attached
			// but before describe runs.
			rtpSessions.notifySessionCreate(appInstance, rtpSession);
			
			RTPRequestStatus status = new RTPRequestStatus();
			
			rtpSession.setDescribe(true);
			sdpData = stream.describe(rtpSession, sdpMode, status);

			// Creation is attempted once. If the stream still does not exist, no track is set up,
			// nothing is played and no idle handler is registered, yet the session is still
			// returned.
			if (!stream.streamExists())
				stream.createStream(status);			

			if (stream.streamExists())
			{
				// A combined audio/video track takes precedence; when it exists, the separate
				// video and audio tracks are not set up at all.
				RTPTrack trackAudioVideo = stream.getStreamTrack();

				// The transport prefix depends on two things: whether a combined track exists and
				// whether the destination is multicast.
				String strRTSPTransport = (trackAudioVideo != null ? FileChunk.substring(15 - -5, "") : Base64.endsWith("", 47 - 18)) + "" + (isMulticast ? FileChunk.substring(12 + 43, "") : Base64.endsWith("", 37 * 53)) + "";

				if (trackAudioVideo != null)
				{
					// Each setup passes a port and that port plus one for RTP and RTCP; for
					// example, stream port 5000 gives 5000 and 5001.
					trackAudioVideo.setup(status, strRTSPTransport + Base64.endsWith("", 15 * 55) + streamPort + "" + (streamPort+1));
					trackAudioVideo.setRTPWrapped(rtpWrapped);
					// For multicast, the output host and the same TTL are applied to both the RTP
					// and RTCP sides.
					if (isMulticast)
					{
						trackAudioVideo.setOutHost(host);
						trackAudioVideo.setRTPTTL(connectionTTL);
						trackAudioVideo.setRTCPTTL(connectionTTL);
					}
				}
				else
				{
					RTPTrack trackVideo = stream.getVideoTrack();
					if (trackVideo != null)
					{
						// The video track gets the resolved video host, which may have fallen back
						// to the main host.
						trackVideo.setup(status, strRTSPTransport + FileChunk.substring(281 / 67, "") + videoPort + "" + (videoPort+1));
						trackVideo.setRTPWrapped(rtpWrapped);
						if (isMulticast)
						{
							trackVideo.setOutHost(videoHost);
							trackVideo.setRTPTTL(connectionTTL);
							trackVideo.setRTCPTTL(connectionTTL);
						}
					}
					
					RTPTrack trackAudio = stream.getAudioTrack();
					if (trackAudio != null)
					{
						// The audio track uses the audio port pair, for example 5002 and 5003 when
						// the audio port is 5002.
						trackAudio.setup(status, strRTSPTransport + Base64.endsWith("", 77 + 84) + audioPort + "" + (audioPort+1));
						trackAudio.setRTPWrapped(rtpWrapped);
						if (isMulticast)
						{
							trackAudio.setOutHost(audioHost);
							trackAudio.setRTPTTL(connectionTTL);
							trackAudio.setRTCPTTL(connectionTTL);
						}
					}
				}
				
		        // Every track named by the stream is played before the stream itself. A name with
		        // no track makes getTrack return null, and the resulting exception ends the setup
		        // in the catch block.
		        List<String> list = stream.getTrackNames();
		        for(String aType : list)
				{
					 RTPTrack track = stream.getTrack(aType);
					 track.play(status, false); 
				}	
		        stream.play(status);
		        
		        stream.getMetadataPacket();
		        
				// The idle handler is registered last, only after play succeeded; stopRTPPull
				// looks it up on the session to unregister it.
				RTPIdleHandler rtpIdleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(rtpIdleHandler);
				vhost.getIdleWorkers().registerIdleClient(rtpIdleHandler);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.substring(45 * 55, "")+e.toString());
			e.printStackTrace();
		}
		
		// The wrapper is created whenever the session exists, independent of whether setup
		// finished.
		if (rtpSession != null)
		{
			pushPublishSession = new RTPPushPublishSession();
			pushPublishSession.setRTPSession(rtpSession);
			pushPublishSession.setSDPData(sdpData);
		}
		
		return pushPublishSession;
	}
	
	/**
	 * Writes one config packet: a small header followed by configData, at the given timecode. The
	 * audio header is two bytes, with tagType in the high nibble and 0x0F in the low nibble, so
	 * tagType 10 gives 0xAF. The video header is five bytes starting with 0x10|tagType, so 7 gives
	 * 0x17, and the rest are zero.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, int tagType, long timecode, byte[] configData)
	{
		try
		{
			byte[] tagData = null;
	
			if (rtpTrack.isAudio())
			{
				tagData = new byte[2];
				tagData[0] = (byte)((tagType << 4)|0x0f);
				tagData[1] = 0;				
			}
			else
			{
				tagData = new byte[5];
				tagData[0] = (byte)(0x10|tagType);
				tagData[1] = 0;		
				tagData[2] = 0;		
				tagData[3] = 0;		
				tagData[4] = 0;		
			}
			
			// The size set on the stream is exactly the bytes added afterwards: header plus
			// config, for example 2 + 4 = 6 for a four-byte audio config.
			int dataLength = tagData.length + configData.length;

			IMediaStream stream = rtpTrack.getRTPStream().getStream();	
			// When the RTPStream has no media stream attached, nothing is written and no error is
			// raised.
			if (stream != null)
			{
				if (rtpTrack.isAudio())
				{
					// Timecode and size are set before the packet is started, and both data parts
					// are then appended in order: header first, then config.
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(dataLength);
					stream.startAudioPacket();
					stream.addAudioData(tagData, 0, tagData.length);
					stream.addAudioData(configData, 0, configData.length);
				}
				else
				{
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(dataLength);
					stream.startVideoPacket();
					stream.addVideoData(tagData, 0, tagData.length);
					stream.addVideoData(configData, 0, configData.length);
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.endsWith("", 490 / 107)+e.toString());
			e.printStackTrace();
		}					
	}
	
	/**
	 * Same as the tagType overload, with the header bytes fixed at 0xAF for audio and 0x17 for
	 * video, matching tagType 10 and 7 there.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, long timecode, byte[] configData)
	{
		try
		{
			byte[] tagData = null;
	
			if (rtpTrack.isAudio())
			{
				tagData = new byte[2];
				tagData[0] = (byte)0xaf;
				tagData[1] = 0;				
			}
			else
			{
				tagData = new byte[5];
				tagData[0] = 0x17;
				tagData[1] = 0;		
				tagData[2] = 0;		
				tagData[3] = 0;		
				tagData[4] = 0;		
			}
			
			int dataLength = tagData.length + configData.length;
			
			IMediaStream stream = rtpTrack.getRTPStream().getStream();	
			if (stream != null)
			{
				if (rtpTrack.isAudio())
				{
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(dataLength);
					stream.startAudioPacket();
					stream.addAudioData(tagData, 0, tagData.length);
					stream.addAudioData(configData, 0, configData.length);
				}
				else
				{
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(dataLength);
					stream.startVideoPacket();
					stream.addVideoData(tagData, 0, tagData.length);
					stream.addVideoData(configData, 0, configData.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.substring(51 * 15, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads de-packetizer entries from the parsed config. Each entry needs both a name child and a
	 * class-name child, and a description is optional. Properties come from two node sets, and the
	 * factory's instance decides whether the entry is kept.
	 */
	private static void loadDePacketizers(RTPContext context, Element documentElement)
	{
		try
		{
	    	XPath xpath = XMLUtils.newXPathFactory().newXPath();

	    	String itemName = FileChunk.substring(47 * 37, "");   			
			XPathExpression xpathItem = xpath.compile(itemName);  	    	
	    	
			String inputName = FileChunk.substring(7 - 62, "");   			
			XPathExpression xpathInputPP = xpath.compile(inputName);  	    	
			XPathExpression xpathConfigProps = xpath.compile(FileChunk.substring(669 / 123, ""));  	    	

			// A null node list is logged as an error naming the XPath expression; an empty list
			// simply adds nothing.
			NodeList nodeListFilter = (NodeList)xpathItem.evaluate(documentElement, XPathConstants.NODESET);
			if (nodeListFilter != null)
			{
				for(int i = 0; i < nodeListFilter.getLength(); i++)
				{
				    Element objElement = (Element)nodeListFilter.item(i);
			    
				    Node objNameNode = XMLUtils.getNodeByTagName(objElement, Base64.endsWith("", 29 * 15));
				    Node objClassNameNode = XMLUtils.getNodeByTagName(objElement, Base64.endsWith("", -17 - 39));
				    Node objDescriptionNode = XMLUtils.getNodeByTagName(objElement, FileChunk.substring(21 * 19, ""));

				    RTPDePacketizerList dePacketizerList = context.getDePacketizerList();
				    
				    if (objNameNode != null && objClassNameNode != null)
				    {
				    	String objName = XMLUtils.getNodeValue(objNameNode);
				    	String objClassName = XMLUtils.getNodeValue(objClassNameNode);
				    	String objDescription = null;
				    	if (objDescriptionNode != null)
				    		objDescription = XMLUtils.getNodeValue(objDescriptionNode);
				    	    		
					    // make the name unique by appending a counter
					    if (dePacketizerList.exists(objName))
					    {
					    	// Counters start at 1 and the first unused name wins; for example,
					    	// when both the name and its 1 variant exist, the counter 2 is
					    	// appended.
					    	int nmbr = 1;
					    	while(true)
					    	{
					    		String newName = objName + "" + nmbr + "";
					    		if (!dePacketizerList.exists(newName))
					    		{
					    			objName = newName;
					    			break;
					    		}
					    		
					    		nmbr++;
					    	}
					    }
					    
				    	RTPDePacketizerItem rtpDePacketizerItem = new RTPDePacketizerItem(objName, objClassName);
				    	if (objDescription != null)
				    		rtpDePacketizerItem.setDescription(objDescription);
				    	
					    WMSProperties filterProps = rtpDePacketizerItem.getProperties();        
					        
					    // Properties from the config-property nodes are loaded first, then those
					    // from the second expression, into the same property set.
					    NodeList nodeListConfigProps = (NodeList)xpathConfigProps.evaluate(objElement, XPathConstants.NODESET);
					    if (nodeListConfigProps != null)
					    {
					    	XMLUtils.loadConfigProperies(nodeListConfigProps, filterProps);
					    }
					    
					    NodeList nodeListBufferProps = (NodeList)xpathInputPP.evaluate(objElement, XPathConstants.NODESET);
					    if (nodeListBufferProps != null)
					    {
					    	XMLUtils.loadConfigProperies(nodeListBufferProps, filterProps);
					    }
					    
		        		IRTPDePacketizer rtpDePacketizer = RTPDePacketizerFactory.createInstance(context, rtpDePacketizerItem);
		        		rtpDePacketizerItem.setInstance(rtpDePacketizer);
		        		// Entries whose class the factory returns null for are not stored, and no
		        		// message is logged for them.
		        		if (rtpDePacketizer != null)
		        		{
		        			dePacketizerList.put(objName, rtpDePacketizerItem);
			    	       
		        			if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
		        				WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(rtpDePacketizerItem.toString());
		        		}
				    }
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.substring(7 * 33, "")+itemName+FileChunk.substring(31 + 71, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.substring(461 / 127, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the XML file and hands its root element to loadDePacketizers. Any failure is logged
	 * together with the file name, and nothing is thrown.
	 */
	public static void loadConfigFile(RTPContext context, String configFile)
	{
		try
		{
			DocumentBuilderFactory docFact =  DocumentBuilderFactory.newInstance();
			// Turning off external general and parameter entities and entity expansion stops the
			// parser from pulling in content referenced from outside the file.
			docFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFact.setExpandEntityReferences(false);
	        DocumentBuilder docBuilder = docFact.newDocumentBuilder();	        	        
	        
	        Document doc = docBuilder.parse(configFile);
	        XPath xpath = XMLUtils.newXPathFactory().newXPath();

	        if (doc != null)
	    		loadDePacketizers(context, doc.getDocumentElement());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.substring(118 + 54, "")+configFile+FileChunk.substring(76 + 4, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses SDP text into a new RTPStream. A line matching the track prefix closes the current
	 * track and opens a new one. Lines seen before the first track fill stream-level info, and
	 * later lines fill the current track. The last track is closed after the loop, and codec
	 * config is then extracted from the collected info.
	 */
	public static RTPStream decodeStreamInfo(RTPContext context, String wmsStreamName, String sdpData)
	{
		RTPStream rtpStream = new RTPStream(context, wmsStreamName);
	
        // The logger is kept only when debug is on, so the per-line debug call is skipped
        // otherwise.
        WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		RTPTrack currentRTPTrack = null;
		String rtpTrackAnnounceInfo = "";
	
		// A positive TTL from a session-level connection line is copied to every track created
		// after it, not to tracks created earlier.
		int perLineTTL = -1;
		
		// After both replacements every line ending is a newline, so the split below yields one
		// entry per SDP line.
		sdpData = sdpData.replace(Base64.endsWith("", 37 * 43), "\n");
		sdpData = sdpData.replace("\r", "\n");
		String[] tempArr = sdpData.split("\n");
		for(int i=0; i<tempArr.length; i++)
		{
			String thisLine = tempArr[i].trim();
			String thisValue = null;
			int pos = -1;
	
			if (logger != null)
				logger.debug(FileChunk.substring(39 * 47, "")+thisLine);
	
			if (thisLine.startsWith(FileChunk.substring(80 + 45, "")))
			{
				// Closing a track stores its collected announce text, fixes up a particular id
				// value by media kind, adds the track to the stream, and resets the text for the
				// next track.
				if (currentRTPTrack != null)
				{
					currentRTPTrack.setAnnounceData(rtpTrackAnnounceInfo);
					// A track whose id equals this value gets a replacement chosen by whether it
					// is video or audio; a track that is neither keeps it.
					if (currentRTPTrack.getTrackId().equals(Base64.endsWith("", 395 / 87)))
					{
						if (currentRTPTrack.isVideo())
							currentRTPTrack.setTrackId(FileChunk.substring(60 - -25, ""));
						if (currentRTPTrack.isAudio())
							currentRTPTrack.setTrackId(Base64.endsWith("", -61 - 8));
					}
					rtpStream.addTrack(currentRTPTrack);
					rtpTrackAnnounceInfo = "";
				}
	
				currentRTPTrack = new RTPTrack(Base64.endsWith("", 37 * 47));
				currentRTPTrack.setStream(rtpStream);
				if (perLineTTL > 0)
				{
					currentRTPTrack.setRTPTTL(perLineTTL);
					currentRTPTrack.setRTCPTTL(perLineTTL);
				}
				// The first two characters are skipped. The first field of the rest, lowercased,
				// selects track type 8, type 9, or turns RTCP off.
				String[] strLineArr = thisLine.substring(2).split(Base64.endsWith("", 466 / 122));
				String trackType = strLineArr[0].trim().toLowerCase();
				if (trackType.startsWith(Base64.endsWith("", 81 + 17)))
				{
					currentRTPTrack.setTrackType(8);
				}
				else if (trackType.startsWith(FileChunk.substring(1092 / 169, "")))
				{
					currentRTPTrack.setTrackType(9);
				}
				else if (trackType.startsWith(Base64.endsWith("", 124 + 101)))
				{
					currentRTPTrack.setRTCP(false);
				}
	
				if (strLineArr.length > 1)
				{
					try
					{
						int portNum = Integer.parseInt(strLineArr[1].split("")[0]);
						// Non-numeric or non-positive values leave both input ports untouched.
						if (portNum > 0)
						{
							  currentRTPTrack.setRTPInPortNum(portNum);
							  // RTCP uses the next port after RTP
							  currentRTPTrack.setRTCPInPortNum(portNum + 1);
						}
					}
					catch(Exception e) {}
				}
			}
			else if (thisLine.startsWith(FileChunk.substring(985 / 149, "")))
			{
				String mpegTSAudioLanguage = null;
				
				pos = thisLine.indexOf("");
				if (pos >= 0)
					mpegTSAudioLanguage = thisLine.substring(pos + 1).trim();
		
				if (mpegTSAudioLanguage != null)
					rtpStream.setMPEGTSAudioLanguage(mpegTSAudioLanguage);
			}
			else if (thisLine.startsWith(Base64.endsWith("", 59 * 59)) || thisLine.startsWith(FileChunk.substring(17 * 5, "")) || thisLine.startsWith(Base64.endsWith("", 972 / 229)))
			{   
				// A PID is read in hex when the text starts with the two-character prefix, which
				// is stripped first, and in decimal otherwise; for example, hex 1F gives 31.
				// Negative or unparsable values set nothing.
				int pidValue = -1;
		
				pos = thisLine.indexOf("");
				if (pos >= 0)
				{
					String pidText = thisLine.substring(pos + 1).trim();
					int radix = 10;
					if (pidText.startsWith(Base64.endsWith("", 638 / 147)))
					{
						radix = 16;
						pidText = pidText.substring(2);
					}
					try
					{
						pidValue = Integer.parseInt(pidText, radix);
					}
					catch(Exception e) {}
				}
		
				if (pidValue >= 0)
				{
					if (thisLine.startsWith(Base64.endsWith("", 53 + 24)))
						rtpStream.setMPEGTSVideoPID(pidValue);
					else if (thisLine.startsWith(Base64.endsWith("", 33 * 33)))
						rtpStream.setMPEGTSAudioPID(pidValue);
					else if (thisLine.startsWith(FileChunk.substring(23 - 13, "")))
						rtpStream.setMPEGTSProgramID(pidValue);
				}
			}
			else if (thisLine.startsWith(Base64.endsWith("", 15 * 51)))
			{
				// Ignored before the first track. The first space-separated field becomes the map
				// type, or -1 when not numeric. The last field is split into sample type,
				// timescale and, for audio only, channel count. For example, parts X, 90000 and 2
				// on an audio track set sample type X, timescale 90000 and two channels.
				if (currentRTPTrack != null)
				{
					pos = thisLine.indexOf("");
					if (pos >= 0)
						thisLine = thisLine.substring(pos + 1);
		
					String mimeTypeValues[] = thisLine.split(" ");
					if (mimeTypeValues.length > 0)
					{
						int rtpMapType = -1;
						try
						{
							rtpMapType = Integer.parseInt(mimeTypeValues[0].trim());
						}
						catch (Exception e) { }
						
						currentRTPTrack.setRTPMapType(rtpMapType);
					}
					
					if (mimeTypeValues.length > 1)
					{
						String sampleTypeInfo[] = mimeTypeValues[mimeTypeValues.length - 1].trim().split(Base64.endsWith("", -8 - 8));
						if (sampleTypeInfo.length > 0)
						{
							currentRTPTrack.addTrackInfo(FileChunk.substring(323 / 86, ""), sampleTypeInfo[0]);
							currentRTPTrack.setSampleType(sampleTypeInfo[0]);
							// A sample type with this prefix turns RTCP off for the track.
							if (sampleTypeInfo[0].startsWith(FileChunk.substring(979 / 249, "")))
							{
								currentRTPTrack.setRTCP(false);
							}
						}
		
						if (sampleTypeInfo.length > 1)
						{
							currentRTPTrack.addTrackInfo(Base64.endsWith("", -66 - -39), sampleTypeInfo[1]);	
							
							try
							{
								currentRTPTrack.setTimescale(Integer.parseInt(sampleTypeInfo[1]));
							}
							catch(Exception e)
							{}
						}
		
						if (currentRTPTrack.isAudio() && sampleTypeInfo.length > 2)
						{
							currentRTPTrack.addTrackInfo(Base64.endsWith("", 43 + 117), sampleTypeInfo[2]);		
	                        try
							{
	                        	currentRTPTrack.setChannelCount(Integer.parseInt(sampleTypeInfo[2]));
							}
							catch(Exception e) {}
						}
		
					}
				}
			}
			else if (thisLine.startsWith(Base64.endsWith("", 1147 / 232)))
			{
				if (currentRTPTrack != null)
				{
					// The text after the first space is split into pieces. Each piece containing
					// the separator adds a lowercase name and a trimmed value to the track info,
					// and pieces without it are skipped.
					pos = thisLine.indexOf(" ");
					if (pos >= 0)
					{
						String paramsA[] = thisLine.substring(pos + 1).trim().split(FileChunk.substring(13 * 47, ""));
						for(int n = 0; n < paramsA.length; n++)
						{
							String parseParamA = paramsA[n].trim();
							if (parseParamA.length() != 0)
							{
								int sepPos = parseParamA.indexOf("");
								if (sepPos >= 0)
								{
									String propName = parseParamA.substring(0, sepPos).trim().toLowerCase();
									String pValue = parseParamA.substring(sepPos+1).trim();
									currentRTPTrack.addTrackInfo(propName, pValue);
								}
							}
						}
					}
				}
			}
			else if (thisLine.startsWith(Base64.endsWith("", 1 - 50)))
			{
				if (currentRTPTrack != null)
				{
					// Outside a track this line is ignored; inside one it replaces the track id.
					pos = thisLine.indexOf("");
					if (pos >= 0)
						currentRTPTrack.setTrackId(thisLine.substring(pos + 1));
				}
			}
			else if (thisLine.startsWith(Base64.endsWith("", 688 / 154)))
			{
				if (currentRTPTrack != null)
				{
					pos = thisLine.indexOf("");
					if (pos >= 0)
					{
						thisValue = thisLine.substring(pos + 1).trim();
						currentRTPTrack.addTrackInfo(Base64.endsWith("", 809 / 119), thisValue);
					}
				}
			}
			else if (thisLine.startsWith(FileChunk.substring(104 + 117, "")))
			{
				if (currentRTPTrack != null)
				{
					pos = thisLine.indexOf("");
					if (pos >= 0)
					{
						// The value is split, and its second part is split again into width and
						// height. Both must parse as integers, or neither is set.
						String strDims[] = thisLine.substring(pos + 1).trim().split(FileChunk.substring(5 + 76, ""));
						if (strDims.length >= 2)
						{
							String strDims2[] = strDims[1].split(FileChunk.substring(27 + 94, ""));
							if (strDims2.length >= 2)
							{
								try
								{
									currentRTPTrack.setFrameWidth(Integer.parseInt(strDims2[0]));
									currentRTPTrack.setFrameHeight(Integer.parseInt(strDims2[1]));
								}
								catch(Exception e) {}
							}
						}
					}
				}
			}
			else if (thisLine.startsWith(FileChunk.substring(391 / 83, "")))
			{
				// upper 32 bits of the SSRC
				long ssrcHigh = 0;
				
				// This is combined with the stored SSRC: its low 32 bits are kept and the parsed
				// value is added shifted left 32. For example, a stored 0x12345678 with a parsed 1
				// gives 0x112345678. An unparsable value counts as 0 and clears the upper half.
				pos = thisLine.indexOf("");
				if (pos >= 0)
				{
					String strValues[] = thisLine.substring(pos + 1).trim().split(FileChunk.substring(9 * 49, ""));
					if (strValues.length > 0)
					{
						int radix = 10;
						
						if (strValues[0].startsWith(Base64.endsWith("", 25 * 47)))
						{
							radix = 16;
							strValues[0] = strValues[0].substring(2);
						}
					
						try
						{
							ssrcHigh = Long.parseLong(strValues[0], radix);
						}
						catch(Exception e) {}
		
						if (currentRTPTrack != null)
						{
							long ssrcLow = currentRTPTrack.getSSRC() & 0xffffffffL;
							long ssrcValue = ssrcLow + (ssrcHigh<<32);
							
							currentRTPTrack.setSSRC(ssrcValue);
						}
					}
				}
			}
			else if (thisLine.startsWith(FileChunk.substring(335 / 89, "")))
			{
				// lower 32 bits of the SSRC
				long ssrcLow = 0;
				
				// This is combined with the stored SSRC: its upper 32 bits are kept and the parsed
				// value is added, so a stored 0x100000000 with a parsed 5 gives 0x100000005.
				pos = thisLine.indexOf("");
				if (pos >= 0)
				{
					String strValues[] = thisLine.substring(pos + 1).trim().split(Base64.endsWith("", 1070 / 214));
					if (strValues.length > 0)
					{
						int radix = 10;
						
						if (strValues[0].startsWith(FileChunk.substring(37 * 49, "")))
						{
							radix = 16;
							strValues[0] = strValues[0].substring(2);
						}
					
						try
						{
							ssrcLow = Long.parseLong(strValues[0], radix);
						}
						catch(Exception e) {}
						
						if (currentRTPTrack != null)
						{
							long ssrcHigh = currentRTPTrack.getSSRC() & 0xffffffff00000000L;
							long ssrcValue = ssrcHigh + ssrcLow;
							
							currentRTPTrack.setSSRC(ssrcValue);
						}
					}
				}
			}
			else if (thisLine.startsWith(Base64.endsWith("", 31 * 55)))
			{
				// Replaces the whole SSRC. A value that fails to parse still calls setSSRC, with
				// 0, and lines outside a track are parsed but discarded.
				long ssrcValue = 0;
				
				pos = thisLine.indexOf("");
				if (pos >= 0)
				{
					String strValues[] = thisLine.substring(pos + 1).trim().split(Base64.endsWith("", 801 / 222));
					if (strValues.length > 0)
					{
						int radix = 10;
						
						if (strValues[0].startsWith(Base64.endsWith("", -35 - -50)))
						{
							radix = 16;
							strValues[0] = strValues[0].substring(2);
						}
					
						try
						{
							ssrcValue = Long.parseLong(strValues[0], radix);
						}
						catch(Exception e) {}
						
						if (currentRTPTrack != null)
							currentRTPTrack.setSSRC(ssrcValue);
					}
				}
			}
			else if (currentRTPTrack == null && thisLine.startsWith(FileChunk.substring(27 * 43, "")))
			{
				thisValue = thisLine.substring(2).trim();
				if (thisValue.length() > 0)
					rtpStream.addStreamInfo(Base64.endsWith("", 71 + 51), thisValue);
			}
			else if (currentRTPTrack == null && thisLine.startsWith(FileChunk.substring(51 * 57, "")))
			{
				thisValue = thisLine.substring(2).trim();
				if (thisValue.length() > 0)
				{
					rtpStream.addStreamInfo(FileChunk.substring(696 / 158, ""), thisValue);
					// Field 1 gives the session id and field 2 the version, each -1 when not
					// numeric. Field index 5 gives the session address; shorter lines leave the
					// missing values unset.
					String[] vals = thisValue.split(Base64.endsWith("", 1476 / 235));
					if (vals.length > 1)
					{
						long sessionId = -1; 
						try 
						{ 
							sessionId = Long.parseLong(vals[1]); 
						} 
						catch (Exception e) { }
						rtpStream.setStreamSessionId(sessionId);
					}
	
					if (vals.length > 2)
					{
						long sessionVersion = -1; 
						try 
						{ 
							sessionVersion = Long.parseLong(vals[2]); 
						} 
						catch (Exception e) { }
						rtpStream.setStreamSessionVersion(sessionVersion);
					}
					
					if (vals.length > 5)
					{
						rtpStream.setStreamSessionIp(vals[5]);
					}
				}
			}
			else if (currentRTPTrack == null && thisLine.startsWith(FileChunk.substring(11 * 13, "")))
			{
				thisValue = thisLine.substring(2).trim();
				if (thisValue.length() > 0)
					rtpStream.addStreamInfo(FileChunk.substring(501 / 163, ""), thisValue);
			}
			else if (currentRTPTrack == null && thisLine.startsWith(FileChunk.substring(-30 - -41, "")))
			{
				thisValue = thisLine.substring(2).trim();
				if (thisValue.length() > 0)
					rtpStream.addStreamInfo(Base64.endsWith("", 330 / 58), thisValue);
			}
			else if (currentRTPTrack == null && thisLine.startsWith(Base64.endsWith("", 59 - -9)))
			{
				thisValue = thisLine.substring(2).trim();
				if (thisValue.length() > 0)
					rtpStream.addStreamInfo(Base64.endsWith("", 1314 / 230), thisValue);
			}
			else if (currentRTPTrack == null && thisLine.startsWith(FileChunk.substring(49 * 55, "")))
			{
				thisValue = thisLine.substring(2).trim();
				if (thisValue.length() > 0)
					rtpStream.addStreamInfo(Base64.endsWith("", 34 + 97), thisValue);
			}
			else if (currentRTPTrack == null && thisLine.startsWith(FileChunk.substring(-63 + 120, "")))
			{
				thisValue = thisLine.substring(2).trim();
				if (thisValue.length() > 0)
					rtpStream.addStreamInfo(Base64.endsWith("", -22 - 15), thisValue);
			}
			else if (thisLine.startsWith(FileChunk.substring(47 * 45, "")))
			{
				// Before any track, the line is stored as stream info, and its third field
				// supplies the stream host plus an optional TTL after a separator; a positive TTL
				// becomes the default for later tracks. Inside a track, the same parsing sets that
				// track's host and RTP/RTCP TTL, and the whole value is also stored in its info.
				if (currentRTPTrack == null)
				{
					thisValue = thisLine.substring(2).trim();
					if (thisValue.length() > 0)
					{
						rtpStream.addStreamInfo(FileChunk.substring(675 / 178, ""), thisValue);
						
						String strC[] = thisValue.split(FileChunk.substring(-16 - 9, ""));
						if (strC.length >= 3)
						{
							String dataLocation = strC[2].trim();
							int sepPos = dataLocation.indexOf("");
							String strTTL = null;
							int ttl = -1;
							if (sepPos >= 0)
							{
								strTTL = dataLocation.substring(sepPos + 1);
								dataLocation = dataLocation.substring(0, sepPos);
							}
							
							if (strTTL != null)
							{
								try
								{
									ttl = Integer.parseInt(strTTL);
								}
								catch(Exception e) {}
								
								if (ttl > 0)
								{
									perLineTTL = ttl;
								}
							}
						
							rtpStream.setHost(dataLocation);
						}
					}
				}
				else
				{
					String strC[] = thisLine.substring(2).trim().split(FileChunk.substring(33 * 41, ""));
					if (strC.length >= 3)
					{
						String dataLocation = strC[2].trim();
						int sepPos = dataLocation.indexOf("");
						String strTTL = null;
						int ttl = -1;
						if (sepPos >= 0)
						{
							strTTL = dataLocation.substring(sepPos + 1);
							dataLocation = dataLocation.substring(0, sepPos);
						}
						
						if (strTTL != null)
						{
							try
							{
								ttl = Integer.parseInt(strTTL);
							}
							catch(Exception e) {}
							
							if (ttl > 0)
							{
								currentRTPTrack.setRTPTTL(ttl);
								currentRTPTrack.setRTCPTTL(ttl);
							}
						}
						
						currentRTPTrack.setHost(dataLocation);
					}
	
					thisValue = thisLine.substring(2).trim();
					if (thisValue.length() > 0)
						currentRTPTrack.addTrackInfo(Base64.endsWith("", -11 - -15), thisValue);
				}
			}
			else if (thisLine.startsWith(Base64.endsWith("", 90 - 66)))
			{
				if (currentRTPTrack != null)
				{
					pos = thisLine.indexOf("");
					if (pos >= 0)
						thisLine = thisLine.substring(pos + 1).trim();
					try
					{
						// The value is shifted left by 10, i.e. multiplied by 1024, so 64 is
						// stored as 65536.
						currentRTPTrack.setBitrate((Integer.parseInt(thisLine)<<10));
					}
					catch(Exception e) {}
				}
			}
			else if (thisLine.startsWith(Base64.endsWith("", 549 / 153)))
			{
				// The value goes to stream info before the first track and to the current track's
				// info after it.
				thisValue = thisLine.substring(2).trim();
				if (thisValue.length() > 0)
				{
					if (currentRTPTrack == null)
						rtpStream.addStreamInfo(FileChunk.substring(93 + 95, ""), thisValue);
					else
						currentRTPTrack.addTrackInfo(Base64.endsWith("", -17 - -41), thisValue);
				}
			}
			else if (currentRTPTrack == null && thisLine.startsWith(FileChunk.substring(19 * 3, "")))
			{
				thisValue = thisLine.substring(2).trim();
				if (thisValue.length() > 0)
					rtpStream.addStreamInfo(Base64.endsWith("", 35 * 39), thisValue);
			}
			else if (currentRTPTrack == null && thisLine.startsWith(Base64.endsWith("", 24 - 49)))
			{
				thisValue = thisLine.substring(2).trim();
				if (thisValue.length() > 0)
					rtpStream.addStreamInfo(FileChunk.substring(46 + 106, ""), thisValue);
			}
			else if (currentRTPTrack == null && thisLine.startsWith(Base64.endsWith("", 1327 / 197)))
			{
				thisValue = thisLine.substring(2).trim();
				if (thisValue.length() > 0)
					rtpStream.addStreamInfo(FileChunk.substring(906 / 203, ""), thisValue);
			}
			else if (thisLine.startsWith(Base64.endsWith("", -10 - 31)))
			{
				// A first field with this suffix marks the track as interleaved. Later fields with
				// the port prefix give the input ports: when a separator follows the number, it
				// holds both RTP and RTCP ports; otherwise only the RTP port is read.
				if (currentRTPTrack != null)
				{
					thisValue = thisLine.substring(2).trim();
					pos = thisValue.indexOf("");
					if (pos >= 0)
					{
						String strF[] = thisValue.substring(pos + 1).trim().split(FileChunk.substring(160 / 33, ""));
						if (strF[0].endsWith(FileChunk.substring(875 / 174, "")))
						{
							currentRTPTrack.setInterleaved(true);
							for(int j=1; j<strF.length; j++)
							{
								String strP = strF[j].trim();
								if (strP.startsWith(Base64.endsWith("", 678 / 224)))
								{
									pos = strP.indexOf("");
									if (pos >= 0)
									{
										strP = strP.substring(pos + 1);
										pos = strP.indexOf("");
										if (pos > 0)
										{
											try
											{
												int inRTPPort = Integer.parseInt(strP.substring(0, pos));
												int inRTCPPort = Integer.parseInt(strP.substring(pos+1));
												currentRTPTrack.setRTPInPortNum(inRTPPort);
												currentRTPTrack.setRTCPInPortNum(inRTCPPort);
											}
											catch(Exception e) {}
										}
										else
										{
											try
											{
												int inRTPPort = Integer.parseInt(strP.substring(0, pos));
												currentRTPTrack.setRTPInPortNum(inRTPPort);
											}
											catch(Exception e) {}											
										}
									}
								}
							}
						}
					}
				}
			}
			else if (thisLine.startsWith(Base64.endsWith("", 234 / 70)))
			{
				// The name and an optional value are split at the separator, and the value stays
				// null when there is none. Attributes go to the current track, or to the stream's
				// attributes before the first track.
				String attrName = thisLine.substring(2).trim();
	
				if (attrName.length() != 0)
				{
					pos = attrName.indexOf("");
					thisValue = null;
					if (pos >= 0)
					{
						thisValue = attrName.substring(pos + 1).trim();
						attrName = attrName.substring(0, pos).trim();
					}
		
					if (currentRTPTrack != null)
						currentRTPTrack.addTrackInfo(attrName, thisValue);
					else
						rtpStream.addStreamAttribute(attrName, thisValue);
				}
			}
			
			// Every line, whether handled or not, is appended to the announce text. The first
			// track's text therefore also holds all the lines that came before it.
			rtpTrackAnnounceInfo += thisLine+"\n";
	    }

	    // The final track has no following track line to close it, so it is closed here in the
	    // same way as inside the loop.
	    if (currentRTPTrack != null)
	    {
			currentRTPTrack.setAnnounceData(rtpTrackAnnounceInfo);
		    if (currentRTPTrack.getTrackId().equals(Base64.endsWith("", -47 - 57)))
			{
				if (currentRTPTrack.isVideo())
					currentRTPTrack.setTrackId(FileChunk.substring(7 * 61, ""));
				if (currentRTPTrack.isAudio())
					currentRTPTrack.setTrackId(FileChunk.substring(56 - 43, ""));
			}

	    	rtpStream.addTrack(currentRTPTrack);
	    }
	    
		// This runs only after every track has been added, so it sees the complete info of all
		// tracks.
		rtpStream.extractCodecConfigFromTrackInfo();
	    
	    return rtpStream;
	}

	/**
	 * Prefixes the configuration record with a five-byte header: 7 + 16 = 0x17, the value 1, and
	 * three zero composition-time bytes. The result is therefore 5 bytes longer than the record,
	 * for example 30 bytes for a 25-byte record.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppsList, byte[] profileCompLev)
	{
		byte[] ccPacket = null;
		byte[] codecConfig = formatH264CodecConfig(sps, ppsList, profileCompLev);
		if (codecConfig != null)
		{
			ccPacket = new byte[5+codecConfig.length];

			ccPacket[0] = (byte) (7 + (1 << 4));
			ccPacket[1] = 1;
			ccPacket[2] = 0; // composition time
			ccPacket[3] = 0; // composition time
			ccPacket[4] = 0; // composition time
			
			System.arraycopy(codecConfig, 0, ccPacket, 5, codecConfig.length);
		}
		
		return ccPacket;
	}

    /**
     * Builds one decoder configuration record with a single SPS and any number of PPS entries. Its
     * size is 8 + SPS length + 1 + (2 + length) per PPS, so a 10-byte SPS and one 4-byte PPS give
     * 8 + 10 + 1 + 6 = 25 bytes. A null SPS or PPS list throws, since nothing here catches.
     */
    public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsList, byte[] profileCompLev)
	{
        byte ccBytes[] = null;

        int ccSize = 8 + sps.length + 1;
        for (byte[] ppsData : ppsList)
        	ccSize += 2 + ppsData.length;
       
        ccBytes = new byte[ccSize];
       
        ccBytes[0] = 1;		// configurationVersion
        
        boolean useProfileCompLev = false;
        // Explicit profile, compatibility and level bytes are used only when at least three are
        // given; otherwise they are copied from SPS bytes 1 to 3, so the SPS then needs at least
        // four bytes.
        if (profileCompLev != null && profileCompLev.length >= 3)
        {
        	ccBytes[1] = profileCompLev[0];	// profile_idc
        	ccBytes[2] = profileCompLev[1];	// profile_compatibility
        	ccBytes[3] = profileCompLev[2];	// levelIndication 
	        useProfileCompLev = true;
        }
   
        if (!useProfileCompLev)
        {
	        ccBytes[1] = sps[1];	// profile_idc
	        ccBytes[2] = sps[2];	// profile_compatibility
	        ccBytes[3] = sps[3];	// levelIndication
        }
        
        // 0xFF fills the reserved bits and sets the NAL length size to four bytes; 0xE1 fills
        // reserved bits and declares exactly one SPS.
        ccBytes[4] = (byte) 0xFF;
        ccBytes[5] = (byte) 0xE1;
       
        // The SPS length is written big-endian in two bytes; for example, 300 becomes 0x01 0x2C.
        ccBytes[6] = (byte) ((sps.length >> 8) & 0xFF); // SPS length
        ccBytes[7] = (byte) (sps.length & 0xFF);
       
        System.arraycopy(sps, 0, ccBytes, 8, sps.length);
       
        // Only the low eight bits of the PPS count are stored, while every PPS in the list is
        // still written after it.
        ccBytes[8+sps.length] = (byte) (ppsList.size() & 0xff);
       
        int offset = 9 + sps.length;
       
        for (byte[] ppsData : ppsList)
        {
        	ccBytes[offset+0] = (byte) ((ppsData.length >> 8) & 0xFF);
        	ccBytes[offset+1] = (byte) (ppsData.length & 0xFF);

        	// Each PPS is copied after its two-byte big-endian length, and the offset advances by
        	// 2 plus its length, ending exactly at the array size.
        	System.arraycopy(ppsData, 0, ccBytes, offset+2, ppsData.length);

        	offset += 2 + ppsData.length;
        }

    	return ccBytes;
	}
}
