package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestServer;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class LiveStreamTranscoderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop()
	{
		StreamTestServer.stop();
	}

	/*
	 * A published live stream names a transcoder that the vhost's transcoder list holds (one letter: the
	 * list's separator is hidden, so a longer name falls apart into letters). On the unpublish reset the live
	 * receiver starts its transcoders: the availability check reads a system property under a hidden name
	 * (""), which the JVM refuses, so no transcoder is made. The next step, the factory, stops in the
	 * transcoder's session: the native class's loader calls its native initialize, and no native library is
	 * loaded (its names are hidden too). The transcoder's licence check comes after that and isn't reached.
	 */
	@Test
	public void liveReceiverStopsBeforeTranscoder() throws Exception
	{
		IApplicationInstance appInstance = StreamTestServer.start(tmp.getRoot());
		LiveStreamTranscoderItem item = new LiveStreamTranscoderItem("x", null);
		appInstance.getVHost().getLiveStreamTranscoderList().getLiveStreamTranscoderDefs().put("x", item);
		Publisher publisher = Publisher.createInstance(appInstance);
		StreamTestServer.addStreamType(appInstance, publisher.getStreamType(), MediaStreamLive.class, MediaStreamLivePlay.class);

		publisher.publish("cam");
		IMediaStream live = publisher.getStream();
		live.setLiveStreamTranscoderList("x");
		try
		{
			publisher.unpublish();
			fail();
		}
		catch (IllegalArgumentException e)
		{
			assertTrue(thrownIn(e, LiveStreamTranscoder.class, "isTranscoderAvailable"));
		}
		assertNull(live.getLiveStreamTranscoder("x"));

		try
		{
			LiveStreamTranscoderFactory.createInstance(live, item);
			fail();
		}
		catch (UnsatisfiedLinkError e)
		{
			assertTrue(thrownIn(e, TranscoderSessionNative.class, "<clinit>"));
			assertTrue(thrownIn(e, LiveStreamTranscoder.class, "<init>"));
		}
	}

	private static boolean thrownIn(Throwable e, Class<?> c, String method)
	{
		for (StackTraceElement element : e.getStackTrace())
			if (element.getClassName().equals(c.getName()) && element.getMethodName().equals(method))
				return true;
		return false;
	}

	/*
	 * The transcoder entries of a config, as the config file's loader hands them on. An entry that doesn't load
	 * (here none does: the tags it needs have hidden names) is passed over, and the loader goes on to the next.
	 */
	@Test
	public void entryThatDoesNotLoadIsPassedOver() throws Exception
	{
		IApplicationInstance appInstance = StreamTestServer.start(tmp.getRoot());
		Element config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<a><b/><b/></a>"))).getDocumentElement();
		List<String> log = StreamTestServer.captureLog();
		LiveStreamTranscoderUtils.loadLiveStreamTranscoderList(config, "b", appInstance.getVHost());
		assertFalse(StreamTestServer.logged(log, NullPointerException.class));
	}

	/*
	 * Incoming metadata that carries a leading string before its name (the prefix and the name are hidden
	 * strings, so both are ""): the metadata object sits after the name, at index two, and is taken from there.
	 */
	@Test
	public void metadataAfterLeadingStringIsTakenAsObject() throws Exception
	{
		AMFDataList metaData = new AMFDataList();
		metaData.add(new AMFDataItem(""));
		metaData.add(new AMFDataItem(""));
		metaData.add(new AMFDataMixedArray());
		byte[] bytes = metaData.serialize();
		AMFPacket packet = new AMFPacket(18, 0, bytes.length);
		packet.addData(bytes, 0, bytes.length);

		List<String> log = StreamTestServer.captureLog();
		new TranscoderSessionDestination(null, new TranscoderStreamDestination()).updateOnMetadata(packet, 0, false);
		assertFalse(StreamTestServer.logged(log, ClassCastException.class));
	}
}
