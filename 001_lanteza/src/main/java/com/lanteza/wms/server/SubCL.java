/*
 * Runs a serial-number check against remote check hosts over HTTP and sends them a report of this
 * machine and its usage counters. cs runs the first check on the caller's thread, after verifying
 * a passed checksum and gathering identity details. pg later starts a daemon CheckThread each time
 * the check interval has elapsed. Each attempt (runChecks, then checkHost) drives a fresh SubSes
 * through handshake, key exchange, serial validation and report sending, and each stage returns a
 * code where 0 is success and 3 or 7 are conclusive failures. Reports that cannot be sent are kept
 * RC4-encrypted in a state file and resent after a later successful validation. lastCheckTime,
 * checkRunning and checkThread are shared between threads under this instance's lock, and several
 * failure paths end the process through System.exit.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL {

	/**
	 * Connect timeout in milliseconds, read through gct and handed to
	 * HttpURLConnection.setConnectTimeout for every request.
	 */
	private int connectTimeout = 8000;

	/**
	 * These identity values are filled by collectSystemInfo and copied into each new SubSes by
	 * runChecks and checkHost, so cs must call collectSystemInfo before runChecks.
	 */
	private String wowzaProVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	private String serverGuid = null;
	private String sessionGuid = null;

	/**
	 * -1 means no check has succeeded yet; pg starts nothing until cs sets this on its success
	 * path.
	 */
	private long lastCheckTime = -1L;
	/**
	 * True while a CheckThread is in flight, so pg never starts a second check concurrently; the
	 * thread clears it under the owner's lock when it finishes.
	 */
	private boolean checkRunning = false;

	/**
	 * Written into each report and then incremented, so the first report carries 0, the second 1,
	 * and so on; it also counts reports that were only buffered.
	 */
	private int reportCount = 0;

	/**
	 * Default of one hour (3 600 000 ms); cs may replace it with a whole number of hours read from
	 * the key string.
	 */
	private int checkIntervalMs = 3600000;

	/**
	 * Built by the constructor only when a proxy host property is present; while null, httpRequest
	 * opens direct connections.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;

	private CheckThread checkThread = null;

	/**
	 * Runs one runChecks off the calling thread, then clears the owner's in-flight flags before
	 * acting on the result, so pg can start the next check later.
	 */
	class CheckThread extends Thread
	{
		SubCL owner = null;

		public CheckThread(SubCL owner)
		{
			super();
			this.owner = owner;
		}

		@Override
		public void run()
		{
			// This may block for several network round trips per host, which is why it runs on its
			// own daemon thread instead of inside pg.
			int runChecksReturn = owner.runChecks();
			
			// Locks the owner because pg reads and sets the same two fields inside
			// synchronized(this); without the lock pg could see checkRunning cleared while
			// checkThread still points here.
			synchronized (owner)
			{
				owner.checkRunning = false;
				owner.checkThread = null;
			}

			// 7: the primary validation response did not match
			if (runChecksReturn == 7)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 78 + 79));
				// Exit status 1 ends the whole server process, not just this thread.
				System.exit(1);			
			}			
		}
	}

	/**
	 * Reads proxy settings from the server properties; any exception, including no server instance
	 * yet, is swallowed and leaves direct connections in place.
	 */
	public SubCL()
	{
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				String proxyHost = server.getProperties().getPropertyStr(Base64.endsWith("", 1068 / 209),null);
				if (proxyHost != null)
				{
					// The port falls back to 8080 when the property is absent.
					int proxyPort = server.getProperties().getPropertyInt(Base64.endsWith("", 83 + 98),8080);

					proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyHost, proxyPort));
				}

				// User and password are read whether or not a proxy host was set, but httpRequest
				// uses them only when a proxy exists.
				proxyUser = server.getProperties().getPropertyStr(FileChunk.substring(1457 / 249, ""),proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(FileChunk.substring(60 - -28, ""),proxyPassword);
			}
		}
		catch(Exception e) {};
	}

	public int gct() {
		return connectTimeout;
	}
	public void sct(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	// joins the parameters into a single header value
	private final String buildQuery(Map<String,String> m)
	{
		// Iterates a HashMap, so the order of pairs in the result is not fixed; one separator goes
		// between pairs and another between each key and its value, and an empty map gives an
		// empty string.
		Iterator<String> i = m.keySet().iterator();
		final StringBuffer s = new StringBuffer();
		while (i.hasNext())
		{
			String k = i.next();
			final String value = m.get(k);
			if (s.length() > 0)
				s.append(Base64.endsWith("", 627 / 205));
			s.append(k + Base64.endsWith("", 61 - -39) + value + "");
		}
		return s.toString();
	}

	/**
	 * Sends one request and returns the whole response body, copying the response headers into
	 * returnHeaders when it is non-null. Every caller in this class uses only the headers and maps
	 * any exception thrown here to code 4.
	 */
	private final byte[] httpRequest(String url,String reqType, byte[] postData,	
			Map<String,String> requestParams,Map<String,List<String>> returnHeaders) throws Exception
	{
		final HttpURLConnection con;
		final URL u = new URL(url);
		if (proxy !=null)
		{
			con = (HttpURLConnection) u.openConnection(proxy);
			// Both credentials must be set; they are joined and Base64-encoded into a single
			// request header.
			if (proxyUser != null & proxyPassword != null)
			{
				// proxy authentication header
				final  String s = proxyUser + "" + proxyPassword;
				con.setRequestProperty(Base64.endsWith("", 7 * 15), Base64.endsWith("", 61 * 23) + Base64.encodeBytes(new String(s).getBytes()));
			}
		}
		else
			con = (HttpURLConnection) u.openConnection();

		// A null reqType leaves HttpURLConnection's default method; only sendReport passes an
		// explicit method.
		con.setConnectTimeout(gct());
		if (reqType != null)
			con.setRequestMethod(reqType);
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);
		con.setRequestProperty(FileChunk.substring(181 / 43, ""),"");
		// The length header is set only when there is a body to write.
		if (postData != null)
			con.setRequestProperty(FileChunk.substring(52 - 51, ""),postData.length + "");

		// Caller headers are applied after the fixed ones, so a caller entry with the same name
		// replaces a fixed header.
		if (requestParams != null)
		{
			final Iterator<String> keys = requestParams.keySet().iterator()	;
			while (keys.hasNext())
			{
				final String key = keys.next();
				final String value = requestParams.get(key);
				con.setRequestProperty(key,value);
			}
		}
		if (postData != null)
		{
			// The body has to be written before getInputStream, because that call sends the
			// request and reads the response.
			OutputStream os = con.getOutputStream ();
			os.write(postData);
			os.flush();
		}
		DataInputStream bfis = new DataInputStream(con.getInputStream());
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		// Reads in chunks of up to 64 KiB until end of stream and sleeps at least 1 ms after each
		// read; a response that arrives in five reads therefore costs at least 5 ms more.
		final byte[] buf = new byte[65536];
		int retlen = 0;
		while ((retlen = bfis.read(buf, 0, buf.length)) != -1)
		{
			
			dos.write(buf, 0, retlen);
			
			Thread.sleep(1);
		}
		if (returnHeaders != null)
		{
			// Header fields are copied only after the body has been fully read; the map from
			// getHeaderFields also carries the status line under a null key.
			Map<String,List<String>> headerFields = con.getHeaderFields();
			returnHeaders.putAll(headerFields);
		}
		bfis.close();
		return baos.toByteArray();			
	}

	/**
	 * First stage. It sends a client nonce and fixed parameters, checks the server's authorization
	 * header, and stores the server nonce and realm in the session for performKeyExchange. It
	 * returns 0 on success, 4 if the request failed, 5 on a status mismatch, 2 if authorization,
	 * nonce or realm is missing or rejected, and 1 on any other exception.
	 */
	private final int performHandshake(String m,SubSes sess)
	{
		int respCode = 1;
		try
		{
			final Map<String,List<String>> headers = new HashMap<String,List<String>>();
			final Map<String,String> requestHeaders = new HashMap<String,String>();
			final Map<String,String> params = new HashMap<String,String>();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),	RTMPRequestAdapter.fN(ModuleConnect.getNS(35))); 
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)),RTMPRequestAdapter.fN(ModuleConnect.getNS(22))); 
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)),sess.generateNonce()); 
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)),RTMPRequestAdapter.fN(ModuleConnect.getNS(26))); 
			// All parameters travel in one request header built by buildQuery, next to the
			// session's cookie header.
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)),buildQuery(params));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)),sess.getCookieValues());		
			try
			{
				httpRequest(m,null,null,requestHeaders,headers);
			}
			catch(Exception x)
			{
				return 4;
			}
			// processHeaders reduces the header lists to single values. If the status entry is
			// missing, get returns null and equals throws; the outer catch then leaves respCode at
			// 1.
			final Map<String,String> responseHeaders = sess.processHeaders(headers);
			final String status = responseHeaders.get(FileChunk.substring(39 * 33, ""));
			if (!status.equals(Base64.endsWith("", 36 - 49)))
			{
				respCode = 5;
			}
			else
			{
				final String x = responseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (x == null)
					respCode = 2;
				else
				{
					if (!sess.authorize(x,RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
						respCode = 2;				
					else
					{
						final String n = responseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
						// The nonce is stored before its null test, so a missing nonce also clears
						// any earlier value in the session.
						sess.setServerNonce(n);
						if (n == null)
							respCode = 2;
						else
						{
							final String r = responseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));;
							sess.setServerRealm(r);
							if (r == null)
								respCode = 2;
							else
								respCode = 0;						
						}
					}			
				}
			}										
		}
		catch(Exception x){}
		return respCode;
	}

	/**
	 * Second stage, which depends on the nonce and realm stored by performHandshake. It sends an
	 * authorization response built from them together with the client's DH key, then has the
	 * session derive its encryption key from the server's DH key. It returns 0, 4 on request
	 * failure, 5 on a status mismatch, 6 if no key was obtained, and 1 otherwise.
	 */
	private final int performKeyExchange(String m,SubSes sess)
	{
		int respCode = 1;
		try
		{
			final Map<String,List<String>> headers = new HashMap<String,List<String>>();
			final Map<String,String> requestHeaders = new HashMap<String,String>();
			final Map<String,String> params = new HashMap<String,String>();		
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)),RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));

			final String n = sess.getServerNonce();
			// The authorization parameter is left out when nonce or realm is null; checkHost never
			// reaches this stage in that case, because the handshake then returns 2.
			if (n != null)
			{
				final String r = sess.getServerRealm();
				if (r != null)
					params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)),sess.getAuhtorizeResponse(n,r));	
			}

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)),sess.getDHKey());		
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)),buildQuery(params));	
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)),sess.getCookieValues());

			try
			{
				httpRequest(m,null,null, requestHeaders,headers);
			}
			catch(Exception x)
			{
				return 4;
			}

			Map<String,String> responseHeaders = sess.processHeaders(headers);
			String status = responseHeaders.get(Base64.endsWith("", 420 / 87));
			if (status.equals(FileChunk.substring(21 * 49, "")))
			{
				final String dhKey = responseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (dhKey == null)
				{
					respCode = 6;
				}
				else
				{
					// calculateEncryptionKey does not report failure directly, so success is
					// judged by whether getEncKey is non-null afterwards.
					sess.calculateEncryptionKey(dhKey);
					if (sess.getEncKey() == null)
						respCode = 6;
					else
						respCode = 0;
				}
			}
			else
				respCode = 5;
		}
		catch (Exception x) {};
		return respCode;
	}
	
	
	/**
	 * Third stage. It sends the serial number encoded by the session, then compares the server's
	 * validation header with the value the session computes for the same serial. It returns 3 for
	 * a missing or wrong answer, 7 when the optional second header is present and differs, 0 on
	 * success, 4 or 5 for request or status failures, and 1 otherwise.
	 */
	private final int validateSerial(String m,SubSes sess)
	{
		int respCode = 1;
		try
		{
			final Map<String,List<String>> out = new HashMap<String,List<String>>();
			final Map<String,String> requestHeaders = new HashMap<String,String>();
			final Map<String,String> params = new HashMap<String,String>();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)),RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			byte[] sd = sess.getSerialNumber().getBytes();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)),sess.encodeToStr(sd,0,sd.length));
			// A default value for this parameter is set first; the put below uses the same key and
			// replaces it when the key string contains a marker.
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)),RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			try
			{
				// Any failure while reading the key string is ignored, so the default parameter
				// value is kept.
				String key = (String) MediaStreamBase.sinfo.get("");
				String keystring = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),key);
				if (keystring.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
					params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)),RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
			}
			catch(Exception x) {};

			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)),buildQuery(params));	
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)),sess.getCookieValues());
			try
			{
				httpRequest(m, null,null,requestHeaders,out);

			}
			catch(Exception x)
			{
				return 4;
			}
			Map<String,String> responseHeaders = sess.processHeaders(out);
			// A missing status header throws here, and the outer catch turns that into code 1.
			if (!responseHeaders.get(Base64.endsWith("", 24 - -49)).equals(Base64.endsWith("", -17 - 57)))
			{
				respCode = 5;
			}
			else
			{
				String validate = responseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
				if (validate == null)
				{
					respCode = 3;
				}
				else
				{		
					String account = sess.getSerialNumber();
					if (!validate.equals(sess.getValidateResponse(account,RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
						respCode = 3;
					else
					{
						// The second header is optional: when absent the result is 0. When present
						// it must equal the same expected value as the first, otherwise the result
						// is 7, which makes CheckThread exit the process.
						String validate_primary = responseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
						if (validate_primary != null)
						{
							if (!validate_primary.equals(sess.getValidateResponse(account,RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
								respCode = 7;					
							else
								respCode = 0;
						}
						else
							respCode = 0;
					}															
				}
			}
		}
		catch(Exception x) {};
		return respCode;
	}
	
	/**
	 * Builds the plain-text report as one name-and-value line per item, each ending in a newline.
	 * Every system property lookup has its own fallback text, but an exception anywhere else stops
	 * the report at that point, skips the reportCount increment and returns the partial buffer;
	 * null is never returned.
	 */
	private final StringBuffer buildReport(SubSes sess)
	{
		StringBuffer sb = new StringBuffer();
		try
		{											
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + sess.getWowzaProVersion() + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + sess.getMacAddress() + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + sess.getSerialNumber() + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + reportCount + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGuid + "\n");

			String platformId = null;
			Base64.endsWith("", -27 - -47);
			try
			{
				// System.getProperty can throw SecurityException; the catch substitutes fixed text
				// so the line is still written.
				platformId = System.getProperty(FileChunk.substring(43 * 11, ""));
			}
			catch(Exception x)
			{
				platformId = Base64.endsWith("", 802 / 251);
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + platformId + "\n");
	
			Base64.endsWith("", 61 + 116);
			try
			{
				platformId = System.getProperty(FileChunk.substring(-7 - 26, ""));
			}
			catch(Exception x)
			{
				platformId = Base64.endsWith("", 328 / 108);
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + platformId + "\n");
	
			Base64.endsWith("", 1027 / 229);
			try
			{
				platformId = System.getProperty(FileChunk.substring(1179 / 201, ""));
			}
			catch(Exception x)
			{
				platformId = FileChunk.substring(13 * 37, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + platformId + "\n");
	
			FileChunk.substring(51 - -32, "");
			try
			{
				// The value is the processor count reported by the running JVM.
				platformId = Runtime.getRuntime().availableProcessors() + "";
			}
			catch(Exception x)
			{
				platformId = FileChunk.substring(629 / 115, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + platformId + "\n");
	
			FileChunk.substring(49 + 100, "");
			try
			{
				platformId = System.getProperty(Base64.endsWith("", 55 + 44));
			}
			catch(Exception x)
			{
				platformId = FileChunk.substring(63 * 23, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + platformId + "\n");
	
			FileChunk.substring(53 - -45, "");
			try
			{
				platformId = System.getProperty(Base64.endsWith("", 5 - -15));
			}
			catch(Exception x)
			{
				platformId = Base64.endsWith("", 66 + 28);
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + platformId + "\n");
	
			Base64.endsWith("", 61 * 31);
			try
			{
				platformId = System.getProperty(Base64.endsWith("", 43 + 19));
			}
			catch(Exception x)
			{
				platformId = FileChunk.substring(27 * 37, "");
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + platformId + "\n");
												
			FileChunk.substring(45 * 7, "");
			try
			{
				platformId = System.getProperty(FileChunk.substring(27 * 39, ""));
			}
			catch(Exception x)
			{
				platformId = Base64.endsWith("", -33 - 48);
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + platformId + "\n");
	
			// Takes the first field of each entry in a list from sinfo and appends them in list
			// order; a missing list throws and ends the report here.
			List<String>x = (List<String>) MediaStreamBase.sinfo.get(Base64.endsWith("", 51 * 3));
			platformId = "";
			for(String e: x)
			{
				String parms[] = e.split(FileChunk.substring(-52 - -50, ""));
				if (parms.length >= 1)
				{
					if (platformId.length() > 0)
						platformId += "";
					platformId += parms[0];
				}
			}
	
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + platformId + "\n");
	
			// The usage section is added only when buildLicenseInfo returned something, and it
			// returns an empty string on any failure.
			platformId = buildLicenseInfo();
			if (platformId.length() > 0)
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + platformId + "\n");
			reportCount++;
		}
		catch(Exception x) {};
		return sb;
	}

	/**
	 * Returns an empty string unless the key string contains a marker. Otherwise it counts feature
	 * markers in the key, reads a live-instance limit from the key's pairs, and pulls counters
	 * from license trackers 1 to 7. It then assembles three sections: one driven by appcount,
	 * liveInstances and trackers 1 and 2; one by core and tracker 3; and one by edge and trackers
	 * 4 to 7.
	 */
	private final String buildLicenseInfo()
	{
		String ret = "";
		try
		{
			String key = (String) MediaStreamBase.sinfo.get("");
			String s = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),key);
			if (s.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int edge = 0;
				int core = 0;
				int appcount = 0;
				int ondemand = 0;
				int liveInstances = 0;

				// The test is indexOf > 0, so a marker found at position 0 is not counted; each of
				// edge, core and appcount ends up between 0 and 2.
				if (s.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					edge++;
				if (s.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					edge++;

				if (s.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					core++;
				if (s.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					core++;

				if (s.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					appcount++;
				if (s.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					appcount++;

				if (s.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					ondemand++;

				// Only pairs of exactly two parts whose key matches are used, and a later matching
				// pair overwrites an earlier one; a non-numeric value throws and the method
				// returns an empty string.
				String newstring[] = s.split(Base64.endsWith("", 41 + 64));
				for(int i=0;i<newstring.length;i++)
				{
					String keypair[] = newstring[i].split(FileChunk.substring(565 / 170, ""));
					if (keypair.length == 2)
					{
						if (keypair[0].equals(""))
						{
							liveInstances = Integer.parseInt(keypair[1]);
						}
					}
				}
		
				Server server = Server.getInstance();
				
				byte[] d1 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(98 + 109, ""))).toByteArray();	
				byte[] d2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 17 * 3))).toByteArray();	
				byte[] c = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, c, 0, ModuleConnect.lc.length);
				
				// c is lc masked by two sinfo values at offsets 11 and 6. For example, with a
				// 16-byte d1, byte 0 uses d1[11] and byte 5 uses d1[0].
				for(int i=0;i<c.length;i++)
				{
					c[i] ^= d1[(i+11) % d1.length];
					c[i] ^= d2[(i+6) % d2.length];
				}
				
				long[] coreInstances = null;
				long[] secondCoreInstances = null;
				Server.LicenseSessionTracker lst = null;
				byte lcTemp[] = null;
				
				lst = server.getLicenseTracker(1);
				lcTemp = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcTemp, 0, ModuleConnect.lc.length);
				for(int i=0;i<lcTemp.length;i++)
					lcTemp[i] ^= d1[(i+11) % d1.length];
				// Before this call lcTemp holds lc masked by d1 alone, while c also carries the d2
				// mask. The loop below therefore passes only where getAndClear has rewritten
				// lcTemp in place to match c, and any difference exits the process.
				coreInstances = lst.getAndClear(lcTemp); 
				for(int i=0;i<lcTemp.length;i++)
					if (lcTemp[i] != c[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.substring(21 * 29, "") + lcTemp[i] + "" + c[i]);
						System.exit(1);
					}
				
				lst = server.getLicenseTracker(2);
				lcTemp = new byte[ModuleConnect.lc.length];;
				System.arraycopy(ModuleConnect.lc, 0, lcTemp, 0, ModuleConnect.lc.length);
				for(int i=0;i<lcTemp.length;i++)
					lcTemp[i] ^= d1[(i+11) % d1.length];
				secondCoreInstances = lst.getAndClear(lcTemp);
				for(int i=0;i<lcTemp.length;i++)
					if (lcTemp[i] != c[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.substring(643 / 97, "")+lcTemp[i] + "" + c[i]);
						System.exit(1);
					}
				
				StringBuffer sb = new StringBuffer();
				sb.append("");
				sb.append(FileChunk.substring(23 - 16, ""));
				// Each feature flag selects one of two fixed texts: appcount of at least 2 here,
				// ondemand above 0 below.
				sb.append(FileChunk.substring(64 + 42, "") + ((appcount >= 2 ? Base64.endsWith("", 45 * 11) : FileChunk.substring(975 / 246, ""))) + "");
				sb.append(Base64.endsWith("", 455 / 67) + liveInstances + "");
				sb.append(Base64.endsWith("", 1032 / 176) + ((ondemand > 0 ? Base64.endsWith("", 5 * 7) : FileChunk.substring(23 - 9, ""))) + "");
						
				// A tracker returning null contributes nothing; otherwise its first three counters
				// are written, which assumes an array of at least three elements.
				if (coreInstances != null)
				{
					sb.append(FileChunk.substring(16 + 113, "") + coreInstances[0] + "");
					sb.append(FileChunk.substring(-12 - 61, "")+ coreInstances[1] + "");
					sb.append(Base64.endsWith("", 82 + 43) + coreInstances[2] + "");
				}
				
				if (secondCoreInstances != null)
				{
					sb.append(FileChunk.substring(1178 / 182, "") + secondCoreInstances[0] + "");
					sb.append(Base64.endsWith("", -40 - 16) + secondCoreInstances[1] + "");
					sb.append(Base64.endsWith("", 89 + 106) + secondCoreInstances[2] + "");
				}
														
				// Removes the final character of the section built so far, before the closing text
				// is appended.
				sb.setLength(sb.length()-1);
				sb.append("");
				
				lst = server.getLicenseTracker(3);
				lcTemp = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcTemp, 0, ModuleConnect.lc.length);
				for(int i=0;i<lcTemp.length;i++)
					lcTemp[i] ^= d1[(i+11) % d1.length];
				long apps[] = lst.getAndClear(lcTemp);
				for(int i=0;i<lcTemp.length;i++)
					if (lcTemp[i] != c[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 1016 / 163) + lcTemp[i] + "" + c[i]);
						System.exit(1);
					}
												
				StringBuffer appSb = new StringBuffer();
				appSb.append("");
				appSb.append(Base64.endsWith("", 4 + 13));
				// This section takes its flag from core and from whether tracker 3 reported a
				// second counter above zero.
				appSb.append(FileChunk.substring(24 + 43, "") + ((core >= 2 ? Base64.endsWith("", 876 / 235) : FileChunk.substring(117 + 67, ""))) + "");
				if (apps != null)
				{
					appSb.append(Base64.endsWith("", -47 - -32) + (apps[1]>0 ? Base64.endsWith("", 59 * 23) : FileChunk.substring(27 - 3, "")) + "");
				}
				appSb.setLength(appSb.length()-1);
				appSb.append("");
						
				lst = server.getLicenseTracker(4);
				lcTemp = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcTemp, 0, ModuleConnect.lc.length);
				for(int i=0;i<lcTemp.length;i++)
					lcTemp[i] ^= d1[(i+11) % d1.length];
				long encrypt[] = lst.getAndClear(lcTemp);
				for(int i=0;i<lcTemp.length;i++)
					if (lcTemp[i] != c[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.substring(515 / 99, "") + lcTemp[i] + "" + c[i]);
						System.exit(1);
					}
				
				lst = server.getLicenseTracker(5);
				lcTemp = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcTemp, 0, ModuleConnect.lc.length);
				for(int i=0;i<lcTemp.length;i++)
					lcTemp[i] ^= d1[(i+11) % d1.length];
				long drm[] = lst.getAndClear(lcTemp);
				for(int i=0;i<lcTemp.length;i++)
					if (lcTemp[i] != c[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.substring(37 * 45, "") + lcTemp[i] + "" + c[i]);
						System.exit(1);
					}
						
				lst = server.getLicenseTracker(6);
				lcTemp = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcTemp, 0, ModuleConnect.lc.length);
				for(int i=0;i<lcTemp.length;i++)
					lcTemp[i] ^= d1[(i+11) % d1.length];
				long app[] = lst.getAndClear(lcTemp);
				for(int i=0;i<lcTemp.length;i++)
					if (lcTemp[i] != c[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 41 * 7) + lcTemp[i] + "" + c[i]);
						System.exit(1);
					}
				
				lst = server.getLicenseTracker(7);
				lcTemp = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcTemp, 0, ModuleConnect.lc.length);
				for(int i=0;i<lcTemp.length;i++)
					lcTemp[i] ^= d1[(i+11) % d1.length];
				long tdrm[] = lst.getAndClear(lcTemp);
				for(int i=0;i<lcTemp.length;i++)
					if (lcTemp[i] != c[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.substring(736 / 156, "") + lcTemp[i] + "" + c[i]);
						System.exit(1);
					}
					
				StringBuffer edgeSb = new StringBuffer();
				edgeSb.append("");
				edgeSb.append(FileChunk.substring(1338 / 211, ""));
				edgeSb.append(FileChunk.substring(540 / 143, "") + ((edge >= 2 ? Base64.endsWith("", 61 * 17) : FileChunk.substring(1380 / 204, ""))) + "");
				// The edge section gets one flag per tracker 4 to 7 that returned an array, each
				// set when that tracker's second counter is above zero.
				if (encrypt != null)
					edgeSb.append(Base64.endsWith("", 960 / 153) + ((encrypt[1] > 0 ? Base64.endsWith("", 55 - -32) : FileChunk.substring(1319 / 243, ""))) + "");
				if (drm != null)
					edgeSb.append(FileChunk.substring(109 + 94, "") + ((drm[1] > 0 ? FileChunk.substring(426 / 80, "") : Base64.endsWith("", 14 - -57))) + "");
				if (app != null)
					edgeSb.append(FileChunk.substring(330 / 56, "") + ((app[1] > 0 ? FileChunk.substring(55 + 57, "") : FileChunk.substring(37 * 25, ""))) + "");
				if (tdrm != null)
					edgeSb.append(FileChunk.substring(14 - 38, "") + ((tdrm[1] > 0 ? Base64.endsWith("", 49 * 19) : FileChunk.substring(52 + 118, ""))) + "");
						
				edgeSb.setLength(edgeSb.length()-1);
				edgeSb.append("");
				
				ret = "" + sb.toString() + "" + appSb.toString() + "" + edgeSb.toString() + "";
			}
		}
		catch(Exception x) {};
		return ret;
	}

	/**
	 * Returns null when the server home cannot be resolved; every caller then skips its file work.
	 */
	private final File getStateFile()
	{
		File stateFile = null;
		String serverHome = Bootstrap.getServerHome(2);
		if (serverHome != null)
		{		
			String stateFileName = serverHome + FileChunk.substring(1277 / 208, "");
			stateFile = new File(stateFileName);
		}
		return stateFile;
	}

	/**
	 * Appends a random stamp line to the state file, reads the file back and returns true only if
	 * that exact line is found, which shows the file can be both written and read. Any failure
	 * yields false, and runChecks then does not buffer a report.
	 */
	private final boolean verifyStateFile()
	{
		boolean ret = false;
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				// The random generator is seeded with the current time in milliseconds.
				long rid = new Random(System.currentTimeMillis()).nextLong();
				String stamp = Base64.endsWith("", 21 * 21) + rid;
	
				BufferedWriter bw = null;
				try
				{
					bw = new BufferedWriter(new FileWriter(stateFile,true));
					bw.write(stamp + "\n");
				}
				catch(Exception x) {}
				try
				{
					if (bw != null)
						bw.close();
				}
				catch(Exception x) {}
	
				List<String>m = new ArrayList<String>();
				BufferedReader br = null;
				try
				{
					br = new BufferedReader(new FileReader(stateFile));
					String line = null;
					while((line = br.readLine()) != null)
					{
						line = line.trim();
						// Only lines passing this prefix test are collected; loadDelayedLines
						// keeps the lines that fail the same test, so stamp lines are never
						// decoded as reports.
						if (line.length() > 0 && line.startsWith(""))
							m.add(line);
					}
				}
				catch(Exception x) {}
				try
				{
					if (br != null)
						br.close();
				}
				catch(Exception x) {}
	
				if (m.contains(stamp))
					ret = true;				
			}
		}
		catch(Exception x) {};
		return ret;
	}

	/**
	 * A report held back for a later send: date is when it was built, dateText is that date
	 * formatted in GMT when the report is loaded, and message is the plain report text.
	 */
	class DelayedLogLine
	{
		Date date = null;
		String dateText = null;
		String message = null;
	}

	/**
	 * Reads every report line from the state file and deletes the file at once, so callers must
	 * save again whatever they do not send. Each line is hex-decoded and RC4-decrypted with a key
	 * derived from the admin GUID, then checked for start and end markers and split into fields.
	 * The file is deleted before the GUID is read, so with no GUID the lines are dropped and an
	 * empty list is returned.
	 */
	private final List<DelayedLogLine> loadDelayedLines()
	{
		List<DelayedLogLine> ret = new ArrayList<DelayedLogLine>();
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null && stateFile.exists())
			{
				List<String>m = new ArrayList<String>();
	
				BufferedReader br = null;
				try
				{
					br = new BufferedReader(new FileReader(stateFile));
					String line = null;
					while((line = br.readLine()) != null)
					{
						line = line.trim();
						if (line.length() > 0 && !line.startsWith(""))
							m.add(line);
					}
				}
				catch(Exception x) {}
				try
				{
					if (br != null)
						br.close();
				}
				catch(Exception x) {}
				try
				{
					stateFile.delete();
				}
				catch(Exception x) {}
	
				if (m.size() > 0)
				{
					String guid = Server.getInstance().getAdminGUID();
					if (guid != null)
					{
						// The key is the 16-byte MD5 of the admin GUID joined to a fixed value, so
						// the file can be read back only under the same admin GUID.
						byte[] key = MD5DigestUtils.generateHashBytes(guid + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						for(String line: m)
						{
							try
							{
								// A fresh RC4 is created for each line because saveDelayedLines
								// also encrypts each line from a fresh keystream; reusing one
								// instance would continue the keystream and garble later lines.
								// Applying encrypt again decrypts, since RC4 XORs with its
								// keystream.
								RC4 rc4 = new RC4();
								rc4.setKey(key,0,16);
								// If hex decoding fails, line keeps its hex text, which then fails
								// the marker tests and is skipped.
								byte[] buf = BufferUtils.decodeHexString(line);
								rc4.encrypt(buf, 0, buf.length);
								line = new String(buf);
							}
							catch(Exception x) {}
	
							if (line != null)
								if (line.startsWith(Base64.endsWith("", 910 / 155)))
									if (line.endsWith(FileChunk.substring(318 / 79, "")))
									{
										String[] parm = line.split(FileChunk.substring(45 * 17, ""));
										// Field 2 holds the time in epoch milliseconds and field 3
										// the Base64 message; an unparseable time falls back to 0,
										// the epoch itself.
										if (parm.length >= 4)
										{
											long t = 0;
											try
											{
												t = Long.parseLong(parm[2]);
											}
											catch(Exception x) {};
	
											Date date = null;
											String msg = null;
	
											try
											{
												date = new Date(t);
												msg = new String(Base64.decode(parm[3]));
											}
											catch(Exception x) {}
	
											if (date != null && msg != null)
											{
												DelayedLogLine dll = new DelayedLogLine();
												// The date text is formatted in GMT with a fixed
												// pattern plus a fixed suffix, and sendReport later
												// puts it into the resent report.
												FastDateFormat fdf = FastDateFormat.getInstance(Base64.endsWith("", 88 + 92), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
												dll.date = date;
												dll.dateText = fdf.format(date) + Base64.endsWith("", -12 - -59);
												dll.message = msg;
												ret.add(dll);
											}
										}
									}
						}
					}
				}
			}
		}
		catch(Exception x) {};
		return ret;
	}

	/**
	 * Merges the given lines with any already stored ones and keeps only the last 10. For example,
	 * 9 stored lines plus 3 new ones make 12, and the two oldest are removed. Because
	 * loadDelayedLines has just deleted the file, appending writes a fresh file. Without an admin
	 * GUID it returns before loading, so the existing file is left untouched.
	 */
	private final void saveDelayedLines(List<DelayedLogLine> savedLines)
	{
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				String guid = Server.getInstance().getAdminGUID();
				if (guid != null)
				{
					List<DelayedLogLine> dlls = loadDelayedLines();
					if (dlls != null)
					{
						dlls.addAll(savedLines);
						while(dlls.size() > 10)
							dlls.remove(0);
	
						byte[] key = MD5DigestUtils.generateHashBytes(guid + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
	
						BufferedWriter bw = null;
						try
						{
							bw = new BufferedWriter(new FileWriter(stateFile,true));
							for(DelayedLogLine dll: dlls)
								if (dll.message != null && dll.date != null)
								{
									String message = Base64.encodeBytes(dll.message.getBytes(),8);
									// Each line is a fixed prefix, the time in milliseconds, a
									// separator, the Base64 message and a fixed suffix, which are
									// exactly the fields loadDelayedLines tests and splits.
									String line = FileChunk.substring(75 - 26, "") + dll.date.getTime() + "" + message + FileChunk.substring(87 - 53, "");
									RC4 rc4 = new RC4();
									rc4.setKey(key,0,16);
									byte[] buf = line.getBytes();
									rc4.encrypt(buf, 0, buf.length);
									// The encrypted bytes are stored as hex so each record stays
									// on one text line; raw bytes could contain newline values
									// that readLine would split.
									line = BufferUtils.encodeHexString(buf);								
									bw.write(line + "\n");
								}
						}
						catch(Exception x) {}
						try
						{
							if (bw != null)
								bw.close();
						}
						catch(Exception x) {}
					}
				}
			}
		}
		catch(Exception x) {};
	}

	/**
	 * Fourth stage. It appends a flag saying whether the report was delayed and, for delayed ones,
	 * their original date line; the whole text is encoded with the session and posted. The
	 * caller's buffer is modified. It returns 0, 4 if the request failed, 5 on a status mismatch,
	 * and 1 otherwise.
	 */
	private final int sendReport(String m,SubSes sess, StringBuffer sb,boolean isDL,String dateLineText)
	{
		int respCode = 1;
		try
		{
			final Map<String,List<String>> headers = new HashMap<String,List<String>>();
			final Map<String,String> requestHeaders = new HashMap<String,String>();
			final Map<String,String> params = new HashMap<String,String>();		
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)),buildQuery(params));		
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)),sess.getCookieValues());

			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (isDL ? FileChunk.substring(43 * 39, "") : FileChunk.substring(27 * 59, "")) + "\n");
				
			if (isDL)
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + dateLineText + "\n");
				
			byte[] dataBytes = sb.toString().getBytes();
			// encodeToStr is the same session encoding validateSerial uses for the serial, applied
			// here to the report text.
			String data = sess.encodeToStr(dataBytes,0,dataBytes.length);

			try
			{
				// post data
				httpRequest(m, Base64.endsWith("", 68 - 28),data.getBytes(),requestHeaders,headers);
			}
			catch(Exception x)
			{
				return 4;
			}

			Map<String,String>responseHeaders = sess.processHeaders(headers);
			if (!responseHeaders.get(FileChunk.substring(21 + 85, "")).equals(Base64.endsWith("", 1016 / 152)))
				respCode = 5;
			else
				respCode = 0;
		}
		catch(Exception x) {};
		return respCode;
	}

	private final void verifyChecksum(byte[]chksum)
	{
		// compare the received checksum with the expected one
		byte[] c = new byte[ModuleConnect.lc.length];;
		// The expected value is lc masked by a sinfo value at offset 11, the same masking pattern
		// buildLicenseInfo uses.
		System.arraycopy(ModuleConnect.lc, 0, c, 0, ModuleConnect.lc.length);
		byte[] l = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(561 / 106, ""))).toByteArray();
		for(int i=0;i<c.length;i++)
			c[i] ^= l[(i+11) % l.length];
		
		// A chksum shorter than lc throws ArrayIndexOutOfBoundsException, which cs does not catch.
		for(int i=0;i<ModuleConnect.lc.length;i++)
			if (chksum[i] != c[i])
			{
				logFatalNotice();
				
				String key = (String) MediaStreamBase.sinfo.get("");
				String keystring = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),key);
				// When the key string has the marker, the process keeps running, and the loop goes
				// on logging the fatal notice once for each remaining mismatched byte.
				if (keystring.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.substring(31 * 49, ""));
					System.exit(1);
				}
			}
	}

	/**
	 * A cheap polling entry point. It starts a background check only when cs has succeeded once,
	 * no check is running, and checkIntervalMs has passed. For example, with a check at 10:00 and
	 * a one-hour interval, a call at 10:59 does nothing and a call at 11:00 starts one.
	 * lastCheckTime is set when the check starts, so a failed background check is not retried
	 * sooner.
	 */
	public void pg()
	{
		try
		{
			long now = System.currentTimeMillis();

			synchronized(this)
			{
				if (lastCheckTime != -1 && !checkRunning && now - lastCheckTime >= checkIntervalMs)
				{
					lastCheckTime = now;
					checkRunning = true;
					checkThread = new CheckThread(this);
					// As a daemon thread, an unfinished check does not keep the JVM alive at
					// shutdown.
					checkThread.setDaemon(true);
					checkThread.start();
				}
			}
		}
		catch(Exception x) {};
	}

    private final void logError(int k,String msg)
    {
    	String err = "";
    	for(int i=67;i<=76;i++)
    	{
    		String l = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
    		if (l.trim().equals(""))
    			continue;
    		System.out.println(l);
    		if (!l.endsWith(" "))
    			l += " ";
    		err += l;
    	}
    	if (msg == null)
    		msg = "" + k + FileChunk.substring(-46 - -10, "") + err;
    	else
    		msg = "" + msg + Base64.endsWith("", 13 * 57) + err;
		if (msg.endsWith(" "))
			msg = msg.substring(0,msg.length()-1);
    	WMSLoggerFactory.getLogger(null).error(msg);
    }

	private final void logFatalNotice()
    {
    	String err = "";
    	for(int i=86;i<=94;i++)
    	{
    		String l = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
    		if (l.trim().equals(""))
    			continue;
    		System.out.println(l);
    		if (!l.endsWith(" "))
    			l += " ";
    		err += l;
    	}
		if (err.endsWith(" "))
			err = err.substring(0,err.length()-1);
    	WMSLoggerFactory.getLogger(null).error(err);
    }

	private final void logWarningNotice()
    {
    	String err = "";
    	for(int i=77;i<=85;i++)
    	{
    		String l = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
    		if (l.trim().equals(""))
    			continue;
    		System.out.println(l);
    		if (!l.endsWith(" "))
    			l += " ";
    		err += l;
    	}
		if (err.endsWith(" "))
			err = err.substring(0,err.length()-1);
    	WMSLoggerFactory.getLogger(null).error(err);
    }

	/**
	 * The order matters. The checksum check may exit the process, collectSystemInfo fills the
	 * identity fields that runChecks copies into sessions, and only a final code of 0 enables the
	 * periodic checks started by pg.
	 */
	public void cs(byte chksum[])
	{
		// first check checksum
		verifyChecksum(chksum);
		
		// second gather system info
		collectSystemInfo();
		
		// third do checks
	    int chkRetCode = runChecks();
	    if (chkRetCode != 0)
	    {
			try
			{
				// Codes 3 and 7 stay failures in every case; any other failure counts as success
				// when the key string has a marker.
				if (chkRetCode != 3 && chkRetCode != 7)
				{
					String key = (String) MediaStreamBase.sinfo.get("");
					String keystring = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),key);
					if (keystring.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						chkRetCode = 0;
				}
			}
			catch(Exception x) {};
	    }

		// the two characters following the marker give the check interval in hours
		try
		{
			String key = (String) MediaStreamBase.sinfo.get("");
			String keystring = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),key);
			if (keystring.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int idx = keystring.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// A short key string makes substring throw, and the catch leaves the interval
				// unchanged. Text that is not a number keeps 1 hour. "05" gives 5 × 3 600 000 = 18
				// 000 000 ms, and "00" gives 0, so pg would start a check on every call once no
				// check is running.
				String s = keystring.substring(idx+8,idx+10);
				int t = 1;
				try
				{
					t = Integer.parseInt(s);
				}
				catch(Exception x) {}
				checkIntervalMs = t * 60 * 60 * 1000;
			}
		}
		catch(Exception x) {};
		
		if (chkRetCode != 0 )
	    {
	    	switch(chkRetCode)
	    	{
	    		case 3:
	    		case 7:
	    			logFatalNotice();
	    			break;
	    		default:
	    			logWarningNotice();
	    			break;
	    	}
	    }
	    else
	    {
			// unmask the checksum and hand a copy to the registered list
			byte[] v = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(39 - -37, ""))).toByteArray();
			// The caller's array is unmasked in place with a sinfo value at offset 8; with a
			// 20-byte v, byte 0 uses v[8] and byte 12 uses v[0].
			for(int i=0;i<chksum.length;i++)
				chksum[i] ^= v[(i+8) % v.length];
			
			@SuppressWarnings("unchecked")
			Map<String,List<Object>>sb = (Map<String,List<Object>>) MediaStreamBase.sinfo.get(Base64.endsWith("", 38 + 106));
			if (sb != null)
			{
				Set<String> keys = sb.keySet();
				Iterator<String> iter = keys.iterator();
				while(iter.hasNext())
				{
					String key = (String) iter.next();
					if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> sd = sb.get(key);
						// A separate copy is stored, so later changes to the caller's array do not
						// reach the list.
						byte[] cc = new byte[chksum.length];
						System.arraycopy(chksum, 0, cc, 0, chksum.length);
						// Locking the list keeps the two adds together for any reader that takes
						// the same lock.
						synchronized(sd)
						{
							sd.add(cc);
							// the checker itself follows the data
							sd.add(this);
						}
					}
				}
			}
			synchronized(this)
			{
				// This is set only on the success path, so after a failed first check pg never
				// starts background checks.
				lastCheckTime = System.currentTimeMillis();
			}		    	
	    }		
	}

	/**
	 * Builds the product identity string and reads the serial from sinfo. It then collects the
	 * hardware address of each network interface through reflection, as uppercase hex, joining the
	 * sorted, de-duplicated set into one string. When no address is found it uses fixed text. A
	 * failure to list the interfaces logs error 6 and exits unless the key string has the marker.
	 */
	private final void collectSystemInfo()
	{
	    String proId = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.endsWith("", 41 * 25) + ReleaseInfo.getBuildNumber();
	    String m_strLocalAddress = null;
		String serialNumber = (String) MediaStreamBase.sinfo.get(Base64.endsWith("", 678 / 161));
	    try 
	    {
	    		    
			SortedSet<String> sb = new TreeSet<String>();
		    Enumeration<NetworkInterface>eni = NetworkInterface.getNetworkInterfaces();
		    String l = null;
		    		    
		    while(eni.hasMoreElements())
		    {
				try
				{
					NetworkInterface en = (NetworkInterface) eni.nextElement();
		
					if (en == null)
					{
						logError(1,null);
						String key = (String) MediaStreamBase.sinfo.get("");
						String keystring = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),key);
						if (keystring.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.substring(235 / 49, ""));
							System.exit(1);
						}
					}
		
					Class<?> c = en.getClass();
					if (c == null)
					{
						logError(2,null);
						String key = (String) MediaStreamBase.sinfo.get("");
						String keystring = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),key);
						if (keystring.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.substring(-53 - 38, ""));
							System.exit(1);
						}
					}

					// The getter is looked up by name on the interface's runtime class, so any
					// interface type that provides it works.
					Method m = c.getMethod(Base64.endsWith("", -7 - 27));
					if (m == null)
					{
						logError(3,null);
						String key = (String) MediaStreamBase.sinfo.get("");
						String keystring = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),key);
						if (keystring.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.substring(57 * 51, ""));
							System.exit(1);
						}
					}
		
					byte[] ma = (byte[]) m.invoke(en);
					// Interfaces without an address, such as one returning null, are skipped.
					if (ma == null)
						continue;
								
					l = null;
					boolean allZ = true;
					for(int i=0;i<ma.length;i++)
					{
						// Masking with 0xff maps negative bytes to 0 to 255, so byte -1 gives FF;
						// values below 16 give a single hex digit.
						int v = ((((int) ma[i]) & 0xff));
						if (v > 0)
							allZ = false;
						String s = Integer.toHexString(v).toUpperCase();
						if (s.length() < 2)
							s = "" + s;
						l = ((i > 0) ? l + "" : "") + s;
					}
					// An address whose bytes are all zero is left out.
					if (!allZ)
						sb.add(l);	}
				catch(Exception x) {}
		    }
		    l = null;
		    		    
		    // The TreeSet returns addresses in ascending string order, so the result does not
		    // depend on interface enumeration order, and repeated addresses appear once.
		    for(String s: sb)
		    {
		    	if (l == null)
		    		l = "";
		    	else
		    		l += "";
		    	l += s;
		    }
		    
		    if (l != null)
		    	m_strLocalAddress = l;
		    else
		    	m_strLocalAddress = Base64.endsWith("", 33 - 1);
	    }
	    catch(Exception x)
	    {
			logError(6,null);
			String key = (String) MediaStreamBase.sinfo.get("");
			String keystring = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),key);
			if (keystring.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 111 - 51));
				System.exit(1);
			}
	    }

	    // These fields are assigned even after the exception path when the marker let execution
	    // continue; macAddress is then null.
	    wowzaProVersion = proId;
	    macAddress = m_strLocalAddress;
	    this.serialNumber = serialNumber;
	    serverGuid = Server.getInstance().getServerGUID();
	    sessionGuid = Server.getInstance().getSessionGUID();	    
	}

	/**
	 * Picks the check host list and a fallback address list, using an alternate pair when a system
	 * property matches a given value. For each host it resolves an address, falling back to the
	 * entry at the same index, and runs checkHost, stopping at the first code of 0, 3 or 7. When
	 * every host was tried without such a code, it buffers a report. The returned code is the last
	 * host's.
	 */
	private final int runChecks()
	{
	    int chkRetCode = 1;
		
	    // check hosts, each with a fallback address used when resolution fails
		String platform = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String vsDiHosts = RTMPRequestAdapter.fN(ModuleConnect.getN(65));	
		String vsDiIP = RTMPRequestAdapter.fN(ModuleConnect.getN(66));	
		if (platform != null && platform.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			vsDiHosts= RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			vsDiIP = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}	
		
		boolean checksOK = true;
		String[] diHosts = vsDiHosts.split(Base64.endsWith("", 43 * 9));
		String[] ipHosts = vsDiIP.split(FileChunk.substring(739 / 106, ""));
		int i=0;
		for(i=0;i<diHosts.length;i++)
		{		
			String destHost = null;		
			try
			{
				destHost = Inet4Address.getByName(diHosts[i]).getHostAddress();
			}
			catch(Exception x)
			{
				destHost = null;
			}
			
			if (destHost == null)
				destHost = ipHosts[i];
					
	 		CSIResults results = new CSIResults();
			chkRetCode = checkHost(destHost,results);
			
			// checksOK stays true only while every attempt failed at the handshake (status 1) or
			// the key exchange (status 2). For example, host A failing the handshake and host B
			// failing the key exchange still allow buffering, but a failure at validation or at
			// report sending prevents it.
			if (results.status <= 0 || results.status > 2)
				checksOK = false;
			
			// stop trying this host, got conclusive results
			if (chkRetCode == 0 || chkRetCode == 3 || chkRetCode == 7)
				break;				
		}
			
		// no conclusive ret code found
		// buffer the report for a later send if possible
		if (i == diHosts.length && checksOK)
		{
			if (verifyStateFile())
			{
				SubSes sess = new SubSes();
				sess.setSerialNumber(serialNumber);
				sess.setMacAddress(macAddress);
				sess.setWowzaProVersion(wowzaProVersion);

				// buildReport increments reportCount even though this report is only stored for a
				// later send.
				StringBuffer sb = buildReport(sess);
				
				if (sb != null)
				{
					List<DelayedLogLine> savedLines = new ArrayList<DelayedLogLine>();
					DelayedLogLine dll = new DelayedLogLine();		
					dll.message = sb.toString();
					dll.date = new Date();
					savedLines.add(dll);
					saveDelayedLines(savedLines);
				}
			}
		}

	    return chkRetCode;
	}

	/**
	 * Runs the four stages in order on one session, since each stage needs state the previous one
	 * stored. After validation it resends buffered reports oldest first and then the current one;
	 * after the first failed send, the rest are saved again. It records the failing stage in
	 * results, then may exit the process if the last response date falls outside a window read
	 * from the key string.
	 */
	private final int checkHost(String destHost,CSIResults results)
	{
	    int chkRetCode = 1;
	    
	    SubSes sess = new SubSes();
		sess.setSerialNumber(serialNumber);
		sess.setMacAddress(macAddress);
		sess.setWowzaProVersion(wowzaProVersion);
				    		
		// The URL is a fixed prefix, the chosen address and a fixed path, and all four stages use
		// it.
		String m = Base64.endsWith("", 37 * 49) + destHost + RTMPRequestAdapter.fN(ModuleConnect.getN(95));

		// status records the stage that failed: 1 handshake, 2 key exchange, 3 validation, 4 report
		int status = 0;
		try
		{
			chkRetCode = performHandshake(m,sess);
			if (chkRetCode != 0)
			{
				status = 1;
			}
			else
			{
				// perform key exchange
				chkRetCode = performKeyExchange(m,sess);
				if (chkRetCode != 0)
				{
					status = 2;
				}
				else
				{
					// validate serial number
					chkRetCode = validateSerial(m,sess);
					if (chkRetCode != 0)
					{
						status = 3;
					}
					else
					{
						// Loading deletes the state file, so each buffered report is either sent
						// here or re-added to savedLines; none are kept otherwise.
						List<DelayedLogLine> dlls = loadDelayedLines();
						List<DelayedLogLine> savedLines = new ArrayList<DelayedLogLine>();
						for(DelayedLogLine dll: dlls)
						{
							StringBuffer sb = new StringBuffer(dll.message);
						
							// Once a send fails, chkRetCode is non-zero, and every remaining
							// buffered report is collected for saving instead of sent.
							if (chkRetCode == 0)
								chkRetCode = sendReport(m,sess,sb,true,dll.dateText);
							else
								savedLines.add(dll);
						}
										
						// send current report
						StringBuffer sb = buildReport(sess);
						if (chkRetCode == 0)
							chkRetCode = sendReport(m,sess,sb,false,null);
						else
						{
							DelayedLogLine dll = new DelayedLogLine();
							dll.message = sb.toString();
							dll.date = new Date();
							savedLines.add(dll);
						}
						if (savedLines.size() > 0)
						{
							saveDelayedLines(savedLines);						
						}

						if (chkRetCode != 0)	
						{
							status = 4;					
						}
						else
							chkRetCode = 0;
					}
				}
			}
		}
	    catch(Exception x) {};
	    
	    // status is 0 when every stage passed, otherwise the number of the failing stage; an
	    // unexpected exception before any stage result also leaves 0.
	    results.status = status;

	    // compare the date of the last server response against the allowed range
		String l = (String) MediaStreamBase.sinfo.get("");
		String keystring = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),l);
		if (keystring.indexOf(FileChunk.substring(40 - -28, "")) >= 0)
		{
			int start = 0;
			int end = 0;
			// start and end come from a matching key pair whose value splits into exactly two
			// parts, each prefixed with fixed text before parsing; they stay 0 when no such pair
			// exists.
			String keys[] = keystring.split(FileChunk.substring(44 - 39, ""));
			for(int i=0;i<keys.length;i++)
			{
				String keyval[] = keys[i].split(Base64.endsWith("", -39 + 114));
				if (keyval.length == 2 && keyval[0].equals(""))
				{
					String times[] = keyval[1].split(FileChunk.substring(48 - 3, ""));
					if (times.length == 2)
					{
						start = Integer.parseInt(Base64.endsWith("", 61 - 14) + times[0]);
						end = Integer.parseInt(FileChunk.substring(80 + 90, "") + times[1]);
					}
				}
			}
			
			Date date = sess.getLastHeaderDate();
			if (date != null)
			{
				// The response date is formatted with a fixed pattern in the default time zone and
				// parsed as an integer. It is then compared inclusively: with start 100 and end
				// 200, 150 passes and 201 exits.
				String days = FastDateFormat.getInstance(Base64.endsWith("", 27 * 19),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(date);
				int day = Integer.parseInt(days);
				if (day < start || day > end)
				{
					WMSLoggerFactory.getLogger(com.lanteza.wms.server.ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					// Exit status 0 ends the process just as the other exits do, but reports a
					// normal termination.
					System.exit(0);
				}
			}
		}

		return chkRetCode;
	}

	/**
	 * A mutable holder that carries the failing stage out of checkHost, whose return value is
	 * already taken by the result code; runChecks reads it to decide whether buffering is allowed.
	 */
	class CSIResults
	{
		int status = 0;
	}
}
