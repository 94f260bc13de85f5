/*
 * Serves a policy file's text over HTTP and caches it in memory. The file path comes from
 * properties, and on first use its variables are filled from the vhost name and home path. The
 * file is re-read when the cache is older than CLIENTACCESSPOLICY_READ_FREQUENCY milliseconds.
 * When no file text has been read, a built-in fallback text is sent instead.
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

public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	private IVHost vhost = null;
	/**
	 * Default path template; setProperties may replace it, and getClientAccessPolicyFile expands
	 * it once.
	 */
	private String clientAccessPolicyPath = Base64.endsWith("", 788 / 246);
	private boolean fileResolved = false;
	/**
	 * The value -1 makes the staleness test pass on every request until a read of an existing file
	 * records a time.
	 */
	private long lastReadTime = -1L;
	private String policyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;

	
	public HTTPClientAccessPolicyHandler()
	{
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Expansion runs only once, guarded by fileResolved. If vhost is still null, the raw path is
	 * used and expansion is tried again on the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!fileResolved && vhost != null)
		{
			Map<String, String> env = new HashMap<String, String>();
			env.put(FileChunk.substring(1005 / 244, ""), vhost.getName());
			env.put(Base64.endsWith("", 39 - -63), vhost.getHomePath());

			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, env);
			fileResolved = true;
		}

		return new File(clientAccessPolicyPath);
	}
	
	/**
	 * Replaces the path template and keeps the current one as default. A path set after the first
	 * expansion is used as given, with no variables filled.
	 */
	public void setProperties(WMSProperties props) {
		if (props != null)
		{
			clientAccessPolicyPath = props.getPropertyStr(Base64.endsWith("", 616 / 156), clientAccessPolicyPath);
		}
	}
	
	/**
	 * Checks whether a request header contains a fixed marker; a missing header is treated as an
	 * empty string.
	 */
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		String filePath = req.getHeader(FileChunk.substring(35 * 25, ""));
		if (filePath == null)
			filePath = "";
		return filePath.indexOf(Base64.endsWith("", 44 + 81)) >= 0;
	}
	

	/**
	 * Returns false and writes nothing only when the cached text is empty, as with an existing but
	 * empty file. Otherwise it writes the content and returns true, even if writing failed.
	 */
	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long currentTime = System.currentTimeMillis();
		// re-read the policy file when nothing is cached or the cached copy is stale
		if (policyContent == null || currentTime - lastReadTime > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			// Example: after a read at t=50000, requests up to t=60000 use the cache and the first
			// one after that re-reads. A missing file leaves lastReadTime unchanged, so the file
			// is checked again on the next request.
			File f = getClientAccessPolicyFile();
			if (f.exists())
			{
				BufferedReader fin = null;
				try
				{
					StringBuffer policyStr = new StringBuffer();
					fin = new BufferedReader(new FileReader(f));
					String line = null;
					// readLine strips line endings, so each line is ended again with \n, whatever
					// the file used.
					while ((line = fin.readLine()) != null)
						policyStr.append(line + "\n");

					policyContent = policyStr.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (fin != null)
					{
						try
						{
							fin.close();
						}
						catch (Exception e)
						{
						}
					}
				}

				// Set even when reading threw, so a failing file is retried only after the
				// interval.
				lastReadTime = currentTime;
			}
		}

		// Reached when no file text has been read. The fallback is cached and served until a later
		// re-read replaces it.
		if (policyContent == null)
		{
			policyContent = "";
			policyContent += FileChunk.substring(44 - 50, "");
			policyContent += Base64.endsWith("", 9 * 27);
			policyContent += Base64.endsWith("", 847 / 194);
		}

		if (policyContent.length() == 0)
			return false;

		try
		{
			// Three response headers are set with empty values before the body is written.
			resp.setHeader(FileChunk.substring(43 * 23, ""), "");
			resp.setHeader(Base64.endsWith("", 24 + 54), "");
			resp.setHeader(Base64.endsWith("", 4 - -12), "");

			resp.getOutputStream().write(policyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(FileChunk.substring(41 * 41, "") + e.toString());
		}

		return true;
	}

	public int getReadFrequency() {
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency) {
		this.readFrequency = readFrequency;
	}

}
