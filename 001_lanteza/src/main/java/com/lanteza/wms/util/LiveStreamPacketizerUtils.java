/*
 * Reads packetizer definitions from an XML config file into the vhost's LiveStreamPacketizerList,
 * keyed by name. loadConfigFile selects the packetizer elements with an XPath query and passes
 * each one to loadLiveStreamPacketizerItem, which builds an item from its child elements and
 * properties. Failures are logged rather than thrown, so a bad file leaves the list as it was, and
 * a bad element only drops that item.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamPacketizerUtils
{
	/**
	 * Returns null when the name or class element is missing or any step throws; loadConfigFile
	 * skips null items.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(IVHost vhost, Element packetizerElem)
	{
		LiveStreamPacketizerItem packetizerItem = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(packetizerElem, FileChunk.substring(31 * 11, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(packetizerElem, Base64.endsWith("", 29 * 5));
			Node classNode = XMLUtils.getNodeByTagName(packetizerElem, FileChunk.substring(17 * 13, ""));
			Node repeaterPlayerClassNode = XMLUtils.getNodeByTagName(packetizerElem, Base64.endsWith("", 43 * 7));
			Node repeaterReceiverClassNode = XMLUtils.getNodeByTagName(packetizerElem, FileChunk.substring(59 * 3, ""));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression propertiesExpr = xpath.compile(Base64.endsWith("", 23 * 19));

			// Name and class are required; the description and both repeater class elements are
			// optional.
			if (nameNode != null && classNode != null)
			{
				packetizerItem = new LiveStreamPacketizerItem(XMLUtils.getNodeValue(nameNode), XMLUtils.getNodeValue(classNode));
				if (descriptionNode != null)
					packetizerItem.setDescription(XMLUtils.getNodeValue(descriptionNode));
				if (repeaterPlayerClassNode != null)
					packetizerItem.setLiveRepeaterPlayerClass(XMLUtils.getNodeValue(repeaterPlayerClassNode));
				if (repeaterReceiverClassNode != null)
					packetizerItem.setLiveRepeaterReceiverClass(XMLUtils.getNodeValue(repeaterReceiverClassNode));
				// The item counts as a repeater when either repeater class element is present,
				// even if only one of them is.
				packetizerItem.setRepeater(repeaterPlayerClassNode != null || repeaterReceiverClassNode != null);

				WMSProperties props = packetizerItem.getProperties();
				// Evaluated relative to this packetizer element, so each item receives only the
				// properties nested under it.
				NodeList propertyNodes = (NodeList)propertiesExpr.evaluate(packetizerElem, XPathConstants.NODESET);
				if (propertyNodes != null)
					XMLUtils.loadConfigProperies(propertyNodes, props);

				WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).debug(packetizerItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).error(FileChunk.substring(47 * 5, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).error(Base64.endsWith("", 13 * 31) + e.toString());
		}
		return packetizerItem;
	}

	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// Throws on a missing or malformed file; the catch below logs the file name with the
			// error.
			Document doc = docBuilder.parse(configFile);

			if (doc != null)
			{
				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression packetizersExpr = xpath.compile(FileChunk.substring(41 * 7, ""));
				NodeList packetizerNodes = (NodeList)packetizersExpr.evaluate(doc.getDocumentElement(), XPathConstants.NODESET);
				LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();
				if (packetizerNodes != null)
				{
					for (int i = 0; i < packetizerNodes.getLength(); i++)
					{
						LiveStreamPacketizerItem packetizerItem = loadLiveStreamPacketizerItem(vhost, (Element)packetizerNodes.item(i));
						if (packetizerItem != null)
							packetizerList.getLiveStreamPacketizerDefs().put(packetizerItem.getName(), packetizerItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).error(Base64.endsWith("", 53 * 3) + configFile + FileChunk.substring(11 * 19, "") + e.toString());
		}
	}
}
