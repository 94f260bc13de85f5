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

		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName()))
				return child;
		}

		NodeList nodes = element.getElementsByTagName(tagName);
		return nodes.getLength() > 0 ? nodes.item(0) : null;
	}

	public static String getNodeValue(Element element)
	{
		return getNodeValue((Node)element);
	}

	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		String value = node.getTextContent();
		return value == null ? "" : value.trim();
	}

	public static String getNodeValueByTagName(Element element, String tagName)
	{
		Node node = getNodeByTagName(element, tagName);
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
		return Boolean.parseBoolean(value);
	}

	private static Node getXMLPropertyNode(XPath xpath, String expression, Element element)
	{
		if (xpath == null || expression == null || element == null)
			return null;
		try
		{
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
	 * Loads property elements into props. A property element holds, in this order, the name, the value and
	 * optionally the type of its property as child elements. The type is the simple name of the value's class
	 * (Boolean, Integer, Long, Double); without one, the value is kept as a string.
	 */
	public static void loadConfigProperies(NodeList nodes, WMSProperties props)
	{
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
			if (fields.size() < 2)
				continue;

			String name = getNodeValue(fields.get(0));
			String value = getNodeValue(fields.get(1));
			String type = fields.size() > 2 ? getNodeValue(fields.get(2)) : null;
			if (name == null || name.length() == 0)
				continue;

			try
			{
				props.setProperty(name, toTypedValue(value, type));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(XMLUtils.class).error(e.toString());
			}
		}
	}

	private static Object toTypedValue(String value, String type)
	{
		if (type == null || type.length() == 0)
			return value;
		if (type.equalsIgnoreCase(Boolean.class.getSimpleName()))
			return Boolean.valueOf(value);
		if (type.equalsIgnoreCase(Integer.class.getSimpleName()))
			return Integer.valueOf(value);
		if (type.equalsIgnoreCase(Long.class.getSimpleName()))
			return Long.valueOf(value);
		if (type.equalsIgnoreCase(Double.class.getSimpleName()))
			return Double.valueOf(value);
		return value;
	}
}
