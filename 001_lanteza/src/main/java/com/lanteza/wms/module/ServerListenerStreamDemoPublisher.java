/*
 * At server initialization, parses a delimited list of demo stream definitions from the server
 * properties. For each definition it builds a media file list from either a single file or a
 * playlist file, optionally shuffles it, and starts a repeating published stream. Each started
 * stream is kept in the publishers list, which onServerShutdownStart walks to close every stream
 * before clearing the list. A bad definition is logged and skipped, while a missing virtual host
 * or a missing property list stops initialization. The other lifecycle callbacks are empty.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Server listener that reads a list of demo stream definitions from the server
 * properties and publishes each one as a repeating stream at server start.
 */
public class ServerListenerStreamDemoPublisher implements IServerNotify2 
{
	/**
	 * Logger category used for every message from this listener.
	 */
	private static final Class<ServerListenerStreamDemoPublisher> loggerClass = ServerListenerStreamDemoPublisher.class;
	
	/**
	 * Pairs a published stream with the definition text it came from; the stream is set to null
	 * once it is closed at shutdown.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String streamName = null;	
	}
	
	/**
	 * Filled only in onServerInit and emptied in onServerShutdownStart.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();

    public void onServerCreate(IServer server)
    {
    	
    }
    
    public void onServerConfigLoaded(IServer server)
    {
    }

    /**
     * An exception that escapes the per-definition handling is caught by the outer block and ends
     * processing of all remaining definitions.
     */
    public void onServerInit(IServer server) 
    {
    	try
    	{ 
        	// Without this named virtual host no stream can be created, so initialization logs a
        	// warning and stops.
        	IVHost vhost = VHostSingleton.getInstance(FileChunk.substring(116 + 27, ""));
        	if (vhost == null)
        	{
        		WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(12 - 46, ""));
        		return;
        	}
        	
        	String streamDemoPublisherList = server.getProperties().getPropertyStr(FileChunk.substring(-11 - -27, ""), null);
        	if (streamDemoPublisherList == null)
        	{
        		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", -55 - -54));
        		return;
        	}
        	
        	// Splits the list into definitions; entries that are blank after trimming are skipped.
        	String parts[] = streamDemoPublisherList.split(FileChunk.substring(5 - -22, ""));
        	for(int i=0; i<parts.length; i++)
        	{
        		String streamDemoStr = parts[i].trim();
        		if (streamDemoStr.length() > 0)
        		{
	           		String appName = null;
	                String appInstance = null;
	                String playList = null;
	                // Default extension handed to decodeStreamExtension for the playlist value.
	                String extension = FileChunk.substring(-30 - 33, "");
	                
	                boolean shuffle = false;
	             	
	                List<String> mediaFiles = new ArrayList<String>();
	                
	        		// Splits each definition into key/value settings. Keys are compared
	        		// case-insensitively, and an unrecognized key is logged together with its
	        		// definition but does not stop it.
	        		String propParts[] = streamDemoStr.split(FileChunk.substring(467 / 80, ""));
	        		for(int ip=0;ip<propParts.length;ip++)
	        		{
		        		String propStr = propParts[ip].trim();
		        		if (propStr.length() > 0)
		        		{
		        			int fidx = propStr.indexOf("");
		        			if (fidx >= 0)
		        			{
		        				// The key is the text before the separator and the value the text
		        				// after it, both trimmed.
		        				String prop = propStr.substring(0,fidx).trim();
		        				String value = propStr.substring(fidx+1).trim();
		        				
		        				if (prop.equalsIgnoreCase(FileChunk.substring(39 * 31, "")))
		        					appName = value;
		        				else if (prop.equalsIgnoreCase(FileChunk.substring(-11 - 39, "")))
		        					appInstance = value;
		        				else if (prop.equalsIgnoreCase(Base64.endsWith("", -51 - -62)))
		        					playList = value;
		        				else if (prop.equalsIgnoreCase(FileChunk.substring(291 / 85, "")))
		        					shuffle = (value.toLowerCase().startsWith("") || value.toLowerCase().startsWith(""));
		        				else
		        		    		WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(44 + 117, "") + streamDemoStr + Base64.endsWith("", 11 - 41) + prop);
		        			}
		        		}
	        		}
	        		
	        		if (playList != null)
	        		{        			
	        			// decodeStreamExtension returns the name in element 0 and the extension in
	        			// element 1.
	        			String streamNameExt[] = ModuleUtils.decodeStreamExtension(playList, extension);
	        			playList = streamNameExt[0];
	        			String playListExt = streamNameExt[1];
	        			
	        			// a single media file is added directly
	        			if (!playListExt.equalsIgnoreCase(FileChunk.substring(115 - 40, "")))
	        			{
	        				// A single file is queued as its extension prefix followed by its
	        				// name.
	        				mediaFiles.add(playListExt + "" + playList);
	        			}
	        			// otherwise the media names are read from the playlist file
	        			else
	                	{ 
		            		// A file is read only for a playlist-type value, from the storage path
		            		// of an instance looked up by a fixed name rather than the appInstance
		            		// setting. A missing application, instance or file only logs a warning
		            		// and leaves the list empty.
		            		IApplication app = vhost.getApplication(appName);
		            		if (app == null)
		            		{
		            			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 23 + 85) + streamDemoStr + Base64.endsWith("", 230 / 40) + appName);
		            		}
		            		else
		            		{
		            			IApplicationInstance ai = app.getAppInstance(Base64.endsWith("", 39 * 5));
		            			if (ai == null)
		            			{
		            				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", -45 - -49) + streamDemoStr + FileChunk.substring(57 * 3, "") + appName);
		            			}
		            			else
		            			{
		                			String playListPath = ai.getStreamStoragePath()+""+playList;
		                			File f = new File(playListPath);
		                			if(!f.exists())
		                			{
		    	                		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 145 / 38) + streamDemoStr + FileChunk.substring(933 / 179, "") + playListPath);        				
		                			}
		                			else
		                			{
		                				String data = "";
		                				
		                				// try-with-resources closes the reader even when a read
		                				// throws; lines read before the failure stay in
		                				// mediaFiles.
		                				try (BufferedReader br = new BufferedReader(new FileReader(f)))
		                				{
		        	                		String line=null;
		        	                		while( (line=br.readLine()) != null ) 
		        	                		{
		        	                			line = line.trim();	
		        	                			if (line.startsWith("")|| line.length() == 0)
		        	                				continue;
		        	                			mediaFiles.add(line);
		            	                		
		            	                		// data collects the accepted lines for the info log,
		            	                		// with a separator added only between entries.
		            	                		if (data.length() > 0)
		            	                			data += "";
		            	                		data += line;
		        	        				}        				                			
		                				}
		                				catch (Exception e)
		                				{
		                					WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(438 / 73, "") + streamDemoStr + FileChunk.substring(605 / 88, "") + playListPath + FileChunk.substring(17 + 44, "")+e.toString());	
		                				}
		        	                	WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.substring(-8 - 22, "") + data);
		                			}
		            			}
		            		}
	                	}        		
	        		}
	        		
	        		// Shuffles by repeatedly removing a random index from mediaFiles into a new
	        		// list, so each file appears exactly once. With three files the draws are
	        		// nextInt(3), then nextInt(2), then nextInt(1). Seeding with the current time
	        		// gives a different order on each start.
	        		if (shuffle && mediaFiles.size() > 0)
	        		{
	        			Random rnd = new Random(System.currentTimeMillis());
	        			List<String> shuffleList = new ArrayList<String>();
	        			while(mediaFiles.size() > 0)
	        				shuffleList.add(mediaFiles.remove(rnd.nextInt(mediaFiles.size())));
	        			mediaFiles = shuffleList;
	        		}
	        		
	            	// Only a definition with application, instance and playlist all set is
	            	// published, and the warning names the first of these that is missing.
	            	if (appName == null)
	            		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", -17 + 93) + streamDemoStr + Base64.endsWith("", 1014 / 198));
	            	else if (appInstance == null)
	            		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 4 + 79) + streamDemoStr + FileChunk.substring(60 - -24, ""));
	            	else if (playList == null)
	            		WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(29 - 3, "") + streamDemoStr + Base64.endsWith("", 25 - -45));
	            	else
	            	{
		        		try
		        		{
		        			DemoPublisher demoPublisher = new DemoPublisher();
		        			demoPublisher.streamName = streamDemoStr;
		        			// Repeat is turned on for the stream, and the last play argument is
		        			// true only for the first file, at index 0. An empty mediaFiles list
		        			// still creates and registers a stream, with no play call.
		        			demoPublisher.stream = Stream.createInstance(vhost, appName, appInstance);
		        			demoPublisher.stream.setRepeat(true);
		        			int index = 0;
		        			for(String mediaFile : mediaFiles)
		        			{
		        				demoPublisher.stream.play(mediaFile, 0, -1, index==0);
		        				index++;
		        			}
		        			WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 59 * 45) + appName + FileChunk.substring(119 + 84, "") + playList + FileChunk.substring(33 * 7, "") + appInstance);
		        			// Added only after every play call succeeds; an exception leaves this
		        			// stream out of publishers, so shutdown will not close it.
		        			publishers.add(demoPublisher);
		        		}
		        		catch (Exception e)
		        		{
		            		WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(55 * 53, "") + streamDemoStr + FileChunk.substring(491 / 72, "") + e.toString());
		        		}
	            	}
        			
        		}
        	}
        	
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(795 / 231, "") + e.toString());	
    	}
    }

    
    /**
     * Null streams are skipped, and a close failure is swallowed so the remaining streams are
     * still closed. The reference is cleared only after closeAndWait returns.
     */
    public void onServerShutdownStart(IServer server) 
    {
    	try
    	{
	    	for(DemoPublisher demoPublisher : publishers)
	    	{
	    		if (demoPublisher.stream == null)
	    			continue;

        		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.substring(736 / 114, "") + demoPublisher.stream.getPublisher().getAppInstance().getContextStr()+""+demoPublisher.stream.getName());
        		
        		try {
        			demoPublisher.stream.closeAndWait();
        			demoPublisher.stream = null;
				} catch (Exception e) {}
	    	}
	        	
	    	// Because the list is cleared, a repeated shutdown call finds nothing to close.
	    	publishers.clear();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(9 * 21, "") + e.toString());
    	}
    }
    
    public void onServerShutdownComplete(IServer server) 
    {
    	
    }
}
