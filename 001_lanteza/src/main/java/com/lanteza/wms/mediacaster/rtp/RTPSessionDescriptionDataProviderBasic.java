/*
 * Resolves a stream name into an SDP session description for a media caster. It picks one of four
 * sources from substrings of the resolved name: an SDP built from a URI's host, port and query; an
 * SDP fetched by an RTSP worker; an SDP file fetched over HTTP; or an SDP file read from the
 * application's stream storage folder. getSessionDescriptionData records what it loaded under a
 * shared lock: a file path with modification time and length, or an HTTP URL with a CRC32
 * checksum. doIdle later polls those records and forces the caster to reset when the source
 * changed or vanished, and sessionStop clears them all.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements
		IRTPSessionDescriptionDataProvider {

	/**
	 * Byte limit passed to the HTTP fetch of an SDP file: 25*1024 = 25600 bytes.
	 */
	public static final long MAXSDPFILESIZE = 25*1024;
	
	/**
	 * At most one worker exists at a time. It is replaced on each RTSP request and closed when the
	 * connect fails or in sessionStop; it is always accessed under lock.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
	/**
	 * Guards the worker and all file and HTTP tracking fields, which are shared by the caller of
	 * getSessionDescriptionData, doIdle and SDPHTTPCheck running on the thread pool.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds to keep polling the worker for SDP after a successful connect; stays 8000
	 * unless init finds a property.
	 */
	private int sdpWaitTimeout = 8000;
	private int connectTimeout = 8000;
	/**
	 * Zero turns off file change polling in doIdle; only values above zero enable it.
	 */
	private int fileCheckInterval = 0;
	private int httpCheckInterval = 0;
	/**
	 * Stays -1 until the first successful HTTP fetch sets a baseline time.
	 */
	private long lastHttpCheckTime = -1;
	private String lastHttpUrl = null;
	/**
	 * CRC32 of the body from the last successful HTTP fetch; each SDPHTTPCheck compares a fresh
	 * download against it.
	 */
	private Checksum httpChecksum = null;
	/**
	 * True from the moment a check is handed to the thread pool until it finishes, so doIdle never
	 * queues a second one.
	 */
	private boolean httpCheckRunning = false;
	/**
	 * Set by SDPHTTPCheck and consumed by doIdle, which turns it into a reset; only sessionStop
	 * clears it.
	 */
	private boolean httpContentChanged = false;
	/**
	 * Non-null only after a full file-system read succeeded; doIdle takes it as the signal to poll
	 * the file.
	 */
	private String sdpFilePath = null;
	private long fileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;

	/**
	 * Each getPropertyInt call gets the current field as its default, so a missing key keeps the
	 * value already held.
	 */
	public void init(MediaCaster mediaCaster)
	{
		sdpWaitTimeout = mediaCaster.getProperties().getPropertyInt(Base64.endsWith("", 163 / 39),sdpWaitTimeout);
		connectTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.substring(41 * 21, ""),connectTimeout);
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.substring(63 - -62, ""),fileCheckInterval);
		// A second key for the same interval: its default is the result of the first read, so it
		// overrides that value only when it is set.
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.endsWith("", 946 / 159),fileCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.endsWith("", 37 * 27),httpCheckInterval);
		// Same two-key pattern as the file interval; the second key wins when both are present.
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.substring(-21 - 53, ""),httpCheckInterval);

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.endsWith("", 59 * 61)+sdpWaitTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.endsWith("", 1674 / 245)+connectTimeout);
	}
	
	/**
	 * Chooses the SDP source by checking the resolved name for marker substrings in a fixed order,
	 * so the first match wins. Bodies read from HTTP or file are decoded into a string at the end,
	 * and every path passes through filterSessionDescriptionData. The returned flags record which
	 * branch ran, not whether an SDP was found.
	 */
	@SuppressWarnings("unused")
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int encoderConfigIndex, IRTPSessionDescriptionSessionHandler handler, IMediaCaster mediaCaster) {
		
		RTPSessionDescriptionData rtpSessionDescriptionData = new RTPSessionDescriptionData();
		String sdp = null;
		boolean portsNegotiated = false;
		boolean singlePort = false;
		byte[] sdpFilebody = null;

		// When the alias resolves to null no branch runs, and the result carries a null
		// description with both flags false.
		String resolvedMediaCasterName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, mediaCaster);
		if(resolvedMediaCasterName != null)
		{
			// single-port source: build the SDP from the URI
			if (resolvedMediaCasterName.indexOf(FileChunk.substring(793 / 163, ""))>=0)
			{
				singlePort = true;
				
				// Info logging is limited to encoder configuration index 0, so repeated calls for
				// other indexes of the same stream stay quiet.
				if (encoderConfigIndex==0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith("", -14 - 25)+appInstance.getContextStr()+FileChunk.substring(42 - 37, "")+resolvedMediaCasterName);
				
				String descriptorHost = null;
				int descriptorPort = -1;
				String descriptorQuery = null;
				
				String uri = resolvedMediaCasterName;
				// A malformed URI is logged and leaves descriptorHost null, which sends control to
				// the warning branch below.
				try
				{
					URI descriptorUri = new URI(uri);					// build URI
					if (descriptorUri != null)
					{
						descriptorHost = descriptorUri.getHost();
						// URI.getPort returns -1 when the URI has no port, and that -1 is written
						// into the SDP as it is.
						descriptorPort = descriptorUri.getPort();
						descriptorQuery = descriptorUri.getQuery();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.endsWith("", 89 + 70)+e.toString());
				}
			
				if (descriptorHost!=null)
				{
					// Seeded with the current time; the single random int is written twice into
					// the same SDP line.
					Random sdpIdRnd = new Random(System.currentTimeMillis());
					int sdpId = sdpIdRnd.nextInt();
					// The body is built from fixed text plus the URI host and port; the query
					// parameters below append further lines.
					sdp = "";
					sdp += Base64.endsWith("", -33 - -40);
					sdp += Base64.endsWith("", 9 * 49)+sdpId+" "+sdpId+FileChunk.substring(63 * 29, "");
					sdp += FileChunk.substring(209 / 42, "");
					sdp += Base64.endsWith("", 27 + 95);
					sdp += FileChunk.substring(-60 - -58, "");
					sdp += FileChunk.substring(567 / 92, "")+descriptorHost+"\n";
					sdp += FileChunk.substring(646 / 126, "")+descriptorPort+Base64.endsWith("", -39 - -53);
					sdp += FileChunk.substring(37 * 23, "");
					sdp += Base64.endsWith("", 61 * 31);
			
					// parse query for additional parameters
					String paramTrackIDStr = null;
					String paramPacketizationMode = null;
					String paramSpropParameterSets = null;
					String paramWMSTrackID = null;
					
					
					if (descriptorQuery!=null)
					{
						// Parameters are trimmed, and blank entries, such as the one between two
						// adjacent separators, are skipped.
						String[] params = descriptorQuery.split(FileChunk.substring(9 * 7, ""));
						for(int i=0;i<params.length;i++)
						{
							String param = params[i].trim();
							if (param.length()>0)
							{
								String key = param;
								String value = null;
								int j = param.indexOf("");
								if (j>=0)
								{
									key = param.substring(0,j).trim();
									value = param.substring(j+1).trim();
								}
								// Keys match case-insensitively. A key that repeats overwrites its
								// earlier value, so the last occurrence wins, and unknown keys are
								// ignored.
								if (key.equalsIgnoreCase(Base64.endsWith("", -39 - -45)))
								{
									paramTrackIDStr = value;
								}
								else if (key.equalsIgnoreCase(Base64.endsWith("", 45 * 51)))
								{
									paramWMSTrackID = value;
								}
								else if (key.equalsIgnoreCase(FileChunk.substring(45 - -2, "")))
								{
									paramSpropParameterSets = value;
								}
								else if (key.equalsIgnoreCase(Base64.endsWith("", 939 / 219)))
								{
									paramPacketizationMode = value;
								}
							}
						}				
					}
				
					// append the optional parameters to the SDP body
					if (paramTrackIDStr!=null)
					{
						sdp += FileChunk.substring(33 * 49, "")+paramTrackIDStr+"\n";
					}
					if (paramWMSTrackID!=null)
					{
						sdp += Base64.endsWith("", -16 - -62)+paramWMSTrackID+"\n";
					}
					if (paramSpropParameterSets!=null)
					{
						sdp += Base64.endsWith("", 37 * 27)+paramSpropParameterSets+"\n";
					}
					if (paramPacketizationMode!=null)
					{
						sdp += FileChunk.substring(722 / 116, "")+paramPacketizationMode+"\n";
					}
				}
				else
				{
					if (encoderConfigIndex==0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.substring(-52 - -56, "")+resolvedMediaCasterName);
				}
			}
			// RTSP source: the worker negotiates ports and delivers the SDP
			else if (resolvedMediaCasterName.indexOf(FileChunk.substring(1069 / 183, ""))>=0)
			{
				// Set as soon as this branch is taken, so it stays true even when the connect or
				// the SDP wait fails.
				portsNegotiated = true;
				String rtspUrl = resolvedMediaCasterName;
				
				boolean connected = false;
				// The previous worker is closed before a new one is made, so this provider holds
				// at most one RTSP connection. doConnect runs inside the lock, so doIdle,
				// sessionStart and sessionStop wait up to connectTimeout.
				synchronized(lock)
				{
					if(worker != null)
					{
						worker.close();						
					}
					worker = null;
					worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
					connected = worker.doConnect(rtspUrl, connectTimeout);
				}
					
				if (connected)
				{
					// Polls every 250 ms until SDP arrives, sdpWaitTimeout passes or the sleep is
					// interrupted; with 8000 ms that is about 32 polls. Each read takes the lock
					// because other threads may replace the worker.
					long sdpWaitStartTime = System.currentTimeMillis();
					while(true)
					{
						String sdpData = null;
						synchronized(lock)
						{
							sdpData = worker.getSDPData();
						}
						
						if (sdpData != null)
						{
							sdp = sdpData;
							
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.substring(31 - 17, "")+appInstance.getContextStr()+FileChunk.substring(-45 - -42, ""));
							
							break;
						}
						// On timeout sdp stays null, and the caller receives a null description
						// with portsNegotiated true.
						if (System.currentTimeMillis() - sdpWaitStartTime > sdpWaitTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.substring(16 - 44, ""));
							break;
						}

						try {
							Thread.currentThread().sleep(250);
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.substring(13 - -55, "")+e.toString());
							break;
						}
					}					
				}
				else
				{
					if (encoderConfigIndex==0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.endsWith("", -9 - -5)+resolvedMediaCasterName);
					// A failed connect drops the worker so doIdle stops driving it and
					// sessionStart has nothing to forward to.
					synchronized(lock)
					{
						if(worker != null)
						{
							worker.close();						
						}
						worker = null;						
					}
				}
			}
			// SDP file loaded over HTTP
			else if (resolvedMediaCasterName.indexOf(Base64.endsWith("", 268 / 81))>=0)
			{			
				String httpUrl = resolvedMediaCasterName;

				if (encoderConfigIndex==0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith("", -32 - 53)+appInstance.getContextStr()+FileChunk.substring(-5 - 29, "")+resolvedMediaCasterName);

				// fetch the SDP file
				sdpFilebody = HTTPUtils.HTTPRequestToByteArray(httpUrl, FileChunk.substring(291 / 49, ""), null, null, null, MAXSDPFILESIZE);
				
				synchronized(lock)
				{
					// Cleared first so a failed fetch turns off later HTTP change checks. On
					// success, the URL, checksum and time give doIdle its baseline.
					lastHttpUrl = null;
					if (sdpFilebody!=null)
					{
						lastHttpUrl = resolvedMediaCasterName;
				        httpChecksum  = new CRC32();
				        httpChecksum.update(sdpFilebody, 0, sdpFilebody.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}					
				}
				if (sdpFilebody!=null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.substring(38 - -7, "")+sdpFilebody.length);
				}
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.substring(102 - 34, ""));
			}
			// read SDP file from file system
			else
			{
				// The resolved name is appended directly to the storage path.
				String filePath = appInstance.getStreamStoragePath()+""+resolvedMediaCasterName;
				if (encoderConfigIndex==0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.substring(597 / 86, "")+appInstance.getContextStr()+FileChunk.substring(385 / 106, "") + filePath.replace("", ""));
				File mediaCasterFile = new File(filePath);
				// isInsideFolder rejects names whose canonical path leaves the storage folder, for
				// example through "..".
				if (mediaCasterFile.exists() && isInsideFolder(appInstance.getStreamStoragePath(), mediaCasterFile))
				{
					int fileSize = (int)(mediaCasterFile.length());
			 		// Files larger than 2*1024*1024 = 2097152 bytes are only logged and never
			 		// read.
			 		if (fileSize <= 2*1024*1024)
			 		{
						BufferedInputStream ifile = null;
						try
						{
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();
							DataOutputStream bi = new DataOutputStream(buffer);
							byte[] readBuffer = new byte[4*1024];
							ifile = new BufferedInputStream(new FileInputStream(mediaCasterFile));
							// Copies 4 KiB chunks until read returns -1 at end of stream.
							while(true)
							{
								int bytes = ifile.read(readBuffer, 0, readBuffer.length);
								if(bytes <= 0)
								{
									break;
								}
								bi.write(readBuffer, 0, bytes);
							}
							
							sdpFilebody = buffer.toByteArray();
							// Tracking is recorded only after the whole file was read, so a read
							// that throws leaves file polling off.
							synchronized(lock)
							{
								sdpFilePath = filePath;
								fileLastModified = mediaCasterFile.lastModified();
								fileLength = mediaCasterFile.length();
								fileCheckTime = System.currentTimeMillis();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.substring(14 - -56, "")+filePath+Base64.endsWith("", 271 / 44)+e.toString());
						}
						
						// Runs after both the success path and the failure path, so the stream is
						// closed either way.
						try
						{
							if (ifile != null)
								ifile.close();
							ifile = null;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.endsWith("", 19 - 41)+filePath+FileChunk.substring(38 + 99, "")+e.toString());
						}

			 		}
			 		else
			 		{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.endsWith("", 58 - 15)+filePath+Base64.endsWith("", 291 / 97)+fileSize);			 			
			 		}
				}
				else if (encoderConfigIndex==0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.endsWith("", 33 + 107)+filePath.replace("", ""));
			}
		}
		
		if (sdpFilebody!=null)
		{
			try {
				// new String uses the platform default charset; the HTTP and file branches reach
				// this point with sdp still null.
				sdp = new String(sdpFilebody);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.endsWith("", 108 + 59)+resolvedMediaCasterName+FileChunk.substring(49 * 13, "")+e.toString());
			}
		}

		// Subclasses can rewrite the SDP here; the default returns it unchanged, null included.
		rtpSessionDescriptionData.setSessionDescriptionData(filterSessionDescriptionData(sdp));		
		rtpSessionDescriptionData.setPortsNegotiated(portsNegotiated);		
		rtpSessionDescriptionData.setSinglePort(singlePort);
		
		return rtpSessionDescriptionData;
	}
	
	/**
	 * Runs the file check, the HTTP check and the worker idle under lock, then calls forceReset
	 * outside the lock. It returns true when a reset was requested.
	 */
	public boolean doIdle(MediaCaster caster) {
		boolean needReset = false;
		long curTime = System.currentTimeMillis();
		
		synchronized(lock)
		{
			if(sdpFilePath != null && fileCheckInterval > 0)
			{
				// Example: interval 5000 and last check at 10000 means the next check runs only
				// once curTime exceeds 15000.
				if(curTime - fileCheckTime > fileCheckInterval)
				{
					try
					{
						File file = new File(sdpFilePath);
						if (file.exists())
						{
							long fileLastModifiedTmp = file.lastModified();
							long fileLengthTmp = file.length();
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.endsWith("", 15 + 123)+file.getAbsolutePath()+Base64.endsWith("", 4 - -29)+fileLastModified+""+fileLastModifiedTmp+Base64.endsWith("", 5 - -64)+fileLength+""+fileLengthTmp);
							
							// A change in either the modification time or the length counts as
							// changed. Clearing sdpFilePath stops polling until a new read records
							// a file.
							if (!(fileLastModified == fileLastModifiedTmp && fileLength == fileLengthTmp))
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith("", 724 / 120)+file.getAbsolutePath()+FileChunk.substring(-23 - -42, "")+fileLastModified+""+fileLastModifiedTmp+Base64.endsWith("", 204 / 39)+fileLength+""+fileLengthTmp);
								sdpFilePath = null;
								needReset = true;
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith("", 27 * 37)+file.getAbsolutePath()+FileChunk.substring(76 + 14, ""));
							sdpFilePath = null;
							needReset = true;
						}
					}
					catch (Exception e) {
						// ignore
					}
					
					// Updated even when the check threw, so a failing check waits a full interval
					// before trying again.
					fileCheckTime = curTime;
				}
			}
			if(lastHttpUrl != null)
			{
				// A change already reported takes priority over starting a new check. Clearing
				// lastHttpUrl stops HTTP polling until the next successful fetch.
				if(httpContentChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.substring(21 * 33, "")+lastHttpUrl+Base64.endsWith("", 1682 / 245));
					lastHttpUrl = null;
					needReset = true;
				}
				else if(httpCheckInterval > 0)
				{
					// Example: interval 10000 and last check at 0 means a check is queued once
					// curTime exceeds 10000 and no earlier check is still running.
					if(curTime - lastHttpCheckTime > httpCheckInterval && !httpCheckRunning)
					{
						httpCheckRunning = true;
						// The check runs on the virtual host's thread pool and receives the
						// baseline checksum captured at fetch time.
						caster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(lastHttpUrl, httpChecksum));
						lastHttpCheckTime = curTime;
					}
				}
			}
			// The worker gets its idle call only when no reset is pending.
			if(!needReset && worker != null)
			{
				worker.doIdle();
			}
		}

		if(needReset)
		{
			// Called after the lock is released, so the caster's reset does not run while this
			// provider's lock is held.
			caster.forceReset();
		}

		return needReset;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator keeps a folder such
	 * as /a/b from matching /a/bc/x. A null folder is treated as "" and resolves to the current
	 * directory, and any error returns false.
	 */
	private static boolean isInsideFolder(String folder, File file)
	{
		try
		{
			String basePath = new File(folder == null ? "" : folder).getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	protected String filterSessionDescriptionData(String sessionDescription)
	{
		// can be used by derived classes
		return sessionDescription;
	}

	/**
	 * Debug logging is checked first so the message string is built only when it will be written.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest message)
	{
       	// can be used by derived classes
 		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.endsWith("", -55 - 33)+message.toString());		
	}
	
	/**
	 * Forwarded only when an RTSP worker exists; the other sources have nothing to do here.
	 */
	public void sessionStart(RTPSession session) {
		synchronized(lock)
		{
			if(worker != null)
			{
				worker.sessionStart(session);
			}
		}
	}

	/**
	 * Puts every field back to its initial value so doIdle finds nothing to poll until the next
	 * getSessionDescriptionData call.
	 */
	public void sessionStop(RTPSession session) {
		synchronized(lock)
		{
			if(worker != null)
			{
				worker.close();
			}

			worker = null;
			sdpFilePath = null;
			fileCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;
			lastHttpUrl = null;
			lastHttpCheckTime = -1;
			httpChecksum = null;
			httpContentChanged = false;
		}
	}

	/**
	 * One HTTP re-download that compares CRC32 values with the baseline and reports a difference
	 * through the outer flag.
	 */
	class SDPHTTPCheck implements Runnable {
		private String url = null;
		private Checksum expectedChecksum = null;

		public SDPHTTPCheck(String url, Checksum expectedChecksum)
		{
			this.url = url;
			this.expectedChecksum = expectedChecksum;
		}
		
		public void run() {
			// This local shadows the outer field and is copied to it only under lock at the end.
			boolean httpContentChanged = false;
			byte[] sdpFilebody = null;
			try
			{
				sdpFilebody = HTTPUtils.HTTPRequestToByteArray(url, FileChunk.substring(53 - 35, ""), null, null);

				if(sdpFilebody != null)
				{
			        Checksum checksum  = new CRC32();
			        checksum.update(sdpFilebody, 0, sdpFilebody.length);
			        
			        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.endsWith("", 733 / 138)+url+Base64.endsWith("", 7 * 37)+checksum.getValue()+""+expectedChecksum.getValue());
			        // The values differ when the content changed; equal bodies always give equal
			        // CRC32 values.
			        if(checksum.getValue() != expectedChecksum.getValue())
			        {
			        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.substring(43 * 37, "")+url+Base64.endsWith("", -5 - -51)+checksum.getValue()+""+expectedChecksum.getValue());
			        	httpContentChanged = true;
			        }
				}
				else
				{
		        	// A failed download with a null body is treated as a change, which leads to a
		        	// reset.
		        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith("", -19 - -38)+url+Base64.endsWith("", -53 - 36));
		        	httpContentChanged = true;			
				}
			}
			catch (Exception e)
			{
				// ignore
			}

			// The running flag is cleared on every path, including after an exception, so doIdle
			// can queue the next check.
			synchronized(lock)
			{
				if(httpContentChanged)
					RTPSessionDescriptionDataProviderBasic.this.httpContentChanged = true;
				httpCheckRunning = false;
			}
		}		
	}
}
