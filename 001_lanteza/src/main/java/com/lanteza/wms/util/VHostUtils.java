/*
 * Reads XML configuration and applies it to a virtual host and its network objects. loadConfigFile
 * is the main entry point. It parses one file, copies the vhost properties, builds host ports
 * through loadHostPortList and loadHostPort, loads HTTP streamer adapters and datagram settings,
 * then overwrites many tuning values, each defaulting to the vhost's current value. loadHostPort
 * in turn calls loadHostPortSSLConfig, loadHostPortConfig and loadHTTPProvider to fill one
 * HostPort. The other public loaders parse their own files for startup streams, application
 * folders, an application flag and an MP3 tag map. The class holds no state, and nearly every
 * method catches Exception and logs it instead of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Static helpers only; results go into the objects passed in or come back as return values, so
 * callers own every object these methods fill.
 */
public class VHostUtils
{
	/**
	 * Resets per-thread context only on VHostWorkerThread threads; on any other thread the call
	 * does nothing, and the instanceof test also rejects null.
	 */
	public static void clearLoggingContext()
	{
		Thread thread = Thread.currentThread();

		if (thread != null && thread instanceof VHostWorkerThread)
			 ((VHostWorkerThread)Thread.currentThread()).clear();
	}

	/**
	 * Builds one HTTP provider from a provider element and registers it on the given host port.
	 * The class name comes from a child element and is instantiated through its public no-argument
	 * constructor. Properties are then applied, and IHTTPProvider2 types also get request filters
	 * and an authentication method. The provider is added to hostPort and only then initialised. A
	 * missing, empty or whitespace-only class name returns quietly with no log. A class that
	 * cannot be found or cast throws, the outer handler logs it, and nothing is added.
	 */
	public static void loadHTTPProvider(Element element, IVHost vhost, HostPort hostPort)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// Child element holding the provider's fully qualified class name; the vhost argument
			// is not consulted anywhere in this method.
			Node classNode = XMLUtils.getNodeByTagName(element, FileChunk.substring(36 - -20, ""));
			if (classNode != null)
			{
				String className = XMLUtils.getNodeValue(classNode);
				if (className != null)
				{
					// Trimming before the length test makes a whitespace-only value count as
					// absent, so such an element is skipped rather than failing in Class.forName.
					className = className.trim();
					if (className.length() > 0)
					{
						// Class.forName throws ClassNotFoundException for an unknown name; that
						// lands in the outer catch, which logs it, and the host port gets no
						// provider.
						Class<?> classInstance = Class.forName(className);

						if (classInstance != null)
						{
							// Fails with ClassCastException if the class does not implement
							// IHTTPProvider, or with an instantiation error without a public
							// no-argument constructor; both go to the outer catch.
							IHTTPProvider newInstance = (IHTTPProvider) classInstance.newInstance();
							if (newInstance != null)
							{
								// Property loading has its own catch so a bad properties block is
								// logged but the provider is still registered and initialised.
								try
								{
									String propertiesElementName = FileChunk.substring(544 / 93, "");
									WMSProperties props = new WMSProperties();
									XMLUtils.loadConfigProperies(element, propertiesElementName, props);
									newInstance.setProperties(props);
								}
								catch (Exception ex)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 17 - 9) + ex.toString());
									ex.printStackTrace();
								}

								if (newInstance instanceof IHTTPProvider2)
								{
									IHTTPProvider2 httpProvider2 = ((IHTTPProvider2)newInstance);

									// load request filters and authentication method
									String filterStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.substring(103 - 62, ""), element, httpProvider2.getRequestFilters());
									httpProvider2.setRequestFilters(filterStr);
									
									// Like the filter lookup above, the provider's current value
									// is passed as the default, so a missing element leaves the
									// provider's own setting in place.
									String authMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 55 * 25), element, httpProvider2.getAuthenticationMethod());
									httpProvider2.setAuthenticationMethod(authMethod);
								}
								
								// Registration happens before init, so init runs on a provider
								// that is already attached to the host port.
								hostPort.addHttpProvider(newInstance);

								if (newInstance instanceof IHTTPProvider2)
									((IHTTPProvider2)newInstance).init();
							}
							else
								WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith("", 3 * 49) + className + FileChunk.substring(27 - 53, ""));
						}
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.substring(-32 - -42, "") + className + FileChunk.substring(117 - 74, ""));
					}
				}
			}
		}
		catch (Exception e)
		{
			// Reached for class lookup, cast and instantiation failures; the host port is left
			// without this provider but any providers added earlier stay.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(13 * 11, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies UDP socket options from a datagram element onto an existing RTPUDPDatagramConfig.
	 * Only settings whose child element is present are touched, so absent ones keep the config's
	 * current values. Each value is parsed inside its own try block, so one malformed value is
	 * logged and skipped while the rest are still applied.
	 */
	public static void loadDatagramConfig(Element element, RTPUDPDatagramConfig datagramConfig)
	{
		try
		{
			Node reuseAddressNode = XMLUtils.getNodeByTagName(element, FileChunk.substring(61 * 29, ""));
			Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(element, FileChunk.substring(-51 - -30, ""));
			Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(element, Base64.endsWith("", -36 - 44));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(element, Base64.endsWith("", 113 - 16));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(element, FileChunk.substring(-16 - 1, ""));
			Node trafficClassNode = XMLUtils.getNodeByTagName(element, FileChunk.substring(55 * 27, ""));
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(element, Base64.endsWith("", 33 * 37));
			Node datagramMaximumPacketSizeNode = XMLUtils.getNodeByTagName(element, FileChunk.substring(27 * 63, ""));

			if (reuseAddressNode != null)
			{
				String reuseAddress = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Boolean.parseBoolean never throws: only "true" in any letter case gives
					// true, and any other text, including "yes" or null, sets false.
					datagramConfig.setReuseAddress(Boolean.parseBoolean(reuseAddress));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 421 / 79) + reuseAddress + Base64.endsWith("", 47 * 5) + ex.toString());
				}
			}

			if (multicastBindToAddressNode != null)
			{
				String multicastBindToAddress = XMLUtils.getNodeValue(multicastBindToAddressNode);
				try
				{
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(multicastBindToAddress));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(59 * 27, "") + multicastBindToAddress + FileChunk.substring(23 - 16, "") + ex.toString());
				}
			}

			if (multicastInterfaceAddressNode != null)
			{
				String multicastInterfaceAddress = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
				if (multicastInterfaceAddress != null && multicastInterfaceAddress.trim().length() > 0)
					datagramConfig.setMulticastInterfaceAddress(multicastInterfaceAddress.trim());
			}

			if (receiveBufferSizeNode != null)
			{
				String receiveBufferSize = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					// Integer.parseInt throws NumberFormatException on text such as "64k" or null;
					// the catch logs the raw text and the buffer size keeps its previous value.
					datagramConfig.setReceiveBufferSize(Integer.parseInt(receiveBufferSize));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 51 - -36) + receiveBufferSize + Base64.endsWith("", 52 - -37) + ex.toString());
				}
			}

			if (sendBufferSizeNode != null)
			{
				String sendBufferSize = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					datagramConfig.setSendBufferSize(Integer.parseInt(sendBufferSize));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(63 * 43, "") + sendBufferSize + Base64.endsWith("", 17 * 61) + ex.toString());
				}
			}

			if (trafficClassNode != null)
			{
				String trafficClass = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					datagramConfig.setTrafficClass(Integer.parseInt(trafficClass));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", -21 - -60) + trafficClass + Base64.endsWith("", 9 + 11) + ex.toString());
				}
			}

			if (multicastTimeoutNode != null)
			{
				String multicastTimeout = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					// Same per-field pattern: a non-integer value is logged with the exception
					// text and the previous timeout stays.
					datagramConfig.setMulticastTimeout(Integer.parseInt(multicastTimeout));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 1392 / 219) + multicastTimeout + FileChunk.substring(-17 - 16, "") + ex.toString());
				}
			}

			if (datagramMaximumPacketSizeNode != null)
			{
				String maximumPacketSize = XMLUtils.getNodeValue(datagramMaximumPacketSizeNode);
				try
				{
					// The last setting applied; a failure here cannot undo any of the settings
					// above, because each one was applied independently.
					datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(maximumPacketSize));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 66 + 25) + maximumPacketSize + Base64.endsWith("", 21 * 25) + ex.toString());
				}
			}
		}
		catch (Exception e)
		{
			// Reached only for failures outside the per-field blocks, for example in the tag
			// lookups, and then no later fields in this method are applied.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(53 * 9, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Applies TCP socket options from a host port configuration element to an existing
	 * HostPortConfig. It follows the same pattern as loadDatagramConfig: present elements only,
	 * each parsed in its own try block, and failures are logged while other fields still apply.
	 * The vhost argument is not used here.
	 */
	public static void loadHostPortConfig(Element element, IVHost vhost, HostPortConfig hostPortConfig)
	{
		try
		{
			// HostPortConfig
			Node reuseAddressNode = XMLUtils.getNodeByTagName(element, Base64.endsWith("", 108 - 2));
			Node receiveBufferSize = XMLUtils.getNodeByTagName(element, FileChunk.substring(5 * 19, ""));
			Node sendBufferSize = XMLUtils.getNodeByTagName(element, FileChunk.substring(775 / 127, ""));
			Node trafficClassNode = XMLUtils.getNodeByTagName(element, FileChunk.substring(-55 - 54, ""));
			Node kepeAliveNode = XMLUtils.getNodeByTagName(element, FileChunk.substring(-23 - 19, ""));
			Node oobInlineNode = XMLUtils.getNodeByTagName(element, Base64.endsWith("", 107 + 73));
			Node soLingerNode = XMLUtils.getNodeByTagName(element, FileChunk.substring(49 - 17, ""));
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(element, FileChunk.substring(70 - 27, ""));
			Node acceptorBackLogNode = XMLUtils.getNodeByTagName(element, Base64.endsWith("", 98 - 43));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(element, FileChunk.substring(27 * 41, ""));

			// Backlog is applied first but does not depend on the others; the order of these
			// blocks has no effect on the outcome because each writes a separate field.
			if (acceptorBackLogNode != null)
			{
				String acceptorBackLog = XMLUtils.getNodeValue(acceptorBackLogNode);
				try
				{
					hostPortConfig.setAcceptorBackLog(Integer.parseInt(acceptorBackLog));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 91 + 56) + acceptorBackLog + Base64.endsWith("", 43 * 49) + ex.toString());
				}
			}

			if (reuseAddressNode != null)
			{
				String reuseAddress = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Non-"true" text, including misspellings, turns reuse-address off rather than
					// leaving it unchanged, because parseBoolean does not fail.
					hostPortConfig.setReuseAddress(Boolean.parseBoolean(reuseAddress));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(774 / 227, "") + reuseAddress + FileChunk.substring(-46 - 14, "") + ex.toString());
				}
			}

			if (receiveBufferSize != null)
			{
				String receiveBufferSizeStr = XMLUtils.getNodeValue(receiveBufferSize);
				try
				{
					hostPortConfig.setReceiveBufferSize(Integer.parseInt(receiveBufferSizeStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 92 - 64) + receiveBufferSizeStr + Base64.endsWith("", 1 + 126) + ex.toString());
				}
			}

			if (sendBufferSize != null)
			{
				String sendBufferSizeStr = XMLUtils.getNodeValue(sendBufferSize);
				try
				{
					hostPortConfig.setSendBufferSize(Integer.parseInt(sendBufferSizeStr));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(13 * 51, "") + sendBufferSizeStr + Base64.endsWith("", 829 / 139) + ex.toString());
				}
			}

			if (trafficClassNode != null)
			{
				String trafficClass = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					hostPortConfig.setTrafficClass(Integer.parseInt(trafficClass));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(864 / 170, "") + trafficClass + FileChunk.substring(-24 - 1, "") + ex.toString());
				}
			}

			if (kepeAliveNode != null)
			{
				String keepAlive = XMLUtils.getNodeValue(kepeAliveNode);
				try
				{
					// Any text other than "true" in some letter case sets keep-alive to false.
					hostPortConfig.setKeepAlive(Boolean.parseBoolean(keepAlive));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 37 * 53) + keepAlive + FileChunk.substring(63 * 41, "") + ex.toString());
				}
			}

			if (oobInlineNode != null)
			{
				String oobInline = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					hostPortConfig.setOobInline(Boolean.parseBoolean(oobInline));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", -61 - 25) + oobInline + FileChunk.substring(644 / 113, "") + ex.toString());
				}
			}

			if (soLingerNode != null)
			{
				String soLinger = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					// SO_LINGER is taken as a plain integer; a value such as "5s" fails to parse,
					// is logged, and leaves the previous linger setting.
					hostPortConfig.setSoLinger(Integer.parseInt(soLinger));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(57 * 15, "") + soLinger + Base64.endsWith("", 7 + 76) + ex.toString());
				}
			}

			if (tcpNoDelayNode != null)
			{
				String tcpNoDelay = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					// As with the other boolean options, unparseable text silently becomes false
					// instead of being logged.
					hostPortConfig.setTcpNoDelay(Boolean.parseBoolean(tcpNoDelay));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 92 - 85) + tcpNoDelay + FileChunk.substring(551 / 88, "") + ex.toString());
				}
			}

			if (connectionTimeoutNode != null)
			{
				String connectionTimeout = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					// Integer only; a decimal such as "30.5" throws here and the timeout keeps its
					// prior value.
					hostPortConfig.setConnectionTimeout(Integer.parseInt(connectionTimeout));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(-38 - 61, "") + connectionTimeout + Base64.endsWith("", 80 + 54) + ex.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(932 / 159, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns an SSL configuration only when both the key store and key store password elements
	 * exist; otherwise it returns null. Type, protocol and algorithm are copied only when their
	 * elements are present. Cipher suites and protocols are split, trimmed and stripped of empty
	 * pieces, and are set only if at least one piece remains. If an exception occurs after the
	 * object is created, the partly filled object is still returned.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element sslConfigEl, IVHost vhost)
	{
		HostPortSSLConfig hostPortSSLConfig = null;

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			Node keyStoreNode = XMLUtils.getNodeByTagName(sslConfigEl, Base64.endsWith("", 846 / 126));
			Node keyStorePasswordNode = XMLUtils.getNodeByTagName(sslConfigEl, Base64.endsWith("", 531 / 138));
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(sslConfigEl, Base64.endsWith("", 4 - -30));
			Node sslProtocolNode = XMLUtils.getNodeByTagName(sslConfigEl, FileChunk.substring(61 * 7, ""));
			Node algorithmNode = XMLUtils.getNodeByTagName(sslConfigEl, Base64.endsWith("", 831 / 127));
			Node cipherSuitesNode = XMLUtils.getNodeByTagName(sslConfigEl, FileChunk.substring(1154 / 240, ""));
			Node protocolsNode = XMLUtils.getNodeByTagName(sslConfigEl, FileChunk.substring(63 - -64, ""));
			
			// Both key store path and password are required; with either one missing the whole SSL
			// block is ignored and the caller gets null.
			if (keyStoreNode != null && keyStorePasswordNode != null)
			{
				hostPortSSLConfig = new HostPortSSLConfig();

				String keyStore = XMLUtils.getNodeValue(keyStoreNode);
				String keyStorePassword = XMLUtils.getNodeValue(keyStorePasswordNode);

				hostPortSSLConfig.setKeyStorePath(keyStore);
				hostPortSSLConfig.setKeyStorePass(keyStorePassword);

				if (keyStoreTypeNode != null)
					hostPortSSLConfig.setKeyStoreType(XMLUtils.getNodeValue(keyStoreTypeNode));
				
				if (sslProtocolNode != null)
					hostPortSSLConfig.setSSLProtocol(XMLUtils.getNodeValue(sslProtocolNode));

				if (algorithmNode != null)
					hostPortSSLConfig.setAlgorithm(XMLUtils.getNodeValue(algorithmNode));

				if (cipherSuitesNode != null)
				{
					String cipherSuitesStr = XMLUtils.getNodeValue(cipherSuitesNode);
					if (cipherSuitesStr.length() > 0)
					{
						String[] cipherSuitesArray = cipherSuitesStr.split("");
						
						List<String> cipherSuites = new ArrayList<String>();
						for(int i=0; i<cipherSuitesArray.length; i++)
						{
							String cipherSuite = cipherSuitesArray[i].trim();
							if (cipherSuite.length() > 0)
								cipherSuites.add(cipherSuite);
						}
						
						// An all-blank list leaves the config's cipher suites untouched instead of
						// setting an empty array.
						if (cipherSuites.size() > 0)
							hostPortSSLConfig.setCipherSuites(cipherSuites.toArray(new String[cipherSuites.size()]));
					}
				}

				if (protocolsNode != null)
				{
					String protocolsStr = XMLUtils.getNodeValue(protocolsNode);
					if (protocolsStr.length() > 0)
					{
						String[] protocolsStrArray =protocolsStr.split("");
						
						List<String> protocols = new ArrayList<String>();
						for(int i=0; i<protocolsStrArray.length; i++)
						{
							String protocol = protocolsStrArray[i].trim();
							if (protocol.length() > 0)
								protocols.add(protocol);
						}
						
						// Protocols follow the same rule as cipher suites: the setter runs only
						// when at least one non-empty entry survives trimming.
						if (protocols.size() > 0)
							hostPortSSLConfig.setProtocols(protocols.toArray(new String[protocols.size()]));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 867 / 196) + e.toString());
			e.printStackTrace();
		}
		
		// Null when the required key store elements were missing or the failure happened before
		// construction.
		return hostPortSSLConfig;
	}

	/**
	 * Builds a HostPort from one host port element. It requires a port element plus a domain or IP
	 * address element; without them it logs and returns null. When both address forms exist, the
	 * IP address wins. A non-negative hostPortNumber overrides the port element's text, and -1
	 * means parse that text. Once the HostPort is created, a later failure such as an unparseable
	 * port is logged and the partly built object is still returned.
	 */
	public static HostPort loadHostPort(Element hostPortEl, IVHost vhost, int hostPortNumber)
	{
		HostPort hostPort = null;

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			Node domainNode = XMLUtils.getNodeByTagName(hostPortEl, FileChunk.substring(75 + 26, ""));
			Node ipAddressNode = XMLUtils.getNodeByTagName(hostPortEl, Base64.endsWith("", 101 + 30));
			Node portNode = XMLUtils.getNodeByTagName(hostPortEl, FileChunk.substring(-14 - 43, ""));
			Node sslFactoryNode = XMLUtils.getNodeByTagName(hostPortEl, Base64.endsWith("", -6 + 55));
			Node sslConfigNode = XMLUtils.getNodeByTagName(hostPortEl, Base64.endsWith("", 38 - 15));
			Node processorsCountNode = XMLUtils.getNodeByTagName(hostPortEl, FileChunk.substring(118 + 117, ""));
			Node adaptersNode = XMLUtils.getNodeByTagName(hostPortEl, FileChunk.substring(63 * 27, ""));

			// Precondition check: a port plus at least one address form must be present before any
			// object is created.
			if ((domainNode == null && ipAddressNode == null) || portNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(-56 - -58, ""));
			}
			else
			{
				String domainName = XMLUtils.getNodeValue(domainNode);
				String ipAddress = XMLUtils.getNodeValue(ipAddressNode);
				String port = XMLUtils.getNodeValue(portNode);
				String sslFactory = XMLUtils.getNodeValue(sslFactoryNode);
				String processorsCount = XMLUtils.getNodeValue(processorsCountNode);
				String httpStreamerAdapters = XMLUtils.getNodeValue(adaptersNode);

				hostPort = new HostPort();
				
				// The IP address takes precedence; the domain name is used only when no IP address
				// element exists.
				if (ipAddressNode != null)
				{
					// Environment variable references in the address are expanded by SystemUtils
					// before storing, so the same file can serve different machines.
					if (ipAddress != null)
						ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);

                    hostPort.setIpAddress(ipAddress);
				}
				else if (domainNode != null)
				{
					if (domainName != null)
						domainName = SystemUtils.expandEnvironmentVariables(domainName);

					hostPort.setDomainName(domainName);
				}
				
				// Each comma-free, non-blank adapter ID left after splitting and trimming is
				// recorded; empty pieces from doubled separators are dropped.
				if (httpStreamerAdapters != null)
				{
					httpStreamerAdapters = httpStreamerAdapters.replace("", "").replace("", "");
					String[] adapters = httpStreamerAdapters.split(Base64.endsWith("", 31 * 9));
					for (int a=0; a < adapters.length; a++)
					{
						String adapterId = adapters[a].trim();
						if (adapterId.length() > 0)
							hostPort.addHTTPStreamerAdapterID(adapterId);
					}
				}
				
				// Example: loadHostPortList passes 8086 and the port is 8086 whatever the element
				// says; a caller passing -1 with text "80" gets 80, while text "abc" throws and
				// the host port is returned without a port.
				if (hostPortNumber >= 0)
					hostPort.setPort(hostPortNumber);
				else
					hostPort.setPort(Integer.parseInt(port));

				hostPort.setSslFactoryClass(sslFactory);

				if (sslConfigNode != null)
				{
					HostPortSSLConfig hostPortSSLConfig = null;
					// A present SSL element that lacks the key store or password yields null here,
					// and the host port is then left without SSL config.
					hostPortSSLConfig = loadHostPortSSLConfig((Element)sslConfigNode, vhost);
					if (hostPortSSLConfig != null)
						hostPort.setSSLConfig(hostPortSSLConfig);
				}
				
				// An empty processor count is skipped, but a non-numeric one throws and ends the
				// remaining setup, including socket config and providers.
				if (processorsCount != null && processorsCount.length() > 0)
					hostPort.setProcessorCount(Integer.parseInt(processorsCount));

				Element hostPortConfigEl = (Element)XMLUtils.getNodeByTagName(hostPortEl, Base64.endsWith("", 1087 / 213));
				HostPortConfig hostPortConfig = hostPort.getConfiguation();
				// Socket options load only when the element exists and the host port already
				// supplies a config object to fill in place.
				if (hostPortConfigEl != null && hostPortConfig != null)
					loadHostPortConfig(hostPortConfigEl, vhost, hostPortConfig);

				// Every provider element matched below this host port element is loaded in
				// document order, and each one adds itself to hostPort.
				XPathExpression httpProviderExpression = xpath.compile(FileChunk.substring(-56 - 55, ""));
				NodeList httpProviderList = (NodeList) httpProviderExpression.evaluate(hostPortEl, XPathConstants.NODESET);
				if (httpProviderList != null)
				{
					for (int j = 0; j < httpProviderList.getLength(); j++)
						loadHTTPProvider((Element)httpProviderList.item(j), vhost, hostPort);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", -56 - -18) + e.toString());
			e.printStackTrace();
		}

		return hostPort;
	}
	
	/**
	 * Resolves an XPath relative to the vhost element and builds a HostPort from the first
	 * matching node. It passes null as the vhost and -1 as the port number, so the port comes from
	 * the element's own text. It returns null when nothing matches or when compiling or evaluating
	 * the path fails.
	 */
	public static HostPort loadHostPort(Element vhostEl, IVHost vhost, String hostPortXpath)
	{
		HostPort hostPort = null;

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			XPathExpression hostpostXpathEx = xpath.compile(hostPortXpath);
			Node hostPortNode = (Node) hostpostXpathEx.evaluate(vhostEl, XPathConstants.NODE);
			
			if (hostPortNode != null)
			{
				// The vhost argument is not forwarded; the single-port builder receives null for
				// it.
				hostPort = loadHostPort((Element)hostPortNode, null, -1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 17 * 51) + e.toString());
			e.printStackTrace();
		}
		return hostPort;
	}

	/**
	 * Expands each matched host port element into one HostPort per listed port number and appends
	 * them to the vhost's host port list. Every HostPort built from one element shares that
	 * element's address, SSL, socket and provider settings, and differs only in port. Listing the
	 * same port twice produces two list entries.
	 */
	public static void loadHostPortList(Element vhostEl, String hostPortListXpath, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			XPathExpression hostpostXpathEx = xpath.compile(hostPortListXpath);

			NodeList hostPortNodeList = (NodeList)hostpostXpathEx.evaluate(vhostEl, XPathConstants.NODESET);

			if (hostPortNodeList != null)
			{
				for (int i=0; i<hostPortNodeList.getLength(); i++)
				{
					// load multiple ports for each node
					Element hostPortEl = (Element) hostPortNodeList.item(i);
					Node portNode = XMLUtils.getNodeByTagName(hostPortEl, FileChunk.substring(3 + 98, ""));
					if (portNode != null)
					{
						String ports = XMLUtils.getNodeValue(portNode);
						// The port text is split into pieces so one element can describe several
						// ports, each handled in the loop below.
						String[] portsArray = ports.split("");
						
						for (int j = 0; j < portsArray.length; j++)
						{
							String portStr = portsArray[j].trim();
							if (portStr.length() > 0)
							{
								// Starts at -1 so that a piece which fails to parse is skipped by
								// the test below, without any log.
								int port = -1;
								try
								{
									port = Integer.parseInt(portStr);
								}
								catch (Exception e)
								{
								}
							
								// Zero and positive values are accepted; negative numbers and
								// unparseable pieces produce no host port.
								if (port >= 0)
								{
									HostPort hostPort = null;
									// Each port re-reads the whole element, so nested providers
									// and SSL config are instantiated separately for every port.
									hostPort = loadHostPort(hostPortEl, null, port);
									vhost.getHostPortsList().add(hostPort);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 89 + 84) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the given file and reads a single boolean property from its root element, defaulting
	 * to false when the property is absent. Any parse or I/O failure is logged and also yields
	 * false, so callers cannot tell a missing file from an explicit false.
	 */
	public static boolean doesApplicationExist(String file)
	{
		boolean appDefExists = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.substring(57 * 35, "") + file);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// These two standard SAX features turn off resolution of external general and
			// parameter entities while the file is parsed; every file parser in this class sets
			// the same pair.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xmldoc = db.parse(file);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			Element vhostElement = null;

			if (xmldoc != null)
			{
				vhostElement = xmldoc.getDocumentElement();
				// False is the default passed in, so a document without the property reports that
				// the application does not exist.
				appDefExists = XMLUtils.getXMLPropertyBool(xpath, FileChunk.substring(100 + 77, ""), vhostElement, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(627 / 106, "")+ file + FileChunk.substring(53 * 11, "") + e.toString());
			e.printStackTrace();
		}

		return appDefExists;
	}


	/**
	 * Returns the text of every node matched by a fixed XPath under the root, in document order,
	 * as a raw List of strings. Duplicate values are kept. On failure it returns whatever was
	 * gathered so far, so the result is never null but may be empty.
	 */
	public static List getApplicationFolders(String file)
	{
		List<String> appdefsList = new ArrayList<String>();
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.substring(870 / 161, "") + file);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xmldoc = db.parse(file);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			Element applicationsElement = null;

			if (xmldoc != null)
			{
				applicationsElement  = xmldoc.getDocumentElement();
	            NodeList nodelist = (NodeList) xpath.compile(FileChunk.substring(264 / 43, "")).evaluate(applicationsElement, XPathConstants.NODESET);
	            
	            if (nodelist != null)
	            {
					for (int i=0; i<nodelist.getLength(); i++)
					{
						// Values are added without trimming or empty checks, so blank entries in
						// the file come back as-is.
						String appdef = XMLUtils.getNodeValue(nodelist.item(i));
						appdefsList.add(appdef);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(1148 / 174, "")+ file + FileChunk.substring(81 - 64, "") + e.toString());
			e.printStackTrace();
		}

		return appdefsList;
	}

	/**
	 * Builds one HTTP streamer adapter from an adapter element. The class-name child is used as a
	 * key into the vhost's HTTP streamer list, and the matching item's base class is what gets
	 * instantiated. The id child becomes the adapter's ID. The streamer definitions must already
	 * be loaded on the vhost, otherwise the lookup fails, an error is logged and null is returned.
	 * Instantiation failures are caught locally and also give null.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element element, IVHost vhost)
	{
		IHTTPStreamerAdapter _adapter = null;

		try
		{
			Node idNode = XMLUtils.getNodeByTagName(element, Base64.endsWith("", 15 * 15));
			Node classNameNode = XMLUtils.getNodeByTagName(element, Base64.endsWith("", 50 - 30));
			if (idNode != null && classNameNode != null)
			{
				// Despite the variable name, this is the value of the id element and is what the
				// adapter is registered under.
				String adapterClassName = XMLUtils.getNodeValue(idNode);
				String adapterBaseClassName = XMLUtils.getNodeValue(classNameNode);

				// Looks up the definition by the class-name element's value; an unknown key takes
				// the else branch below and logs the key.
				HTTPStreamerItem httpStreamerItem = vhost.getHTTPStreamerList().getHTTPStreamerDef(adapterBaseClassName);
				if (httpStreamerItem != null)
				{
					String className = httpStreamerItem.getBaseClass();

					try
					{
						// An unknown class or missing constructor is caught by the inner handler,
						// logged with the class name, and leaves the adapter null, so nothing else
						// is configured.
						Class<?> classInstance = Class.forName(className);
						if (classInstance != null)
							_adapter = (IHTTPStreamerAdapter) classInstance.newInstance();
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(44 - -7, "") + className);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(-6 - -29, "") + className + FileChunk.substring(-10 - 37, "") + e.toString());
					}

					if (_adapter != null)
					{

						String propertiesElementName = Base64.endsWith("", 25 * 3);
						WMSProperties props = new WMSProperties();
						XMLUtils.loadConfigProperies(element, propertiesElementName, props);

						_adapter.setID(adapterClassName);
						_adapter.setHTTPStreamerItem(httpStreamerItem);
						_adapter.setVHost(vhost);
	
						// Properties from the streamer definition are applied first and the
						// element's own properties second, so the element's block is applied after
						// the shared definition.
						_adapter.setProperties(httpStreamerItem.getProperties());
						_adapter.setProperties(props);
	
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(20 - -10, "") + adapterBaseClassName);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 2 - -47));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(303 / 47, "") + e.toString());
			e.printStackTrace();
		}

		return _adapter;
	}

	/**
	 * Loads every adapter element matched by the given XPath under element and stores each
	 * successfully built adapter on the vhost under its ID. Elements that fail to build are logged
	 * by loadHTTPStreamerAdapter and skipped, so one bad adapter does not stop the rest.
	 */
	public static void loadHTTPStreamerAdapters(Element element, String xpathName, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			XPathExpression xpathExpression = xpath.compile(xpathName);
			NodeList nodeList = (NodeList) xpathExpression.evaluate(element, XPathConstants.NODESET);
			
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					IHTTPStreamerAdapter adapter = loadHTTPStreamerAdapter((Element)nodeList.item(i), vhost); 
					if (adapter != null)
						vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(40 + 60, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a StartupStream from an element that must contain application name, media caster type
	 * and stream name children. If any of the three is missing it logs and returns null. Values
	 * are copied as read, with no trimming or checks.
	 */
	public static StartupStream loadStartupStream(Element element, IVHost vhost)
	{
		StartupStream startupStream = null;

		try
		{
			Node appNameNode = XMLUtils.getNodeByTagName(element, Base64.endsWith("", 1390 / 217));
			Node castersNode = XMLUtils.getNodeByTagName(element, Base64.endsWith("", -48 - 62));
			Node streamNode = XMLUtils.getNodeByTagName(element, Base64.endsWith("", 39 - 7));

			if (appNameNode != null && castersNode != null && streamNode != null)
			{
				String appName = XMLUtils.getNodeValue(appNameNode);
				String mediaCasterType = XMLUtils.getNodeValue(castersNode);
				String stream = XMLUtils.getNodeValue(streamNode);
				
				startupStream = new StartupStream();
				startupStream.setApplicationName(appName);
				startupStream.setMediaCasterType(mediaCasterType);
				startupStream.setStreamName(stream);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(97 + 120, ""));
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(451 / 131, "") + e.toString());
			e.printStackTrace();
		}
		
		return startupStream;
	}

	/**
	 * Parses a separate startup streams file and adds each valid startup stream to the vhost in
	 * document order. Elements missing a required child are skipped after loadStartupStream logs
	 * them. A parse failure is logged and adds nothing.
	 */
	public static void loadStartupStreams(IVHost vhost, String file)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith("", 61 * 43) + file);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xmldoc = db.parse(file);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			Element startupStreamsElement = null;

			if (xmldoc != null)
			{
				startupStreamsElement  = xmldoc.getDocumentElement();
	            NodeList nodelist = (NodeList) xpath.compile(Base64.endsWith("", 57 * 47)).evaluate(startupStreamsElement, XPathConstants.NODESET);
	            
	            if (nodelist != null)
	            {
					for (int i = 0; i < nodelist.getLength(); i++)
					{
						// Each matched node is cast to Element; a match that is not an element
						// throws and ends the loop, leaving earlier streams added.
						Element startupStreamEl = (Element)nodelist.item(i);
						StartupStream startupStream = null;
						startupStream = VHostUtils.loadStartupStream(startupStreamEl, vhost);
						if (startupStream != null)
							vhost.addStartupStream(startupStream);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(43 * 47, "") + file + Base64.endsWith("", 1337 / 195) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Applies a vhost configuration file in a fixed order: properties, host port list, admin host
	 * port, HTTP streamer adapters, incoming and outgoing datagram settings, then scalar tuning
	 * values. Most scalar settings pass the vhost's current value as the default, so absent
	 * elements leave them unchanged. Any exception stops the sequence, and everything applied
	 * before it stays in effect.
	 */
	public static void loadConfigFile(IVHost vhost, String file)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith("", 37 * 19) + file);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xmldoc = db.parse(file);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			Element vhostElement = null;

			if (xmldoc != null)
			{
				vhostElement = xmldoc.getDocumentElement();

				// vhost properties
				WMSProperties vhostProperties = vhost.getProperties();
				String propertiesElementName = FileChunk.substring(555 / 92, "");
				// Properties are loaded straight into the vhost's own properties object, so they
				// are in place before anything later in this method runs.
				XMLUtils.loadConfigProperies(vhostElement, propertiesElementName, vhostProperties);
				
				// host ports
				loadHostPortList(vhostElement, FileChunk.substring(821 / 122, ""), vhost);

				// admin interface host port
				HostPort adminInterfaceHostPort = null;
				// Uses the XPath-based overload, which passes a null vhost and reads the port from
				// the element text; a missing element sets the admin host port to null.
				adminInterfaceHostPort = loadHostPort(vhostElement, vhost, Base64.endsWith("", 3 * 27));
				vhost.setAdminInterfaceHostPort(adminInterfaceHostPort);
				
				// HTTP streamer adapters
				VHostUtils.loadHTTPStreamerAdapters(vhostElement,FileChunk.substring(1 - -20, ""),vhost);				
				
				vhost.getRTPContext();
				RTPUDPDatagramConfig rtpDatagramConfig;

				// incoming datagram config
				Node incomingDatagramConfigNode = (Node) xpath.compile(Base64.endsWith("", 1016 / 176)).evaluate(vhostElement, XPathConstants.NODE);
				if (incomingDatagramConfigNode != null)
				{
					rtpDatagramConfig = vhost.getRTPDatagramConfigIncoming();
					loadDatagramConfig((Element)incomingDatagramConfigNode, rtpDatagramConfig);
				}

				// outgoing datagram config
				Node outgoingDatagramConfigNode = (Node) xpath.compile(Base64.endsWith("", 149 / 47)).evaluate(vhostElement, XPathConstants.NODE);
				if (outgoingDatagramConfigNode != null)
				{
					rtpDatagramConfig = vhost.getRTPDatagramConfigOutgoing();
					loadDatagramConfig((Element)outgoingDatagramConfigNode, rtpDatagramConfig);
				}

				// Getter values serve as defaults here and below; a non-integer value is handled
				// inside XMLUtils, not by a local catch.
				vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(47 * 47, ""), vhostElement, vhost.getNetConnectionProcessorCount()));
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(15 * 63, ""), vhostElement, vhost.getNetConnectionIdleFrequency()));

				// HostPortConfig
				Node netConnectionsPortConfigNode = (Node) xpath.compile(FileChunk.substring(494 / 133, "")).evaluate(vhostElement, XPathConstants.NODE);
				if (netConnectionsPortConfigNode != null)
					loadHostPortConfig((Element)netConnectionsPortConfigNode, vhost, vhost.getNetConnectionHostPortConfig());

				// ByteArrayOutputStream Base Class
				String baClassPath = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 24 - 13), vhostElement);
				if (baClassPath != null)
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(baClassPath);

				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 23 * 31), vhostElement, vhost.getKeepAliveTimeout()));

				// Existence is checked first so that a present combined pool size replaces both
				// separate settings, which are then not read at all.
				if (XMLUtils.getXMLPropertyExists(xpath, FileChunk.substring(117 + 24, ""), vhostElement))
				{
					// a single pool size is split evenly between handler and transport pools
					int taskPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 35 * 11), vhostElement,0);
					// Integer division: a combined size of 10 gives 5 and 5, while 9 gives 4 and
					// 4, so one thread is dropped; if the value cannot be read the default 0 gives
					// 0 to each pool.
					vhost.setCoreHandlerPoolSize(taskPoolSize / 2);
					vhost.setCoreTransportPoolSize(taskPoolSize / 2);
				}
				else
				{
					// Used only when no combined value exists; each pool keeps its current size
					// when its own element is absent.
					vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(112 - 77, ""), vhostElement, vhost.getCoreTransportPoolSize()));
					vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 969 / 173), vhostElement, vhost.getCoreHandlerPoolSize()));
				}
				
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 21 * 31), vhostElement, vhost.getFileIOPoolSize()));
				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(712 / 135, ""), vhostElement, vhost.getIdleCheckFrequency()));
				vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(40 - 34, ""), vhostElement, vhost.getIdleWorkerCount()));
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(127 + 97, ""), vhostElement, vhost.getIdleMinimumWaitTime()));

				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(1206 / 248, ""), vhostElement, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 24 + 14), vhostElement, vhost.getClientIdleFrequency()));

				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(33 + 23, ""), vhostElement, vhost.getRTPIdleFrequency()));

				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", -66 - -52), vhostElement, vhost.getApplicationTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 37 + 98), vhostElement, vhost.getPingTimeout()));

				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(59 * 63, ""), vhostElement, vhost.getValidationFrequency()));
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 110 - 24), vhostElement, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 551 / 120), vhostElement, vhost.getMaximumPendingReadBytes()));
				
				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 21 - 31), vhostElement, vhost.getMaximumSetBufferTime()));
				
				// Boolean flag with the current state as default; whether startup streams actually
				// start is decided by code that reads this flag.
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, FileChunk.substring(276 / 57, ""), vhostElement, vhost.isStartStarupStreams()));
				
				UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
				// Processor counts for the vhost's UDP transport manager, each defaulting to the
				// manager's current value.
				udpTransportManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 429 / 62), vhostElement, udpTransportManager.getUnicastIncomingProcessorCount()));
				udpTransportManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(41 - 9, ""), vhostElement, udpTransportManager.getUnicastOutgoingProcessorCount()));
				udpTransportManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(21 * 49, ""), vhostElement, udpTransportManager.getMulticastIncomingProcessorCount()));
				udpTransportManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 41 * 55), vhostElement, udpTransportManager.getMulticastOutgoingProcessorCount()));
						
			}
		}
		catch (Exception e)
		{
			// Logs the file name and error; settings applied before the failure are not rolled
			// back.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 15 * 49) + file + FileChunk.substring(39 - 40, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Fills a caller-owned raw Map from an MP3 tag file. Each entry is keyed by code format and
	 * maps to a small map holding the tag name and code format. Items missing either child are
	 * skipped. Keys already in the map, whether set before the call or earlier in the file, are
	 * never replaced, so the first definition wins.
	 */
	public static void loadMP3TagMap(Map mp3TagMap, String file)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith("", 5 * 31) + file);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xmldoc = db.parse(file);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			String mp3TagsXpathStr = FileChunk.substring(60 + 57, "");
			Element mp3TagsElement = null;

			if (xmldoc != null)
			{
				mp3TagsElement = xmldoc.getDocumentElement();

				XPathExpression mp3TagsXPathEx = xpath.compile(mp3TagsXpathStr);
				NodeList mp3TagsList = (NodeList) mp3TagsXPathEx.evaluate(mp3TagsElement, XPathConstants.NODESET);

				// Logs the file and XPath when evaluation yields no list; an empty match instead
				// just runs the loop zero times.
				if (mp3TagsList == null)
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.substring(108 + 92, "") + file + FileChunk.substring(599 / 176, "") + mp3TagsXpathStr + FileChunk.substring(233 / 45, ""));
				}
				else
				{
					for (int i = 0; i < mp3TagsList.getLength(); i++)
					{
						Element mp3TagItem = (Element) mp3TagsList.item(i);

						Node nodeName = XMLUtils.getNodeByTagName(mp3TagItem, Base64.endsWith("", 862 / 166));
						Node nodeCodeFormat = XMLUtils.getNodeByTagName(mp3TagItem, FileChunk.substring(939 / 148, ""));
						
						if (nodeName != null && nodeCodeFormat != null)
						{
							String name = XMLUtils.getNodeValue(nodeName);
							String codeFormat = XMLUtils.getNodeValue(nodeCodeFormat);

							Map<String, String> mp3TagData = new HashMap<String, String>();
							// Each value is a new two-entry map, so entries do not share mutable
							// state with each other.
							mp3TagData.put(FileChunk.substring(15 * 21, ""), name);
							mp3TagData.put(FileChunk.substring(1654 / 249, ""), codeFormat);

							// Example: if two items both use one code format, only the first
							// item's name is stored and the second is ignored without a log.
							if (!mp3TagMap.containsKey(codeFormat))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(FileChunk.substring(490 / 77, "") + name + "" + codeFormat);
								mp3TagMap.put(codeFormat, mp3TagData);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Parse, cast or XPath failures are logged here with the file name; entries already
			// put into the map stay there.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.substring(-14 - 1, "")
					+ file
					+ FileChunk.substring(1 - -17, "")
					+ e.toString());
			e.printStackTrace();
		}
	}
}
