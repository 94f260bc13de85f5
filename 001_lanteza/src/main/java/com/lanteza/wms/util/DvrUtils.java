/*
 * Loads DVR recorder and DVR store definitions from an XML config file into a vhost.
 * loadConfigFile parses the file and, from the root element, runs loadDvrRecorderList and then
 * loadDVRStoreList, each with its own XPath. Each list loader evaluates its path, turns every
 * selected element into an item with loadDvrRecorderItem or loadDvrStoreItem, and puts the item
 * into the vhost's recorder or store definitions under its name. Each loader catches its own
 * exceptions, so a failure in one stage is logged and does not stop the next.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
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

public class DvrUtils
{
	/**
	 * Logger source used for every message in this class.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";

	/**
	 * Builds a DvrStoreItem from the element's name child, an optional description child and the
	 * property nodes its XPath selects. Returns null when the name child is missing or any step
	 * throws.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element dvrStoreNode)
	{
		DvrStoreItem dvrStoreItem = null;
		
		try
		{
			Element hostNode = dvrStoreNode;
			Node storeNameNode = XMLUtils.getNodeByTagName(hostNode, FileChunk.substring(923 / 185, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(hostNode, Base64.endsWith("", 39 - -5));
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// The expression is compiled before the name check, so a bad expression throws into
			// the catch and yields null even for a well-formed element.
			XPathExpression xpathExpr = xpath.compile(Base64.endsWith("", 61 * 25));
			
			if(storeNameNode != null)
			{
				String storeName = XMLUtils.getNodeValue(storeNameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				
				dvrStoreItem = new DvrStoreItem(storeName);
				if (description != null)
					dvrStoreItem.setDescription(description);
	
				WMSProperties properties = dvrStoreItem.getProperties();
				// Properties are read relative to this store element, not the document root.
				NodeList dvrStoreProperies = (NodeList) xpathExpr.evaluate(hostNode, XPathConstants.NODESET);
				if (dvrStoreProperies != null)
					XMLUtils.loadConfigProperies(dvrStoreProperies, properties);

				WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith("", 15 * 17));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith("", 9 * 59) + e.toString());
			e.printStackTrace();
		}
		
		return dvrStoreItem;
	}

	/**
	 * Works like loadDvrStoreItem but requires both a name child and a stream-name child, and
	 * passes both to the DvrRecorderItem constructor. Missing either one logs an error and returns
	 * null.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element recorderNode)
	{
		DvrRecorderItem dvrRecorderItem = null;
		
		try
		{
			Element hostNode = recorderNode;
			Node recorderNameNode = XMLUtils.getNodeByTagName(hostNode, FileChunk.substring(53 * 53, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(hostNode, FileChunk.substring(-101 + 121, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(hostNode, Base64.endsWith("", 119 + 116));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathExpr = xpath.compile(FileChunk.substring(71 + 33, ""));
			
			if(recorderNameNode != null && streamNameNode != null)
			{
				String recorderName = XMLUtils.getNodeValue(recorderNameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);
				
				dvrRecorderItem = new DvrRecorderItem(recorderName, streamName);
				if (description != null)
					dvrRecorderItem.setDescription(description);
	
				WMSProperties properties = dvrRecorderItem.getProperties();
				NodeList dvrStoreProperies = (NodeList) xpathExpr.evaluate(hostNode, XPathConstants.NODESET);
				if (dvrStoreProperies != null)
					XMLUtils.loadConfigProperies(dvrStoreProperies, properties);

				WMSLoggerFactory.getLogger(CLASS).debug(dvrRecorderItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith("", 144 / 31));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(11 * 13, "") + e.toString());
			e.printStackTrace();
		}		
		
		return dvrRecorderItem;
	}

	public static void loadDvrRecorderList(Element rootNode, String xpathStr,  IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathExpr = xpath.compile(xpathStr);
			NodeList configProperies = (NodeList) xpathExpr.evaluate(rootNode, XPathConstants.NODESET);
			if (configProperies != null)
			{
				for(int i=0; i<configProperies.getLength(); i++)
				{
					
					// The cast assumes the path selects elements. Another node type throws, and
					// the catch abandons the rest of the list while keeping recorders already
					// added.
					DvrRecorderItem dvrRecorderItem = loadDvrRecorderItem((Element)configProperies.item(i));
					// skip entries that failed to load
					if (dvrRecorderItem != null)
						vhost.getDvrRecorderList().getDvrRecorderDefs().put(dvrRecorderItem.getName(), dvrRecorderItem);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith("", 369 / 53) + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadDVRStoreList(Element rootNode, String xpathStr,  IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathExpr = xpath.compile(xpathStr);
			NodeList configProperies = (NodeList) xpathExpr.evaluate(rootNode, XPathConstants.NODESET);
			if (configProperies != null)
			{
				for(int i=0; i<configProperies.getLength(); i++)
				{
					
					// Items are stored keyed by getName(), so the target collection decides what
					// happens when two stores share a name.
					DvrStoreItem dvrStoreItem = loadDvrStoreItem((Element)configProperies.item(i));
					// skip entries that failed to load
					if (dvrStoreItem != null)
						vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStoreItem.getName(), dvrStoreItem);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(539 / 112, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String configFileName)
	{
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(configFileName);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				
				// Recorders load before stores. Because each list loader catches its own errors, a
				// failure in the recorder list still lets the store list load.
				loadDvrRecorderList(rootNode, FileChunk.substring(50 + 29, ""), vhost);
				loadDVRStoreList(rootNode, FileChunk.substring(919 / 157, ""), vhost);
			}
		}
		catch (Exception e)
		{
			// Only parse failures or errors outside the two list loaders reach here, and they are
			// logged with the file name.
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(1137 / 209, "") + configFileName + FileChunk.substring(53 - 23, "") + e.toString());
			e.printStackTrace();
		}
	}
}
