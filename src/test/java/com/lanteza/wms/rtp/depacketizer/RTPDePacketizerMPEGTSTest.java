package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.TestVHost;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MPEG-TS over UDP (no RTP header) into a published stream through RTPDePacketizerMPEGTS.
 */
public class RTPDePacketizerMPEGTSTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static int[] cc = new int[0x2000];
	static final byte[] AUD = {0x09, (byte)0xf0};
	static int pmtCount = 0;

	// the depacketizer as the RTP config file names it, counting the PMTs it reads
	public static class Counting extends RTPDePacketizerMPEGTS
	{
		public void parsePMT(RTPTrack track, int programNumber, byte[] buffer, int offset, int length)
		{
			pmtCount++;
			super.parsePMT(track, programNumber, buffer, offset, length);
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		RTPDePacketizerUDPTest.start(tmp.newFolder("vhost"));
	}

	@AfterClass
	public static void stop()
	{
		Server.getInstance().stopServer();
	}

	// a 188 byte packet: the payload, padded in front by an adaptation field
	static byte[] tsPacket(int pid, boolean start, byte[] payload, int off, int len)
	{
		byte[] p = new byte[188];
		p[0] = 0x47;
		p[1] = (byte)((start ? 0x40 : 0) | (pid >> 8));
		p[2] = (byte)pid;
		p[3] = (byte)((len < 184 ? 0x30 : 0x10) | (cc[pid]++ & 0x0f));
		if (len < 184)
		{
			p[4] = (byte)(183 - len);
			for (int i = 6; i < 188 - len; i++)
				p[i] = (byte)0xff;
		}
		System.arraycopy(payload, off, p, 188 - len, len);
		return p;
	}

	// a PSI section behind its pointer field, with the MPEG-2 CRC32
	static byte[] section(int tableId, int... body)
	{
		byte[] s = new byte[8 + body.length];
		s[1] = (byte)tableId;
		s[2] = (byte)0xb0;
		s[3] = (byte)(body.length + 4);
		for (int i = 0; i < body.length; i++)
			s[4 + i] = (byte)body[i];
		int crc = 0xffffffff;
		for (int i = 1; i < s.length - 4; i++)
		{
			crc ^= (s[i] & 0xff) << 24;
			for (int k = 0; k < 8; k++)
				crc = crc < 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
		}
		for (int i = 0; i < 4; i++)
			s[s.length - 4 + i] = (byte)(crc >> (24 - i * 8));
		return s;
	}

	static void sendPES(DatagramSocket socket, InetSocketAddress to, int pid, int streamId, long pts, byte[] data) throws Exception
	{
		int length = streamId == 0xe0 ? 0 : 8 + data.length;
		byte[] head = {0, 0, 1, (byte)streamId, (byte)(length >> 8), (byte)length, (byte)0x80, (byte)0x80, 5,
			(byte)(0x21 | ((pts >> 29) & 0x0e)), (byte)(pts >> 22), (byte)((pts >> 14) | 1), (byte)(pts >> 7), (byte)((pts << 1) | 1)};
		ByteArrayOutputStream pes = new ByteArrayOutputStream();
		pes.write(head);
		pes.write(data);
		byte[] b = pes.toByteArray();
		for (int pos = 0; pos < b.length; pos += 184)
			send(socket, to, tsPacket(pid, pos == 0, b, pos, Math.min(184, b.length - pos)));
	}

	static void send(DatagramSocket socket, InetSocketAddress to, byte[] p) throws Exception
	{
		socket.send(new DatagramPacket(p, p.length, to));
	}

	@Test
	public void mpegtsFromDatagramSocket() throws Exception
	{
		RTPDePacketizerUDPTest.addDePacketizer(Counting.class);
		RTPStream rtpStream = new RTPStream(RTPDePacketizerUDPTest.vhost.getRTPContext(), "ts1");
		RTPTrack track = RTPDePacketizerUDPTest.addTrack(rtpStream, "1", 0, 33, 90000);
		track.setRTPDePacketizerName(Counting.class.getName());
		RTPDePacketizerUDPTest.publish("ts1", rtpStream);

		InetSocketAddress to = new InetSocketAddress("127.0.0.1", track.getRTPInPortNum());
		DatagramSocket socket = new DatagramSocket();
		byte[] pat = section(0x00, 0x00, 0x01, 0xc1, 0x00, 0x00, 0x00, 0x01, 0xf0, 0x00);
		// PMT: PCR on 0x100, H.264 (0x1b) on 0x100, AAC ADTS (0x0f) on 0x101
		byte[] pmt = section(0x02, 0x00, 0x01, 0xc1, 0x00, 0x00, 0xe1, 0x00, 0xf0, 0x00, 0x1b, 0xe1, 0x00, 0xf0, 0x00, 0x0f, 0xe1, 0x01, 0xf0, 0x00);
		ByteArrayOutputStream au = new ByteArrayOutputStream();
		for (byte[] nal : new byte[][] {AUD, RTPDePacketizerUDPTest.SPS, RTPDePacketizerUDPTest.PPS, RTPDePacketizerUDPTest.IDR})
		{
			au.write(new byte[] {0, 0, 0, 1});
			au.write(nal);
		}
		// ADTS: AAC LC, 44.1 kHz, stereo, 13 byte frame
		byte[] adts = {(byte)0xff, (byte)0xf1, 0x50, (byte)0x80, 0x01, (byte)0xbf, (byte)0xfc, 0x21, 0, 0, 0, 0, 0};
		for (int frame = 0; frame < 5; frame++)
		{
			send(socket, to, tsPacket(0, true, pat, 0, pat.length));
			send(socket, to, tsPacket(0x1000, true, pmt, 0, pmt.length));
			sendPES(socket, to, 0x100, 0xe0, 90000 + frame * 3000, au.toByteArray());
			sendPES(socket, to, 0x101, 0xc0, 90000 + frame * 2090, adts);
		}
		socket.close();

		TestVHost.waitFor(3000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return pmtCount == 5;
			}
		});
		// the PAT names the PMT, which is read five times; its stream types map to no codec (the
		// depacketizer's tables of stream type and codec id are hidden, empty): nothing is published
		assertEquals(5, pmtCount);
		IMediaStream stream = rtpStream.getStream();
		assertEquals(-1, stream.getPublishVideoCodecId());
		assertEquals(-1, stream.getPublishAudioCodecId());
		assertEquals(0, stream.getVideoSize() + stream.getAudioSize());
		rtpStream.getSession().shutdown();
	}

	// a track whose payload has no sync byte every 188 bytes (192 byte packets: a 4 byte time code in front of each
	// TS packet, then zeros) keeps only what could still start a TS packet, not all it was sent
	@Test(timeout = 10000)
	public void reChunkWithoutSyncKeepsNoBacklog() throws Exception
	{
		RTPDePacketizerWrapperReChunkMPEGTS wrapper = new RTPDePacketizerWrapperReChunkMPEGTS();
		wrapper.setDePacketizer(new RTPDePacketizerMPEGTS());
		byte[] m2ts = new byte[7 * 192];
		for (int pos = 0; pos < m2ts.length; pos += 192)
			System.arraycopy(tsPacket(0x100, false, AUD, 0, AUD.length), 0, m2ts, pos + 4, 188);
		for (int n = 0; n < 10000; n++)
			wrapper.handleRTPPacket(null, null, n < 5000 ? m2ts : new byte[m2ts.length], 0, m2ts.length);
	}
}
