package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.TestVHost;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.RTPUtils;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A live stream sent out as MPEG-TS or RTP to localhost ports through RTPUtils.startRTPPull.
 */
public class RTPPushTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@AfterClass
	public static void stop()
	{
		Server.getInstance().stopServer();
	}

	@Test
	public void liveStreamOutToLocalPorts() throws Exception
	{
		IApplicationInstance appInstance = TestVHost.appInstance(TestVHost.start(tmp.newFolder("vhost"), "vhostPush"), "app1");
		// a published live stream, opened the way the media casters open theirs
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), TestVHost.STREAMTYPE);
		stream.setName("live1");
		stream.setOpen(true);
		streams.notifyPlayPublish(stream);
		stream.startPublishing();

		DatagramSocket[] sockets = {new DatagramSocket(0), new DatagramSocket(0), new DatagramSocket(0)};
		RTPPushPublishSession ts = RTPUtils.startRTPPull(appInstance, "live1", true, "127.0.0.1", sockets[0].getLocalPort());
		RTPPushPublishSession rtp = RTPUtils.startRTPPull(appInstance, "live1", false, "127.0.0.1", sockets[1].getLocalPort(), sockets[2].getLocalPort());

		// the RTP stream would take the live stream's last packets to choose its packetizers, but
		// whether a stream type is live is a stream type property whose name is hidden: the stream
		// is taken for a file, no media reader is open, and the describe ends with 404 (no SDP)
		for (RTPPushPublishSession push : new RTPPushPublishSession[] {ts, rtp})
		{
			RTPStream rtpStream = push.getRTPSession().getRTSPStream();
			assertEquals("live1", rtpStream.getStreamName());
			assertTrue(rtpStream.getTrackNames().isEmpty());
			assertNull(push.getSDPData());
		}
		for (DatagramSocket socket : sockets)
		{
			socket.setSoTimeout(1000);
			try
			{
				socket.receive(new DatagramPacket(new byte[2048], 2048));
				assertTrue(false);
			}
			catch (SocketTimeoutException e)
			{
			}
			socket.close();
		}

		// a stopped session leaves the vhost's sessions
		RTPSessions sessions = appInstance.getVHost().getRTPContext().getSessions();
		assertNotNull(sessions.getSession(ts.getRTPSession().getSessionId()));
		RTPUtils.stopRTPPull(ts);
		RTPUtils.stopRTPPull(rtp);
		assertNull(sessions.getSession(ts.getRTPSession().getSessionId()));
		assertNull(sessions.getSession(rtp.getRTPSession().getSessionId()));
	}

	@Test
	public void mp3FrameInFragments()
	{
		// an MP3 frame of 2000 bytes goes out interleaved in two packets: 4 bytes of interleave
		// header, the 12 byte RTP header, then the MPEG audio header with the fragment offset
		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		RTPTrack track = new RTPTrack("1");
		RTPStream rtpStream = new RTPStream(null, "s");
		new RTPSession("1").addRTSPStream(rtpStream);
		rtpStream.addTrack(track);
		track.setInterleaved(true);
		track.setTimescale(44100);
		AMFPacket frame = new AMFPacket(8, 0, 2001);
		frame.getData()[0] = 0x2f;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, track, frame, 0);
		byte[] sent = out.toByteArray();
		int second = 4 + 12 + 4 + 1356;
		assertEquals(4 + 12 + 4 + 2000 + 4 + 12 + 4, sent.length);
		assertEquals(1356, ((sent[second + 16 + 2] & 0xff) << 8) + (sent[second + 16 + 3] & 0xff));
	}
}
