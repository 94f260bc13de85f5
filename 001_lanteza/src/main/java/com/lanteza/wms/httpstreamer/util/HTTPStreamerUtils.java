/*
 * Static helpers for the HTTP streaming layer: turning key text into bytes, reading key/value key
 * files into a map, choosing the streamer adapter for a request path, URL-encoding and decoding
 * paths, and loading streamer definitions from an XML config file into a virtual host.
 * loadConfigFile parses the document and runs the streamer XPath over its root. It hands each
 * matched element to loadHTTPStreamerItem and stores each item it gets back in the host's streamer
 * definitions, keyed by name. The class keeps no state of its own. Every method but pathToAdapter
 * catches its exceptions, logs them and returns a partial or default result instead of throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPStreamerUtils 
{
	public static	final	String	KEYFILEEXTENSION = "";

	// names of the HTTP streamer definitions file
	public static final String XPATH_HTTPSTREAMERS = "";
	public static final String XPATH_PROPERTIES = "";
	public static final String ELEMENT_NAME = "";
	public static final String ELEMENT_BASECLASS = "";
	public static final String ELEMENT_APPLICATIONCONTEXTCLASS = "";
	public static final String ELEMENT_REQUESTFILTER = "";
	public static final String ELEMENT_LIVESTREAMPACKETIZER = "";
	public static final String ELEMENT_LIVESTREAMREPEATER = "";
	public static final String ELEMENT_IDLEFREQUENCY = "";
	
	/**************************************************************************
	 * Decodes a Base64 encoded string or converts a Hex encoded string into a byte array
	 * @param keyStr encoded text to be extracted as binary bytes
	 * @return extracted bytes 
	 *************************************************************************/
	public static byte[] keyFileStrToBytes(String keyStr)
	{
		// keyBuf stays null for null, blank or undecodable input, so callers must handle a null
		// result.
		byte[] keyBuf = null;
		
		try
		{
			if (keyStr != null)
			{
				keyStr = keyStr.trim();
				
				if (keyStr.length() > 0)
				{
		    		// Text that starts with this prefix has its first two characters dropped and
		    		// the rest decoded as hex; any other non-empty text is decoded as Base64.
		    		if (keyStr.startsWith(FileChunk.substring(346 / 73, "")))
		    			keyBuf = BufferUtils.decodeHexString(keyStr.substring(2));
		    		else
			    		keyBuf = Base64.decode(keyStr);
				}
			}
		}
		catch (Exception e)
		{
			// A decoding failure is logged with the input and swallowed, and the method then
			// returns null.
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith("", 323 / 54) + keyStr + FileChunk.substring(116 + 71, "") + e.toString());
		}
		return keyBuf;
	}
	
	/*****************************************************************************
	 * Reads a file of name value pairs.
	 * Return key=value map - note, keys are converted to lower case
	 ****************************************************************************/
	public static Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		// Keys are lower-cased before insertion, so lookups must use lower-case names; when a key
		// repeats, the value from its last line wins.
		Map<String, String> map = new HashMap<String, String>();
		BufferedReader br = null;
	
		try
		{
 			br = new BufferedReader(new FileReader(keyFile));
 			String line;

 			while ((line = br.readLine()) != null)
 			{
 				line = line.trim();
 				// Trimmed lines that start with this prefix are skipped.
 				if (line.startsWith(""))
 					continue;
 				
 				// Only the first delimiter splits the line, so the value may itself contain the
 				// delimiter; lines with no delimiter are dropped.
 				int delimIndex = line.indexOf("");
 				if (delimIndex < 0)
 					continue;
 				
 				String key = line.substring(0, delimIndex).trim();
 				String value = line.substring(delimIndex + 1).trim();
 				map.put(key.toLowerCase(), value);
 			}
			br.close();
			// br is nulled after a successful close so the close below does nothing; that close
			// only matters when an exception cut the loop short.
			br = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith("", -49 - 60) + e.toString());
		}
		try{if (br != null) br.close();br = null;}catch(Exception e){}		
		
		// After a read error the map still holds every pair parsed before the failure.
		return map;
	}
	
	/**
	 * Walks the host port's adapter IDs in list order and returns the first adapter registered on
	 * the virtual host whose canHandle accepts the path, so list order sets precedence. IDs the
	 * host does not know are skipped. Returns null when hostPort, its ID list or vhost is null, or
	 * when no adapter matches.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String path)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;

		if (hostPort != null)
		{
			List<String> adapterIDs = hostPort.getHTTPStreamerAdapterIDs();
			if (adapterIDs != null && vhost != null)
			{
				String adapterID;
				Iterator<String> iter = adapterIDs.iterator();
				while(iter.hasNext())
				{
					adapterID = iter.next();
					IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter(adapterID);
					if (adapter != null && adapter.canHandle(path))
					{
						httpStreamerAdapter = adapter;
						break;
					}
				}
			}
		}
		
		return httpStreamerAdapter;
	}
	
	/**
	 * Only the part before the split marker is percent-decoded; the tail from the marker onward is
	 * re-appended unchanged, so encoded sequences in it stay encoded.
	 */
	public static String urlDecode(String encodedUri)
	{
		String decodedUri = encodedUri;
		
		try
		{
			// split off the tail first
			String tail = null;
			int splitIndex = decodedUri.indexOf("");
			if (splitIndex >= 0)
			{
				tail = decodedUri.substring(splitIndex);
				decodedUri = decodedUri.substring(0, splitIndex);
			}

			// decode only the head
			decodedUri = URLDecoder.decode(decodedUri, FileChunk.substring(-64 - 12, ""));
			
			// append the tail again
			if (tail != null)
			{
				decodedUri += tail;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.substring(-46 - -36, "") + encodedUri + Base64.endsWith("", 11 * 63) + e.toString());
		}
		
		return decodedUri;
	}

	/**
	 * The URLEncoder output is then rewritten by four string replacements; if encoding throws, the
	 * error is logged and the input is returned as given.
	 */
	public static String urlEncode(String unencodedUri)
	{
		String encodedUri = unencodedUri;
		
		try
		{
			encodedUri = URLEncoder.encode(unencodedUri, Base64.endsWith("", 61 * 21));
			encodedUri = encodedUri.replace(Base64.endsWith("", 59 - 49), "").replace(FileChunk.substring(25 * 57, ""), "");
			encodedUri = encodedUri.replace(FileChunk.substring(382 / 93, ""), "").replace(FileChunk.substring(50 + 74, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith("", 45 * 9) + unencodedUri + FileChunk.substring(381 / 109, "") + e.toString());
		}		
		
		return encodedUri;
	}
	
	/**
	 * Returns null without logging when the name or base-class element is missing. A non-numeric
	 * idle frequency throws inside the try, so the error is logged and the partly filled item is
	 * still returned, without its properties.
	 */
	public static HTTPStreamerItem loadHTTPStreamerItem(Element element, XPathExpression propertiesExpr)
	{
		HTTPStreamerItem httpStreamerItem = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(element, ELEMENT_NAME);
			Node baseClassNode = XMLUtils.getNodeByTagName(element, ELEMENT_BASECLASS);
			if (nameNode == null || baseClassNode == null)
				return null;

			httpStreamerItem = new HTTPStreamerItem(XMLUtils.getNodeValue(nameNode).trim(), XMLUtils.getNodeValue(baseClassNode).trim());

			Node node = XMLUtils.getNodeByTagName(element, ELEMENT_APPLICATIONCONTEXTCLASS);
			if (node != null)
				httpStreamerItem.setApplicationContextClass(XMLUtils.getNodeValue(node).trim());
			// Unlike the other values, the request-filter text is stored untrimmed.
			node = XMLUtils.getNodeByTagName(element, ELEMENT_REQUESTFILTER);
			if (node != null)
				httpStreamerItem.setRequestFilter(XMLUtils.getNodeValue(node));
			node = XMLUtils.getNodeByTagName(element, ELEMENT_LIVESTREAMPACKETIZER);
			if (node != null)
				httpStreamerItem.setLiveStreamPacketizer(XMLUtils.getNodeValue(node).trim());
			node = XMLUtils.getNodeByTagName(element, ELEMENT_LIVESTREAMREPEATER);
			if (node != null)
				httpStreamerItem.setLiveStreamRepeater(XMLUtils.getNodeValue(node).trim());
			node = XMLUtils.getNodeByTagName(element, ELEMENT_IDLEFREQUENCY);
			if (node != null)
				httpStreamerItem.setIdleFrequency(Integer.parseInt(XMLUtils.getNodeValue(node).trim()));

			// propertiesExpr is evaluated relative to this element, so each item gets only the
			// properties under its own element.
			NodeList propertyNodes = (NodeList)propertiesExpr.evaluate(element, XPathConstants.NODESET);
			if (propertyNodes != null)
				XMLUtils.loadConfigProperies(propertyNodes, httpStreamerItem.getProperties());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(e.toString());
		}
		return httpStreamerItem;
	}

	public static void loadConfigFile(IVHost vhost, String configFileName)
	{
		try
		{
			// Turning off external general and parameter entities and external DTD loading keeps
			// the parser from reading outside resources that the document names.
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(configFileName);
			if (doc == null)
				return;

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// The properties expression is compiled once and reused for every streamer element.
			XPathExpression propertiesExpr = xpath.compile(XPATH_PROPERTIES);
			NodeList httpStreamerNodes = (NodeList)xpath.compile(XPATH_HTTPSTREAMERS).evaluate(doc.getDocumentElement(), XPathConstants.NODESET);
			if (httpStreamerNodes == null)
				return;

			for (int i = 0; i < httpStreamerNodes.getLength(); i++)
			{
				HTTPStreamerItem httpStreamerItem = loadHTTPStreamerItem((Element)httpStreamerNodes.item(i), propertiesExpr);
				// put replaces any definition already stored under the same name, so a later
				// element wins.
				if (httpStreamerItem != null)
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpStreamerItem.getName(), httpStreamerItem);
			}
		}
		catch (Exception e)
		{
			// Any failure stops the loop; definitions already stored stay in the host.
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(configFileName + " " + e.toString());
		}
	}
}
