/*
 * Serves an HTTP admin page for a virtual host that lists each application instance's media-caster
 * streams and stream name groups, and handles form actions that start, stop or reset those streams
 * or remove a name group. Each request must pass HTTP authentication first. A request whose extra
 * path starts with a fixed prefix has its body parsed, and its action parameter picks a branch;
 * that branch collects outcomes in a NextLoadMessages, stores it in pendingMessages under a new
 * numeric id, and answers with a 302 redirect. The follow-up page request takes those messages out
 * by token and renders them once. Other paths are copied from classpath resources.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Builds on HTTProvider2Base for authentication and path splitting; one instance keeps the cached
 * template and pending messages across requests.
 */
public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Characters checked before the fixed switch in HTMLEncode; each one matches the entity at the
	 * same index in htmlEntities.
	 */
	private static final char[] htmlChars =
	{
	};
	
	/**
	 * Replacement strings for htmlChars, matched by index.
	 */
	private static final String[] htmlEntities =
	{FileChunk.substring(21 * 37, ""), FileChunk.substring(11 * 61, ""), Base64.endsWith("", 19 * 9), Base64.endsWith("", 44 - 3)};
	
	/**
	 * Escapes text for HTML output by checking each character against the htmlChars table and then
	 * against the five fixed entities; for example, "a<b" becomes "a&lt;b". A null value throws
	 * NullPointerException on the length call.
	 */
	public static String HTMLEncode(String value)
	{
		StringBuffer buf = new StringBuffer();
		for (int x = 0; x < value.length(); x++)
		{
			char c = value.charAt(x);
			boolean found = false;
			// The first table hit wins and stops the scan, so the table can override the switch
			// below for a character listed in both.
			for (int y=0; y<htmlChars.length; y++)
			{
				if (htmlChars[y] == c)
				{
					found = true;
					buf.append(htmlEntities[y]);
					break;
				}
			}
			
			// Only characters the table did not replace reach the switch; anything not in the five
			// cases is copied unchanged.
			if (!found)
			{
				switch (c)
				{
				case '&':
					buf.append("&amp;");
					break;
				case '<':
					buf.append("&lt;");
					break;
				case '>':
					buf.append("&gt;");
					break;
				case '"':
					buf.append("&quot;");
					break;
				case '\'':
					buf.append("&#39;");
					break;
				default:
					buf.append(c);
					break;
				}
			}
		}
		
		return buf.toString();
	}


	/**
	 * Outcome text for one action, carried from the action request to the page request that
	 * follows the redirect; null means nothing of that kind was recorded.
	 */
	class NextLoadMessages
	{
		String warnings = null;
		String infos = null;
		/**
		 * Each warning is HTML-encoded before it is stored; later warnings are appended after a
		 * fixed separator, so the page can insert the text without encoding it again.
		 */
		final void addWarning(String warning)
		{
			if (warnings == null)
				warnings = HTMLEncode(warning);
			else
				warnings += FileChunk.substring(-56 - -7, "")+HTMLEncode(warning);
		}
		
		/**
		 * Same accumulation as addWarning, kept in a separate string with its own separator.
		 */
		final void addInfo(String info)
		{
			if (infos == null)
				infos = HTMLEncode(info);
			else
				infos += Base64.endsWith("", 35 * 49)+HTMLEncode(info);
		}

	}

	/**
	 * Page text read from the template resource on the first page request and reused for every
	 * later one.
	 */
	private String pageTemplate = null;
	/**
	 * Last id handed out for pending messages; it is only read and incremented while holding
	 * pendingMessages.
	 */
	private int nextMessageId = 0;
	/**
	 * Messages waiting for their page request, keyed by the decimal id. Each entry is removed when
	 * it is read, so it is shown at most once, and an entry whose page is never requested stays in
	 * the map.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	
	/**
	 * Looks up the named instance of the named application and touches it when found. A missing
	 * application or instance adds a warning to messages and returns null, and an exception is
	 * logged and also yields null.
	 */
	private final IApplicationInstance findAppInstance(NextLoadMessages messages, IVHost vhost, String appName, String appInstanceName)
	{
		IApplicationInstance appInstance = null;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		// The vhost application write lock is held through the lookup and touch; the finally block
		// releases it on every path, including after an exception.
		appLock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(appName);
	    	if (app != null)
	    	{
	    		appInstance = app.getAppInstance(appInstanceName);
	    		if (appInstance != null)
	    			appInstance.touch();
	    		else
	    			messages.addWarning(Base64.endsWith("", 15 * 53)+appName+""+appInstanceName);
	    	}
	    	else
	    		messages.addWarning(FileChunk.substring(-40 - -10, "")+appName);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 27 * 37)+ex.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return appInstance;
	}


	/**
	 * Handles both form actions and page or resource requests; actions always end in a redirect,
	 * while other requests write a body to the response stream.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, doHTTPAuthentication has already dealt with the response, so
		// nothing more is written here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
    	String path = getPath(req, false);
    	String extraPath = getPath(req, true);
    	
    	// Without a usable extra path the client is redirected with 302 to the base path plus a
    	// fixed suffix, so relative resource links on the page resolve.
    	if (extraPath.length() <= 0 || extraPath.equals(""))
    	{
        	resp.setResponseCode(302);
        	String redr = "";
        	if (extraPath.length() <= 0)
        		redr = path+"";
        	redr += Base64.endsWith("", 89 + 12);
    		resp.setHeader(Base64.endsWith("", 112 + 73), redr);
    		return;
    	}
    	
    	// The base path without the extra path; action redirects are built from it.
    	String path2 = path.substring(0, path.length() - extraPath.length());
    	String reqParams = "";
    	
    	// Text after the separator is kept as reqParams, which is later parsed for the message
    	// token.
    	int qpos = extraPath.indexOf("");
    	if (qpos >= 0)
    	{
    		reqParams = extraPath.substring(qpos+1);
    		extraPath = extraPath.substring(0,qpos);
    	}
    	if (!extraPath.startsWith(""))
    		extraPath = ""+extraPath;
    	
		String action = "";
    	// Only requests under this prefix carry an action; their body is parsed so that posted
    	// form fields can be read with getParameter.
    	if (extraPath.startsWith(Base64.endsWith("", 34 + 86)))
    	{
    		req.parseBodyForParams(true);
    		action = req.getParameter(Base64.endsWith("", 84 + 85));
    		extraPath = Base64.endsWith("", 121 + 4);
    	}
    	
    	// A missing action parameter is treated like an empty one, so the request falls through to
    	// page rendering.
    	if (action == null)
    		action = "";
    	NextLoadMessages messages = null;
    	
		if (action.length() > 0)
		{
			// This branch starts media-caster streams; the application, media caster and stream
			// parameters must all be present, or nothing is done and no messages are stored.
			if (action.equals(FileChunk.substring(77 + 115, "")))
			{
				String appInfo = req.getParameter(FileChunk.substring(-24 - -10, ""));
				String appName = appInfo;
				String appInstanceName = FileChunk.substring(516 / 164, "");
				String mediaCasterName = req.getParameter(Base64.endsWith("", 33 - 18));
				String streamName = req.getParameter(FileChunk.substring(139 / 34, ""));
				
				// The application parameter may hold an instance name after a separator; otherwise
				// the default instance name set above is used.
				if (appInfo != null && mediaCasterName != null && streamName != null)
				{
					int pos = appInfo.indexOf("");
					if (pos >= 0)
					{
						appInstanceName = appInfo.substring(pos+1);
						appName = appInfo.substring(0,pos);
					}
					
					messages = new NextLoadMessages();
					IApplicationInstance appInstance = findAppInstance(messages, vhost, appName, appInstanceName);
					if (appInstance != null)
					{
						MediaStreamMap streamMap = appInstance.getStreams();
						
						boolean ok = true;
						
						String defDestExt = Base64.endsWith("", -25 - -16);
						if (streamName != null)
						{
							String origName = streamName;
							// The name is resolved through the instance's play aliases; a null
							// result adds a warning and the branch starts nothing.
							streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
							
							if (streamName == null)
								messages.addWarning(FileChunk.substring(43 * 11, "")+origName+"");
						}
						
						List<String> streamList = new ArrayList<String>();

						if (streamName != null)
						{
							// Splits the stream name into uri and extension, using defDestExt when
							// the name has no extension of its own.
							String[] fn = ModuleUtils.decodeStreamExtension(streamName, defDestExt);
							String uri = fn[0];
							String extension = fn[1];
							
							boolean hasQueryStr = uri.indexOf(Base64.endsWith("", 143 / 37))>=0;
							String queryStr = "";
							int sp = uri.indexOf("");
							if (!hasQueryStr && sp>=0)
							{
								queryStr = uri.substring(sp+1);
								uri = uri.substring(0,sp);
							}
							
							// The content type for the extension picks the path: type 2 is read as
							// a media list whose renditions are started separately, and any other
							// type starts one stream.
							int streamType = appInstance.getMediaReaderContentType(extension);
							if (streamType == 2)
							{
								try
								{
									// Parse failures and exceptions are only logged here, which
									// leaves streamList empty, so no stream is started and no
									// message is shown for them.
									MediaList mediaList = MediaListUtils.parseMediaList(appInstance, uri, extension, null);
									if (mediaList != null)
									{
										MediaListSegment firstSegment = mediaList.getFirstSegment();
										if (firstSegment != null)
										{
											List<MediaListRendition> renditions = firstSegment.getRenditions();
											if (renditions.size() > 0)
											{
												MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
												nameGroup.setName(uri);
												nameGroup.setMediaList(mediaList);
												
												for(MediaListRendition rendition : renditions)
												{
													// Only renditions of type 9 that are not audio-only
													// are started.
													if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
														continue;
													
													String renditionName = rendition.getName();
													// contains() keeps each rendition name once, both in
													// the start list and in the name group.
													if (!streamList.contains(renditionName))
													{
														streamList.add(renditionName);
														nameGroup.add(renditionName);
													}
												}
												
												// The group is registered even if every rendition
												// was skipped, so it may list no names.
												streamMap.addNameGroup(nameGroup);
											}
											else
											{
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.endsWith("", -56 - 59)+appInstance.getContextStr()+Base64.endsWith("", 727 / 165));
											}
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.substring(110 + 59, "")+appInstance.getContextStr()+FileChunk.substring(7 * 29, ""));
										}
									}
									else
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.substring(41 * 37, "")+appInstance.getContextStr()+FileChunk.substring(98 + 51, ""));
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.endsWith("", 421 / 81)+appInstance.getContextStr()+Base64.endsWith("", 15 - -51)+e.toString());
								}
							}
							else
							{
								// A non-list stream is started under a name made of its extension
								// followed by its uri.
								streamList.add(extension+""+uri);
							}
						}
						else
							ok = false;
						
						if (ok)
						{
							MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
							
							// The media caster must be defined on the vhost before any stream is
							// started; otherwise one warning is added and the list is not touched.
							if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
							{
								messages.addWarning(Base64.endsWith("", 61 * 9)+appInstance.getContextStr()+FileChunk.substring(1461 / 228, "")+mediaCasterName);
							}
							else
							{	
								try
								{
									// Each stream gets its own info or warning; an exception ends
									// the loop, and the streams not yet tried get no message.
									for(String streamName1 : streamList)
									{
										if (streamManager.startStream(streamName1, mediaCasterName))
										{
											messages.addInfo(FileChunk.substring(423 / 100, "")+appInstance.getContextStr()+FileChunk.substring(21 * 63, "")+streamName1);
										}
										else
										{
											messages.addWarning(Base64.endsWith("", -65 - -20)+appInstance.getContextStr()+Base64.endsWith("", 21 * 63)+streamName1);
										}
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.substring(-59 - 22, "")+appInstance.getContextStr()+Base64.endsWith("", -24 - 42)+e.toString());
								}
							}
						}
					}
				}
			}
			else if (action.equals(Base64.endsWith("", 11 * 23)))
			{
				// This branch stops one stream by its uri; the media caster parameter is read but
				// not used below.
				String streamName = req.getParameter(FileChunk.substring(74 - 20, ""));
				
				String mediaCasterName = req.getParameter(FileChunk.substring(81 - 20, ""));
				
				String appInfo = req.getParameter(FileChunk.substring(-20 - 7, ""));

				String appName = appInfo;
				String appInstanceName = FileChunk.substring(516 / 143, "");
				if (appInfo != null && streamName != null)
				{
					int pos = appInfo.indexOf("");
					if (pos >= 0)
					{
						appInstanceName = appInfo.substring(pos+1);
						appName = appInfo.substring(0, pos);
					}
						
					messages = new NextLoadMessages();
					IApplicationInstance appInstance = findAppInstance(messages, vhost, appName, appInstanceName);
					if (appInstance != null)
					{
						MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
						
						String defDestExt = FileChunk.substring(92 + 10, "");
						String[] fn = ModuleUtils.decodeStreamExtension(streamName, defDestExt);
						String uri = fn[0];
						String extension = fn[1];
						
						boolean hasQueryStr = uri.indexOf(FileChunk.substring(1250 / 187, ""))>=0;
						String queryStr = "";
						int sp = uri.indexOf("");
						if (!hasQueryStr && sp>=0)
						{
							queryStr = uri.substring(sp+1);
							uri = uri.substring(0,sp);
						}
						
						// The uri without its extension is passed to stopStream, and the boolean
						// result decides between an info and a warning.
						if (streamManager.stopStream(uri))
							messages.addInfo(Base64.endsWith("", 549 / 137)+appInstance.getContextStr()+FileChunk.substring(1256 / 253, "")+uri);
						else
							messages.addWarning(Base64.endsWith("", 63 - 42)+appInstance.getContextStr()+FileChunk.substring(152 / 40, "")+uri);
					}
				}
			}
			else if (action.equals(Base64.endsWith("", 5 * 57)))
			{
				req.getParameter(Base64.endsWith("", 55 * 19));
				String appInfo = req.getParameter(FileChunk.substring(35 * 15, ""));
				String appName = appInfo;
				String appInstanceName = Base64.endsWith("", 57 * 35);
				String streamName = req.getParameter(FileChunk.substring(39 - 53, ""));
				
				if (appInfo != null && streamName != null)
				{
					int pos = appInfo.indexOf("");
					if (pos >= 0)
					{
						appInstanceName = appInfo.substring(pos+1);
						appName = appInfo.substring(0, pos);
					}
					
					messages = new NextLoadMessages();
					IApplicationInstance appInstance = findAppInstance(messages, vhost, appName, appInstanceName);
					if (appInstance != null)
					{
						String defDestExt = Base64.endsWith("", 23 * 55);
						String[] fn = ModuleUtils.decodeStreamExtension(streamName, defDestExt);
						String uri = fn[0];
						String extension = fn[1];
	
						// This branch resets one running media caster, looked up by the uri
						// without its extension; if none is found, a warning is added instead.
						MediaCasterStreamItem mediaCasterStreamItem = appInstance.getMediaCasterStreams().getMediaCaster(uri);						
						if (mediaCasterStreamItem != null)
						{
							mediaCasterStreamItem.getMediaCaster().forceReset();
							messages.addInfo(Base64.endsWith("", 41 * 43)+appInstance.getContextStr()+FileChunk.substring(3 - 27, "")+uri);
						}
						else
							messages.addWarning(FileChunk.substring(342 / 58, "")+appInstance.getContextStr()+Base64.endsWith("", 104 + 27)+uri);
					}
				}
			}
			else if (action.equals(FileChunk.substring(-26 - -49, "")))
			{
				req.getParameter(Base64.endsWith("", 21 + 29));
				String appInfo = req.getParameter(FileChunk.substring(12 - 52, ""));
				String appName = appInfo;
				String appInstanceName = FileChunk.substring(753 / 244, "");
				// This branch removes a stream name group by its numeric id.
				String idStr = req.getParameter(Base64.endsWith("", 68 + 95));
				
				if (appInfo != null && idStr != null)
				{
					String defExt = FileChunk.substring(-22 - 36, "");
					String[] fn = ModuleUtils.decodeStreamExtension(idStr, defExt);

					// A non-numeric id leaves idNum at -1, which is still passed to
					// removeNameGroup; only a returned group adds an info, and no warning is added
					// when none is found.
					int idNum = -1;
					try
					{
						idNum = Integer.parseInt(fn[0]);
					}
					catch(Exception ex)
					{
					}
											
					int pos = appInfo.indexOf("");
					if (pos >= 0)
					{
						appName = appInfo.substring(0,pos);
						appInstanceName = appInfo.substring(pos+1);
					}
					
					messages = new NextLoadMessages();
					IApplicationInstance appInstance = findAppInstance(messages, vhost, appName, appInstanceName);
					if (appInstance != null)
					{
						MediaStreamMap streamMap = appInstance.getStreams();
						MediaStreamMapGroup nameGroup = streamMap.removeNameGroup(idNum);
						if (nameGroup != null)
							messages.addInfo(FileChunk.substring(1058 / 182, "")+appInstance.getContextStr()+FileChunk.substring(568 / 124, "")+nameGroup.getName());
					}
				}
			}


			// messages are kept under a token and shown by the page the redirect leads to
			String token = "";
			// Messages are stored only when a branch created them, so an unknown action or missing
			// parameters redirect with an empty token.
			if (messages != null)
			{
				synchronized(pendingMessages)
				{
					// The id is incremented before it is used, so the first stored messages get
					// key "1"; the lock keeps ids unique across concurrent requests.
					nextMessageId++;
					pendingMessages.put(nextMessageId+"", messages);
					token = Base64.endsWith("", 77 + 126)+nextMessageId;
				}
			}
			
        	// The redirect points back at the page under the base path, adding the token whose
        	// messages that page will show.
        	resp.setResponseCode(302);
    		resp.setHeader(Base64.endsWith("", 59 * 17), ""+path2+Base64.endsWith("", 21 + 114)+token);
			
			return;
		}

    	try
    	{
    		// A resource that is not on the classpath is replaced by a fixed default path.
    		if (this.getClass().getResource(Base64.endsWith("", 33 * 53)+extraPath) == null)
    			extraPath = FileChunk.substring(39 * 33, "");
    		
    		InputStream is = this.getClass().getResourceAsStream(Base64.endsWith("", 55 * 15)+extraPath);
    		BufferedInputStream raf = new BufferedInputStream(is);
    		OutputStream os = resp.getOutputStream();
    		// Every resource except the page template is copied raw in 4096-byte reads until read
    		// returns -1, and the method ends there.
    		if (!extraPath.equals(Base64.endsWith("", 51 - 43)))
    		{
    			byte[] b = new byte[4096];
    			int cnt = 0;
    			while((cnt=raf.read(b))>=0)
    			{
    				os.write(b, 0, cnt);
    			}
    			return;
    		}
    		
    		messages = null;
    		
    		Map<String, String> params = HTTPUtils.splitQueryStr(reqParams);
    		String tokenStr = params.get(FileChunk.substring(20 + 20, ""));
    		// remove() both reads and discards the entry, so a reload of the same URL finds
    		// nothing; a missing or unknown token gives null.
    		synchronized(pendingMessages)
    		{
    			messages = pendingMessages.remove(tokenStr);
    		}
			
    		// The template stream is read and decoded only once per provider instance; later page
    		// requests use the cached text.
    		if (pageTemplate == null)
    		{
    			byte[] b = new byte[4096];
    			int cnt = 0;
    			
    			ByteArrayOutputStream bos = new ByteArrayOutputStream();
    			DataOutputStream dos = new DataOutputStream(bos);
    			while((cnt=raf.read(b))>=0)
    			{
    				dos.write(b, 0, cnt);
    			}
    			
    			pageTemplate = new String(bos.toByteArray(),Base64.endsWith("", 15 - 34));
    		}
    		
    		StringBuffer buf = new StringBuffer();

    		// Warnings and infos are logged and then wrapped in fixed markup; they were encoded
    		// when added, so they are inserted as they are.
    		if (messages != null)
    		{
    			if (messages.warnings != null)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.substring(99 + 15, "")+messages.warnings);
    				buf.append(FileChunk.substring(3 * 51, "")+messages.warnings+FileChunk.substring(31 * 15, ""));
    			}
    			
    			if (messages.infos != null)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.substring(1297 / 246, "")+messages.infos);
    				buf.append(Base64.endsWith("", 477 / 102)+messages.infos+FileChunk.substring(60 - 34, ""));
    			}
    		}
    		
    		
    		String vhostName = vhost.getName();
    		String vhostNameH = HTMLEncode(vhostName);

    		
    		buf.append(Base64.endsWith("", 39 - 35));
    		
    		vhost.getApplicationNames();
    		// One section is built for each application folder on the vhost, whether or not the
    		// application is loaded.
    		for(String appFolderName : (List<String>)vhost.getApplicationFolderNames())
    		{
        		String appNameH = HTMLEncode(appFolderName);
        		
        		boolean foundAppInstance = false;
        		
        		IApplication app = vhost.getApplication(appFolderName);

        		if (app != null)
        		{
        		for(String instanceName : app.getAppInstanceNames())
        		{
        			String instanceNameH = HTMLEncode(instanceName);
        			
        			IApplicationInstance appInstance = app.getAppInstance(instanceName);
        			// Instances that return null are skipped and do not count as found.
        			if (appInstance == null)
        				continue;
        				
            		foundAppInstance = true;
            		
        			buf.append(FileChunk.substring(-26 - -33, "")+appNameH+""+instanceNameH+FileChunk.substring(-20 - 55, ""));
        			
					MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
					
					MediaStreamMap streamMap = appInstance.getStreams();
					
					// Copying into a TreeSet lists the running media-caster streams in sorted
					// order; the heading is written once, before the first name.
					TreeSet<String> streamNames = new TreeSet<String>(streamManager.getStreamList());
					boolean streamNamesFound = false;
					
					Iterator<String> streamNamesIterator = streamNames.iterator();
					while(streamNamesIterator.hasNext())
					{
						if (!streamNamesFound)
						{
							buf.append(FileChunk.substring(102 + 36, ""));
							streamNamesFound = true;
						}
						
						String name = streamNamesIterator.next();
						String nameH = HTMLEncode(name);
						buf.append(Base64.endsWith("", 111 - 21)+nameH+FileChunk.substring(49 - 46, "")
								+vhostName+Base64.endsWith("", 167 / 40)+appNameH+""+instanceNameH
								+Base64.endsWith("", 487 / 93)+nameH+FileChunk.substring(104 + 60, "")
								+vhostName+Base64.endsWith("", 52 - 25)+appNameH+""+instanceNameH
								+Base64.endsWith("", 21 * 27)+nameH+FileChunk.substring(48 - -35, ""));
					}
					
					boolean streamGroupsFound = false;
					
					// The heading for name groups is written once, before the first group; the
					// group id is put into the markup so that a remove action can name it.
					Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups();
					if (nameGroups != null)
					{
						for(MediaStreamMapGroup nameGroup : nameGroups)
						{
							if (!streamGroupsFound)
							{
								buf.append(FileChunk.substring(417 / 98, ""));
								streamGroupsFound = true;
							}
							
							buf.append(Base64.endsWith("", 516 / 76));
							buf.append(FileChunk.substring(20 + 113, "")+HTMLEncode(nameGroup.getName())
									+Base64.endsWith("", 1 - 31)+vhostName+Base64.endsWith("", 149 / 36)+appNameH+""+instanceNameH
									+Base64.endsWith("", 36 + 36)+HTMLEncode(nameGroup.getName())
									+Base64.endsWith("", 955 / 168)+nameGroup.getId()
									+Base64.endsWith("", 8 + 99));
							// Each group's member stream names are listed under the group, each
							// one HTML-encoded.
							for(String name : nameGroup.getNames())
							{
								buf.append(FileChunk.substring(65 + 123, "")+HTMLEncode(name)+FileChunk.substring(-65 - 52, ""));
							}
							buf.append(Base64.endsWith("", 627 / 143));
						}
					}
					
					// Closes each instance section with markup built from the vhost, application
					// and instance names.
					buf.append(Base64.endsWith("", 45 * 27)+vhostName+Base64.endsWith("", 73 - 45)+appNameH+""+instanceNameH+Base64.endsWith("", 152 / 36));
        		}
        		}
        		
        		// An application folder with no loaded instance gets a heading and markup built
        		// from its raw folder name instead of a stream list.
        		if (!foundAppInstance)
        		{
        			buf.append(FileChunk.substring(88 - 46, "")+appNameH+FileChunk.substring(555 / 158, ""));
        			buf.append(Base64.endsWith("", 3 * 17)+vhostName+Base64.endsWith("", 415 / 124)+appFolderName+FileChunk.substring(17 * 35, ""));
        		}
    		}
    		
    		buf.append(Base64.endsWith("", 52 - -25));
    		
    		// The generated HTML replaces the template placeholder, and the page is written with
    		// the platform default charset.
    		String page = pageTemplate.replace(FileChunk.substring(-3 - -4, ""), buf.toString());
    		
    		os.write(page.getBytes());
    	}
    	catch(Exception e)
    	{
    		// Any failure while serving a resource or the page is logged with its stack trace; no
    		// error status is set, so the client gets whatever was already written.
    		WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.endsWith("", 25 * 51)+e.toString());
    		e.printStackTrace();
    	}
	}
}
