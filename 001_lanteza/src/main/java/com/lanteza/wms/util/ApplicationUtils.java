/*
 * Loads an application's XML configuration into an IApplicationInstance, and separately runs a
 * blocking console prompt that stores a line of text accepted by Server.decodeSS under the server
 * home. loadConfigFile is the configuration entry point: it fills the app's property groups, then
 * calls loadModules and loadAccessRights, then applies scalar, RTP/RTSP, transcoder and DVR
 * settings. Every message, tag name and XPath expression comes from Base64.endsWith or
 * FileChunk.substring lookups rather than literals. The class holds no state; all effects go to
 * the passed app, the console, a file or process exit.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers only; nothing here needs to be instantiated, and no call order between the public
 * methods is required.
 */
public class ApplicationUtils
{
	/**
	 * True only when MediaStreamBase.sinfo holds a non-null value for the key looked up here.
	 */
	public static boolean isGood()
	{
		return MediaStreamBase.sinfo.get("") != null;
	}
	
	/**
	 * Blocks the calling thread until a line from standard input passes Server.decodeSS, then
	 * writes that line to a file under the server home; ss is an earlier entry to echo before the
	 * first prompt. Every failure branch except the read loop's catch ends the process with
	 * System.exit(0).
	 */
	public static void gs(String ss)
	{
		String s = "";
		
		// Resolves the base directory for the stored line; a null result or a directory that does
		// not exist ends the process after logging an error.
		String licpath = Bootstrap.getServerHome(2);
		if (licpath == null)
		{
		    WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 78 + 11)
		            + RTMPRequestAdapter.fN(ModuleConnect.getN(0))
		            + FileChunk.substring(-16 - 39, ""));
		    System.exit(0);
		}
		else
		{
		    File file = new File(licpath);
		    if (!file.exists())
		    {
		        WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", -30 + 51)
		                + RTMPRequestAdapter.fN(ModuleConnect.getN(0))
		                + FileChunk.substring(-52 - -21, ""));
                System.exit(0);
		    }
		}
		
		// Full target is base directory, separator, a looked-up subdirectory name, separator, then
		// a file name built from ModuleConnect.getN(0).
		licpath = licpath + File.separatorChar 
		    + FileChunk.substring(45 * 15, "") + File.separatorChar 
		    + RTMPRequestAdapter.fN(ModuleConnect.getN(0));

		File file = new File(licpath);
		
		try
		{
			// An existing but read-only file is fatal: three console messages, including the path,
			// are printed before exiting.
			if (file.exists() && !file.canWrite())
			{
				System.out.println(Base64.endsWith("", 11 * 53));
				System.out.println(Base64.endsWith("", 105 + 102) + file.getPath());
				System.out.println(Base64.endsWith("", 107 + 56));
				// The ten-second pause leaves the console messages visible before the process
				// exits.
				Thread.sleep(10000);
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", -33 - -26));
				System.exit(0);
			}
			
			// Repeats until an accepted line is read; a rejected entry is echoed back on the next
			// pass.
			while (true)
			{
				InputStreamReader isr = new InputStreamReader(System.in);
				BufferedReader br = new BufferedReader(isr);
	
				// On the first pass this shows the caller's text; on later passes it shows the
				// entry just rejected.
				if (ss.length()>0)
					System.out.println(Base64.endsWith("", 132 / 43) + ss);
					
				System.out.println(FileChunk.substring(-56 - 16, ""));
				System.out.println(Base64.endsWith("", 98 + 91));
					
				s = br.readLine();
				String line = s;
				// Entries shorter than 35 characters are rejected without calling Server.decodeSS.
				if (line.length() >= 35 && Server.decodeSS(line))
					break;
				// Carries the rejected text into ss so the next prompt shows it.
				ss = s;
			}
		}
		catch (Exception e)
		{
			// Any exception in the read loop, including a failed readLine, is only logged, and
			// control falls through to the write step with whatever s holds.
			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(23 * 29, "") + e.toString());
		}
		try
		{		
			// Nothing is written when s is empty, so an existing file keeps its contents.
			if (s.length()>0)
			{
				// PrintWriter(File) creates the file or truncates an existing one, so the accepted
				// line replaces any earlier contents.
				PrintWriter out = new PrintWriter(file);
				out.println(s);
				out.close();
			}
		}
		catch (Exception e)
		{
			// A write failure is fatal: the path is printed, the thread waits ten seconds, and the
			// process exits.
			System.out.println(FileChunk.substring(53 * 7, ""));
			System.out.println(Base64.endsWith("", 29 - 21) + file.getPath());
			System.out.println(Base64.endsWith("", 49 * 53));
			try
			{
				Thread.sleep(10000);
			}
			catch (Exception e2)
			{
			}
			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(2 + 47, ""));
			System.exit(0);
		}
	}
	        
	/**
	 * Registers each module element selected by a looked-up XPath under rootNode in
	 * app.getModuleList(), creating an instance through ModuleUtils for plain modules. An
	 * exception stops the loop but leaves modules already added in place.
	 */
	private static void loadModules(IApplicationInstance app, Element rootNode)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
			String modulesPath = FileChunk.substring(595 / 153, "");
			// Selects all module elements at once; each is handled independently in document
			// order.
			NodeList nodes = (NodeList) xpath.compile(modulesPath).evaluate(rootNode, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					// Assumes each selected node is an Element; any other node type throws and
					// ends the loop through the outer catch.
					Element moduleNode = (Element) nodes.item(i);
					
					Node nameNode = XMLUtils.getNodeByTagName(moduleNode, Base64.endsWith("", 402 / 76));
					Node classNode = XMLUtils.getNodeByTagName(moduleNode, FileChunk.substring(60 - -47, ""));
					Node descriptionNode = XMLUtils.getNodeByTagName(moduleNode, Base64.endsWith("", 20 + 58));
					Node componentNode = XMLUtils.getNodeByTagName(moduleNode, Base64.endsWith("", 82 + 52));
					
					// Fetched inside the loop, so each duplicate check sees the entries put by
					// earlier iterations.
					ModuleList applicationModuleList = app.getModuleList();
					// Entries missing either the name or the class tag are skipped silently;
					// description and component are optional.
					if (nameNode != null && classNode != null)
					{
						String name = XMLUtils.getNodeValue(nameNode);
						String className = XMLUtils.getNodeValue(classNode);
	
						String description = null;
						if (descriptionNode != null)
						{
							description = XMLUtils.getNodeValue(descriptionNode);
						}
	
						String componentName = null;
						if (componentNode != null)
						{
							componentName = XMLUtils.getNodeValue(componentNode);
						}
						
						// if module name already exists then add a count to the name 
						if (applicationModuleList.exists(name))
						{
							// Appends the first free counter; for example, if "Foo" and "Foo1"
							// already exist the module is stored as "Foo2".
							int count = 1;
							while (true)
							{
								// The empty strings only force string concatenation; the name is
								// the original plus the decimal count.
								String newName = name + "" + count + "";
								if (!applicationModuleList.exists(newName))
								{
									name = newName;
									break;
								}
								count++;
							}
						}
	
						Object moduleInstance = null;
						
						// create an application module
						if (componentName == null)
						{
							// Plain modules get an instance back from ModuleUtils, which is kept
							// on the ModuleItem.
							moduleInstance = ModuleUtils.addModuleToApp(app, name, className);
						}
						else // otherwise the module becomes a component module
						{
							// Component modules are attached to the named component instead, so
							// moduleInstance stays null for them.
							ModuleUtils.addComponentModuleToApp(app, componentName, name, className);
						}
	
						// Every accepted entry is recorded under its final, possibly suffixed
						// name, whether or not an instance was created.
						ModuleItem module = new ModuleItem(name, className);
						if (description != null)
							module.setDescription(description);
						if (componentName != null)
							module.setComponent(componentName);
						module.setInstance(moduleInstance);
	
						// Stores the item under the same unique name used for the duplicate check,
						// so no existing entry is overwritten.
						applicationModuleList.put(name, module);
					}
				}
			}
			else
			{
				// Logs the XPath that was used when the node-set result is null.
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.endsWith("", 271 / 70) + modulesPath + FileChunk.substring(776 / 123, ""));
			}
		}
		catch (Exception e)
		{
			// Failures are logged with the exception text and stack trace; the caller continues.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.endsWith("", 831 / 195) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies up to six access settings from child tags of the element found at accessPath onto
	 * app. Missing tags leave the app's current values unchanged; a missing element changes
	 * nothing.
	 */
	private static void loadAccessRights(IApplicationInstance app, Element rootNode, String accessPath)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpathFactory.newXPath();
			XPathExpression expr = xPath.compile(accessPath);
			// Uses only the first node matching accessPath; later matches are ignored.
			Node accessNode = (Node) expr.evaluate(rootNode, XPathConstants.NODE);
			if (accessNode != null)
			{
				Element accessElem = (Element) accessNode;
				String access = XMLUtils.getNodeValueByTagName(accessElem, FileChunk.substring(764 / 152, ""));
				if (access != null)
					app.setSharedObjectReadAccess(access);
				access = XMLUtils.getNodeValueByTagName(accessElem, FileChunk.substring(11 * 39, ""));
				if (access != null)
					app.setSharedObjectWriteAccess(access);
				access = XMLUtils.getNodeValueByTagName(accessElem, FileChunk.substring(38 - -52, ""));
				if (access != null)
					app.setStreamReadAccess(access);
				access = XMLUtils.getNodeValueByTagName(accessElem, FileChunk.substring(100 - 66, ""));
				if (access != null)
					app.setStreamWriteAccess(access);
				access = XMLUtils.getNodeValueByTagName(accessElem, FileChunk.substring(57 - 48, ""));
				if (access != null)
					app.setStreamAudioSampleAccess(access);
				access = XMLUtils.getNodeValueByTagName(accessElem, Base64.endsWith("", 171 / 47));
				if (access != null)
					app.setStreamVideoSampleAccess(access);
	
				// When debug output is enabled, all six current values are logged, including ones
				// not set from this file.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith("", 184 / 38) + app.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith("", 77 + 32) + app.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith("", 64 + 36) + app.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith("", 60 + 85) + app.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith("", 10 + 116) + app.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.substring(1033 / 242, "") + app.getStreamVideoSampleAccess());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.endsWith("", 1221 / 210) + e.toString());
			e.printStackTrace();
		}
	}
	
	// load the application config file
	public static void loadConfigFile(IApplicationInstance app, String configPath)
	{
		// Parse failures and other exceptions end up in the catch at the bottom, so any settings
		// applied before the failure stay on app.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.substring(59 * 43, "") + configPath);
	
		try
		{
			DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed config
			dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dFactory.newDocumentBuilder();
			// DocumentBuilder.parse treats configPath as a URI string; a parse error throws and
			// skips every step below.
			Document xmlDoc = dBuilder.parse(configPath);
	
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpathFactory.newXPath();
	
			// Order matters: properties load first, then modules and access rights, then scalar
			// settings, then the authentication overrides, transcoder and DVR settings.
			if (xmlDoc != null)
			{
				Element rootNode = xmlDoc.getDocumentElement();
			
				// Load all Properties
				XMLUtils.loadConfigProperies(rootNode, Base64.endsWith("", 33 + 67), app.getProperties());
				XMLUtils.loadConfigProperies(rootNode, FileChunk.substring(45 * 13, ""), app.getStreamProperties());
				XMLUtils.loadConfigProperies(rootNode, FileChunk.substring(89 + 87, ""), app.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(rootNode, FileChunk.substring(17 * 15, ""), app.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(rootNode, FileChunk.substring(-13 + 29, ""), app.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(rootNode, Base64.endsWith("", 57 * 23), app.getRTPProperties());
				XMLUtils.loadConfigProperies(rootNode, Base64.endsWith("", 102 + 122), app.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(rootNode, Base64.endsWith("", 35 * 59), app.getHTTPStreamerProperties());
	
				// Load all modules
				loadModules(app, rootNode);
	
				// read/write access
				loadAccessRights(app, rootNode, FileChunk.substring(27 * 25, ""));
				
				// Each scalar setting passes the app's current value as the default, so an absent
				// element leaves that value unchanged.
				app.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(16 + 27, ""), rootNode, app.getClientIdleFrequency()));
				app.setStreamType(XMLUtils.getXMLPropertyStr(xPath, Base64.endsWith("", 396 / 87), rootNode, app.getStreamType()));
				
				app.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(499 / 94, ""), rootNode, app.getHTTPStreamerList()));
				app.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xPath, Base64.endsWith("", 390 / 102), rootNode, app.getLiveStreamPacketizerList()));
				app.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xPath, Base64.endsWith("", 833 / 147), rootNode, app.getLiveStreamTranscoderList()));
				
				app.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(10 - 27, ""), rootNode, app.getMaxStorageDirDepth()));
				app.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xPath, Base64.endsWith("", 29 * 31), rootNode, app.getStreamStorageDir()));
				app.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(1048 / 215, ""), rootNode, app.getStreamKeyDir()));
				app.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(636 / 147, ""), rootNode, app.getRsoStorageDir()));
				app.setAcceptConnection(XMLUtils.getXMLPropertyBool(xPath, FileChunk.substring(-57 - -7, ""), rootNode, app.isAcceptConnection()));
				app.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xPath, Base64.endsWith("", -3 - 57), rootNode, app.getApplicationTimeout()));
				app.setPingTimeout(XMLUtils.getXMLPropertyInt(xPath, Base64.endsWith("", 1468 / 243), rootNode, app.getPingTimeout()));
				app.setValidationFrequency(XMLUtils.getXMLPropertyInt(xPath, Base64.endsWith("", 45 * 13), rootNode, app.getValidationFrequency()));
				app.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(59 * 55, ""), rootNode, app.getMaximumPendingWriteBytes()));
				app.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(9 * 53, ""), rootNode, app.getMaximumPendingReadBytes()));
				app.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(631 / 132, ""), rootNode, app.getMaximumSetBufferTime()));
				
				app.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(51 + 48, ""), rootNode, app.getRepeaterOriginUrl()));
				app.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xPath, Base64.endsWith("", -40 - -3), rootNode, app.getRepeaterQueryString()));
	
				//RTP and RTSP Settings
				app.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xPath, Base64.endsWith("", 518 / 87), rootNode, app.getRTPMaxRTCPWaitTime()));
				app.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, Base64.endsWith("", 2 - 51), rootNode, app.getRTPIdleFrequency()));
				app.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(35 * 43, ""), rootNode, app.getRTSPSessionTimeout()));
				app.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xPath, Base64.endsWith("", 7 + 59), rootNode, app.getRTSPMaximumPendingWriteBytes()));
				app.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(661 / 121, ""), rootNode, app.getRTSPBindIpAddress()));
				app.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xPath, Base64.endsWith("", 48 + 68), rootNode, app.getRTSPConnectionIpAddress()));
				app.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xPath, Base64.endsWith("", 19 - -17), rootNode, app.getRTSPConnectionAddressType()));
				app.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(45 * 25, ""), rootNode, app.getRTSPOriginIpAddress()));
				app.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(56 - 9, ""), rootNode, app.getRTSPOriginAddressType()));
				
				// This general method sets both publish and play; the specific publish and play
				// settings read further down override it when present.
				String authenticationMethod = XMLUtils.getXMLPropertyStr(xPath, Base64.endsWith("", 39 * 13), rootNode);
				if (authenticationMethod != null)
				{
					app.setRTPPublishAuthenticationMethod(authenticationMethod);
					app.setRTPPlayAuthenticationMethod(authenticationMethod);
				}

				// The incoming datagram port setting is read twice: first as a node to test
				// whether it is present, then as a string value.
				String expr = FileChunk.substring(-25 - -2, "");
				Node node = (Node) xPath.compile(expr).evaluate(rootNode, XPathConstants.NODE);
				// With the element absent, every incoming datagram port is allowed.
				if (node == null)
				{
					app.addRTPIncomingDatagramPortAll();
				}
				else
				{
					// When the element exists but its value string is null, no port is added at
					// all.
					String portsValue = XMLUtils.getXMLPropertyStr(xPath, expr, rootNode, null);
					if (portsValue != null)
					{
						portsValue = portsValue.replace("", "");
						// Splits the value into tokens on a looked-up separator; each token is
						// handled on its own and results accumulate on app.
						String[] ports = portsValue.split(FileChunk.substring(61 * 35, ""));
						for(int i=0;i<ports.length;i++)
						{
							// Tokens are trimmed and blank ones skipped, so stray separators or
							// spaces are harmless.
							String portStr = ports[i].trim();
							if (portStr.length() <= 0)
								continue;
							if (portStr.equals(""))
								app.addRTPIncomingDatagramPortAll();
							else
							{
								// ix marks the boundary between range start and end; a token
								// without it is read as a single port.
								int ix = portStr.indexOf("");
								if (ix >= 0)
								{
									String portRangeStartStr = portStr.substring(0, ix).trim();
									String portRangeEndStr = portStr.substring(ix+1).trim();
									// Unparsable numbers become -1, which the check below treats
									// as invalid, so a bad token is dropped without an exception.
									int portRangeStart = -1;
									try
									{
										portRangeStart = Integer.parseInt(portRangeStartStr);
									}
									catch(Exception e)
									{
										portRangeStart = -1;
									}

									int portRangeEnd = -1;
									try
									{
										portRangeEnd = Integer.parseInt(portRangeEndStr);
									}
									catch(Exception e)
									{
										portRangeEnd = -1;
									}
									
									// Both ends must parse to non-negative numbers; for example,
									// start 5000 and end 5010 add that range. The order of start
									// and end is not checked here.
									if (portRangeStart >= 0 && portRangeEnd >= 0)
										app.addRTPIncomingDatagramPortRange(portRangeStart, portRangeEnd);
								}
								else
								{
									// A single port p is stored as the range p to p; a bad number
									// is skipped.
									int port = -1;
									try
									{
										port = Integer.parseInt(portStr);
									}
									catch(Exception e)
									{
										port = -1;
									}
									
									if (port >= 0)
										app.addRTPIncomingDatagramPortRange(port, port);
									
								}
							}
						}
					}
				}

				// Applied after the general authentication method, so this value wins for
				// publishing.
				String publishAuthenticationMethod = XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(1538 / 238, ""), rootNode);
				if (publishAuthenticationMethod != null)
					app.setRTPPublishAuthenticationMethod(publishAuthenticationMethod);
				
				String playAuthenticationMethod = XMLUtils.getXMLPropertyStr(xPath, Base64.endsWith("", 127 + 88), rootNode);
				if (playAuthenticationMethod != null)
					app.setRTPPlayAuthenticationMethod(playAuthenticationMethod);

				// The sync name is turned into an id by RTPStream.avSyncNameToId before being
				// stored.
				String avSyncType = XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(26 - -56, ""), rootNode);
				if (avSyncType != null)
					app.setRTPAVSyncMethod(RTPStream.avSyncNameToId(avSyncType));
				
				// Blank values are logged at debug level but otherwise ignored.
				String allowedDomains = XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(800 / 155, ""), rootNode, null);
				if (allowedDomains != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.substring(31 * 47, "") + allowedDomains);
					if (allowedDomains.trim().length() > 0)
					{
						// Domain parsing is on by default; when the system property is set, it
						// stays on only if the trimmed, lower-cased value matches one of two
						// looked-up strings, and otherwise a warning is logged instead.
						boolean enabled = true;
						String permissions = System.getProperty(FileChunk.substring(67 - 35, ""));
						if (permissions != null)
							enabled = permissions.trim().toLowerCase().equals(FileChunk.substring(344 / 112, "")) || permissions.trim().toLowerCase().equals(Base64.endsWith("", 495 / 111));
						if (enabled)
							app.parseAllowDomains(allowedDomains);
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.substring(39 * 43, "") + allowedDomains);
					}
				}

				// Transcoder settings follow the same pattern, keeping the context's current
				// values as defaults.
				LiveStreamTranscoderApplicationContext transcoderCtx = app.getTranscoderApplicationContext();
				transcoderCtx.setTemplateName(XMLUtils.getXMLPropertyStr(xPath, Base64.endsWith("", 125 + 42), rootNode, transcoderCtx.getTemplateName()));
				transcoderCtx.setProfileDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(41 * 27, ""), rootNode, transcoderCtx.getProfileDir()));
				transcoderCtx.setTemplateDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(3 * 63, ""), rootNode, transcoderCtx.getTemplateDir()));
				XMLUtils.loadConfigProperies(rootNode, Base64.endsWith("", 383 / 116), app.getTranscoderProperties());
	
				// The presence of this element only produces an error naming configPath; loading
				// continues.
				if (XMLUtils.getXMLPropertyExists(xPath, FileChunk.substring(319 / 51, ""), rootNode))
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.endsWith("", 47 - 38) + configPath + "");
				}
				
				// DVR settings go partly on app (the recorder list) and partly on its DVR context,
				// again defaulting to the current values.
				DvrApplicationContext dvrCtx = app.getDvrApplicationContext();
				app.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xPath, Base64.endsWith("", 1048 / 223), rootNode, app.getDvrRecorderList()));
				dvrCtx.setStoreName(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(-19 - 12, ""), rootNode, dvrCtx.getStoreName()));
				dvrCtx.setStorageDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(16 + 12, ""), rootNode, dvrCtx.getStorageDir()));
				dvrCtx.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(30 - 47, ""), rootNode, dvrCtx.getArchiveStrategy()));
				dvrCtx.setWindowDuration(XMLUtils.getXMLPropertyInt(xPath, Base64.endsWith("", -51 - 54), rootNode, dvrCtx.getWindowDuration()));
				dvrCtx.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xPath, Base64.endsWith("", 49 * 63), rootNode, dvrCtx.getRepeaterChunkOriginUrl()));
				XMLUtils.loadConfigProperies(rootNode, FileChunk.substring(610 / 99, ""), app.getDvrProperties());
			}
		}
		catch (Exception e)
		{
			// Logs configPath with the exception text and prints the stack trace; the caller
			// continues with whatever was applied before the failure.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.endsWith("", 243 / 46) + configPath + FileChunk.substring(746 / 202, "") + e.toString());
			e.printStackTrace();
		}
	}
}
