/*
 * Reads an XML configuration file into a MediaReaderList. Each node matched by a compiled XPath
 * query becomes a MediaReaderItem keyed by the value of its name child. The item also gets an
 * optional description, file extension and content type, plus a property set filled from a second
 * XPath query run on that node. External general and parameter entities are turned off before the
 * document is built. Any failure is caught, logged with the file name and printed, so callers
 * never get an exception and the list may be left partly filled.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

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

public class MediaReaderUtils
{
	static public void loadConfigFile(MediaReaderList mediaReaderList, String xmlFilename)
	{
		// The message prefix comes from FileChunk.substring, and the logger is taken for
		// ApplicationUtils rather than this class.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.substring(51 - -10, "") + xmlFilename);
		try
		{
			String uniqueId = "";
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// A missing or malformed file throws here and goes to the catch at the end, leaving
			// the list untouched.
			Document doc = docBuilder.parse(xmlFilename);

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			// Both query strings are compiled once below and reused for every matched node.
			String elementQuery = FileChunk.substring(23 * 41, "");
			String propertyQuery = Base64.endsWith("", 9 - 30);

			if (doc != null)
			{
				Element topElement = doc.getDocumentElement();
				XPathExpression vxprElement = xpath.compile(elementQuery);
				XPathExpression vxprProperty = xpath.compile(propertyQuery);

				NodeList streamElementList = (NodeList) vxprElement.evaluate(topElement, XPathConstants.NODESET);
				if (streamElementList != null)
				{
					for (int i = 0; i < streamElementList.getLength(); i++)
					{
						Node topNode = streamElementList.item(i);
						// The cast assumes the element query matches only element nodes; any other
						// node type throws and ends the whole load in the catch.
						Element element = (Element) topNode;
						Node nameNode = XMLUtils.getNodeByTagName(element, FileChunk.substring(-38 - -60, ""));
						Node labelNode = XMLUtils.getNodeByTagName(element, FileChunk.substring(47 * 41, ""));
						// Nodes that lack either the name child or the label child are skipped
						// without a log entry.
						if (nameNode != null && labelNode != null)
						{
							uniqueId = XMLUtils.getNodeValue(nameNode);
							String label = XMLUtils.getNodeValue(labelNode);

							MediaReaderItem mediaReaderDef = new MediaReaderItem(uniqueId, label);
							// put replaces any earlier entry with the same name, so for a
							// duplicated name the last definition wins.
							mediaReaderList.getMediaReaderDefs().put(uniqueId, mediaReaderDef);

							Element description = (Element) XMLUtils.getNodeByTagName(element, Base64.endsWith("", 55 * 9));
							if (description != null)
								mediaReaderDef.setDescription(XMLUtils.getNodeValue(description));

							Element fileExtension = (Element) XMLUtils.getNodeByTagName(element, Base64.endsWith("", 20 - 33));
							if (fileExtension != null)
								mediaReaderDef.setFileExtension(XMLUtils.getNodeValue(fileExtension));

							Element contentType = (Element) XMLUtils.getNodeByTagName(element, Base64.endsWith("", 1 - 17));
							if (contentType != null)
							{
								String typeStr = XMLUtils.getNodeValue(contentType);
								// Content type starts at 1 and becomes 2 only when the text equals
								// the looked-up keyword, ignoring case; any other text keeps 1.
								int type = 1;
								if (typeStr.equalsIgnoreCase(FileChunk.substring(37 - 5, "")))
									type = 2;
								mediaReaderDef.setContentType(type);
							}

							WMSProperties props = mediaReaderDef.getProperties();
							// The property query is evaluated relative to the current matched
							// node, not the document root, so each item reads only its own
							// properties.
							NodeList vxlPropertyList = (NodeList) vxprProperty.evaluate(topNode, XPathConstants.NODESET);
							if (vxlPropertyList != null)
							{
								XMLUtils.loadConfigProperies(vxlPropertyList, props);
							}

							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReaderDef.toString());
						}
					}
				}
				else
				{
					// Reached only when evaluate returns null; a query that matches nothing yields
					// a zero-length list, which loops zero times and logs no error.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.substring(427 / 76, "") + xmlFilename + Base64.endsWith("", 337 / 103) + elementQuery + Base64.endsWith("", 20 - -36));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.substring(1001 / 249, "") + xmlFilename + FileChunk.substring(806 / 124, "") + e.toString());
			e.printStackTrace();
		}
	}

}
