/*
 * Reads an XML file of performance test definitions into a PerformanceTestList. The document is
 * parsed with external entities turned off. One XPath expression selects the test elements under
 * the root, and a second, evaluated relative to each test element, selects that test's property
 * nodes. Each test needs both a name child and a share child: together they build a
 * PerformanceTest whose properties are then filled, and the test is put into the list under its
 * name. Failures are logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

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

public class PerformanceUtils
{
	public static void loadConfigFile(PerformanceTestList performanceTestList, File file)
	{
		// Load the performance test configuration XML
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder loader = factory.newDocumentBuilder();
			Document XMLDoc = loader.parse(file);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			String strPath = Base64.endsWith("", 29*31);
			String prop = FileChunk.substring(-57+58,"");
			if (XMLDoc != null)
			{
				Element root = XMLDoc.getDocumentElement();
				
                XPathExpression expr1 = xpath.compile(strPath);
                // expr2 is compiled once here and reused for every test element; it is evaluated
                // against each test node, not against the root.
                XPathExpression expr2 = xpath.compile(prop);
                
                Object result = expr1.evaluate(root, XPathConstants.NODESET);
				NodeList nodes = (NodeList) result;
				
				if(nodes != null)
				{
					for(int i=0;i<nodes.getLength();i++)
				    {
						Node node = nodes.item(i);
						// The cast assumes every selected node is an element; any other node type
						// throws, and the outer catch ends the whole load there, with the tests
						// read so far already in the list.
						Element testElem = (Element)node;
						
						Node nameNode = XMLUtils.getNodeByTagName(testElem, Base64.endsWith("", 7+89));
						Node shareNode = XMLUtils.getNodeByTagName(testElem, Base64.endsWith("", 919/177));
						
						// A test lacking either child is skipped without any log entry.
						if(nameNode != null && shareNode != null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String share = XMLUtils.getNodeValue(shareNode);
							
							PerformanceTest performanceTest = new PerformanceTest(name,share);
							 WMSProperties properties = performanceTest.getProperties();
							 
							 result = expr2.evaluate(node, XPathConstants.NODESET);
						     NodeList propNodes = (NodeList) result;

						     if(propNodes != null)
						     	XMLUtils.loadConfigProperies(propNodes, properties);
	
							 performanceTestList.put(name,performanceTest);
						}
				    }
				}
				else
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.substring(47-36,"")+file+Base64.endsWith("", 87+67)+strPath+FileChunk.substring(51-26,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.substring(39*55,"")+file+Base64.endsWith("", 146/38)+e.toString());
			e.printStackTrace();
		}
	}
	

}
