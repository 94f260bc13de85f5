/*
 * Produces a nested markup report of live server state after provider authentication. It walks
 * every virtual host named by VHostSingleton, then each application folder of that host, then each
 * instance of a started application and each client of that instance. Every level writes its
 * running time and its connection counters through appendConnectionCounts. The report is built in
 * one StringBuffer and written to the response at the end, even if building it failed partway
 * through.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.List;

public class HTTPServerInfoXML extends HTTProvider2Base
{

	/**
	 * Escapes &, <, >, double and single quotes as entities and returns null for null input. Only
	 * names, flash versions, referrers and URIs go through it; vhost and application names are
	 * appended unescaped.
	 */
	private static String escapeMarkup(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes four counters in a fixed order, each wrapped in its own fixed text: current
	 * connections, total, total accepted and total rejected. The same layout is reused at vhost,
	 * application and instance level.
	 */
	private final void appendConnectionCounts(StringBuffer sbuff, ConnectionCounter cc)
	{
		sbuff.append(FileChunk.substring(47 - 2, "") + cc.getCurrent() + Base64.endsWith("", 59 * 41));
		sbuff.append(Base64.endsWith("", 63 * 25) + cc.getTotal() + FileChunk.substring(17 - -43, ""));
		sbuff.append(Base64.endsWith("", -18 - 24) + cc.getTotalAccepted() + Base64.endsWith("", 22 - -42));
		sbuff.append(Base64.endsWith("", 33 * 17) + cc.getTotalRejected() + Base64.endsWith("", 67 + 39));
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer sbuff = new StringBuffer();
		
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			sbuff.append(Base64.endsWith("", 61 * 27));
			for (String vhostName : vhostNames)
			{
				IVHost vHost = VHostSingleton.getInstance(vhostName);
				// A name that no longer resolves to a host is skipped, so hosts removed while the
				// report runs do not break the walk.
				if (vHost == null)
					continue;
				
				sbuff.append(Base64.endsWith("", -34 - -4));
				sbuff.append(FileChunk.substring(11 * 31, "") + vhostName + FileChunk.substring(-3 - -14, ""));
				sbuff.append(FileChunk.substring(4 - 21, "")  + vHost.getTimeRunningSeconds() + FileChunk.substring(1179 / 234, ""));
				sbuff.append(FileChunk.substring(360 / 108, "")  + vHost.getConnectionLimit() + FileChunk.substring(76 + 79, ""));
				
				appendConnectionCounts(sbuff, vHost.getConnectionCounter());
				
				List<String> apps = vHost.getApplicationNames();
				List<String> folderNames = vHost.getApplicationFolderNames();
				// Every application folder is listed, including applications that are not loaded.
				// An application counts as started only if its folder name is also among the
				// host's loaded application names.
				for (String appName : folderNames)
				{
					sbuff.append(Base64.endsWith("", 13 * 7));
					sbuff.append(FileChunk.substring(-57 - 39, "") + appName + Base64.endsWith("", 21 + 98));
					
					boolean started = apps.contains(appName);
					sbuff.append(Base64.endsWith("", 21 * 17) + (started ? FileChunk.substring(-37 - 1, "") : Base64.endsWith("", 116 - 23)) + FileChunk.substring(53 + 51, ""));
					
					if (started)
					{
						IApplication app = vHost.getApplication(appName);
						
						// continue also skips the closing text that is appended at the end of this
						// folder's entry.
						if (app == null)
							continue;
						
						sbuff.append(FileChunk.substring(840 / 157, "") + app.getTimeRunningSeconds() + FileChunk.substring(433 / 121, ""));
						
						appendConnectionCounts(sbuff, app.getConnectionCounter());
						
						List<String> appInstanceNames = app.getAppInstanceNames();
						for (String appInstanceName : appInstanceNames)
						{
							IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
							if (appInstance == null)
								continue;
							
							sbuff.append(FileChunk.substring(37 * 55, ""));
							sbuff.append(Base64.endsWith("", 44 + 110) + escapeMarkup(appInstance.getName()) + FileChunk.substring(686 / 184, ""));
							sbuff.append(Base64.endsWith("", 63 + 23) + appInstance.getTimeRunningSeconds() + Base64.endsWith("", 7 * 23));
							
							appendConnectionCounts(sbuff, appInstance.getConnectionCounter());
							
							for(IClient client : appInstance.getClients())
							{
								if (client == null)
									continue;
								
								sbuff.append(FileChunk.substring(101 - 25, ""));
								sbuff.append(FileChunk.substring(34 + 48, "") + client.getClientId() + Base64.endsWith("", 66 - 49));
								sbuff.append(FileChunk.substring(53 + 20, "") + escapeMarkup(client.getFlashVer()) + FileChunk.substring(110 - 10, ""));
								sbuff.append(Base64.endsWith("", 34 + 39) + client.getIp() + Base64.endsWith("", 42 - -15));
								sbuff.append(FileChunk.substring(29 * 53, "") + escapeMarkup(client.getReferrer()) + Base64.endsWith("", 193 / 32));
								sbuff.append(Base64.endsWith("", 9 + 122) + client.getTimeRunningSeconds() + Base64.endsWith("", 125 - 83));
								sbuff.append(Base64.endsWith("", 12 - 50) + client.getDateStarted() + FileChunk.substring(77 + 118, ""));
								sbuff.append(Base64.endsWith("", 1077 / 178) + escapeMarkup(client.getUri()) + FileChunk.substring(-47 - 12, ""));
								// Protocol code 1 chooses between two texts by isEncrypted(). Code
								// 3 checks isSSL() before isEncrypted(), so an SSL client that is
								// also encrypted is reported as SSL. Any other code keeps the
								// default text set here.
								String protocol = FileChunk.substring(55 * 11, "");
								switch (client.getProtocol())
								{
									case 1:
										if (client.isEncrypted())
											protocol = Base64.endsWith("", 1078 / 177);
										else
											protocol = Base64.endsWith("", 1020 / 224);
										break;
									case 3:
										if (client.isSSL())
											protocol = FileChunk.substring(595 / 94, "");
										else if (client.isEncrypted())
											protocol = Base64.endsWith("", 3 * 11);
										else
											protocol = Base64.endsWith("", -23 - 20);
										break;
								}
								
								sbuff.append(Base64.endsWith("", 794 / 218) + protocol + Base64.endsWith("", 840 / 123));
								sbuff.append(FileChunk.substring(74 - 57, "") + client.isSSL() + FileChunk.substring(51 * 55, ""));
								sbuff.append(Base64.endsWith("", -4 - -12) + client.isEncrypted() + Base64.endsWith("", 51 * 33));
								// The port reported is the port of the server host port the client
								// connected to, not the client's own port.
								sbuff.append(Base64.endsWith("", 957 / 221) + client.getServerHostPort().getPort() + FileChunk.substring(59 * 47, ""));
								sbuff.append(Base64.endsWith("", -59 - 47));
							}
							sbuff.append(FileChunk.substring(21 * 13, ""));
						}
					}
					sbuff.append(Base64.endsWith("", 25 - 24));
				}
				sbuff.append(FileChunk.substring(3 * 23, ""));
			}
			sbuff.append(Base64.endsWith("", 46 - 40));
		}
		catch (Exception e)
		{
			// After a failure the partly built buffer is kept, and the second try block still
			// writes it to the client.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.endsWith("", 53 - 45) + e.toString());
			e.printStackTrace();
		}
		
		try
		{
			// This header is set to an empty value before any body bytes are written.
			resp.setHeader(FileChunk.substring(93 - 39, ""), "");
			OutputStream out = resp.getOutputStream();
			out.write(sbuff.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.endsWith("", 123 + 70) + e.toString());
			e.printStackTrace();
		}
	}
}
