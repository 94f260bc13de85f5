/*
 * Reads settings from a DOM, either by tag name or by an XPath expression evaluated against an
 * element. Typed wrappers fall back to a default when the node is missing, empty or unparsable. It
 * also loads lists of property elements into WMSProperties. Every read goes through getNodeValue,
 * which trims the text content. XPath evaluation errors are logged at debug level and treated like
 * a missing node.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class XMLUtils
{
	/**
	 * Creates a new factory on each call through the platform default lookup.
	 */
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	/**
	 * First child element of the given tag name, else the first such element further down; null if none.
	 */
	public static Node getNodeByTagName(Element element, String tagName)
	{
		if (element == null || tagName == null)
			return null;

		// Direct children are checked first so that a same-named element nested deeper cannot win.
		// getElementsByTagName works in document order, where a nested match inside an earlier
		// sibling would come first.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName()))
				return child;
		}

		NodeList nodes = element.getElementsByTagName(tagName);
		return nodes.getLength() > 0 ? nodes.item(0) : null;
	}

	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		String value = node.getTextContent();
		// Joins the text of all descendants and trims it. Null text content becomes an empty
		// string, so only a null node gives null.
		return value == null ? "" : value.trim();
	}

	public static String getNodeValueByTagName(Element element, String tagName)
	{
		Node node = getNodeByTagName(element, tagName);
		// Null means the tag is absent, while an empty string means it is present but empty.
		return node == null ? null : getNodeValue(node);
	}

	public static boolean getXMLPropertyExists(XPath xpath, String expression, Element element)
	{
		return getXMLPropertyNode(xpath, expression, element) != null;
	}

	public static String getXMLPropertyStr(XPath xpath, String expression, Element element)
	{
		return getXMLPropertyStr(xpath, expression, element, null);
	}

	public static String getXMLPropertyStr(XPath xpath, String expression, Element element, String defaultValue)
	{
		Node node = getXMLPropertyNode(xpath, expression, element);
		return node == null ? defaultValue : getNodeValue(node);
	}

	public static int getXMLPropertyInt(XPath xpath, String expression, Element element, int defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expression, element, null);
		// A missing or empty value returns the default without logging. Only a non-number such as
		// "12a" is logged as an error.
		if (value == null || value.length() == 0)
			return defaultValue;
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(e.toString());
			return defaultValue;
		}
	}

	public static boolean getXMLPropertyBool(XPath xpath, String expression, Element element, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expression, element, null);
		if (value == null || value.length() == 0)
			return defaultValue;
		// Gives true only for "true" in any case. "yes" or "1" give false, not the default.
		return Boolean.parseBoolean(value);
	}

	private static Node getXMLPropertyNode(XPath xpath, String expression, Element element)
	{
		try
		{
			// Selects the first matching node in document order. A malformed expression throws,
			// which is logged and reported as no node.
			return (Node)xpath.evaluate(expression, element, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).debug(e.toString());
			return null;
		}
	}

	/**
	 * Loads the property elements that the XPath expression selects below element into props.
	 */
	public static void loadConfigProperies(Element element, String expression, WMSProperties props)
	{
		try
		{
			XPath xpath = newXPathFactory().newXPath();
			// A NODESET result lets the expression select many property elements at once.
			NodeList nodes = (NodeList)xpath.evaluate(expression, element, XPathConstants.NODESET);
			if (nodes != null)
				loadConfigProperies(nodes, props);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).debug(e.toString());
		}
	}

	/**
	 * Loads property elements into props. A property element holds the name, then the value of its property as
	 * child elements (their names are hidden); the value is kept as a string, which the typed getters convert.
	 */
	public static void loadConfigProperies(NodeList nodes, WMSProperties props)
	{
		// Text and comment nodes between property elements are skipped by the node type check.
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			List<Node> fields = new ArrayList<Node>();
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (child.getNodeType() == Node.ELEMENT_NODE)
					fields.add(child);
			}
			// Elements with fewer than two child elements are skipped, and any child elements
			// after the second are ignored.
			if (fields.size() < 2)
				continue;

			String name = getNodeValue(fields.get(0));
			// An empty name skips the property, but an empty value is still stored. For example,
			// children holding " port " and "1935" store port=1935 after trimming.
			if (name.length() > 0)
				props.setProperty(name, getNodeValue(fields.get(1)));
		}
	}
}
