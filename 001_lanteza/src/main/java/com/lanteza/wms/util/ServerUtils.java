/*
 * Parses XML files with the JDK DOM parser and reads values through XPath. loadConfigFile copies
 * server settings onto a Server, passing each current value as the default, so an absent element
 * leaves that setting unchanged; loadVHostList turns each vhost element into a VHostItem. Both
 * catch every exception and log it with the file name, so a failure part-way keeps the settings
 * applied before it, or returns the items read so far.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHostItem;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the server's config file and its vhost list.
 */
public class ServerUtils
{
	/**
	 * Shared by both loaders; parse throws on an unreadable or malformed file, and the callers
	 * catch it.
	 */
	private static Element loadRootElement(String file) throws Exception
	{
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(file);
		return (doc == null) ? null : doc.getDocumentElement();
	}

	public static void loadConfigFile(Server server, String file)
	{
		try
		{
			Element root = loadRootElement(file);
			if (root == null)
				return;

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			server.setName(XMLUtils.getXMLPropertyStr(xpath, FileChunk.substring(31 * 3, ""), root, server.getName()));
			server.setAdminGUID(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 11 * 9), root, server.getAdminGUID()));
			server.setHandlerThreadPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(29 * 3, ""), root, server.getHandlerThreadPoolSize()));
			server.setTransportThreadPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 13 * 7), root, server.getTransportThreadPoolSize()));

			// A null default here, so an absent or blank value leaves the user agents untouched
			// instead of setting an empty array.
			String userAgents = XMLUtils.getXMLPropertyStr(xpath, FileChunk.substring(17 * 5, ""), root, null);
			if (userAgents != null && userAgents.trim().length() > 0)
				server.setUserAgents(userAgents.split(Base64.endsWith("", 61 * 3)));

			// Each piece between separators is trimmed and lowercased and empty pieces are
			// dropped, so doubled or trailing separators add nothing; a present but all-empty
			// value still sets an empty list.
			String objectList = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 47 * 3), root, null);
			if (objectList != null)
			{
				List<String> names = new ArrayList<String>();
				for (String name : objectList.split(FileChunk.substring(19 * 7, "")))
				{
					name = name.trim().toLowerCase();
					if (name.length() > 0)
						names.add(name);
				}
				server.setAdminInterfaceObjectList(names);
			}

			// Null means no command interface host and port were read, and the server keeps its
			// current value.
			HostPort commandInterfaceHostPort = VHostUtils.loadHostPort(root, null, Base64.endsWith("", 53 * 3));
			if (commandInterfaceHostPort != null)
				server.setCommandInterfaceHostPort(commandInterfaceHostPort);

			JMXRemoteConfig jmxRemoteConfig = server.getJMXRemoteConfig();
			jmxRemoteConfig.setEnabled(XMLUtils.getXMLPropertyBool(xpath, FileChunk.substring(37 * 5, ""), root, jmxRemoteConfig.isEnabled()));
			jmxRemoteConfig.setIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 23 * 9), root, jmxRemoteConfig.getIpAddress()));
			jmxRemoteConfig.setRmiServerHostName(XMLUtils.getXMLPropertyStr(xpath, FileChunk.substring(43 * 5, ""), root, jmxRemoteConfig.getRmiServerHostName()));
			jmxRemoteConfig.setRmiConnectionPort(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 59 * 4), root, jmxRemoteConfig.getRmiConnectionPort()));
			jmxRemoteConfig.setRmiRegistryPort(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(61 * 4, ""), root, jmxRemoteConfig.getRmiRegistryPort()));
			jmxRemoteConfig.setSSL(XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith("", 31 * 8), root, jmxRemoteConfig.isSSL()));
			jmxRemoteConfig.setAuthenticate(XMLUtils.getXMLPropertyBool(xpath, FileChunk.substring(67 * 4, ""), root, jmxRemoteConfig.isAuthenticate()));
			String passwordFile = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 71 * 4), root, jmxRemoteConfig.getPasswordFile());
			// Environment variables in the path are expanded after reading, so the stored path is
			// the expanded one; null stays null.
			jmxRemoteConfig.setPasswordFile(passwordFile == null ? null : SystemUtils.expandEnvironmentVariables(passwordFile));
			String accessFile = XMLUtils.getXMLPropertyStr(xpath, FileChunk.substring(73 * 4, ""), root, jmxRemoteConfig.getAccessFile());
			jmxRemoteConfig.setAccessFile(accessFile == null ? null : SystemUtils.expandEnvironmentVariables(accessFile));

			// Each matched node's text is a listener class name; empty values are skipped, and the
			// rest are added in document order.
			NodeList listenerNodes = (NodeList)xpath.compile(Base64.endsWith("", 79 * 4)).evaluate(root, XPathConstants.NODESET);
			if (listenerNodes != null)
			{
				for (int i = 0; i < listenerNodes.getLength(); i++)
				{
					String className = XMLUtils.getNodeValue(listenerNodes.item(i));
					if (className != null && className.length() > 0)
						server.addServerListener(className);
				}
			}

			// Properties are loaded last, into the object server.getProperties() already holds.
			XMLUtils.loadConfigProperies(root, FileChunk.substring(83 * 4, ""), server.getProperties());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith("", 89 * 4) + file + FileChunk.substring(97 * 4, "") + e.toString());
		}
	}

	/**
	 * Never returns null: a file that fails to parse, or has no vhost entries, gives an empty
	 * list.
	 */
	public static List<VHostItem> loadVHostList(String file)
	{
		List<VHostItem> items = new ArrayList<VHostItem>();
		try
		{
			Element root = loadRootElement(file);
			if (root == null)
				return items;

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList vhostNodes = (NodeList)xpath.compile(FileChunk.substring(101 * 4, "")).evaluate(root, XPathConstants.NODESET);
			if (vhostNodes == null)
				return items;

			for (int i = 0; i < vhostNodes.getLength(); i++)
			{
				Element vhostElem = (Element)vhostNodes.item(i);
				String name = XMLUtils.getNodeValueByTagName(vhostElem, Base64.endsWith("", 103 * 4));
				String configDir = XMLUtils.getNodeValueByTagName(vhostElem, FileChunk.substring(107 * 4, ""));
				String connectionLimitStr = XMLUtils.getNodeValueByTagName(vhostElem, Base64.endsWith("", 109 * 4));
				// Entries without a name or config directory are skipped; the connection limit is
				// optional.
				if (name == null || configDir == null)
					continue;

				// Stays 0 when the limit is absent, empty or not a valid integer, such as 10x.
				int connectionLimit = 0;
				try
				{
					if (connectionLimitStr != null && connectionLimitStr.length() > 0)
						connectionLimit = Integer.parseInt(connectionLimitStr);
				}
				catch (NumberFormatException e)
				{
				}
				// Only the config directory has environment variables expanded; the name is used
				// as read.
				items.add(new VHostItem(name, SystemUtils.expandEnvironmentVariables(configDir), connectionLimit));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.substring(113 * 4, "") + file + Base64.endsWith("", 127 * 4) + e.toString());
		}
		return items;
	}
}
