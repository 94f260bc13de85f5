/*
 * Reads live stream transcoder definitions from an XML config file into a virtual host's
 * transcoder list. loadConfigFile parses the file with external general and parameter entities and
 * external DTD loading switched off. It then hands the root element and an XPath expression to
 * loadLiveStreamTranscoderList. That method first writes the list's maximum concurrent transcode
 * count, then builds one item per matched element through loadLiveStreamTranscoderItem and stores
 * each item under its name. Each method catches Exception itself, logs it and prints the stack
 * trace, and does not rethrow.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils
{
	/**
	 * Builds one item from a transcoder element. It returns null when the name or engine-mode
	 * child is missing, or when an exception is thrown before the item is constructed. An
	 * exception after construction, for example while evaluating the properties expression,
	 * returns the partly filled item. Name and engine mode go to the constructor, the description
	 * is set only when its value is non-null, and the matched property nodes are copied into the
	 * item's own WMSProperties. The two lookups marked unused are read but never applied to the
	 * item.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element streamTranscoderElem)
	{
		LiveStreamTranscoderItem streamTranscoderItem = null;
		try
		{
			Element streamTranscoderConfig = streamTranscoderElem;
			Node streamTranscoderName = XMLUtils.getNodeByTagName(streamTranscoderConfig, FileChunk.substring(16 + 74, ""));
			Node streamTranscoderDescription = XMLUtils.getNodeByTagName(streamTranscoderConfig, FileChunk.substring(45 - 26, ""));
			Node streamTranscoderEngineMode = XMLUtils.getNodeByTagName(streamTranscoderConfig, FileChunk.substring(-13 - -1, ""));
			@SuppressWarnings("unused")
			Node streamTranscoderSettingsTemplate = XMLUtils.getNodeByTagName(streamTranscoderConfig, Base64.endsWith("", 775 / 140));
			@SuppressWarnings("unused")
			Node streamTranscoderConfigFile = XMLUtils.getNodeByTagName(streamTranscoderConfig, FileChunk.substring(35 * 53, ""));

			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();
			XPathExpression properties = xpath.compile(FileChunk.substring(50 - -39, ""));

			if (streamTranscoderName != null && streamTranscoderEngineMode != null)
			{
				String name = XMLUtils.getNodeValue(streamTranscoderName);
				String description = XMLUtils.getNodeValue(streamTranscoderDescription);
				String engineMode = XMLUtils.getNodeValue(streamTranscoderEngineMode);

				streamTranscoderItem = new LiveStreamTranscoderItem(name, engineMode);
				if (description != null)
					streamTranscoderItem.setDescription(description);

				WMSProperties props = streamTranscoderItem.getProperties();

				// The expression is evaluated with this transcoder element as the context node,
				// and the resulting node list fills the item's properties.
				NodeList propertyNodes = (NodeList) properties.evaluate(streamTranscoderConfig, XPathConstants.NODESET);
				if (propertyNodes != null)
					XMLUtils.loadConfigProperies(propertyNodes, props);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(streamTranscoderItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", 59 * 47));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", 43 - -42) + e.toString());
			e.printStackTrace();
		}

		return streamTranscoderItem;
	}

	/**
	 * Applies the list-wide maximum and then loads every element matched by xpathExpr into vhost's
	 * transcoder list. Only non-null items are stored, each under its name, so an element missing
	 * its required children is skipped while the others still load.
	 */
	public static void loadLiveStreamTranscoderList(Element streamTranscoderConfig, String xpathExpr, IVHost vhost)
	{
		try
		{
			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();
			XPathExpression liveStreamTranscoderNodes = xpath.compile(xpathExpr);

			LiveStreamTranscoderList streamTranscoderList = vhost.getLiveStreamTranscoderList();
			int maxTranscoders = streamTranscoderList.getMaximumConcurrentTranscodes();
			// Passes the list's current maximum as the fallback argument, and the returned value
			// is written back on the next line.
			maxTranscoders = XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(1373 / 225, ""), streamTranscoderConfig, maxTranscoders);
			
			streamTranscoderList.setMaximumConcurrentTranscodes(maxTranscoders);
			NodeList streamTranscoderNodes = (NodeList) liveStreamTranscoderNodes.evaluate(streamTranscoderConfig, XPathConstants.NODESET);
			if (streamTranscoderNodes != null)
			{
				for (int i = 0; i < streamTranscoderNodes.getLength(); i++)
				{
					// The cast assumes the expression selects elements. A text or attribute node
					// would throw ClassCastException, which ends the loop in the catch below:
					// items stored before it stay loaded and later ones are not read.
					Element streamTranscoderNode = (Element) streamTranscoderNodes.item(i);
					LiveStreamTranscoderItem streamTranscoderItem = loadLiveStreamTranscoderItem(vhost, streamTranscoderNode);
					if (streamTranscoderItem != null)
						streamTranscoderList.getLiveStreamTranscoderDefs().put(streamTranscoderItem.getName(), streamTranscoderItem);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.substring(115 - 57, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses configFile and loads its transcoder list into vhost. A parse failure is logged with
	 * the file name and nothing is loaded. The XPath built here is not passed on, since
	 * loadLiveStreamTranscoderList compiles its own.
	 */
	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			DocumentBuilderFactory docfactory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of the config parse
			docfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docbuilder = docfactory.newDocumentBuilder();
			Document doc = docbuilder.parse(configFile);

			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();

			if (doc != null)
			{
				Element docElement = doc.getDocumentElement();
				loadLiveStreamTranscoderList(docElement, Base64.endsWith("", -8 - 32), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.substring(26 + 63, "") + configFile + Base64.endsWith("", 31 * 63) + e.toString());
			e.printStackTrace();
		}
	}
}
