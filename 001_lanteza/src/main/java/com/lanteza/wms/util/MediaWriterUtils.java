/*
 * Supplies media-writer settings in two ways. One is a property lookup that layers a default, a
 * writer definition's properties and the stream's application-level writer properties. The other
 * is a loader that fills a MediaWriterList from an XML file. The loader follows the same
 * XPath-driven steps as the media reader loader: each matched node with both name and label
 * children becomes a MediaWriterItem keyed by name, with optional description and file extension
 * and a property set. No content type is read. Errors are caught, logged and printed, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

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

public class MediaWriterUtils
{
	/**
	 * Passes no writer definition, so only the stream's application-level writer properties can
	 * replace the default.
	 */
	static public String getPropertyString(IMediaStream stream, String name, String defaultValue) 
	{
		return getPropertyString(null, stream, name, defaultValue);
	}
	
	/**
	 * Builds the value in increasing precedence: defaultValue first, then the writer definition's
	 * properties, then the media writer properties of the stream's application instance. Each
	 * lookup is handed the running value as its default, so a later layer decides only where it
	 * supplies a value. With both the definition and the stream null, defaultValue is returned as
	 * given.
	 */
	static public String getPropertyString(MediaWriterItem mediaWriterDef, IMediaStream stream, String name, String defaultValue) 
	{
		String val = defaultValue;
        
        // override the default value with the config values
        if(mediaWriterDef != null)
        	val = mediaWriterDef.getProperties().getPropertyStr(name, val);

        if(stream != null)
        	val = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(name, val);

        return val;
	}

	static public void loadConfigFile(MediaWriterList mediaWriterList, String xmlFilename)
	{
		// The message prefix comes from Base64.endsWith, and the logger is taken for
		// ApplicationUtils.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith("", 81 + 91) + xmlFilename);
		try
		{
			String uniqueId = "";
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// A parse failure goes straight to the catch at the end and adds no items.
			Document doc = docBuilder.parse(xmlFilename);

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			// Both queries are compiled once and reused for every matched node; the property query
			// is later run relative to each node.
			String elementQuery = Base64.endsWith("", 530 / 113);
			String propertyQuery = Base64.endsWith("", 48 + 59);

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
						// The cast requires the element query to match only elements; anything
						// else throws and aborts the remaining nodes through the catch.
						Element element = (Element) topNode;
						Node nameNode = XMLUtils.getNodeByTagName(element, FileChunk.substring(1370 / 198, ""));
						Node labelNode = XMLUtils.getNodeByTagName(element, FileChunk.substring(-36 - -26, ""));
						// Only nodes having both the name child and the label child produce an
						// item; the rest are skipped silently.
						if (nameNode != null && labelNode != null)
						{
							uniqueId = XMLUtils.getNodeValue(nameNode);
							String label = XMLUtils.getNodeValue(labelNode);

							MediaWriterItem mediaWriterDef = new MediaWriterItem(uniqueId, label);
							// A repeated name overwrites the earlier MediaWriterItem in the map,
							// so the last definition wins.
							mediaWriterList.getMediaWriterDefs().put(uniqueId, mediaWriterDef);

							Element description = (Element) XMLUtils.getNodeByTagName(element, FileChunk.substring(67 - 56, ""));
							if (description != null)
								mediaWriterDef.setDescription(XMLUtils.getNodeValue(description));

							Element fileExtension = (Element) XMLUtils.getNodeByTagName(element, FileChunk.substring(20 - -59, ""));
							if (fileExtension != null)
								mediaWriterDef.setFileExtension(XMLUtils.getNodeValue(fileExtension));

							WMSProperties props = mediaWriterDef.getProperties();
							// Evaluated against topNode so that only this writer's own property
							// nodes are loaded into its properties.
							NodeList vxlPropertyList = (NodeList) vxprProperty.evaluate(topNode, XPathConstants.NODESET);
							if (vxlPropertyList != null)
							{
								XMLUtils.loadConfigProperies(vxlPropertyList, props);
							}

							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterDef.toString());
						}
					}
				}
				else
				{
					// Runs only when evaluate returns null; an empty match gives a zero-length
					// list and no error.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.substring(45 * 45, "") + xmlFilename + Base64.endsWith("", 60 + 66) + elementQuery + FileChunk.substring(26 + 51, ""));
				}
			}
		}
		catch (Exception e)
		{
			// The exception text is logged with the file name, and the stack trace is printed;
			// items added before the failure stay in the list.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.endsWith("", -46 - 32) + xmlFilename + Base64.endsWith("", 39 - -37) + e.toString());
			e.printStackTrace();
		}
	}

}
