package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.module.ModuleRTPManager;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.junit.Test;

/**
 * The rules under the RTP jobs: the RTP header checks of every depacketizer, and the vhost's RTP
 * registry (sessions, UDP port pairs, bound addresses).
 */
public class RTPRulesTest
{
	static byte[] header(int first, int ssrc, int extra)
	{
		byte[] packet = new byte[12 + extra];
		packet[0] = (byte)first;
		packet[11] = (byte)ssrc;
		return packet;
	}

	@Test
	public void rtpHeader()
	{
		RTPDePacketizerBase dePacketizer = new RTPDePacketizerRFC3984H264();
		// P bit: the last byte counts the padding; a count past the payload is not taken
		byte[] padded = header(0xa0, 1, 8);
		padded[19] = 3;
		assertEquals(17, dePacketizer.removeRTPPadding(padded, 0, 20));
		padded[19] = 9;
		assertEquals(20, dePacketizer.removeRTPPadding(padded, 0, 20));
		assertEquals(20, dePacketizer.removeRTPPadding(header(0x80, 1, 8), 0, 20));
		// two CSRCs, then an extension of one word behind its 4 byte header; none longer than the packet
		byte[] extended = header(0x92, 1, 18);
		extended[23] = 1;
		assertEquals(28, dePacketizer.skipRTPExtensions(extended, 0, 30, 12));
		extended[23] = 9;
		assertEquals(30, dePacketizer.skipRTPExtensions(extended, 0, 30, 12));
		assertEquals(12, dePacketizer.skipRTPExtensions(header(0x80, 1, 4), 0, 16, 12));

		// the first SSRC is kept, others and short packets are dropped; RTCP has it at byte 4
		RTPStream rtpStream = new RTPStream(null, "s");
		RTPTrack track = new RTPTrack("1");
		rtpStream.addTrack(track);
		InetSocketAddress source = new InetSocketAddress("127.0.0.1", 5000);
		assertTrue(dePacketizer.checkRTPSSRC(source, track, header(0x80, 7, 0), 0, 12));
		assertTrue(dePacketizer.checkRTPSSRC(source, track, header(0x80, 7, 0), 0, 12));
		assertFalse(dePacketizer.checkRTPSSRC(source, track, header(0x80, 8, 0), 0, 12));
		assertFalse(dePacketizer.checkRTPSSRC(source, track, header(0x80, 7, 0), 0, 11));
		assertTrue(dePacketizer.checkRTCPSSRC(source, track, new byte[] {0, 0, 0, 0, 0, 0, 0, 7}, 0, 8));
		assertFalse(dePacketizer.checkRTCPSSRC(source, track, new byte[] {0, 0, 0, 0, 0, 0, 0, 8}, 0, 8));
		// without the SSRC check any SSRC passes
		rtpStream.setCheckSSRC(false);
		assertTrue(new RTPDePacketizerRFC3984H264().checkRTPSSRC(source, track, header(0x80, 8, 0), 0, 12));
	}

	static RTPTrack track(int timescale)
	{
		RTPStream rtpStream = new RTPStream(null, "s");
		rtpStream.setAVSyncMethod(3);
		RTPTrack track = new RTPTrack("1");
		rtpStream.addTrack(track);
		track.setTimescale(timescale);
		return track;
	}

	@Test
	public void audioAdjTimecode()
	{
		// the RTCP listeners get the synced timecode of the last ADPCM or Speex packet: RTP time 8000 at 8 kHz is 1 s
		RTPTrack track = track(8000);
		RTPDePacketizerADPCM dePacketizer = new RTPDePacketizerADPCM();
		byte[] packet = header(0x80, 1, 4);
		packet[6] = 0x1f;
		packet[7] = 0x40;
		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
		assertEquals(1000, dePacketizer.getAdjTimecode(track));
		RTPDePacketizerSpeex speex = new RTPDePacketizerSpeex();
		speex.handleRTPPacket(null, track, packet, 0, packet.length);
		assertEquals(1000, speex.getAdjTimecode(track));
	}

	@Test
	public void latmDefaultCodecConfig()
	{
		// no mux config in the track info: the default AAC config (LC, 32 kHz, stereo) goes on the track
		RTPTrack track = track(32000);
		byte[] packet = header(0x80, 1, 4);
		new RTPDePacketizerMPEG4LATM().handleRTPPacket(null, track, packet, 0, packet.length);
		assertArrayEquals(new byte[] {0x12, (byte)0x90}, track.getCodecConfig());
	}

	@Test
	public void setupWithoutPortPair()
	{
		// a stream outside a vhost has no port pairs to hand out: the track's setup fails
		RTPRequestStatus status = new RTPRequestStatus();
		track(90000).setup(status, null);
		assertEquals(500, status.getResponseCode());
	}

	@Test
	public void packetOfOneFragment()
	{
		// one fragment at the start of a longer buffer: an IDR NAL unit in start code form inside
		// one length prefix; the wrapping is stripped to the NAL unit behind a 4 byte length
		byte[] buffer = {0, 0, 0, 10, 0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5, 9, 9, 9, 9};
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new RTPPacketFragment(buffer, 0, 14));
		assertEquals(14, packet.toArray().length);
		packet.write(track(90000), 0);
		assertEquals(10, packet.getSize());
	}

	@Test
	public void registry()
	{
		VHost vhost = new VHost("rtpRules");
		RTPContext context = vhost.getRTPContext();
		RTPSessions sessions = context.getSessions();
		// a session joins the registry's vhost: its streams find vhost, context and application
		RTPSession session = new RTPSession(sessions.getNextSessionId());
		sessions.addSession(session);
		RTPStream rtpStream = new RTPStream(context, "s");
		session.addRTSPStream(rtpStream);
		assertSame(vhost, rtpStream.getVHost());
		// the watchdog ends the sessions that a request marked invalid
		RTPSession other = new RTPSession(sessions.getNextSessionId());
		sessions.addSession(other);
		other.setSessionValid(false);
		context.doWatchdog();
		assertSame(session, sessions.getSession(session.getSessionId()));
		assertNull(sessions.getSession(other.getSessionId()));

		// RTP on an even port, RTCP on the next; a pair is handed out once until released
		int port = context.acquireUDPPortPair();
		int next = context.acquireUDPPortPair();
		assertEquals(0, port % 2 + next % 2);
		assertTrue(port != next);
		assertEquals(-1, context.acquireUDPPortPair(port));
		assertEquals(-1, context.acquireUDPPortPair(port - 1));
		context.releaseUDPPortPair(port);
		assertEquals(port, context.acquireUDPPortPair(port));
		context.releaseUDPPortPair(port);
		context.releaseUDPPortPair(next);
		// a local address is bound by one binding at a time
		assertTrue(context.acquireSocketAddress(new InetSocketAddress("127.0.0.1", port)));
		assertFalse(context.acquireSocketAddress(new InetSocketAddress("127.0.0.1", port)));
		assertTrue(context.releaseSocketAddress(new InetSocketAddress("127.0.0.1", port)));
	}

	@Test
	public void failedChannelSetupLeavesNoSession()
	{
		// the channel's stream description (under a hidden name) does not parse: the session the
		// setup added is taken out of the registry again
		VHost vhost = new VHost("rtpChannel");
		AMFDataList params = new AMFDataList();
		params.add("");
		params.add(0.0);
		params.add("");
		params.add("key1");
		params.add(new AMFDataObj());
		new ModuleRTPManager().setupRTPChannel(new Client(vhost, 7), null, params);
		assertEquals(0, vhost.getRTPContext().getSessions().size());
	}
}
