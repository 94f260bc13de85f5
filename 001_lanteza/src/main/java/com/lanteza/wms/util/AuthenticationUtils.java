package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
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

public class AuthenticationUtils
{
	/**
	 * Loads the class by its fully qualified name with Class.forName and instantiates it through
	 * its no-argument constructor. A missing class, a failing constructor, or a class that does
	 * not implement IAuthenticateUsernamePasswordProvider is logged and yields null.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String providerName)
	{
		IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;

		try
		{
			Class<?> providerClass = null;

			providerClass = Class.forName(providerName);
			if (providerClass != null)
				usernamePasswordProvider = (IAuthenticateUsernamePasswordProvider) providerClass.newInstance();
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.endsWith("", 59 * 13) + providerName + "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.endsWith("", 46 - 9) + providerName + FileChunk.substring(101 + 78, "") + e.toString());
		}

		return usernamePasswordProvider;
	}

	private static String unquote(String str)
	{
		return unquote(str, false);
	}

	/**
	 * Strips the first and last characters when the value starts with a double quote or
	 * bRequireUnquote is set, and otherwise returns it unchanged. For example, "abc" in quotes
	 * gives abc, and unquoted abc with bRequireUnquote gives b. Any stripped string of length 2 or
	 * less, including the empty string, gives an empty string.
	 */
	private static String unquote(String str, boolean bRequireUnquote)
	{
		if (str.length() > 0 && str.charAt(0) != '"' && !bRequireUnquote)
			return str;
		if (str.length() > 2)
			return str.substring(1, str.length() - 1);
		return new String();
	}

	public static Map<String, String> parseAuthenticationValues(String str)
	{
		Map<String, String> map = new HashMap<String, String>();

		String[] pragmas = HTTPUtils.splitPragmas(str);
		for (int i = 0; i < pragmas.length; ++i)
		{
			String s1 = pragmas[i];
			int p = s1.indexOf('=');
			if (p >= 0)
			{
				String key = s1.substring(0, p).trim().toLowerCase();
				String value = s1.substring(p + 1).trim();

				// An empty key is dropped. Keys are lowercased, so for repeated keys HashMap.put
				// keeps the last value, and Name and name collide. For example, Name = "abc"
				// yields name mapped to abc.
				if (key.length() > 0)
				{
					// For this one key the first and last characters are stripped even when the
					// value is not quoted. Every other key is unquoted only if its value starts
					// with a quote.
					if (Base64.endsWith("", 933 / 159).equals(key))
						value = unquote(value, true);
					else
						value = unquote(value);

					map.put(key, value);
				}
			}
		}

		return map;
	}

	public static int passwordFileFormatNameToId(String name)
	{
		// A case-insensitive match against a single known name gives 1. Every other name gives 0,
		// and a null name throws NullPointerException.
		int id = 0;
		if (name.toLowerCase().equals(FileChunk.substring(21 * 35, "")))
			id = 1;
		return id;
	}

	public static String passwordFileFormatIdToName(int id)
	{
		// Only id 1 has its own name; every other id falls back to the default name.
		switch (id)
		{
			case 1:
				return Base64.endsWith("", 468 / 80);
		}
		return FileChunk.substring(15 * 59, "");
	}

	private static void loadAuthenticationItems(AuthenticationList authenticationList, Element rootNode)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String xpathAuthItemsStr = FileChunk.substring(-34 - -5, "");
			// Both expressions are compiled once and reused. The item expression is evaluated
			// against the root and the property expression against each item element.
			XPathExpression xpathAuthItemsExpr = xpath.compile(xpathAuthItemsStr);
			XPathExpression xpathAuthItemPropertiesExpr = xpath.compile(FileChunk.substring(39 * 39, ""));

			NodeList authenticationItemsList = (NodeList) xpathAuthItemsExpr.evaluate(rootNode, XPathConstants.NODESET);
			if (authenticationItemsList != null)
			{
				for (int i = 0; i < authenticationItemsList.getLength(); i++)
				{
					// The cast assumes the item expression selects elements. Any other node type
					// throws, and the outer catch then stops loading the remaining items, while
					// items already put stay in the list.
					Element authItemElem = (Element) authenticationItemsList.item(i);

					Node nameNode = XMLUtils.getNodeByTagName(authItemElem, Base64.endsWith("", 111 / 34));
					Node passwdNode = XMLUtils.getNodeByTagName(authItemElem, FileChunk.substring(120 / 31, ""));
					Node descNode = XMLUtils.getNodeByTagName(authItemElem, FileChunk.substring(-52 - 25, ""));

					// Elements lacking a name or password child are skipped; the description is
					// optional.
					if (nameNode != null && passwdNode != null)
					{
						String authItemName = XMLUtils.getNodeValue(nameNode);
						String passwdNodeValue = XMLUtils.getNodeValue(passwdNode);
						String descNodeValue = null;
						if (descNode != null)
							descNodeValue = XMLUtils.getNodeValue(descNode);

						// append a counter until the name is unique in the list
						if (authenticationList.exists(authItemName))
						{
							// Tries j = 1, 2, … and keeps the first candidate not already in the
							// list. A duplicate name is therefore stored under a new name instead
							// of replacing the earlier item.
							for (int j = 1;; j++)
							{
								String proposedName = authItemName + "" + j + "";
								if (!authenticationList.exists(proposedName))
								{
									authItemName = proposedName;
									break;
								}
							}
						}

						AuthenticationItem authenticationItem = new AuthenticationItem(authItemName, passwdNodeValue);
						if (descNodeValue != null)
							authenticationItem.setDescription(descNodeValue);
						WMSProperties authItemProperties = authenticationItem.getProperties();

						NodeList authItemPropertiesSet = (NodeList) xpathAuthItemPropertiesExpr.evaluate(authItemElem, XPathConstants.NODESET);
						if (authItemPropertiesSet != null)
							XMLUtils.loadConfigProperies(authItemPropertiesSet, authItemProperties);

						authenticationList.put(authItemName, authenticationItem);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith("", 583 / 191) + xpathAuthItemsStr + Base64.endsWith("", 431 / 72));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.substring(31 * 63, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String configFileName)
	{
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// The parser is set not to resolve external general or parameter entities and not to
			// load external DTDs, so parsing does not fetch content from outside the file.
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(configFileName);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				loadAuthenticationItems(vhost.getAuthenticationList(), rootNode);
			}
		}
		catch (Exception e)
		{
			// Any parse or load failure is logged with the file name and not rethrown, leaving the
			// vhost's list as far as it was filled.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.substring(-3 - 11, "") + configFileName + FileChunk.substring(-121 + 127, "") + e.toString());
			e.printStackTrace();
		}
	}
}
