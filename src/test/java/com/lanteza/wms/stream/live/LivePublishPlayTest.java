package com.lanteza.wms.stream.live;

import static org.junit.Assert.*;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.StreamTestServer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LivePublishPlayTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop()
	{
		StreamTestServer.stop();
	}

	// a repeater receiver that keeps the limits it is given
	public static class RepeaterReceiver extends NullLiveReceiver
	{
		private int maximumLiveLatency = -1;
		private int maximumPacketsPerSecond = -1;

		public void setMaximumLiveLatency(int maximumLiveLatency)
		{
			this.maximumLiveLatency = maximumLiveLatency;
		}

		public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
		{
			this.maximumPacketsPerSecond = maximumPacketsPerSecond;
		}
	}

	// a published stream made a repeater edge through a packetizer that names RepeaterReceiver
	private Publisher publishRepeaterEdge(IApplicationInstance appInstance, String name)
	{
		LiveStreamPacketizerItem item = new LiveStreamPacketizerItem("edge", "");
		item.setLiveRepeaterReceiverClass(RepeaterReceiver.class.getName());
		appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("edge", item);
		Publisher publisher = Publisher.createInstance(appInstance);
		StreamTestServer.addStreamType(appInstance, publisher.getStreamType(), MediaStreamLive.class, MediaStreamLivePlay.class);
		publisher.publish(name);
		publisher.getStream().initLiveStreamRepeating("edge", name);
		return publisher;
	}

	/*
	 * A Publisher publishes a live stream and a client's live player finds it by name. The first
	 * packet asks the stream map for a stream licence: with no licence data the licence is refused,
	 * and the warning that tells so is built from a hidden encoded string, whose decoding throws.
	 * From then on the live receiver drops every packet, so the player has nothing to send.
	 * Unpublished, the name is free again and the playing client gets the unpublish notice.
	 */
	@Test
	public void publishAndPlay() throws Exception
	{
		IApplicationInstance appInstance = StreamTestServer.start(tmp.getRoot());
		Publisher publisher = Publisher.createInstance(appInstance);
		Client client = new Client(appInstance.getVHost(), 7);
		client.init(appInstance);
		client.setIsConnected(true);
		StreamTestServer.addStreamType(appInstance, publisher.getStreamType(), MediaStreamLive.class, MediaStreamLivePlay.class);
		StreamTestServer.addStreamType(appInstance, client.getStreamType(), MediaStreamLive.class, MediaStreamLivePlay.class);

		IMediaStream play = appInstance.getStreams().getStream(client, 1, true);
		assertTrue(play.getPlayer() instanceof MediaStreamLivePlay);
		play.setOpen(true);
		play.setPlay(true);
		play.setName("cam", null, null, "", -2, -1, 1);
		client.addPlayStreams(play);
		appInstance.addPlayStreamByName(play, "cam");

		publisher.publish("cam");
		IMediaStream live = publisher.getStream();
		assertTrue(live instanceof MediaStreamLive);
		assertSame(live, appInstance.getStreams().getStream("cam"));

		try
		{
			publisher.addVideoData(new byte[]{0x17, 1, 0, 0, 0, 1, 2, 3}, 0);
			fail();
		}
		catch (NumberFormatException e)
		{
		}
		publisher.addVideoData(new byte[]{0x17, 1, 0, 0, 0, 4, 5}, 40);
		publisher.addAudioData(new byte[]{(byte)0xaf, 1, 9, 9}, 20);
		assertEquals(0, ((MediaStreamLive)live).getPacketCount());
		assertTrue(live.getPlayPackets().isEmpty());

		client.getPlayResponse();
		assertTrue(client.getRespStreams().isPending());
		assertEquals(0, client.getRespStreams().output(new FasterByteArrayOutputStream(), client));
		// the publish notice that the player got
		assertTrue(client.getRespFunctions().output(new FasterByteArrayOutputStream(), 4096) > 0);

		publisher.unpublish();
		assertNull(appInstance.getStreams().getStream("cam"));
		client.getPlayResponse();
		assertFalse(client.getRespStreams().isPending());
		assertTrue(client.getRespFunctions().isPending());
	}

	// a name with an alternative file name keeps the extension that a name alone gets
	@Test
	public void nameWithAltFileName() throws Exception
	{
		IApplicationInstance appInstance = StreamTestServer.start(tmp.getRoot());
		Client client = new Client(appInstance.getVHost(), 7);
		client.init(appInstance);
		StreamTestServer.addStreamType(appInstance, client.getStreamType(), MediaStreamLive.class, MediaStreamLivePlay.class);
		IMediaStream play = appInstance.getStreams().getStream(client, 1, true);
		play.setName("cam");
		String ext = play.getExt();
		play.setName("cam", "cam2");
		assertEquals(ext, play.getExt());
	}

	// the clientless lookup of an index whose stream is there already hands it back, and the listeners hear of it once
	@Test
	public void clientlessLookupOfExistingStream() throws Exception
	{
		IApplicationInstance appInstance = StreamTestServer.start(tmp.getRoot());
		final List<IMediaStream> created = new ArrayList<IMediaStream>();
		appInstance.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream) { created.add(stream); }
			public void onMediaStreamDestroy(IMediaStream stream) {}
		});
		Publisher publisher = Publisher.createInstance(appInstance);
		StreamTestServer.addStreamType(appInstance, publisher.getStreamType(), MediaStreamLive.class, MediaStreamLivePlay.class);
		MediaStreamMap streams = appInstance.getStreams();
		int index = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(index, publisher.getStreamType());
		assertSame(stream, streams.getStreamClientless(index, publisher.getStreamType()));
		assertEquals(1, created.size());
	}

	// the receiver that a repeater edge takes on gets the stream's latency and packet rate limits (the defaults here)
	@Test
	public void repeaterReceiverLimits() throws Exception
	{
		IApplicationInstance appInstance = StreamTestServer.start(tmp.getRoot());
		MediaStreamLive stream = (MediaStreamLive)publishRepeaterEdge(appInstance, "cam").getStream();
		RepeaterReceiver receiver = (RepeaterReceiver)stream.liveReceiver;
		assertEquals(8000, receiver.maximumLiveLatency);
		assertEquals(200, receiver.maximumPacketsPerSecond);
	}
}
