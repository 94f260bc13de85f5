package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.rtp.TestVHost;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.module.ModuleRTPManager;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RTP from datagram sockets into a published stream, the way RTPMediaCaster.openRTPSession joins
 * the parts: the tracks an SDP describes, the depacketizers of the RTP config file.
 */
public class RTPDePacketizerUDPTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static IVHost vhost = null;
	static IApplicationInstance appInstance = null;

	static final byte[] SPS = {0x67, 0x42, 0x00, 0x1e, (byte)0xab, 0x40, 0x50, 0x1e, (byte)0xc8};
	static final byte[] PPS = {0x68, (byte)0xce, 0x06, (byte)0xe2};
	static final byte[] IDR = {0x65, (byte)0x88, (byte)0x84, 0x00, 0x33, (byte)0xff};
	static final int FRAMESIZE = 5 + 4 + SPS.length + 4 + PPS.length + 4 + IDR.length;

	@BeforeClass
	public static void start() throws Exception
	{
		start(tmp.newFolder("vhost"));
	}

	static void start(File home) throws Exception
	{
		vhost = TestVHost.start(home, "vhostUDP");
		appInstance = TestVHost.appInstance(vhost, "app1");
		// no RTCP sender reports here: the RTP timestamps sync the tracks
		appInstance.setRTPAVSyncMethod(3);
	}

	@AfterClass
	public static void stop()
	{
		Server.getInstance().stopServer();
	}

	static void addDePacketizer(Class<?> c)
	{
		RTPContext context = vhost.getRTPContext();
		RTPDePacketizerItem item = new RTPDePacketizerItem(c.getName(), c.getName());
		item.setInstance(RTPDePacketizerFactory.createInstance(context, item));
		context.getDePacketizerList().put(item.getName(), item);
	}

	// a track as an SDP media line gives it: type, payload type, clock rate, port
	static RTPTrack addTrack(RTPStream rtpStream, String trackId, int trackType, int payloadType, int timescale) throws Exception
	{
		RTPTrack track = new RTPTrack(trackId);
		rtpStream.addTrack(track);
		track.setTrackType(trackType);
		track.setRTPMapType(payloadType);
		track.setTimescale(timescale);
		track.setRTPInPortNum(TestVHost.freePort(true));
		track.setRTCP(false);
		return track;
	}

	static void publish(String streamName, RTPStream rtpStream)
	{
		RTPContext context = vhost.getRTPContext();
		RTPSession rtpSession = new RTPSession(context.getSessions().getNextSessionId());
		context.getSessions().addSession(rtpSession);
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		rtpSession.addRTSPStream(rtpStream);
		rtpSession.setAppInstance(appInstance);
		rtpStream.setAppName(appInstance.getApplication().getName());
		rtpStream.setAppInstanceName(appInstance.getName());
		rtpStream.setStreamName(streamName);
		rtpStream.setStreamType(TestVHost.STREAMTYPE);

		RTPRequestStatus status = new RTPRequestStatus();
		rtpStream.announce(status);
		rtpStream.createStream(status);
		for (String name : rtpStream.getTrackNames())
		{
			rtpStream.getTrack(name).setup(status, null);
			rtpStream.getTrack(name).play(status, false);
		}
		rtpStream.record(status);
		assertEquals(200, status.getResponseCode());
	}

	static byte[] rtp(int seq, boolean marker, long timestamp, int... payload)
	{
		byte[] packet = new byte[12 + payload.length];
		packet[0] = (byte)0x80;
		packet[1] = (byte)(96 | (marker ? 0x80 : 0));
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		packet[4] = (byte)(timestamp >> 24);
		packet[5] = (byte)(timestamp >> 16);
		packet[6] = (byte)(timestamp >> 8);
		packet[7] = (byte)timestamp;
		for (int i = 0; i < payload.length; i++)
			packet[12 + i] = (byte)payload[i];
		return packet;
	}

	static void send(DatagramSocket socket, RTPTrack track, int payloadType, boolean marker, int seq, long timestamp, byte[] payload) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte)0x80, (byte)(payloadType | (marker ? 0x80 : 0)), (byte)(seq >> 8), (byte)seq,
			(byte)(timestamp >> 24), (byte)(timestamp >> 16), (byte)(timestamp >> 8), (byte)timestamp, 0, 0, 0, (byte)payloadType});
		out.write(payload);
		byte[] packet = out.toByteArray();
		socket.send(new DatagramPacket(packet, packet.length, new InetSocketAddress("127.0.0.1", track.getRTPInPortNum())));
	}

	@Test
	public void h264AndAACFromDatagramSockets() throws Exception
	{
		addDePacketizer(RTPDePacketizerRFC3984H264.class);
		addDePacketizer(RTPDePacketizerMPEG4AAC.class);
		RTPStream rtpStream = new RTPStream(vhost.getRTPContext(), "udp1");
		final RTPTrack video = addTrack(rtpStream, "1", 9, 96, 90000);
		final RTPTrack audio = addTrack(rtpStream, "2", 8, 97, 44100);
		publish("udp1", rtpStream);
		assertEquals(RTPDePacketizerRFC3984H264.class.getName(), video.getRTPDePacketizerName());
		assertEquals(RTPDePacketizerMPEG4AAC.class.getName(), audio.getRTPDePacketizerName());

		// the depacketizer starts after the first marker and sends each frame when the next one is
		// complete
		DatagramSocket socket = new DatagramSocket();
		int seq = 0;
		for (int frame = 0; frame < 5; frame++)
		{
			send(socket, video, 96, false, seq++, frame * 3000, SPS);
			send(socket, video, 96, false, seq++, frame * 3000, PPS);
			send(socket, video, 96, true, seq++, frame * 3000, IDR);
			// RFC 3640 AAC-hbr: 16 bits of AU headers (13 bits size, 3 bits index), one 6 byte AU
			send(socket, audio, 97, true, frame, frame * 1024, new byte[] {0, 16, 0, 6 << 3, 0x21, 0, 0, 0, 0, 0});
		}
		socket.close();

		final IMediaStream stream = rtpStream.getStream();
		TestVHost.waitFor(3000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return stream.getVideoSize() == FRAMESIZE && stream.getPublishAudioCodecId() == 10;
			}
		});
		// H.264: the in-band SPS and PPS make the AVC decoder configuration (11 bytes plus the
		// two sets); the frames go to the stream as length-prefixed NAL units behind the tag header
		assertEquals(7, stream.getPublishVideoCodecId());
		assertEquals(11 + SPS.length + PPS.length, video.getCodecConfig().length);
		assertEquals(FRAMESIZE, stream.getVideoSize());
		// AAC: the track is taken as AAC, but the AU header sizes come from fmtp parameters whose
		// names are hidden, so no AU is cut out
		assertEquals(10, stream.getPublishAudioCodecId());
		assertEquals(0, stream.getAudioSize());
		// the stream's live receiver holds no licence (no licence data): it keeps no packet
		assertTrue(stream.getPlayPackets().isEmpty());

		rtpStream.getSession().shutdown(new RTPRequestStatus());
		assertNull(video.getRTPPort());
	}

	@Test
	public void h263FrameSentWhenTheNextBegins() throws Exception
	{
		// taken by name only: an item without an instance is not offered to the other tests' tracks
		String name = RTPDePacketizerRFC2190H263.class.getName();
		vhost.getRTPContext().getDePacketizerList().put(name, new RTPDePacketizerItem(name, name));
		RTPStream rtpStream = new RTPStream(vhost.getRTPContext(), "h263");
		RTPTrack video = addTrack(rtpStream, "1", 9, 96, 90000);
		video.setRTPDePacketizerName(name);
		// in an application of its own: the H.264 case needs to be the first stream to write in app1
		IApplicationInstance shared = appInstance;
		appInstance = TestVHost.appInstance(vhost, "app263");
		publish("h263", rtpStream);
		appInstance = shared;

		// a 2 byte payload header, then 5 bytes of picture; a frame goes on when the next timestamp
		// comes, the first (maybe joined midway) is dropped
		DatagramSocket socket = new DatagramSocket();
		for (int frame = 0; frame < 3; frame++)
			send(socket, video, 96, true, frame, frame * 3000, new byte[] {0, 0, 1, 2, 3, 4, 5});
		socket.close();

		final IMediaStream stream = rtpStream.getStream();
		TestVHost.waitFor(3000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return stream.getVideoSize() > 0;
			}
		});
		// the tag header byte and the picture; RTCP listeners get the synced timecode of the last packet
		assertEquals(6, stream.getVideoSize());
		assertEquals(stream.getVideoTC() + 3000 / 90, ((IRTPTimecodeProvider)video.getRTPDePacketizer()).getAdjTimecode(video));

		rtpStream.getSession().shutdown(new RTPRequestStatus());
	}

	@Test
	public void rtpChannelSetupFails() throws Exception
	{
		// the channel's fields have hidden names, so one name: the stream description read under
		// it does not parse, and the result sent back holds the failure's status under that name
		Client client = new Client(vhost, 7);
		client.init(appInstance);
		AMFDataObj infoObj = new AMFDataObj();
		AMFDataList params = new AMFDataList();
		params.add("");
		params.add(0.0);
		params.add("");
		params.add("key1");
		params.add(infoObj);
		new ModuleRTPManager().setupRTPChannel(client, null, params);
		assertEquals(RTSPStatics.getReasonPhrase(500), infoObj.getString(""));
	}

	@Test
	public void rtcpSenderReportAnsweredWithReceiverReport() throws Exception
	{
		addDePacketizer(RTPDePacketizerRFC3984H264.class);
		RTPStream rtpStream = new RTPStream(vhost.getRTPContext(), "rtcp1");
		RTPTrack video = addTrack(rtpStream, "1", 9, 96, 90000);
		video.setRTCP(true);
		video.setRTCPInPortNum(TestVHost.freePort(true));
		publish("rtcp1", rtpStream);

		// a sender report (RFC 3550): version 2, type 200, length 6 words, SSRC, NTP and RTP times, counts
		byte[] sr = new byte[28];
		sr[0] = (byte)0x80;
		sr[1] = (byte)200;
		sr[3] = 6;
		sr[7] = 5;
		DatagramSocket socket = new DatagramSocket();
		socket.setSoTimeout(3000);
		socket.send(new DatagramPacket(sr, sr.length, new InetSocketAddress("127.0.0.1", video.getRTCPInPortNum())));
		DatagramPacket rr = new DatagramPacket(new byte[64], 64);
		socket.receive(rr);
		socket.close();
		// the answer is a receiver report of version 2 with no report blocks, for the sender's SSRC
		assertEquals(8, rr.getLength());
		assertEquals((byte)0x80, rr.getData()[0]);
		assertEquals((byte)201, rr.getData()[1]);
		assertEquals(5, rr.getData()[7]);

		rtpStream.getSession().shutdown(new RTPRequestStatus());
	}

	@Test
	public void vp8KeyFrameFromPayloadHeader() throws Exception
	{
		// the frames as the depacketizer hands them on
		final List<RTPPacket> frames = new ArrayList<RTPPacket>();
		RTPDePacketizerVP8 vp8 = new RTPDePacketizerVP8()
		{
			protected void sendPacket(RTPTrack track, RTPPacket packet, boolean closeStream)
			{
				frames.add(packet);
			}
		};
		RTPTrack track = new RTPTrack("1");
		new RTPStream(null, "vp8").addTrack(track);
		// a key frame: partition 0 starts (S=1, PID=0) behind a descriptor extended by a 7 bit picture id;
		// the P bit of the payload header's first byte is 0; a second packet goes on with partition 0
		byte[][] packets = {rtp(0, false, 0, 0x90, 0x80, 0x05, 0x10, 1, 2), rtp(1, true, 0, 0x00, 3, 4),
			// an inter frame (P=1), its second packet starting partition 1
			rtp(2, false, 3000, 0x10, 0x11, 5), rtp(3, true, 3000, 0x11, 6)};
		for (byte[] packet : packets)
			vp8.handleRTPPacket(null, track, packet, 0, packet.length);
		// the frames hold the VP8 payload without the descriptor
		assertEquals(2, frames.size());
		assertEquals(1, frames.get(0).getFrameType());
		assertEquals(5, frames.get(0).getSize());
		assertEquals(2, frames.get(1).getFrameType());
		assertEquals(3, frames.get(1).getSize());
	}

	@Test(timeout = 10000)
	public void sorterLatePacketLosesNoLaterOne() throws Exception
	{
		// the sequence numbers as the sorter releases them, after its buffer delay (defaults)
		final List<Integer> released = Collections.synchronizedList(new ArrayList<Integer>());
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(new RTPDePacketizerVP8()
		{
			public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
			{
				released.add(((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff));
			}
		});
		sorter.init(null, null);
		RTPTrack track = new RTPTrack("1");
		new RTPStream(null, "sorted").addTrack(track);
		// 10 to 12 go on; 9 comes later than the buffer delay, then 13 and 14 come in order
		int[][] rounds = {{10, 11, 12}, {9}, {13, 14}};
		for (int[] round : rounds)
		{
			for (int seq : round)
				sorter.handleRTPPacket(null, track, rtp(seq, true, 0, 0x10), 0, 13);
			final int count = released.size() + round.length;
			TestVHost.waitFor(3000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					return released.size() >= count;
				}
			});
		}
		sorter.shutdown(track);
		// the late packet goes on as it is; the expected ones after it are not taken as lost
		assertEquals(Arrays.asList(10, 11, 12, 9, 13, 14), released);
	}
}
