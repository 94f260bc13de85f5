package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrTestFixture;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;
import com.lanteza.wms.response.ResponseFunction;

/**
 * Job: serve raw chunks from an origin to an edge store.
 */
public class DvrRepeaterStreamStoreTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DvrTestFixture fixture;
	private ServerSocket origin;

	@Before
	public void setUp() throws Exception
	{
		fixture = new DvrTestFixture(tmp.getRoot(), false);
		origin = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		origin.setSoTimeout(2000);
	}

	@After
	public void tearDown() throws Exception
	{
		origin.close();
		fixture.stop();
	}

	@Test
	public void edgeFetchStopsAtHiddenOriginUrl() throws Exception
	{
		// an edge (no storage) pointed at the origin, with the entry of a chunk it doesn't hold
		fixture.appInstance.getDvrApplicationContext().setRepeaterChunkOriginUrl("127.0.0.1:" + origin.getLocalPort());
		IDvrStreamManager edge = fixture.streamManager("5", true);
		edge.initialManifest("", null);
		IDvrStreamStore store = edge.getDefaultStreamingStore();
		store.addManifestEntries(DvrTestFixture.videoEntries(0, 3, 2000));

		// no memory cache (its class name is hidden), no file; the origin URL list is split on a hidden separator
		// and the chunk URL is built from a hidden format: no request reaches the origin, no chunk comes back
		assertNull(store.getDvrChunkByIndex(9, 2));
		try
		{
			origin.accept().close();
			fail();
		}
		catch (SocketTimeoutException e)
		{
		}
	}

	@Test
	public void rawChunksFromOriginToEdge()
	{
		DvrPacketHolder video = new DvrPacketHolder();
		video.setType(9);
		video.setCodec(7);
		for (int i = 0; i < 3; i++)
			video.addHolder(new DvrPacketHolder(LiveStreamDvrRecorderTest.videoPacket(4000 + i * 40, i == 0), 9, 7, false, 4000 + i * 40, (4000 + i * 40) * 90));
		DvrChunk chunk = new DvrPacketConverter().createDvrVideoChunk(4000, 2, 120, video);

		// the origin's answer to a chunk request, and the edge's reading of it
		DvrRawChunksHolder sent = new DvrRawChunksHolder();
		sent.addChunk(new DvrRawChunkBlock(9, 2, chunk));
		DvrRawChunksHolder received = new DvrRawChunksHolder();
		received.deserialize(sent.serialize());

		assertEquals(1, received.getNumberChunks());
		DvrRawChunkBlock block = received.getBlockList().get(0);
		assertEquals(9, block.getType());
		assertEquals(2, block.getIndex());
		assertEquals(4000, block.getChunk().getDvrStart());
		assertEquals(120, block.getChunk().getDuration());
		assertEquals(4000, block.getChunk().getPacketStart());
		assertArrayEquals(chunk.getBytes(), block.getChunk().getBytes());
	}

	@Test
	public void manifestEntriesFromOriginToEdge()
	{
		// the origin's store holds a metadata entry without metadata; its initial items carry it to the edge
		IDvrStreamManager manager = fixture.streamManager("5", true);
		manager.initialManifest("", null);
		manager.getDefaultStreamingStore().addManifestEntries(Arrays.<DvrManifestEntry>asList(new DvrManifestOnMetadataEntry(3, 4000, null, null)));
		List<DvrRepeaterHolder> items = new ArrayList<DvrRepeaterHolder>();
		manager.getInitialRepeaterItems(items);
		DvrRepeaterHolderSerialized sent = items.get(1).serialize("");

		DvrRepeaterHolder received = DvrRepeaterHolder.deserialize(sent.getHeader(), sent.getHoffset(), sent.getHlen());
		DvrManifestEntry entry = received.getManifestEntries().get(0);
		assertTrue(entry instanceof DvrManifestOnMetadataEntry);
		assertEquals(3, entry.getIndex());
		assertEquals(4000, entry.getStartTimecode());
	}

	@Test
	public void repeaterPlayerSendsExtendedTimecode() throws Exception
	{
		// an item 5 hours into the stream, past the 24 bit timecode field, in two chunks: the origin's player sends
		// the same bytes as the server's own message writer, the timecode in the extended field of each chunk
		byte[] data = {1, 2, 3};
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		int sentLen = new DvrLiveRepeaterPlayer().packetOutput(sent, new byte[0], 0, 0, data, 0, 3, 18000000L, 9, new AMFObj(6, 0), new byte[16], 2);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		int expectedLen = ResponseFunction.writeMessage(expected, new AMFObj(6, 0), 1, 9, 18000000L, true, data, 2);
		assertArrayEquals(expected.toByteArray(), sent.toByteArray());
		assertEquals(expectedLen, sentLen);
	}

	@Test
	public void largeManifestItemFromOriginToEdge()
	{
		// a recording with a 1 KB metadata entry every few seconds: its initial items carry 100 entries in one item,
		// more than 64 KB, and the edge reads it whole
		IDvrStreamManager manager = fixture.streamManager("5", true);
		manager.initialManifest("", null);
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < 100; i++)
			entries.add(new DvrManifestOnMetadataEntry(i, i * 4000, null, new byte[1000]));
		manager.getDefaultStreamingStore().addManifestEntries(entries);
		List<DvrRepeaterHolder> items = new ArrayList<DvrRepeaterHolder>();
		manager.getInitialRepeaterItems(items);
		DvrRepeaterHolderSerialized sent = items.get(1).serialize("");

		DvrRepeaterHolder received = DvrRepeaterHolder.deserialize(sent.getHeader(), sent.getHoffset(), sent.getHlen());
		assertEquals(100, received.getManifestEntries().size());
		assertEquals(1000, ((DvrManifestOnMetadataEntry)received.getManifestEntries().get(99)).getData().length);
	}

	// the origin answers each request with the given text; the requests are kept
	private StringBuffer serve(final String answer)
	{
		final StringBuffer requests = new StringBuffer();
		Thread server = new Thread()
		{
			public void run()
			{
				while (!origin.isClosed())
				{
					try (Socket s = origin.accept())
					{
						byte[] request = new byte[256];
						int len = s.getInputStream().read(request);
						requests.append(new String(request, 0, Math.max(len, 0)));
						s.getOutputStream().write(answer.getBytes());
					}
					catch (Exception e)
					{
					}
				}
			}
		};
		server.setDaemon(true);
		server.start();
		return requests;
	}

	@Test
	public void byteReaderCantReadTheOriginStatus() throws Exception
	{
		StringBuffer requests = serve("0 200\r\n\r\n");

		// the edge's reader sends its request (the request's own text is hidden: the path, host and port stay),
		// but it splits the answer's header into lines on a hidden string: no status, no result
		HTTPByteReaderResult result = new HTTPDvrByteReader("127.0.0.1", origin.getLocalPort()).readDirect("/2");
		assertNull(result);
		assertTrue(requests.toString(), requests.toString().startsWith("/2127.0.0.1" + origin.getLocalPort()));
	}

	@Test
	public void byteReaderKeepsAHeaderSplitOverTwoReads() throws Exception
	{
		final String first = "HTTP/1.1 200 OK\r\n";
		final String second = "Server: x\r\n\r\n";
		Thread server = new Thread()
		{
			public void run()
			{
				try (Socket s = origin.accept())
				{
					s.getInputStream().read(new byte[256]);
					s.getOutputStream().write(first.getBytes());
					s.getOutputStream().flush();
					Thread.sleep(300);
					s.getOutputStream().write(second.getBytes());
					Thread.sleep(300);
				}
				catch (Exception e)
				{
				}
			}
		};
		server.setDaemon(true);
		server.start();

		// the origin's answer header comes in two pieces: the reader's buffer holds the whole header, not the
		// first bytes of it cut to the length of the second piece
		final byte[][] buffer = new byte[1][];
		final long[] headerLength = new long[1];
		new HTTPDvrByteReader("127.0.0.1", origin.getLocalPort())
		{
			{
				connect();
				SendResult res = sendRequest("/2".getBytes(), 0, false);
				buffer[0] = res.buffer;
				headerLength[0] = res.headerLength;
				close();
			}
		};
		assertEquals(first.length() + second.length(), headerLength[0]);
		assertTrue(buffer[0].length >= headerLength[0]);
		assertEquals(first + second, new String(buffer[0], 0, (int)headerLength[0]));
	}

	@Test
	public void rawChunkReaderAsksTheOriginOnOpen() throws Exception
	{
		serve("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n");

		// the origin holds no such chunk: opening fails, and the reader no longer says the chunk exists
		// (here the answer's status can't be read, see above, which says no chunk either)
		HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
		reader.init(null, "http://127.0.0.1:" + origin.getLocalPort() + "/2");
		try
		{
			reader.open();
			fail();
		}
		catch (java.io.IOException e)
		{
		}
		assertFalse(reader.exists());
		reader.close();
	}
}
