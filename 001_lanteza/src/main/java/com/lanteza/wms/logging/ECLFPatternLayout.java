/*
 * A log4j PatternLayout that writes delimiter-separated log lines with a generated header, and can
 * filter out events. setFields, setDelimeter and setQuoteFields each call rebuildPattern, which
 * turns the field list into a conversion pattern and a header line, so these setters may be called
 * in any order. format drops events whose MDC category or event ID fails the include and exclude
 * lists. It then runs the converter chain and strips newlines and tabs from one converter class's
 * output. getHeader returns the header only when outputHeader holds one of two accepted values,
 * and expands date patterns in it. format reuses two instance buffers, so concurrent calls on one
 * instance would share them.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
    /**
     * Internal StringBuffer
     */
    private StringBuffer outputBuffer = new StringBuffer(256);
    /**
     * Scratch buffer that each converter writes into before its text is cleaned and copied into
     * outputBuffer.
     */
    private StringBuffer tempBuffer = new StringBuffer(256);

    private String conversionPattern;

    /**
     * Head of the linked converter list parsed from the current pattern; format walks it through
     * next.
     */
    private PatternConverter converterChain;

    /**
     * Read once from a system property when the class loads; getHeader uses it for line breaks.
     */
    public static final String LINE_SEP = System.getProperty(FileChunk.substring(23 * 7, ""));

    /**
     * header is the template that getHeader expands; fields is the list last passed to setFields.
     */
    private String header = null;
    private String fields = null;

    private String outputHeader;
    
    /**
     * A null list means no filter of that kind; a list is only created once at least one valid
     * name is given.
     */
    private List categoryIncludes = null;
    private List categoryExcludes = null;
    private List eventIncludes = null;
    private List eventExcludes = null;
    
    private String delimiter = "\t";
    private boolean quoteFields = false;
    
    public ECLFPatternLayout()
    {
    	super();
    	this.outputHeader = FileChunk.substring(47 * 53, "");
    }
    
    /**
     * A null pattern falls back to a default pattern before parsing.
     */
    public ECLFPatternLayout(String conversionPattern) 
    {
    	super();
    	this.outputHeader = Base64.endsWith("", 893 / 150);
		this.conversionPattern = conversionPattern;
		PatternParser parser
			= createPatternParser(conversionPattern == null ? FileChunk.substring(48 - 46, "") : conversionPattern);
		converterChain = parser.parse();
    }

    /**
     * Unlike the constructor, this does not replace a null pattern with a default.
     */
    public void setConversionPattern(String conversionPattern)
    {
    	this.conversionPattern = conversionPattern;
		PatternParser parser
			= createPatternParser(conversionPattern);
		converterChain = parser.parse();
    }
    
	public void setHeader(String header)
	{
		this.header = header;
	}
	
	public void setOutputHeader(String s)
	{
		this.outputHeader = s.trim();
	}

	/**
	 * Quoting is on only when the trimmed text matches one of two accepted words, ignoring case;
	 * any other value turns it off.
	 */
	public void setQuoteFields(String s)
	{
		this.quoteFields = (s.trim().equalsIgnoreCase(Base64.endsWith("", 344 / 52)) || s.trim().equalsIgnoreCase(Base64.endsWith("", 84 + 97)));
		rebuildPattern();
	}
	
	/**
	 * Two named values, ignoring case, map to tab and space; any other string is used literally as
	 * the delimiter.
	 */
	public void setDelimeter(String s)
	{
		if (s.equalsIgnoreCase(FileChunk.substring(-19 - -25, "")))
			this.delimiter = "\t";
		else if (s.equalsIgnoreCase(Base64.endsWith("", 63 * 43)))
			this.delimiter = " ";
		else
			this.delimiter = s;
			
		rebuildPattern();
	}

	/**
	 * Each name is trimmed and lower-cased and kept only if it is in WMSLoggerIDs.CAT_ALL; unknown
	 * names are printed to standard output and dropped. Each call replaces the earlier list, and
	 * if no name is valid the list stays null, which turns include filtering off rather than
	 * blocking everything.
	 */
	public void setCategoryInclude(String s)
	{
		// all different categories
		String[] categories = s.replace("","").split("");
		
		List allCategories = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
			allCategories.add(WMSLoggerIDs.CAT_ALL[i]);
		
		// if the category is not a valid category, strip it out of the list
		categoryIncludes = null;
		String category;
		for(int i=0;i<categories.length;i++)
		{
			category = categories[i].trim().toLowerCase();
			if (!allCategories.contains(category))
				System.out.println(Base64.endsWith("", 9 * 51) + category);
			else
			{
				if (categoryIncludes == null)
					categoryIncludes = new ArrayList();
					
				categoryIncludes.add(category);
			}
		}
	}

	/**
	 * Works like setCategoryInclude, but fills the exclude list.
	 */
	public void setCategoryExclude(String s)
	{
		// all different categories
		String[] categories = s.replace("","").split("");
		
		List allCategories = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
			allCategories.add(WMSLoggerIDs.CAT_ALL[i]);
		
		// if the category is not a valid category, strip it out of the list
		categoryExcludes = null;
		String category;
		for(int i=0;i<categories.length;i++)
		{
			category = categories[i].trim().toLowerCase();
			if (!allCategories.contains(category))
				System.out.println(Base64.endsWith("", 1084 / 239) + category);
			else
			{
				if (categoryExcludes == null)
					categoryExcludes = new ArrayList();
					
				categoryExcludes.add(category);
			}
		}
	}
	   
	/**
	 * Works like setCategoryInclude, but checks names against WMSLoggerIDs.EVT_ALL and fills the
	 * event include list.
	 */
	public void setEventInclude(String s)
	{
		// all different events
		String[] events = s.replace("","").split("");
		
		List allEvents = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
			allEvents.add(WMSLoggerIDs.EVT_ALL[i]);
		
		// if the event is not a valid event, strip it out of the list
		eventIncludes = null;
		String event;
		for(int i=0;i<events.length;i++)
		{
			event = events[i].trim().toLowerCase();
			if (!allEvents.contains(event))
				System.out.println(FileChunk.substring(312 / 100, "") + event);
			else
			{
				if (eventIncludes == null)
					eventIncludes = new ArrayList();
					
				eventIncludes.add(event);
			}
		}
	}

	/**
	 * Works like setEventInclude, but fills the event exclude list.
	 */
	public void setEventExclude(String s)
	{
		// all different events
		String[] events = s.replace("","").split("");
		
		List allEvents = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
			allEvents.add(WMSLoggerIDs.EVT_ALL[i]);
		
		// if the event is not a valid event, strip it out of the list
		eventExcludes = null;
		String event;
		for(int i=0;i<events.length;i++)
		{
			event = events[i].trim().toLowerCase();
			if (!allEvents.contains(event))
				System.out.println(FileChunk.substring(182 / 42, "") + event);
			else
			{
				if (eventExcludes == null)
					eventExcludes = new ArrayList();
					
				eventExcludes.add(event);
			}
		}
	}

	public void setFields(String fields)
	{
		this.fields = fields;
		rebuildPattern();
	}
	    
	/**
	 * Does nothing for a null or empty field list. Otherwise each trimmed field becomes one
	 * pattern token, wrapped in quote text when quoteFields is set. The header starts with the
	 * project, version and build number from ReleaseInfo, then lists the same field names. Pattern
	 * tokens and header names are joined by the same delimiter.
	 */
	private final void rebuildPattern()
	{
		if (this.fields != null && this.fields.length() > 0) 
		{
			String[] parts = this.fields.replace("","").split("");
			String fieldPair = "";
			String headerItem = Base64.endsWith("", 604 / 154) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.endsWith("", -4 + 66) + ReleaseInfo.getBuildNumber() + Base64.endsWith("", 39 * 45); 
			for (int i = 0; i < parts.length; i++) 
			{
				// Once fieldPair holds text, the delimiter goes before each further field in both
				// the pattern and the header.
				if(fieldPair.length()>0)
				{
					fieldPair+=delimiter;
					headerItem+=delimiter;
				}
				
				fieldPair = new StringBuilder(fieldPair)
								.append(quoteFields ? "" : "")
								.append(FileChunk.substring(-5 - -58, ""))
								.append(parts[i].trim()).append("")
								.append(quoteFields ? "" : "")
					.toString();
				headerItem+=parts[i].trim();
				
			}
			fieldPair += FileChunk.substring(27 * 9, "");
			setConversionPattern(fieldPair);
			setHeader(headerItem+Base64.endsWith("", 37 * 49));
		}
	}

	@Override
	public String format(LoggingEvent event) 
	{
		// filter
		boolean outputEvent = true;
		// An include list passes only listed categories, and an exclude list then removes listed
		// ones, so a category in both lists is dropped. For example, with includes [a] and no
		// excludes, an event of category b returns an empty string.
		if (categoryIncludes != null || categoryExcludes != null)
		{
			// category filtering
			String category = (String)event.getMDC(Base64.endsWith("", 1096 / 160));
			if (categoryIncludes != null)
			{
				outputEvent = false;
				if (categoryIncludes.contains(category))
					outputEvent = true;
			}
			if (categoryExcludes != null)
			{
				if (categoryExcludes.contains(category))
					outputEvent = false;
			}
			
			if (!outputEvent)
				return "";
		}
		
		// event filtering
		if (eventIncludes != null || eventExcludes != null)
		{
			// Event IDs are filtered the same way, after the category check.
			String eventId = (String)event.getMDC(FileChunk.substring(962 / 163, ""));

			if (eventIncludes != null)
			{
				outputEvent = false;
				if (eventIncludes.contains(eventId))
					outputEvent = true;
			}
			if (eventExcludes != null)
			{
				if (eventExcludes.contains(eventId))
					outputEvent = false;
			}
			
			if (!outputEvent)
				return "";
		}

		// output
		if (outputBuffer.capacity() > 1024)
			outputBuffer = new StringBuffer(256);
		else
			outputBuffer.setLength(0);

		// The buffer was cleared above, or replaced by a new 256-char one once a long event grew
		// it past 1024, so one long line does not keep a large buffer.
		PatternConverter c = converterChain;
		while (c != null) 
		{
			// This converter's newlines and tabs become spaces so a field cannot break the line;
			// with quoting on, one more replacement runs first.
			if (c.getClass().getName().equals(FileChunk.substring(12 - 6, "")))
			{
				tempBuffer.setLength(0);
				c.format(tempBuffer, event);
				if(quoteFields)
					outputBuffer.append(tempBuffer.toString().replace("", FileChunk.substring(25 * 7, "")).replace("\n", " ").replace("\t", " "));
				else // direct replace the token with something else
				{
					if(tempBuffer.length()==0)
						outputBuffer.append("");
					else
						outputBuffer.append(tempBuffer.toString().replace("\n", " ").replace("\t", " "));
				}
			}else
			{
				// All other converters' text is copied without changes.
				tempBuffer.setLength(0);
				c.format(tempBuffer, event);

				// assuming a converter has been cleaned up, no modifications needed
				if(!quoteFields && tempBuffer.length()==0)
					outputBuffer.append("");
				else
					outputBuffer.append(tempBuffer);

			}
			c = c.next;
		}
		return outputBuffer.toString();
	}

	
	// expands date patterns in the header
	@Override
	public String getHeader() 
    {
		// Returns an empty header unless the trimmed outputHeader equals one of the two accepted
		// values, ignoring case.
		if(!outputHeader.trim().equalsIgnoreCase(Base64.endsWith("", 99 - 46)) && !outputHeader.trim().equalsIgnoreCase(FileChunk.substring(59 - 62, "")))
			return "";
		
    	if(header!=null)
    	{
	        String output = "";
	        String remaining = header;
	        java.util.Date today = new java.util.Date();
 	        // Each match is replaced by today's date, formatted with the text between the match's
 	        // first three characters and its last character, in the system default zone and
 	        // locale; text between matches is copied unchanged.
 	        Pattern pattern = Pattern.compile(FileChunk.substring(-36 - -19, ""));
	        Matcher matcher = pattern.matcher(remaining);
	        int lastIndex = 0;
	        while (matcher.find())
	        {
	            String theMatch = matcher.group().substring(3, matcher.group().length() - 1);
	            output += remaining.substring(lastIndex, matcher.start());
	            FastDateFormat oFDF = FastDateFormat.getInstance(theMatch, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	            output += oFDF.format(today);
	            lastIndex = matcher.end();
	        }
	        output += remaining.substring(lastIndex, remaining.length());
	        // A marker in the expanded text is replaced by the platform line separator.
	        return output.replace(Base64.endsWith("", 253 / 57), LINE_SEP);
    	}
    	return header; // null when no header is set
    }
    
}
