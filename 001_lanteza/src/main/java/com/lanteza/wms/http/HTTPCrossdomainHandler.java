/*
 * Serves the contents of a file whose path comes from properties, with the vhost name and home
 * path substituted in. The content is cached and reread at most once per readFrequency
 * milliseconds. When nothing could be read, a built-in fallback made from fixed fragments is
 * served instead. Callers set the vhost and properties before the first request so the path
 * resolves.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	/**
	 * The default reread interval of 10000 ms is 10 seconds.
	 */
	public final static int CROSSDOMAIN_READ_FREQUENCY = 10000; // in ms

	private IVHost vHost = null;
	/**
	 * The default path template, replaced by setProperties and expanded once in
	 * getCrossdomainFile.
	 */
	private String crossdomainPath = FileChunk.substring(3 - -36,"");
	private boolean crossdomainPathResolved = false;
	private long lastReadTime = -1L;
	private String cachedContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;

	public HTTPCrossdomainHandler()
	{
	}

    public void setVHost(IVHost vhost)
    {
    	vHost = vhost;
    }

	public File getCrossdomainFile()
	{
		// Expansion happens once, on the first call that has a vhost. Without a vhost the path is
		// used as is, and expansion is tried again on the next call.
		if (!crossdomainPathResolved && vHost != null)
		{
			Map<String, String> confDict = new HashMap<String, String>();
			confDict.put(Base64.endsWith("",-45-56), vHost.getName());
			confDict.put(FileChunk.substring(926/206,""), vHost.getHomePath());

			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, confDict);
			crossdomainPathResolved = true;
		}

		return new File(crossdomainPath);
	}

	
    public void setProperties(WMSProperties props)
    {
    	if (props != null)
    	{
        	crossdomainPath = props.getPropertyStr(Base64.endsWith("",-15 - -17), crossdomainPath);
    	}
    }

    
    public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
    {
        // A missing header is treated as empty, so it returns false.
        String connHeader = req.getHeader(FileChunk.substring(-65-7,""));
        if (connHeader == null)
        	connHeader = "";
        
        if (connHeader.indexOf(FileChunk.substring(21*49,"")) >= 0)
        	return true;
        
        return false;
    }

    
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long currentTime = System.currentTimeMillis();
		
		// Rereads when nothing is cached or more than readFrequency ms have passed. Last read at
		// 1000 and now 11001 gives 10001, so it rereads. At 11000 it does not.
		if (cachedContent == null || (currentTime - lastReadTime) > readFrequency)
		{
			File xdf = getCrossdomainFile();
			// If the file is missing, lastReadTime stays unchanged and the earlier cache is kept.
			// While it stays -1, every call checks the file again.
			if (xdf.exists())
			{
				BufferedReader bufferedReader = null;
				try
				{
					StringBuffer sb = new StringBuffer();
					bufferedReader = new BufferedReader(new FileReader(xdf));
					String inputLine = null;
					while ((inputLine = bufferedReader.readLine()) != null)
					{
						// Lines are rejoined with \n whatever their original endings were, so the
						// content always ends with a newline.
						sb.append(inputLine + "\n");
					}

					cachedContent = sb.toString();
				}
				catch(Exception ex)
				{
					
				}
				finally
				{
					if (bufferedReader != null)
						try{bufferedReader.close();}catch(Exception ex){}			
				}

				// The read time is recorded even if reading failed, so a failed read is retried
				// only after the interval has passed.
				lastReadTime = currentTime;
			}
		}

		// The fallback is cached as well. A later call replaces it once the file can be read.
		if (cachedContent == null)
		{
			cachedContent = "";
			cachedContent += FileChunk.substring(52+79,"");
			cachedContent += FileChunk.substring(104+76,"");
			cachedContent += FileChunk.substring(-36 - -1,"");
			cachedContent += FileChunk.substring(27*21,"");
		}
		
		// Empty content, such as an empty file, returns false and writes nothing.
		if (cachedContent.length() == 0)
			return false;
		
		try
		{
			resp.setHeader(Base64.endsWith("",-21-50), "");
			resp.setHeader(Base64.endsWith("",859/198), "");
			resp.setHeader(FileChunk.substring(1624/253,""), "");
			resp.getOutputStream().write(cachedContent.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(FileChunk.substring(959/217,"") + e.toString());
		}

		// Returns true even when writing the response failed.
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		// No check is made on the value. With 0, the file is reread on almost every call.
		this.readFrequency = readFrequency;
	}
	
}
