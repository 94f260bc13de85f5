package com.lanteza.wms.transcoder.util;

import static org.junit.Assert.*;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.stream.StreamTestServer;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathExpressionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class TranscoderStreamUtilsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/*
	 * A template file is parsed as LiveStreamTranscoder.init hands it on (a file URL). The document is read,
	 * but the first path the loader looks up its destinations with is a hidden string (""), which XPath
	 * refuses: the error is logged and the stream stays without destinations, name groups or source encoding
	 * parameters. The check that a template exists under the config URL stops at the same point.
	 */
	@Test
	public void templateStopsAtFirstHiddenPath() throws Exception
	{
		File file = tmp.newFile("template.xml");
		FileOutputStream out = new FileOutputStream(file);
		out.write("<?xml version=\"1.0\"?><root><item>1</item></root>".getBytes("UTF-8"));
		out.close();
		String url = URLUtils.pathToFileURL(file.getPath());

		List<String> log = StreamTestServer.captureLog();
		TranscoderStream stream = new TranscoderStream();
		TranscoderStreamUtils.loadTemplate(null, stream, url);

		assertTrue(StreamTestServer.logged(log, XPathExpressionException.class));
		assertFalse(StreamTestServer.logged(log, SAXParseException.class));
		assertTrue(stream.getDestinations().isEmpty());
		assertTrue(stream.getNameGroups().getNameGroups().isEmpty());
		assertTrue(stream.getSource().getVideo().getEncodingParameters().isEmpty());

		assertFalse(TranscoderStreamUtils.doesTemplateExist(url));
	}

	/*
	 * An overlay entry without an alignment (its property names are hidden, so none is found) is still
	 * handed to the video it belongs to.
	 */
	@Test
	public void overlayWithoutAlignmentIsAdded() throws Exception
	{
		Element node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<a/>"))).getDocumentElement();
		TranscoderStreamSourceVideo video = new TranscoderStream().getSource().getVideo();
		TranscoderStreamUtils.loadConfigOverlay(node, video);
		assertTrue(video.isOverlayAvailable());
	}
}
