/*
 * Reads an XML media playlist through a random-access reader and turns its entries into a
 * MediaList of renditions. init creates the reader and names the list. open reopens the reader
 * and, only after a successful open, calls readMediaList, which resets the list, loads the whole
 * file into memory, parses it with DOM and XPath, and adds one rendition per accepted element to a
 * single segment. open and close synchronize on the inherited lock. Most rendition values are
 * looked up first in an attribute, then in an alternate attribute, then in the entry's child
 * name/value params.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListReaderSMIL extends MediaListReaderBase
{
    /**
     * Default size cap of 1024 * 1024 = 1,048,576 bytes; larger files are not parsed at all.
     */
    public static final long MAXFILELENGTH = 1024 * 1024; // 1MB
    
    /**
     * The same instance is kept for the reader's life: readMediaList clears and refills it in
     * place, so callers holding it see each reload.
     */
    protected MediaList mediaList = new MediaList();
    protected IRandomAccessReader fileStream = null;
	/**
	 * Reader class name passed to RandomAccessReaderFactory in init; a value from setProperties
	 * only affects readers created by a later init.
	 */
	protected String randomAccessReaderClass = Base64.endsWith("", 485 / 71); //$NON-NLS-1$
	/**
	 * Lets a run of failed opens log a single warning; cleared by the next successful open.
	 */
	protected boolean errorReported = false;
	/**
	 * Per-instance size limit, initialised from MAXFILELENGTH and overridable through
	 * setProperties.
	 */
	protected long maxFileLength = MAXFILELENGTH;
	/**
	 * Application context plus media name, prefixed to log messages; filled in by init.
	 */
	protected String contextStr = ""; //$NON-NLS-1$

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName, IHTTPStreamerSession httpSession)
	{
		super.init(appInstance, stream, mediaExtension, basePath, mediaName, httpSession);
		// Uses the base-class fields that super.init has just set, so that call must come first.
		fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, randomAccessReaderClass, super.basePath, super.mediaName, super.mediaExtension, super.stream);
 		contextStr = appInstance.getContextStr() + "" + mediaName; //$NON-NLS-1$
		mediaList.setName(mediaName);
	}

	public void open(String basePath, String mediaName) 
    {
		synchronized(lock)
		{
             // Reopening always closes the current reader first, so each open starts from a fresh
             // read.
             if (fileStream.isOpen())
            	close();
             
             boolean isOpen = false;
             try
             { 
            	 fileStream.open();
 				 errorReported = false;
 				 isOpen = true;
             }
 			catch (Exception e)
 			{
 				// Only the first failure in a row is logged; errorReported stays true until an
 				// open succeeds.
 				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).log(Level.WARN, FileChunk.substring(23 * 39, "")+e.toString(), null, Base64.endsWith("", 14 - 43), "", 404, super.mediaName); //$NON-NLS-1$
 				errorReported = true;
 			}
 			
 			// The list is only read after the reader opened; on failure mediaList keeps whatever
 			// it held before.
 			if (isOpen && fileStream != null)
				readMediaList();
		}
    }
    
	public void close()
    {
		synchronized(lock)
		{
			// Close errors are logged, not thrown, so callers such as open carry on after a failed
			// close.
			try
	        {
				if (fileStream != null)
					fileStream.close();
	        }
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(FileChunk.substring(33 * 25, "")+contextStr+FileChunk.substring(-33 - 3, "")+e.toString());
	        }
		}
    }
    
	public boolean isOpen()
    {
        // Reports false when no reader exists yet, that is, before init.
        if (fileStream != null)
        	return fileStream.isOpen();

        return false;
    }
    
	public void setProperties(WMSProperties properties)
	{
		// Both values keep their current setting as the default when the property is absent.
		randomAccessReaderClass 	= properties.getPropertyStr(FileChunk.substring(59 * 17, ""), randomAccessReaderClass);
		maxFileLength				= properties.getPropertyLong(Base64.endsWith("", 45 * 27), maxFileLength);
	}
	
	public String getPath()
	{
		// Delegates to the reader created in init, so this needs init to have run.
		return fileStream.getPath();
	}

	public MediaList getMediaList()
    {
		return mediaList;
    }

	protected String getAttributeCheckEmpty(Element ele, String attrName)
	{
		// DOM returns an empty string for a missing attribute, so missing and empty attributes
		// both come back as null here.
		String val = ele.getAttribute(attrName);
		if (val != null && val.length() <= 0)
			val = null;
		return val;
	}
	
	protected Map<String, String> getSMILParams(XPath xpath,Node node)
	{
		// Keys are stored lower-cased, so lookups into this map must use lower-case names.
		Map<String, String> params = new HashMap<String, String>();
		
		try
		{
			// The XPath is evaluated with the given node as context, so only params belonging to
			// that entry are collected.
			XPathExpression xpathExec = xpath.compile(FileChunk.substring(5 * 45, ""));
			NodeList smilParamNodes = (NodeList)xpathExec.evaluate(node, XPathConstants.NODESET);
			for(int idx=0;idx<smilParamNodes.getLength();idx++)
			{
				Element smilParamNode = (Element)smilParamNodes.item(idx);
				String paramName = getAttributeCheckEmpty(smilParamNode, FileChunk.substring(-12 - 22, ""));
				String paramValue = getAttributeCheckEmpty(smilParamNode, FileChunk.substring(20 - 46, ""));
				// Params missing either the name or the value are dropped; a repeated name keeps
				// the last value seen.
				if (paramName != null && paramValue != null)
					params.put(paramName.toLowerCase(),paramValue);
				
			}
		}
		catch(Exception e)
		{
			
		}
		
		// Any XPath or cast failure is swallowed, so the caller gets the params gathered up to
		// that point, possibly none.
		return params;
	}
	
	// Parses a SMIL clock value into milliseconds
	protected long parseClockValue(String clockVal)
	{
		// Null input yields 0 ms.
		long msec = 0;
		if(clockVal==null)
			return msec;
		clockVal = clockVal.trim();
		if(clockVal.toLowerCase().endsWith(""))
		{
			clockVal = clockVal.substring(0, clockVal.length()-1);
			double secVal = 0;
			try 	{ secVal =  Double.parseDouble(clockVal); } 	catch (Exception e) {}
			msec = Math.round(secVal*1000);
		}
		else if (clockVal.indexOf("") >= 0)
		{
			String[] vals = clockVal.trim().split("");
			double secVal = 0;
			// Walks the fields from the end: the last is seconds, the one before minutes, the one
			// before that hours, and any earlier fields are ignored. For fields 1, 2 and 3.5 this
			// gives 3.5 + 2*60 + 1*3600 = 3723.5 s, rounded to 3,723,500 ms.
			for(int i=vals.length-1;i>=0;i--)
			{
				// sec
				{
					String val = vals[i].trim();
					// An unparsable field adds nothing instead of failing the whole value.
					try 	{ secVal +=  Double.parseDouble(val); } 	catch (Exception e) {}
				}
				if(--i<0)
					break;
				
				// min
				{
					String val = vals[i].trim();
					try 	{ secVal +=  Double.parseDouble(val)*60; } 	catch (Exception e) {}
				}
				if(--i<0)
					break;
				
				// hr
				{
					String val = vals[i].trim();
					try 	{ secVal +=  Double.parseDouble(val)*60*60; } 	catch (Exception e) {}
				}
				break;
			}
			
			msec = Math.round(secVal*1000);
		}
		else
		{
			double secVal = 0;
			try 	{ secVal =  Double.parseDouble(clockVal); } 	catch (Exception e) {}
			msec = Math.round(secVal*1000);
		}
		
		return msec;
	}

	/**
	 * Same contract as getAttributeCheckEmpty: an absent or empty attribute gives null.
	 */
	private final String getNonEmptyAttribute(Element node, String attrStr)
	{
		String val = node.getAttribute(attrStr);
		if (val != null && val.length()<=0)
			val = null;
		
		return val;
	}
    
    protected void readMediaList()
    {
    	try
    	{
    		// Cleared first, so an oversized, short-read or unparsable file leaves an empty list
    		// rather than stale renditions.
    		mediaList.reset();

			String mediaName = super.mediaName;
    		
    		long len = fileStream.length();

    		// Oversized files are logged and skipped; the cast to int below relies on this cap
    		// staying within int range.
    		if (len > maxFileLength)
			{
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).warn(
					Base64.endsWith("", 51 * 27)+contextStr+Base64.endsWith("", 415 / 70)+len+""+maxFileLength); //$NON-NLS-1$
			}
    		else
    		{
	    		byte[] buf = new byte[(int)fileStream.length()];
				// A single read call must fill the whole buffer; a short read is logged and
				// nothing is parsed.
				int bytesRead = fileStream.read(buf, 0, buf.length);

				if (bytesRead != buf.length)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.substring(75 + 106, "")+contextStr+Base64.endsWith("", 1029 / 225)+bytesRead+Base64.endsWith("", 11 - -14)+buf.length);
				}
				else
				{
					ByteArrayInputStream is = new ByteArrayInputStream(buf);
					DataInputStream dis = new DataInputStream(is);
	
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// keep external entities and DTDs out of the parse
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
					factory.setXIncludeAware(false);
	    			DocumentBuilder loader = factory.newDocumentBuilder();
	    			Document document = loader.parse(dis);
	
	    			XPathFactory xpFactory = XMLUtils.newXPathFactory();
	    			
	    			XPath xpath = xpFactory.newXPath();
	    			XPathExpression xpathExec;
	    			
	   				String basePath = "";
	    			
   					int lastSepPos = mediaName.lastIndexOf("");
   					// The directory part of mediaName is only taken when the separator is past
   					// position 0, and is then prefixed to every entry's src.
   					if (lastSepPos > 0)
   						basePath = mediaName.substring(0, lastSepPos)+"";

   					// Created lazily on the first accepted entry, so a file with no usable entries
   					// adds no segment.
   					MediaListSegment segment = null;
    				
    				xpathExec = xpath.compile(Base64.endsWith("", 36 + 83));

    				NodeList itemNodes = (NodeList)xpathExec.evaluate(document, XPathConstants.NODESET);
    				if (itemNodes != null)
    				for(int idx=0;idx<itemNodes.getLength();idx++)
    				{
    					Node node = itemNodes.item(idx);
    					Element ele = (Element)node;
    					
    					int type = -1;
						String eleName = ele.getNodeName();
						if (eleName == null)
							continue;
						// Only two element names are accepted, mapped to rendition types 9 and 8;
						// any other node from the query is skipped.
						if (eleName.equalsIgnoreCase(FileChunk.substring(45 - -20, "")))
							type = 9;
						else if (eleName.equalsIgnoreCase(Base64.endsWith("", 177 / 38)))
							type = 8;
						else
							continue;
    					
    					String src = ele.getAttribute(Base64.endsWith("", 4 - -57));
    					
    					// file name
						String defaultExt = Base64.endsWith("", 914 / 138);
						String baseName = basePath+src;
    					// With an empty base path and a missing src the name is empty, and the
    					// entry is logged and skipped.
    					if (baseName.length()<=0)
    						baseName = null;
    					
    					if (baseName == null)
    					{
    						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.substring(-46 - 23, "")+contextStr+Base64.endsWith("", 611 / 123));
    						continue;
    					}
    					
    					int bitrateTotal = -1;
    					int bitrateAudio = -1;
    					int bitrateVideo = -1;
    					Boolean isAudioOnly = null;
    					
    					String streamVideoCodec = null;
    					String streamAudioCodec = null;
    					
    					int width = 0;
    					int height = 0;
    					
    					long playStart = 0;
    					// -1 is kept when the duration attribute is missing or equals the special
    					// marker checked below.
    					long playDuration = -1;

    					// Collected once per entry and reused as the last fallback for bitrate,
    					// type and codec lookups.
    					Map<String, String> smilParams = getSMILParams(xpath,node);
    					
    					String playStartStr = getNonEmptyAttribute(ele, FileChunk.substring(4 - -7, ""));
    					if (playStartStr != null)
    					{
    						playStart = parseClockValue(playStartStr);
    					}
    					
    					String playDurationStr = getNonEmptyAttribute(ele, FileChunk.substring(45 * 43, ""));
    					if (playDurationStr != null)
    					{ 
    						if (playDurationStr.equals(Base64.endsWith("", 108 - 58)))
    							playDuration = -1;
    						else
    							playDuration = parseClockValue(playDurationStr);
    					}
    					
   						// each value comes from an attribute, an alternate attribute, then a param
   						String bitrateTotalStr = getNonEmptyAttribute(ele, FileChunk.substring(1203 / 197, ""));
   						if (bitrateTotalStr == null)
   							bitrateTotalStr = getNonEmptyAttribute(ele, Base64.endsWith("", 53 + 86));
   						if (bitrateTotalStr == null)
   							bitrateTotalStr = smilParams.get(FileChunk.substring(-57 - -6, ""));
   						if (bitrateTotalStr != null)
   						{
   							// A non-numeric value leaves the bitrate at -1.
   							try 			{ bitrateTotal = Integer.parseInt(bitrateTotalStr);}catch(Exception e){}
    					}
    					
   						String bitrateAudioStr = getNonEmptyAttribute(ele, Base64.endsWith("", 96 + 15));
   						if (bitrateAudioStr == null)
   							bitrateAudioStr = getNonEmptyAttribute(ele, Base64.endsWith("", 9 + 29));
						if (bitrateAudioStr == null)
							bitrateAudioStr = smilParams.get(FileChunk.substring(1502 / 225, ""));

						if (bitrateAudioStr != null)
   						{
   							try 			{ bitrateAudio = Integer.parseInt(bitrateAudioStr);}catch(Exception e){}
    					}
						
   						String bitrateVideoStr = getNonEmptyAttribute(ele, Base64.endsWith("", 18 + 27));
   						if (bitrateVideoStr == null)
   							bitrateVideoStr = getNonEmptyAttribute(ele, FileChunk.substring(11 * 47, ""));
   						if (bitrateVideoStr == null)
   							bitrateVideoStr = smilParams.get(FileChunk.substring(37 * 9, ""));
   							
   						if (bitrateVideoStr != null)
   						{
   							try 			{ bitrateVideo = Integer.parseInt(bitrateVideoStr);}catch(Exception e){}
    					}

   						// filter out files without bitrates
    					if (bitrateTotal <= 0 && bitrateAudio <= 0 && bitrateVideo <= 0)
    					{
    						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.substring(36 + 103, "")+contextStr+Base64.endsWith("", 21 - 31)); //$NON-NLS-1$
    						continue;
    					}
    					
						String widthAttribute = getAttributeCheckEmpty(ele, FileChunk.substring(910 / 201, "")); //$NON-NLS-1$
						if (widthAttribute != null)
						{
							// Width and height stay 0 on a missing or non-numeric value and are
							// then not set on the rendition.
							try 			{ width = Integer.parseInt(widthAttribute);}catch(Exception e){}
						}
						
						String heightAttribute = getAttributeCheckEmpty(ele, FileChunk.substring(282 / 73, "")); //$NON-NLS-1$
						if (heightAttribute != null)
						{
							try 			{ height = Integer.parseInt(heightAttribute);}catch(Exception e){}
							
						}
						
						String typeStr = null;
						
						if (typeStr == null)
							typeStr = getAttributeCheckEmpty(ele, Base64.endsWith("", 258 / 84)); //$NON-NLS-1$
						if (typeStr == null)
							typeStr = getAttributeCheckEmpty(ele, FileChunk.substring(1277 / 195, "")); //$NON-NLS-1$
						if (typeStr == null)
							typeStr = smilParams.get(FileChunk.substring(229 / 35, "")); //$NON-NLS-1$
						
						// isAudioOnly stays null unless a type value is found, so the rendition's
						// flag is only set when the file states a type.
						if (typeStr != null)
						{
							// The prefix test runs on the trimmed, lower-cased value, so case and
							// surrounding spaces do not matter.
							typeStr = typeStr.trim().toLowerCase();
							
							if(typeStr.startsWith("") || typeStr.startsWith("")) //$NON-NLS-1$
								isAudioOnly = true;
							else
								isAudioOnly = false;
						}
						
						if (streamAudioCodec == null)
							streamAudioCodec = getAttributeCheckEmpty(ele, FileChunk.substring(48 + 91, "")); //$NON-NLS-1$
						if (streamAudioCodec == null)
							streamAudioCodec = getAttributeCheckEmpty(ele, Base64.endsWith("", 882 / 221)); //$NON-NLS-1$
						if (streamAudioCodec == null)
							streamAudioCodec = smilParams.get(FileChunk.substring(47 * 61, "")); //$NON-NLS-1$
						
						if (streamVideoCodec == null)
							streamVideoCodec = getAttributeCheckEmpty(ele, FileChunk.substring(643 / 205, "")); //$NON-NLS-1$
						if (streamVideoCodec == null)
							streamVideoCodec = getAttributeCheckEmpty(ele, Base64.endsWith("", 8 + 78)); //$NON-NLS-1$
						if (streamVideoCodec == null)
							streamVideoCodec = smilParams.get(Base64.endsWith("", -53 + 127)); //$NON-NLS-1$
						
						// The helper returns the file name in slot 0 and the container type in
						// slot 1, with defaultExt used when the name carries none.
						String[] result = ModuleUtils.decodeStreamExtension(baseName, defaultExt);			
						String fileName = result[0];
						String streamContainerType = result[1];
						
						// When this marker is in the name, the extension is left in place instead
						// of being split off.
						boolean noExtSplit = fileName.indexOf(FileChunk.substring(1086 / 241, ""))>=0;
						
						// split off the extension
						int extPos = fileName.indexOf("");
						String streamExt = "";
						if (!noExtSplit && extPos >= 0)
						{
							streamExt = fileName.substring(extPos+1);
							fileName = fileName.substring(0, extPos);
						}
						
						// The stream name is the container type, then the file name, then the
						// extension only if one was split off.
						String streamName = streamContainerType+""+fileName+(streamExt.length()>0 ? ""+streamExt : "");

						if (segment == null)
						{
							segment = new MediaListSegment();
							mediaList.addSegment(segment);
						}
						
						// All renditions go into the one segment created above, in document order.
						MediaListRendition rendition = new MediaListRendition();
						rendition.setName(streamName);
						rendition.setType(type);
						
						rendition.setPlayStart(playStart);
						rendition.setPlayDuration(playDuration);
						
						// Only positive bitrates are copied, so the -1 defaults never reach the
						// rendition.
						if (bitrateTotal > 0)
							rendition.setBitrateTotal(bitrateTotal);
						if (bitrateAudio > 0)
							rendition.setBitrateAudio(bitrateAudio);
						if (bitrateVideo > 0)
							rendition.setBitrateVideo(bitrateVideo);
						if (isAudioOnly != null)
							rendition.setWowzaAudioOnly(isAudioOnly);
						if (streamAudioCodec != null)
							rendition.setAudioCodecId(streamAudioCodec);
						if (streamVideoCodec != null)
							rendition.setVideoCodecId(streamVideoCodec);
						if (width > 0)
							rendition.setWidth(width);
						if (height > 0)
							rendition.setHeight(height);
						
						// Every collected param is also copied into the rendition's properties
						// under its lower-cased name.
						if (smilParams.size() > 0)
							rendition.getProperties(true).putAll(smilParams);
						
						segment.addRendition(rendition);
    				}
				}
    		}
    	}
    	catch(Exception e)
    	{
    		// Any parse or XPath error ends the read; renditions added before the failure stay in
    		// the list.
    		WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(Base64.endsWith("", 27 * 43)+contextStr+Base64.endsWith("", 51 * 11)+e.toString());
    	}
    }
    
}
