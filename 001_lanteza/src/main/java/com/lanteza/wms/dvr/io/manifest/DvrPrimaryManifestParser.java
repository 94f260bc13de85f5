/*
 * Reads a manifest file through a pluggable text reader and turns it into a DvrManifestHolder.
 * retrieveManifest drives the flow. readManifestChars loads the whole file into a char array.
 * parseMainManifest wraps that text in fixed prefix and suffix strings, parses it as XML and
 * builds the holder from a version attribute plus five named elements. Failures along the way are
 * logged or swallowed and reach the caller as a null holder.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;
	protected IApplicationInstance appInstance;
	/**
	 * Reader implementation name handed to DvrTextReaderFactory; the three-argument constructor
	 * replaces this default.
	 */
	protected String readerClass = Base64.endsWith("", 127 - 81);
	/**
	 * Context text put into log messages; it stays empty when the constructor gets a null
	 * application instance.
	 */
	protected String contextStr = "";
	private IDvrFileSystem fileSystem;
	
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		
		if(appInstance != null)
			contextStr = appInstance.getContextStr();
	}
	
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Loads the whole file with a single read call. It returns null when the file is absent or
	 * when fewer chars arrive than the reader's reported length. A null reader from the factory is
	 * only logged, and the result is left null.
	 */
	private final char[] readManifestChars(String filePath)
	{
		IDvrTextReader reader = null;
		Exception exception = null;
		char[] data = null;
		
		try
		{
			reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, filePath, null);
			
			if (reader != null)
			{
				if (reader.exists())
				{
					reader.open();
					// The length is cast to int, so the file must fit in one char array.
					data = new char[(int)reader.length()];
					
					int bytesRead = reader.read(data, 0, data.length);
					
					// A short read counts as a failure instead of handing back a partly filled
					// array.
					if (bytesRead != data.length)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(434 / 116, ""), Base64.endsWith("", 47 * 61), contextStr, bytesRead, data.length));
						return null;
					}
					
					try
					{
						reader.close();
					}
					catch (Exception inner) {}
					
					reader = null;
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(39 - 29, ""), Base64.endsWith("", 17 * 11), contextStr, filePath));
					return null;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(17 * 31, ""), Base64.endsWith("", 7 * 35), contextStr, readerClass));
			}
		}
		catch (Exception ex)
		{
			exception = ex;
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 15 + 60), Base64.endsWith("", 18 - 23), filePath), exception);
			exception.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * Returns null when the file could not be read or parseMainManifest rejected it; both cases
	 * are logged here.
	 */
	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder manifestHolder = null;
		
		try
		{
			char manifestData[] = readManifestChars(Base64.endsWith("", 7 * 37));
			
			if (manifestData != null)
			{
				manifestHolder = parseMainManifest(manifestData);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 105 - 1), Base64.endsWith("", 39 * 57)));
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 45 + 53), FileChunk.substring(53 + 25, "")), exception);
			exception.printStackTrace();
			return null;
		}
		
		return manifestHolder;
	}
	
	protected DvrManifestHolder parseMainManifest(char[] manifestData)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		DvrManifestHolder manifestHolder = null;
		// The manifest text is parsed only after being placed between fixed prefix and suffix
		// strings, so changing either changes what markup the file itself must supply.
		String document = Base64.endsWith("", 54 + 32) + new String(manifestData) + FileChunk.substring(852 / 194, "");
		
		try
		{
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);

			// XML Parser
			DocumentBuilder builder = factory.newDocumentBuilder();
			// getBytes uses the platform default charset, so non-ASCII content depends on the
			// JVM's encoding.
			Document domDocument = builder.parse(new ByteArrayInputStream(document.getBytes()));
			NodeList elements = domDocument.getElementsByTagName(Base64.endsWith("", 61 * 27));
			
			// Only the first element with this tag is used; without one the result is null.
			if (elements != null && elements.getLength() > 0)
			{
				Node info = elements.item(0);
				NamedNodeMap attributes = info.getAttributes();
				// A missing version attribute throws here, and the catch below turns that into a
				// null holder.
				String versionStr = attributes.getNamedItem(FileChunk.substring(4 - -12, "")).getNodeValue();
				
				manifestHolder = new DvrManifestHolder(versionStr);
				// All five of these elements must be present and parse. An absent tag or a
				// non-numeric int value throws, and the whole manifest becomes null instead of
				// being partly filled.
				setBooleanProperty(domDocument, manifestHolder, FileChunk.substring(118 + 15, ""));
				setBooleanProperty(domDocument, manifestHolder, Base64.endsWith("", -24 - -5));
				setBooleanProperty(domDocument, manifestHolder, FileChunk.substring(31 * 39, ""));
				setIntProperty(domDocument, manifestHolder, Base64.endsWith("", 47 * 63));
				setIntProperty(domDocument, manifestHolder, Base64.endsWith("", -15 + 110));
			}
			else
			{
				manifestHolder = null;
			}
		}
		catch (Exception e)
		{
			manifestHolder = null;
		}
		
		return manifestHolder;
	}
	
	/**
	 * Stores the text of the first element named name as a boolean. Boolean.parseBoolean gives
	 * true only for "true" in any letter case, so text such as "yes" or "1" becomes false.
	 */
	private final void setBooleanProperty(Document document, DvrManifestHolder manifestHolder, String name)
	{
		NodeList elements = document.getElementsByTagName(name);
		
		if (elements != null)
		{
			// getElementsByTagName returns an empty list rather than null when the tag is absent,
			// so item(0) is null and the next line throws; parseMainManifest catches that.
			Node info = elements.item(0);
			String stringValue = info.getTextContent();
			boolean booleanValue = Boolean.parseBoolean(stringValue);
			manifestHolder.setProperty(name, booleanValue); 
		}
	}
	
	/**
	 * Same lookup as setBooleanProperty, but Integer.parseInt throws on non-numeric or
	 * out-of-range text, and also on surrounding whitespace because it does not trim.
	 */
	private final void setIntProperty(Document document, DvrManifestHolder manifestHolder, String name)
	{
		NodeList elements = document.getElementsByTagName(name);
		
		if (elements != null)
		{
			Node info = elements.item(0);
			String stringValue = info.getTextContent();
			int numValue = Integer.parseInt(stringValue);
			manifestHolder.setProperty(name, numValue);
		}
	}
}
