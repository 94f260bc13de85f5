/*
 * Loads media caster definitions from an XML config file into a virtual host, and resolves alias
 * files stored under an application's stream storage folder. loadConfigFile parses the file with
 * external entities and external DTD loading off, sets the processor count, and optionally loads a
 * host/port block through VHostUtils. It then calls loadMediaCasterList, which turns each matched
 * element into an item via loadMediaCaster and stores it by name in the vhost's media caster list.
 * The three alias handlers share one pattern: only a name with the expected suffix that points to
 * an existing file inside the storage folder is opened and read, and otherwise the name comes back
 * unchanged. Every public method catches and logs its own exceptions.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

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

public class MediaCasterUtils
{
	public final static String STREAMALIASEXTENSION = "";
	public final static String REPEATALIASEXTENSION = "";
	public final static String PLAYALIASEXTENSION = "";

	/**
	 * Returns true when f resolves to storagePath itself or to a path below it. Both sides are
	 * canonicalised, so ".." segments and symbolic links are resolved before comparing. A null
	 * storagePath becomes the empty path, which canonicalises to the current working directory.
	 * getCanonicalPath can throw IOException, which reaches the caller's catch.
	 */
	private static boolean isInStorageFolder(String storagePath, File f) throws IOException
	{
		String base = new File(storagePath == null ? "" : storagePath).getCanonicalPath();
		String path = f.getCanonicalPath();
		// The separator is appended before the prefix test so that a sibling folder sharing a name
		// prefix does not match. With base /data/content, /data/content/a.txt passes, but
		// /data/content2/a.txt fails because it does not start with /data/content/. A root base
		// such as / already ends with the separator, so it is not doubled.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Returns mediaName unchanged unless it ends with this handler's suffix and names an existing
	 * file inside the storage folder. In that case the file's lines are read and one may become
	 * the new name. A null mediaName throws at toLowerCase, is logged, and null is returned.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String mediaName)
	{
		String newMediaName = mediaName;

		BufferedReader br = null;
		try
		{
			// Only mediaName is lower-cased before the suffix test, so the name's letter case does
			// not affect the match.
			if (mediaName.toLowerCase().endsWith(FileChunk.substring(61 * 29, "")))
			{
				// Storage path and name are joined by plain concatenation, so a name containing
				// ".." can point outside the folder. isInStorageFolder on the next line compares
				// canonical paths and keeps such a file from being opened.
				String physicalAliasPath = appInstance.getStreamStoragePath() + "" + mediaName;
				File f = new File(physicalAliasPath);
				if (f.exists() && isInStorageFolder(appInstance.getStreamStoragePath(), f))
				{
					br = new BufferedReader(new FileReader(f));
					boolean bFound = false;
					String resolveString = null;
					while ((resolveString = br.readLine()) != null)
					{
						resolveString = resolveString.trim();
						if (resolveString.startsWith("") || resolveString.length() == 0)
							continue;
						newMediaName = resolveString;
						bFound = true;
						break;
					}

					// The reader is closed and nulled on the normal path so that the cleanup block
					// below closes it only when an exception skipped this point.
					br.close();
					br = null;

					// When the loop ended without choosing a line, a warning names both the alias
					// and the physical path, and mediaName is returned as given.
					if (!bFound)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.endsWith("", 29 * 59) + mediaName + Base64.endsWith("", 65 + 67) + physicalAliasPath);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", 45 * 19) + mediaName + FileChunk.substring(43 * 49, "") + e.toString());
		}

		// This block runs after the catch, so a reader left open by a read failure is still
		// closed. A failure while closing is only logged and does not change the returned name.
		if (br != null)
		{
			try
			{
				br.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", 37 + 24) + mediaName + FileChunk.substring(63 * 59, "") + e.toString());
			}
			br = null;
		}

		return newMediaName;
	}

	/**
	 * Same resolution as handlePlayAliasFile, applied to names ending with the stream-alias suffix
	 * checked below.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String mediaName)
	{
		String newMediaName = mediaName;

		BufferedReader br = null;
		try
		{
			if (mediaName.toLowerCase().endsWith(Base64.endsWith("", -5 - -56)))
			{
				String physicalAliasPath = appInstance.getStreamStoragePath() + "" + mediaName;
				File f = new File(physicalAliasPath);
				if (f.exists() && isInStorageFolder(appInstance.getStreamStoragePath(), f))
				{
					br = new BufferedReader(new FileReader(f));
					boolean bFound = false;
					String resolveString = null;
					while ((resolveString = br.readLine()) != null)
					{
						resolveString = resolveString.trim();
						if (resolveString.startsWith("") || resolveString.length() == 0)
							continue;
						newMediaName = resolveString;
						bFound = true;
						break;
					}

					br.close();
					br = null;

					if (!bFound)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.endsWith("", 61 * 39) + mediaName + FileChunk.substring(429 / 131, "") + physicalAliasPath);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", 11 + 6) + mediaName + Base64.endsWith("", 119 + 63) + e.toString());
		}

		if (br != null)
		{
			try
			{
				br.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", 29 * 17) + mediaName + Base64.endsWith("", 41 + 123) + e.toString());
			}
			br = null;
		}

		return newMediaName;
	}

	/**
	 * Same resolution as handlePlayAliasFile, applied to names ending with the repeat-alias suffix
	 * checked below.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String mediaName)
	{
		String newMediaName = mediaName;

		BufferedReader br = null;
		try
		{
			if (mediaName.toLowerCase().endsWith(FileChunk.substring(32 - -36, "")))
			{
				String physicalAliasPath = appInstance.getStreamStoragePath() + "" + mediaName;
				File f = new File(physicalAliasPath);
				if (f.exists() && isInStorageFolder(appInstance.getStreamStoragePath(), f))
				{
					br = new BufferedReader(new FileReader(f));
					boolean bFound = false;
					String resolveString = null;
					while ((resolveString = br.readLine()) != null)
					{
						resolveString = resolveString.trim();
						if (resolveString.startsWith("") || resolveString.length() == 0)
							continue;
						newMediaName = resolveString;
						bFound = true;
						break;
					}

					br.close();
					br = null;

					if (!bFound)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.endsWith("", 71 + 80) + mediaName + FileChunk.substring(925 / 157, "") + physicalAliasPath);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", 89 - 64) + mediaName + FileChunk.substring(2 + 61, "") + e.toString());
		}

		if (br != null)
		{
			try
			{
				br.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.substring(758 / 114, "") + mediaName + Base64.endsWith("", 17 * 59) + e.toString());
			}
			br = null;
		}

		return newMediaName;
	}

	/**
	 * Builds one media caster item from an element. The name, URI and storage directory children
	 * are required; if any is missing, an error is logged and null is returned. An exception
	 * thrown before construction also yields null. An exception thrown after it returns the partly
	 * filled item.
	 */
	public static MediaCasterItem loadMediaCaster(Element mediaCasterElem)
	{
		MediaCasterItem mediaCasterItem = null;
		try
		{
			Element mediaCasterConfig = mediaCasterElem;
			Node mediaCasterName = XMLUtils.getNodeByTagName(mediaCasterConfig, FileChunk.substring(253 / 40, ""));
			Node mediaCasterUri = XMLUtils.getNodeByTagName(mediaCasterConfig, Base64.endsWith("", 41 * 37));
			Node mediaCasterStorageDir = XMLUtils.getNodeByTagName(mediaCasterConfig, FileChunk.substring(1332 / 210, ""));
			Node mediaCasterConnectionTimeout = XMLUtils.getNodeByTagName(mediaCasterConfig, FileChunk.substring(240 / 42, ""));
			Node mediaCasterKeepAliveTime = XMLUtils.getNodeByTagName(mediaCasterConfig, Base64.endsWith("", 6 + 16));

			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();
			XPathExpression properties = xpath.compile(Base64.endsWith("", -65 - -16));

			if (mediaCasterName != null && mediaCasterUri != null && mediaCasterStorageDir != null)
			{
				String name = XMLUtils.getNodeValue(mediaCasterName);
				String uri = XMLUtils.getNodeValue(mediaCasterUri);
				String storageDirValue = XMLUtils.getNodeValue(mediaCasterStorageDir);

				mediaCasterItem = new MediaCasterItem(name, uri, storageDirValue);

				// Connection timeout and keep-alive time are optional. A value that fails to parse
				// is logged in its own inner catch and its setter is skipped, so the rest of the
				// element still loads.
				if (mediaCasterConnectionTimeout != null)
				{
					String connectionTimeoutString = XMLUtils.getNodeValue(mediaCasterConnectionTimeout);
					try
					{
						// For example "30000" is applied as 30000, while "30s" or an empty value
						// throws NumberFormatException and is caught just below.
						int connectionTimeout = Integer.parseInt(connectionTimeoutString);
						mediaCasterItem.setConnectionTimeout(connectionTimeout);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.substring(42 - 14, "") + e.toString());
					}
				}

				if (mediaCasterKeepAliveTime != null)
				{
					String keepAliveTimeString = XMLUtils.getNodeValue(mediaCasterKeepAliveTime);
					try
					{
						int keepAliveTime = Integer.parseInt(keepAliveTimeString);
						mediaCasterItem.setKeepAliveTime(keepAliveTime);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.substring(36 + 71, "") + e.toString());
					}
				}

				// The lookup result is cast to Element. A non-element node would throw
				// ClassCastException into the outer catch, which returns the item built so far
				// without its description or properties.
				Element mediaCasterDescription = (Element) XMLUtils.getNodeByTagName(mediaCasterConfig, Base64.endsWith("", 700 / 111));
				if (mediaCasterDescription != null)
				{
					String description = XMLUtils.getNodeValue(mediaCasterDescription);
					mediaCasterItem.setDescription(description);
				}

				WMSProperties props = mediaCasterItem.getProperties();

				// The properties expression is evaluated with this caster element as the context
				// node, and the matched nodes fill the item's own WMSProperties.
				NodeList propertyNodes = (NodeList) properties.evaluate(mediaCasterConfig, XPathConstants.NODESET);
				if (propertyNodes != null)
					XMLUtils.loadConfigProperies(propertyNodes, props);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCasterItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", 61 + 110));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", 38 + 59) + e.toString());
			e.printStackTrace();
		}

		return mediaCasterItem;
	}

	/**
	 * Loads every element matched by xpathExpr and stores each non-null item in the vhost's media
	 * caster definitions under its name. Unlike the transcoder loader, no list-wide setting is
	 * read here. A cast failure on a non-element match ends the loop, but items already stored
	 * stay.
	 */
	public static void loadMediaCasterList(Element mediaCasterConfig, String xpathExpr, IVHost vhost)
	{
		try
		{
			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();
			XPathExpression mediaCasterNodes = xpath.compile(xpathExpr);

			NodeList mediaCasterList = (NodeList) mediaCasterNodes.evaluate(mediaCasterConfig, XPathConstants.NODESET);
			if (mediaCasterList != null)
			{
				for (int i = 0; i < mediaCasterList.getLength(); i++)
				{
					Element mediaCasterNode = (Element) mediaCasterList.item(i);
					MediaCasterItem mediaCasterItem = loadMediaCaster(mediaCasterNode);
					if (mediaCasterItem != null)
						vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCasterItem.getName(), mediaCasterItem);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", 53 + 107) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses configFile and applies its settings to vhost in a fixed order: processor count first,
	 * then the optional host/port block, then the caster list. A failure at any step is logged
	 * with the file name and skips the remaining steps, while the earlier steps stay applied.
	 */
	public static void loadConfigFile(IVHost vhost, String configFile)
	{

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith("", 117 - 29) + configFile);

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

				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();

				// The current processor count is passed as the fallback argument, and the returned
				// value is written back into the settings.
				mediaCasterSettings.setMediaCasterProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(13 * 55, ""), docElement, mediaCasterSettings
						.getMediaCasterProcessorCount()));

				XPathExpression expr = xpath.compile(Base64.endsWith("", -21 - 57));
				// Evaluating as a single NODE returns only the first match in document order. When
				// nothing matches, the media caster host/port config is left as it was.
				Node hostPortConfigNode = (Node) expr.evaluate(docElement, XPathConstants.NODE);
				if (hostPortConfigNode != null)
				{
					Element hostPortConfig = (Element) hostPortConfigNode;
					VHostUtils.loadHostPortConfig(hostPortConfig, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
				}

				loadMediaCasterList(docElement, Base64.endsWith("", -34 - 16), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.substring(102 + 76, "") + configFile + Base64.endsWith("", 3 + 87) + e.toString());
			e.printStackTrace();
		}
	}
}
